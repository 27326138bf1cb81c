/*
 * Estimates molecular volume by sampling a cubic grid with spacing 0.01 over the atoms' bounding
 * box and counting points that lie inside at least one van der Waals sphere. The box spans the
 * extreme coordinates of all atom centers, widened by maxRadius on each side so that spheres near
 * the edge fit inside. Each inside point adds 0.000001, the volume of one 0.01 x 0.01 x 0.01 cell,
 * so the sum approximates the volume of the union of all spheres.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Grid based volume calculation (slow).
 */
class MolecularVolumeGrid {

    private static class Sphere {

        double[] center;
        double radius;

        public Sphere(double[] center, double radius) {
            this.center = center;
            this.radius = radius;
        }

        public boolean isIn(double[] point) {
            // Points exactly on the surface count as outside.
            return MolGeom.getLength(center, point) < radius;
        }
    }
    /**
     * Padding for the bounding box: at least 2.5, raised to the largest van der Waals radius among
     * the atoms.
     */
    private float maxRadius = 2.5f;
    private final float resolution = 0.01f;
    private final Sphere[] spheres;

    public MolecularVolumeGrid(Molecule mol) {
        double[][] coordinates = MolGeom.getCoordniates(mol);
        spheres = new Sphere[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            double vanDerWaals = PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(i).getAtno());
            if (maxRadius < vanDerWaals) {
                maxRadius = (float) vanDerWaals;
            }
            spheres[i] = new Sphere(coordinates[i], vanDerWaals);
        }
    }

    /**
     * The first sphere seeds the extreme; with no atoms it stays negative infinity, the step
     * counts become 0 and volume returns 0.
     */
    private double extremeCoordinate(int coord, boolean max) {
        double extremeValue = Double.NEGATIVE_INFINITY;
        boolean first = true;
        for (Sphere sphere : spheres) {
            double curCoord = sphere.center[coord];
            if (first) {
                extremeValue = curCoord;
                first = false;
            }
            if (max) {
                if (curCoord > extremeValue) {
                    extremeValue = curCoord;
                }
            } else {
                if (curCoord < extremeValue) {
                    extremeValue = curCoord;
                }
            }
        }

        return extremeValue;
    }

    public double volume() {
        double volume = 0d;
        double[] curPoint = new double[3];
        float minX = (float) (extremeCoordinate(0, false) - maxRadius);
        double maxX = extremeCoordinate(0, true) + maxRadius;
        float minY = (float) (extremeCoordinate(1, false) - maxRadius);
        double maxY = extremeCoordinate(1, true) + maxRadius;
        float minZ = (float) (extremeCoordinate(2, false) - maxRadius);
        double maxZ = extremeCoordinate(2, true) + maxRadius;
        // A box 10 units wide gives 1000 steps per axis, so a billion points are tested.
        int xSteps = (int) ((maxX - minX) / resolution);
        int ySteps = (int) ((maxY - minY) / resolution);
        int zSteps = (int) ((maxZ - minZ) / resolution);
        for (int xStep = 0; xStep < xSteps; xStep++) {
            curPoint[0] = minX + xStep * resolution;

            for (int yStep = 0; yStep < ySteps; yStep++) {
                curPoint[1] = minY + yStep * resolution;

                for (int zStep = 0; zStep < zSteps; zStep++) {
                    curPoint[2] = minZ + zStep * resolution;
                    volume += pointDensity(curPoint);
                }
            }
        }

        return volume;
    }

    private double pointDensity(double[] point) {
        for (Sphere sphere : spheres) {
            if (sphere.isIn(point)) {
                return 0.000001f;
            }
        }
        return 0;
    }
}
