/*
 * Superimposes a molecule onto matched partner points by a weighted least-squares rigid fit. align
 * checks the constraints and centres the partner nodes and the molecule's own nodes on their
 * weighted centroids. It builds a weighted 3x3 correlation of own against partner coordinates and
 * turns it into a symmetric 4x4 matrix. jacobi finds the eigenvector of that matrix's largest
 * eigenvalue, which is the quaternion, and q2mat makes it the rotation applied to every molecule
 * coordinate. The helpers read the constraints and molecule fields, so align must set them first.
 */
package beldetia.marvin.alignment;

import java.util.List;

class QuaternionAlign {
    /**
     * Upper bound on the number of Jacobi sweeps that computeRotation passes to jacobi.
     */
    private static final int MAX_SWEEPS = 300;
    /**
     * Work buffers that each align call overwrites; the quaternion is taken from column 3 of
     * eigenVectors and rotationMatrix is built from it by q2mat.
     */
    private final double[] quaternion = new double[4];
    private final double[] otherCentroid = new double[3];
    private final double[] ownCentroid = new double[3];
    private final double[][] rotationMatrix = new double[3][3];
    private final double[][] quaternionMatrix = new double[4][4];
    private final double[][] eigenVectors = new double[4][4];
    private final double[] eigenValues = new double[4];
    /**
     * Set by align and read by every helper, so a helper called before align would meet null.
     */
    private List<AlignmentConstraint> constraints;
    private AlignmentMolecule molecule;

    public QuaternionAlign() {
    }

    /**
     * Each constraint must have exactly one node whose molecule ID equals the moving molecule's; a
     * constraint with both nodes or neither node in it throws. An empty list passes this check,
     * and align rejects it right afterwards.
     */
    private void validateConstraints() throws AlignmentException {
        for (int i = 0; i < constraints.size(); ++i) {
            AlignmentConstraint constraint = constraints.get(i);
            int counter = 0;
            if (constraint.getNode1().getMolID() == this.molecule.getMolID()) {
                ++counter;
            }
            if (constraint.getNode2().getMolID() == this.molecule.getMolID()) {
                ++counter;
            }
            if (counter != 1) {
                throw new AlignmentException("constraint badly assigned");
            }
        }
    }

    public void align(List<AlignmentConstraint> pairs, AlignmentMolecule m2) throws AlignmentException {
        this.constraints = pairs;
        this.molecule = m2;
        this.validateConstraints();
        if (pairs.isEmpty()) {
            throw new AlignmentException("No constraints are added.");
        }
        double[][] coords = m2.getNodeCrds();
        // The partner centroid is computed, then subtracted in place from the arrays returned by
        // getCrd, so the partner side is centred at the origin for computeRotation.
        this.computeCentroid(this.otherCentroid, false);
        this.shiftCentroid(this.otherCentroid, false, -1);
        // The own-side centroid is taken from the own node coordinates before translate moves
        // them.
        this.computeCentroid(this.ownCentroid, true);
        // This translates the array from m2.getNodeCrds(); the own-side node coordinates
        // are read in computeRotation after this, so they must be the same arrays for the
        // correlation to be centred.
        this.translate(coords, this.ownCentroid, -1);
        // Finds the rotation that fits the centred own nodes onto the centred partner nodes.
        this.computeRotation();
        this.rotate(coords, this.rotationMatrix);
        // Rotation keeps the origin fixed, so after this step the own-node centroid lands on the
        // partner centroid.
        this.translate(coords, this.otherCentroid, 1);
        // Undoes the earlier centring so the partner nodes end where they started.
        this.shiftCentroid(this.otherCentroid, false, 1);
    }

    /**
     * Adds sign times p to each row in place; sign -1 moves point p to the origin and +1 moves the
     * origin to p.
     */
    private void translate(double[][] coords, double[] p, int sign) {
        for (int i = 0; i < coords.length; ++i) {
            coords[i][0] += sign * p[0];
            coords[i][1] += sign * p[1];
            coords[i][2] += sign * p[2];
        }
    }

