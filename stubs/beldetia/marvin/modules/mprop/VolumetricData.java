// Stand-in for outside code that can't be had: a scalar field sampled on a regular 3D grid,
// stored as a molecule property for display.
package beldetia.marvin.modules.mprop;

/**
 * The grid point (x, y, z) lies at origin + x * axes[0] + y * axes[1] + z * axes[2] (axes are the
 * cell edge vectors, voxel the cell edge lengths) and holds data[z][y][x].
 */
public class VolumetricData {

    private final float[][] axes;
    private final float[] voxel;
    private final float[] origin;
    private final float[][][] data;

    public VolumetricData(float[][] axes, float[] voxel, float[] origin, float[][][] data) {
        this.axes = axes;
        this.voxel = voxel;
        this.origin = origin;
        this.data = data;
    }

    @Override
    public String toString() {
        int nz = data.length;
        int ny = nz == 0 ? 0 : data[0].length;
        int nx = ny == 0 ? 0 : data[0][0].length;
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (float[][] plane : data) {
            for (float[] row : plane) {
                for (float v : row) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        return "grid " + nx + "x" + ny + "x" + nz + " origin (" + origin[0] + ", " + origin[1] + ", " + origin[2]
                + ") voxel (" + voxel[0] + ", " + voxel[1] + ", " + voxel[2] + ") axes ["
                + axes[0][0] + " " + axes[0][1] + " " + axes[0][2] + "; " + axes[1][0] + " " + axes[1][1] + " "
                + axes[1][2] + "; " + axes[2][0] + " " + axes[2][1] + " " + axes[2][2] + "]"
                + (nx * ny * nz > 0 ? " values [" + min + ", " + max + "]" : "");
    }
}
