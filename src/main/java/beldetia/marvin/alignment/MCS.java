/*
 * Maximum common substructure search between query and target, with atom and bond type matching
 * and rings kept. Each hit is post-filtered: mapped pairs with different hybridization are dropped
 * (amide nitrogens count as 3), and FindFrags keeps the largest remaining mapping. A result is
 * returned only if its graph-invariant signature has not been seen yet. seenMappings is shared by
 * every iterator from create, and forgetMapping removes a signature so an equivalent mapping can
 * be returned again.
 */
package beldetia.marvin.alignment;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.google.common.collect.AbstractIterator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MCS calculator which filters the mappings by hybridization state and returns only
 * mappings that differ in the graph invariants of their atoms.
 */
final class MCS implements MCSCalculator {

  private final HybridizationState queryHybridization;
  private final HybridizationState targetHybridization;

  private final McsSearchOptions searchOptions;
  private final Molecule queryMolecule;
  private final Molecule targetMolecule;
  private final int maxResults;
  private final int[] queryGrinv;
  private final int[] targetGrinv;
  /**
   * Signatures of mappings already returned; this set outlives single iterators and is shrunk only
   * by forgetMapping.
   */
  private final Set<GrinvOfMapping> seenMappings = new HashSet<GrinvOfMapping>();
  private final static Logger logger = Logger.getLogger(MCS.class.getName());
  
  /**
   * Represents a mapping by the invariants of its mapped atoms in query-index order, so mappings
   * between atoms of equal invariants compare equal. Mapping [2,-1,0] with query invariants
   * [5,7,9] and target invariants [4,4,6] gives queryAtoms [5,9] and targetAtoms [6,4].
   */
  private static class GrinvOfMapping {

    final int[] targetAtoms;
    final int[] queryAtoms;

    public GrinvOfMapping(int[] atomMapping, int[] queryGrinv, int[] targetGrinv) {
      // The first pass counts mapped entries (those not -1) to size both arrays.
      int length = 0;
      for (int i = 0; i < atomMapping.length; ++i) {
        if (atomMapping[i] != -1) {
          ++length;
        }
      }
      queryAtoms = new int[length];
      targetAtoms = new int[length];
      int j = 0;
      for (int i = 0; i < atomMapping.length; ++i) {
        if (atomMapping[i] != -1) {
          queryAtoms[j] = queryGrinv[i];
          targetAtoms[j] = targetGrinv[atomMapping[i]];
          j++;
        }
      }
    }

    /**
     * Hash and equality both cover the two invariant arrays, as HashSet lookup requires.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(queryAtoms);
      result = prime * result + Arrays.hashCode(targetAtoms);
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof GrinvOfMapping)) {
        return false;
      }
      GrinvOfMapping other = (GrinvOfMapping) obj;
      return Arrays.equals(queryAtoms, other.queryAtoms) && Arrays.equals(targetAtoms, other.targetAtoms);
    }
  }

  private final static class HybridizationState {

    private final Dreiding dreiding;
    private final Molecule molecule;

    public HybridizationState(Molecule mol) {
      dreiding = new Dreiding();
      dreiding.init(mol);
      // The states are stored on the molecule itself and read back by hybridizationOf.
      mol.calcHybridization();
      molecule = mol;
    }

    int hybridizationOf(final int i) {
      // An amide nitrogen reports 3 regardless of the state stored on the atom.
      if (dreiding.isAmideNitrogen(i)) {
        return 3;
      }
      return molecule.getAtom(i).getHybridizationState();
    }
  }

  void forgetMapping(MCSResult mapping) {
       GrinvOfMapping gm = new GrinvOfMapping(mapping.getAtomMapping(), queryGrinv, targetGrinv);
       // Removing a signature that was never added is only logged.
       boolean hasBeenRemoved = seenMappings.remove(gm);
       if (logger.isLoggable(Level.FINE)) {
         if (hasBeenRemoved) {
           logger.log(Level.FINE, "Removing: "+ mapToString(mapping.getAtomMapping()));
         } else {
           logger.log(Level.FINE, "Has not been added before: "+ mapToString(mapping.getAtomMapping()));
         }
       }
  }
  
  MCS(Molecule query, Molecule target, int maxResults) {
    McsSearchOptions.Builder builder = new McsSearchOptions.Builder();
    builder.atomMapMatching(false);
    builder.atomTypeMatching(true);
    builder.bondTypeMatching(true);
    builder.chargeMatching(false);
    builder.connectedMode(true);
    builder.isotopeMatching(false);
    builder.minFragmentSize(1);
    builder.orderSensitive(true);
    builder.radicalMatching(false);
    builder.ringHandlingMode(RingHandlingMode.KEEP_RINGS);

    searchOptions = builder.build();
    this.queryMolecule = query;
    this.targetMolecule = target;
    this.maxResults = maxResults;
    // Hybridization and invariants are computed once here and reused for every result of every
    // iterator.
    queryHybridization = new HybridizationState(query);
    targetHybridization = new HybridizationState(target);
    queryGrinv = grinvOf(queryMolecule);
    targetGrinv = grinvOf(targetMolecule);
  }
  
  final private  static String mapToString(int[] mapping) {
    StringBuilder b= new StringBuilder();
    for (int i=0; i<mapping.length; i++) {
      if (mapping[i] != -1) {
        // Logged pairs are 1-based query and target indices.
        b.append("{"+(i+1)+" " + ((mapping[i]+1)+"} "));
      }
    }
    return b.toString();
  }

  private static int[] grinvOf(Molecule mol) {
    int[] grinv1 = new int[mol.getAtomCount()];
    mol.getGrinv(grinv1);
    return grinv1;
  }

  /**
   * For a single C–N bond where the carbon has a doubly bonded oxygen and the nitrogen exactly
   * three neighbours, the two non-carbon neighbours of the nitrogen get atomic number index +
   * element count + 1. This value lies beyond real elements and differs per atom, changing the
   * molecule in place.
   */
  private static void markAmideBondNNeighbors(Molecule mol, int i) {
    MolBond bond = mol.getBond(i);
    if (bond.getType() != MolBond.SINGLE) {
      return;
    }
    int carbon = -1;
    int nitrogen = -1;
    MolAtom c = bond.getAtom1();
    MolAtom n = bond.getAtom2();
    // Swaps the ends so c is the atom with atomic number 6 whatever the bond's atom order.
    if (c.getAtno() == 7 && n.getAtno() == 6) {
      MolAtom d = c;
      c = n;
      n = d;
    }

    if (c.getAtno() == 6 && n.getAtno() == 7) {
      carbon = mol.indexOf(c);
      nitrogen = mol.indexOf(n);
    } else {
      return;
    }

    int[] nbrs = mol.getCtab()[carbon];
    BondTable bt = mol.getBondTable();
    boolean hasCarbonylOxygen = false;
    for (int k = 0; k < nbrs.length; k++) {
      if (mol.getAtom(nbrs[k]).getAtno() == 8) {
        if (mol.getBond(bt.getBondIndex(carbon, nbrs[k])).getType() == MolBond.DOUBLE) {
          hasCarbonylOxygen = true;
          break;
        }
      }
    }

    if (hasCarbonylOxygen == false) {
      return;
    }
    int offset = PeriodicSystem.getElementCount() + 1;

    nbrs = mol.getCtab()[nitrogen];
    // Only nitrogens with exactly three neighbours are marked.
    if (nbrs.length != 3) {
      return;
    }

    for (int k = 0; k < nbrs.length; k++) {
      if (nbrs[k] != carbon) {
        mol.getAtom(nbrs[k]).setAtno(nbrs[k] + offset);
      }
    }



  }

