package beldetia.marvin.alignment;

import beldetia.marvin.modules.mprop.VolumetricData;

/**
 * A node set that can be sampled on a grid for display.
 */
public interface Visualizable {

    void setScaleVis(float scale);

    /**
     * The distinct node types present.
     */
    int[] getDifferentTypes();

    /**
     * Grid spacing of the sampled volume.
     */
    void setBin(float binSize);

    /**
     * Space added around the nodes on each side of the grid.
     */
    void setMargin(float margin);

    /**
     * Samples the nodes of the given color type on the grid; -1 takes all nodes.
     */
    VolumetricData volData(int colorType);
}