    /**
     * Returns null when neither node has myid, which validateConstraints rules out on the path
     * through align.
     */
    private double[] getOwnNodeCrd(AlignmentConstraint constraint, int myid) {
        if (myid == constraint.getNode1().getMolID()) {
            return constraint.getNode1().getCrd();
        }
        if (myid == constraint.getNode2().getMolID()) {
            return constraint.getNode2().getCrd();
        }
        return null;
    }

    /**
     * Returns node2 when node1 is the own node and node1 otherwise, including a constraint where
     * neither node matches.
     */
    private double[] getOtherNodeCrd(AlignmentConstraint pair, int myid) {
        if (myid == pair.getNode1().getMolID()) {
            return pair.getNode2().getCrd();
        }
        return pair.getNode1().getCrd();
    }

    /**
     * Weighted mean of one side's node coordinates, with getWeightSqrt as the weight; own selects
     * the own side, otherwise the partner side is used. Example: weight roots 1 and 3 at x=0 and
     * x=4 give x = (0*1 + 4*3)/4 = 3.
     */
    private void computeCentroid(double[] result, boolean own) {
        double[] p;
        result[0] = 0.0;
        result[1] = 0.0;
        result[2] = 0.0;
        double denom = 0.0;
        for (int i = 0; i < this.constraints.size(); ++i) {
            p = this.getOtherNodeCrd(this.constraints.get(i), this.molecule.getMolID());
            if (own) {
                p = this.getOwnNodeCrd(this.constraints.get(i), this.molecule.getMolID());
            }
            result[0] += p[0] * this.constraints.get(i).getWeightSqrt();
            result[1] += p[1] * this.constraints.get(i).getWeightSqrt();
            result[2] += p[2] * this.constraints.get(i).getWeightSqrt();
            denom += this.constraints.get(i).getWeightSqrt();
        }
        result[0] /= denom;
        result[1] /= denom;
        result[2] /= denom;
    }

    /**
     * Adds sign times shift to each chosen node's coordinate array in place, so the change lands
     * in the arrays that getCrd returned.
     */
    private void shiftCentroid(double[] shift, boolean own, int sign) {
        for (int i = 0; i < this.constraints.size(); ++i) {
            double[] p = this.getOtherNodeCrd(this.constraints.get(i), this.molecule.getMolID());
            if (own) {
                p = this.getOwnNodeCrd(this.constraints.get(i), this.molecule.getMolID());
            }
            p[0] = p[0] + sign * shift[0];
            p[1] = p[1] + sign * shift[1];
            p[2] = p[2] + sign * shift[2];
        }
    }

    /**
     * New x is column 0 of R dotted with the point, so each point is multiplied by the transpose
     * of R. The three results are kept in locals before writing back, so that each one uses the
     * unmodified coordinates.
     */
    private void rotate(double[][] coords, double[][] R) {
        for (int i = 0; i < coords.length; ++i) {
            double x = R[0][0] * coords[i][0] + R[1][0] * coords[i][1] + R[2][0] * coords[i][2];
            double y = R[0][1] * coords[i][0] + R[1][1] * coords[i][1] + R[2][1] * coords[i][2];
            double z = R[0][2] * coords[i][0] + R[1][2] * coords[i][1] + R[2][2] * coords[i][2];
            coords[i][0] = x;
            coords[i][1] = y;
            coords[i][2] = z;
        }
    }

