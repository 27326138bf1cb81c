// Stand-in for outside code that can't be had: the ring queries of the topology analysis.
package beldetia.calculations;

/** Ring perception; the same analysis as TopologyAnalyser. */
public class Ring extends TopologyAnalyser {
    public Ring() {
    }
}
