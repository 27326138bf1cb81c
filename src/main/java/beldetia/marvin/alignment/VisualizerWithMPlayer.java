package beldetia.marvin.alignment;

import java.util.List;

/**
 * Visualizer which displays the results as soon as they are given
 */
class VisualizerWithMPlayer extends Visualizer {

    public VisualizerWithMPlayer() {
        super();
    }

    /**
     * Displays the given results and then redraws at once.
     */
    @Override
    public void display(List results1, List results2) {
        super.display(results1, results2);
        super.display();
    }

    @Override
    public void display() {
        super.display();
    }
}