    /**
     * Cyclic Jacobi eigen-solver for a symmetric 4x4 matrix that reads only the diagonal and the
     * upper triangle a[q][p] with q<p. d starts as the diagonal and receives the eigenvalues,
     * while v starts as the identity and gathers the rotations, so its columns are unit
     * eigenvectors. The upper triangle of a is zeroed as it goes, and up to nrot sweeps run. d and
     * v are sorted only on the converged path.
     */
    private static void jacobi(double[][] a, double[] d, double[][] v, int nrot) {
        double epsilon = 1.0E-12;
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                v[i][j] = 0.0;
            }
            v[i][i] = 1.0;
            d[i] = a[i][i];
        }
        for (int sweep = 1; sweep <= nrot; ++sweep) {
            double diagSum = 0.0;
            double offDiagSum = 0.0;
            for (int p = 0; p < 4; ++p) {
                diagSum += Math.abs(d[p]);
                for (int q = 0; q <= p - 1; ++q) {
                    offDiagSum += Math.abs(a[q][p]);
                }
            }
            // The matrix counts as converged once the summed off-diagonal magnitudes are at most
            // 1e-12 times the summed diagonal magnitudes.
            if (offDiagSum / diagSum <= epsilon) {
                // sort eigenvalues ascending, moving the eigenvector columns along
                for (int i = 0; i < 3; ++i) {
                    int k = i;
                    double pivot = d[k];
                    for (int j = i + 1; j <= 3; ++j) {
                        if (d[j] < pivot) {
                            k = j;
                            pivot = d[k];
                        }
                    }
                    if (k > i) {
                        d[k] = d[i];
                        d[i] = pivot;
                        for (int j = 0; j < 4; ++j) {
                            double tmp = v[j][k];
                            v[j][k] = v[j][i];
                            v[j][i] = tmp;
                        }
                    }
                }
                return;
            }
            for (int p = 1; p < 4; ++p) {
                for (int q = 0; q < p; ++q) {
                    double apq = a[q][p];
                    // A zero entry is skipped, because rotating it would change nothing.
                    if (Math.abs(apq) > 0.0) {
                        double h = d[p] - d[q];
                        double t;
                        // When apq is below the precision of h, t = apq/h approximates the tangent
                        // without squaring a huge theta.
                        if (Math.abs(h) + Math.abs(apq) <= Math.abs(h)) {
                            t = apq / h;
                        } else {
                            // t is the root of smaller magnitude of t^2 + 2*theta*t - 1 = 0.
                            // Example: d[q]=d[p]=5 and apq=1 give h=0, theta=0, t=1 and
                            // c=s=1/sqrt(2), so d[q] becomes 4 and d[p] becomes 6.
                            double theta = 0.5 * h / apq;
                            t = 1.0 / (Math.abs(theta) + Math.sqrt(1.0 + theta * theta));
                            if (theta < 0.0) {
                                t = -t;
                            }
                        }
                        double c = 1.0 / Math.sqrt(t * t + 1.0);
                        double s = t * c;
                        // Only stored upper-triangle entries change; the three loops split j by
                        // its position relative to q and p, so each one updates
                        // a[smaller][larger].
                        a[q][p] = 0.0;
                        for (int j = 0; j < q; ++j) {
                            double tmp = c * a[j][q] - s * a[j][p];
                            a[j][p] = s * a[j][q] + c * a[j][p];
                            a[j][q] = tmp;
                        }
                        for (int j = q + 1; j < p; ++j) {
                            double tmp = c * a[q][j] - s * a[j][p];
                            a[j][p] = s * a[q][j] + c * a[j][p];
                            a[q][j] = tmp;
                        }
                        for (int j = p + 1; j < 4; ++j) {
                            double tmp = c * a[q][j] - s * a[p][j];
                            a[p][j] = s * a[q][j] + c * a[p][j];
                            a[q][j] = tmp;
                        }
                        // The same rotation is applied to columns q and p of v.
                        for (int j = 0; j < 4; ++j) {
                            double tmp = c * v[j][q] - s * v[j][p];
                            v[j][p] = s * v[j][q] + c * v[j][p];
                            v[j][q] = tmp;
                        }
                        // The diagonal of a is never written; d alone holds the current eigenvalue
                        // estimates.
                        double dq = c * c * d[q] + s * s * d[p] - 2.0 * c * s * apq;
                        d[p] = s * s * d[q] + c * c * d[p] + 2.0 * c * s * apq;
                        d[q] = dq;
                    }
                }
            }
        }
    }

    /**
     * Rotation matrix of the quaternion with q[0] as the scalar part. It is orthonormal for unit
     * q, and jacobi's eigenvector columns have unit length.
     */
    private static void q2mat(double[] q, double[][] rot) {
        rot[0][0] = q[0] * q[0] + q[1] * q[1] - q[2] * q[2] - q[3] * q[3];
        rot[0][1] = 2.0 * (q[1] * q[2] - q[0] * q[3]);
        rot[0][2] = 2.0 * (q[1] * q[3] + q[0] * q[2]);
        rot[1][0] = 2.0 * (q[2] * q[1] + q[0] * q[3]);
        rot[1][1] = q[0] * q[0] - q[1] * q[1] + q[2] * q[2] - q[3] * q[3];
        rot[1][2] = 2.0 * (q[2] * q[3] - q[0] * q[1]);
        rot[2][0] = 2.0 * (q[3] * q[1] - q[0] * q[2]);
        rot[2][1] = 2.0 * (q[3] * q[2] + q[0] * q[1]);
        rot[2][2] = q[0] * q[0] - q[1] * q[1] - q[2] * q[2] + q[3] * q[3];
    }

    /**
     * Builds s_ij as the sum over constraints of getWeight times own[i] times partner[j]. From it,
     * it fills the diagonal and upper triangle of the symmetric 4x4 quaternion matrix, which is
     * all that jacobi reads. After the ascending sort, the last eigenvector column belongs to the
     * largest eigenvalue and becomes the quaternion.
     */
    private void computeRotation() {
        double s00 = 0.0;
        double s01 = 0.0;
        double s02 = 0.0;
        double s10 = 0.0;
        double s11 = 0.0;
        double s12 = 0.0;
        double s20 = 0.0;
        double s21 = 0.0;
        double s22 = 0.0;
        for (int i = 0; i < this.constraints.size(); ++i) {
            AlignmentConstraint pair = this.constraints.get(i);
            double[] p1 = pair.getNode1().getCrd();
            double[] p2 = pair.getNode2().getCrd();
            // Once validation has passed, p1 is the own-side node and p2 the partner, whichever
            // slot each occupies.
            if (pair.getNode1().getMolID() != this.molecule.getMolID()) {
                p1 = pair.getNode2().getCrd();
                p2 = pair.getNode1().getCrd();
            }
            double weight = this.constraints.get(i).getWeight();
            s00 += p1[0] * p2[0] * weight;
            s01 += p1[0] * p2[1] * weight;
            s02 += p1[0] * p2[2] * weight;
            s10 += p1[1] * p2[0] * weight;
            s11 += p1[1] * p2[1] * weight;
            s12 += p1[1] * p2[2] * weight;
            s20 += p1[2] * p2[0] * weight;
            s21 += p1[2] * p2[1] * weight;
            s22 += p1[2] * p2[2] * weight;
        }
        // Cleared first, because only the diagonal and the upper triangle are filled afterwards.
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                this.quaternionMatrix[i][j] = 0.0;
            }
        }
        this.quaternionMatrix[0][0] = s00 + s11 + s22;
        this.quaternionMatrix[0][1] = s21 - s12;
        this.quaternionMatrix[1][1] = s00 - s11 - s22;
        this.quaternionMatrix[0][2] = s02 - s20;
        this.quaternionMatrix[1][2] = s01 + s10;
        this.quaternionMatrix[2][2] = s11 - s22 - s00;
        this.quaternionMatrix[0][3] = s10 - s01;
        this.quaternionMatrix[1][3] = s20 + s02;
        this.quaternionMatrix[2][3] = s12 + s21;
        this.quaternionMatrix[3][3] = s22 - s00 - s11;
        QuaternionAlign.jacobi(this.quaternionMatrix, this.eigenValues, this.eigenVectors, MAX_SWEEPS);
        this.quaternion[0] = this.eigenVectors[0][3];
        this.quaternion[1] = this.eigenVectors[1][3];
        this.quaternion[2] = this.eigenVectors[2][3];
        this.quaternion[3] = this.eigenVectors[3][3];
        QuaternionAlign.q2mat(this.quaternion, this.rotationMatrix);
    }
}