  /**
   * Pairs a mapping with its atom count as passed to the constructor.
   */
  static class Mapping {

    final int atomCount;
    final int[] atomMapping;

    public Mapping(int atomCount, int[] mapping) {
      this.atomCount = atomCount;
      this.atomMapping = mapping;
    }
  };

  @Override
  public Iterable<MCSResult> create() {
    // Each call starts a fresh search, but duplicate filtering still goes through the shared
    // seenMappings.
    final MaxCommonSubstructure search = MaxCommonSubstructure.newInstance(searchOptions);
    search.setQuery(queryMolecule);
    search.setTarget(targetMolecule);
    return new Iterable<MCSResult>() {
      @Override
      public Iterator<MCSResult> iterator() {
        return new AbstractIterator<MCSResult>() {
          private int count = 0;

          public MCSResult calcMCSResult() {
            final McsSearchResult result = search.nextResult();

            // Cloned so the search result's own mapping stays intact; pairs whose hybridizations
            // differ are set to -1.
            int[] filtMapping = result.getAtomMapping().clone();
            for (int i = 0; i < filtMapping.length; i++) {
              if (filtMapping[i] != -1) {
                int hq = queryHybridization.hybridizationOf(i);
                int ht = targetHybridization.hybridizationOf(filtMapping[i]);
                if (hq != ht) {
                  filtMapping[i] = -1;
                }
              }
            }

            // The filtered pairs go with the query connection table to FindFrags, and only its
            // largest mapping is kept.
            final Mapping mapping = new FindFrags(queryMolecule.getCtab(), filtMapping).getLargestMapping();
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, "Next possible mapping from MCS: " + mapToString(result.getAtomMapping()));
              logger.log(Level.FINE, "Next possible mapping after hybr. filtering: " + mapToString(mapping.atomMapping));
            }

            return new MCSResult() {
              @Override
              public double getSimilarity() {
                // Similarity comes from the unfiltered search result, so dropped pairs do not
                // lower it.
                return 1.0f - result.getDissimilarity();
              }

              @Override
              public int[] getAtomMapping() {
                return mapping.atomMapping;
              }

              @Override
              public int getAtomCount() {
                return mapping.atomCount;
              }
            };
          }

          @Override
          protected MCSResult computeNext() {
            // Duplicates are skipped without using up maxResults, since count rises only for
            // returned results; the iterator ends when the limit is reached or the search runs
            // out.
            while (count < maxResults && search.hasNextResult()) {
              MCSResult result = calcMCSResult();
              GrinvOfMapping grinvOfMapping = new GrinvOfMapping(result.getAtomMapping(),queryGrinv,targetGrinv);
              if (!seenMappings.contains(grinvOfMapping)) {
                seenMappings.add(grinvOfMapping);
                ++count;
                return result;
              }
            }
            return endOfData();
          }
        };
      }
    };
  }
}
