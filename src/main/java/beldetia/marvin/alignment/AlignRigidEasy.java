package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * Aligns two rigid molecules by the least-squares rotation obtained from
 * the eigenvector of a quaternion based fit matrix.
 *
 * @mols.technology 3D Alignment
 */
public class AlignRigidEasy implements Licensable {
	/**
	 * Maximum number of Jacobi sweeps over the 4x4 fit matrix.
	 */
	private final int maxIterations = 300;

	// To hold the solution quaternion.
	private final double quaternion[] = new double[4];

	// To hold the geometric centers.
	private double referenceCenter[] = new double[3];
	private double rotatableCenter[] = new double[3];

	// To hold the best rotation matrix.
	private final double rotationMatrix[][] = new double[3][3];

	// Matrix used as input to Jacobi
	private final double kMatrix[][] = new double[4][4];

	// Jacobi solution - eigenvalues and associated eigenvectors.
	private final double eigenVectors[][] = new double[4][4];
	private final double eigenValues[] = new double[4];

	private double[][] xRef; // reference coordinates

	private double[][] xTrn; // rotatable coordinates

	// Coordinates of the matching atoms
	private double[][] orderedReferenceC;
	private double[][] orderedRotatable;

	private Molecule targetMol;
	private Molecule rotMol;

	/**
	 * The empty environment is the default passed to the license check.
	 */
	private String licenseEnvironment = "";

	private void checkLicense4() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("3D Alignment",licenseEnvironment);
	}

	@Override
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("3D Alignment",licenseEnvironment);
	}

	@Override
	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
	}

	/**
	 * Creates a new aligner.
	 */
	public AlignRigidEasy() {
	}

	/**
	 * Sets the reference molecule.
	 * @param mol the reference molecule
	 */
	public void setReference(Molecule mol) {
		// setReference(double[][]) clears targetMol, so the molecule must be stored after that
		// call.
		setReference(MolGeom.getCoordniates(mol));
		targetMol = mol;
	}

	/**
	 * Sets the rotatable molecule.
	 * @param mol the molecule to rotate
	 */
	public void setRotatable(Molecule mol) {
		setRotatable(MolGeom.getCoordniates(mol));
		rotMol = mol;
	}

	/**
	 * Flattens rows to x0,y0,z0,x1,...; for example 2 atoms give a length of 6.
	 */
	public static double[] convert(double[][] crd) {
		final double ret[] = new double[crd.length * 3];

		int i = 0;
		for (final double[] atomCrd : crd) {
			ret[i++] = atomCrd[0];
			ret[i++] = atomCrd[1];
			ret[i++] = atomCrd[2];
		}

		return ret;
	}

	/**
	 *
	 * @param crd coordinates of reference molecule
	 */
	public void setReference(double[][] crd) {
		// The array is kept, not copied; align() shifts and rotates it in place, so the caller's
		// array changes.
		xRef = crd;
		targetMol = null;
	}

	/**
	 *
	 * @param crd coordinates of rotatable molecule
	 */
	public void setRotatable(double[][] crd) {
		xTrn = crd;
		rotMol = null;
	}

	/**
	 *
	 * @return rotated coordinate of the rotated molecule
	 */
	public double[][] getRotatedCoordinates() {
		// Same array given to setRotatable, moved in place by align().
		return xTrn;
	}

	/**
	 *
	 * @return get the rotated molecule with the given coordinates
	 */
	public Molecule getRotatedMolecule() {
		// rotMol is only set by setRotatable(Molecule); setting coordinates alone leaves it null.
		MolGeom.putCoordinates(rotMol, getRotatedCoordinates());
		return rotMol;
	}

	/**
	 *
	 * @return the aligned target and rotatable molecule in a single fragment Molecule.
	 */
	public Molecule getReferenceAndRotatedFused() {
		// The reference is cloned so that fusing leaves targetMol unchanged.
		final Molecule mol = targetMol.cloneMolecule();
		mol.fuse(getRotatedMolecule());
		return mol;
	}

	/**
	 *
	 * @return the root mean squared deviation of the matching atoms
	 */
	public double rmsd() {
		// Reads the matched rows of the last align() call, so align() must run first. Example: one
		// pair offset by (1,2,2) gives sqrt(9/1) = 3; zero pairs give NaN from 0/0.
		double rmsd = 0.0;
		for (int j = 0; j < orderedReferenceC.length; ++j) {
			final double dx = orderedReferenceC[j][0] - orderedRotatable[j][0];
			final double dy = orderedReferenceC[j][1] - orderedRotatable[j][1];
			final double dz = orderedReferenceC[j][2] - orderedRotatable[j][2];

			rmsd += dx * dx + dy * dy + dz * dz;
		}

		rmsd /= orderedRotatable.length;

		return Math.sqrt(rmsd);
	}

	/**
	 * Aligns the matching atoms of the two molecules.
	 */
	public void align(){
		// Null pairs means atom i matches atom i, which requires equal atom counts.
		align(null);
	}

	/**
	 * Aligns the given atoms of the two molecules.
	 * @param pairs atom pairs to align
	 */
	public void align(int[][] pairs){
		checkLicense4();

		if(xRef == null) {
			throw new IllegalStateException("Set reference molecule or its coordinates");
		}
		if(xTrn == null) {
			throw new IllegalStateException("Set molecule to rotate or its coordinates");
		}

		if(pairs != null) {
			// Rows are shared with xRef/xTrn, not copied, so the shifts and rotation below also
			// move these rows and rmsd() sees the final positions.
			orderedReferenceC = new double[pairs.length][];
			orderedRotatable = new double[pairs.length][];
			for (int i = 0; i < pairs.length; ++i) {
				orderedReferenceC[i] = xRef[pairs[i][0]];
				orderedRotatable[i] = xTrn[pairs[i][1]];
			}
		}
		else {
			orderedReferenceC = xRef;
			orderedRotatable = xTrn;

			if(xRef.length != xTrn.length) {
				throw new IllegalStateException("Coordinate array size (atom count) mismach.");
			}
		}

		// Center is taken from the matched atoms only, but the whole molecule is shifted.
		referenceCenter = calcCenter(referenceCenter, orderedReferenceC);//  Center on origin.
		// The quaternion fit gives a rotation about the origin, so both sets are centered first.
		xRef = shiftCoordinates(referenceCenter, xRef, -1);

		rotatableCenter = calcCenter(rotatableCenter, orderedRotatable);//  Center on origin.
		xTrn = shiftCoordinates(rotatableCenter, xTrn, -1);

		computeOptimalRotation();

		applyRotation(xTrn, rotationMatrix);

		// Both sets go back by the reference center, so the matched centroid of the rotated set
		// lands on the reference's centroid.
		xRef = shiftCoordinates(referenceCenter, xRef, 1);
		xTrn = shiftCoordinates(referenceCenter, xTrn, 1);
		//    reference is not modified
	}

	/**
	 * Move coordinates the (shiftMod * vector)
	 * @param vector the shift vector
	 * @param coords the coordinates to move in place
	 * @param shiftMod multiplier of the vector
	 * @return the moved coordinates
	 */
	private double[][] shiftCoordinates(double[] vector, double[][] coords, int shiftMod){
		for (int i = 0; i < coords.length; i++){
			coords[i][0] += shiftMod*vector[0];
			coords[i][1] += shiftMod*vector[1];
			coords[i][2] += shiftMod*vector[2];
		}
		return coords;
	}

	/**
	 * Calculate the geometric center of the given coordinates
	 * @param hCenter array receiving the center
	 * @param crdToAlign the coordinates
	 * @return the center
	 */
	private static double[] calcCenter(double[] hCenter, double[][] crdToAlign){
		// Empty input gives NaN from 0/0. Example: (0,0,0) and (2,4,6) give (1,2,3).
		hCenter[0] = hCenter[1] = hCenter[2] = 0.0;
		for (final double[] atomC : crdToAlign) {
			hCenter[0] += atomC[0];
			hCenter[1] += atomC[1];
			hCenter[2] += atomC[2];
		}
		hCenter[0] /= crdToAlign.length;
		hCenter[1] /= crdToAlign.length;
		hCenter[2] /= crdToAlign.length;

		return hCenter;
	}

	/**
	 * Rotates the coordinates in place with the transpose of the given matrix.
	 * @param crdToAlign the coordinates to rotate
	 * @param rM the rotation matrix
	 */
	private void applyRotation(double[][] crdToAlign, double rM[][]){
		// New x is column 0 of rM dotted with the point, that is, the transpose is applied,
		// matching the sums in computeOptimalRotation.
		for (int i = 0; i < crdToAlign.length; i++){
			final double x = rM[0][0] * crdToAlign[i][0] + rM[1][0] * crdToAlign[i][1] + rM[2][0] * crdToAlign[i][2];
			final double y = rM[0][1] * crdToAlign[i][0] + rM[1][1] * crdToAlign[i][1] + rM[2][1] * crdToAlign[i][2];
			final double z = rM[0][2] * crdToAlign[i][0] + rM[1][2] * crdToAlign[i][1] + rM[2][2] * crdToAlign[i][2];
			crdToAlign[i][0] = x;
			crdToAlign[i][1] = y;
			crdToAlign[i][2] = z;
		}
	}

	/**
	 * Jacobi.
	 * @param matrix  Symmetric 4x4 array as input, its upper triangle is used.
	 * @param evalues Vector of eigenvalues.
	 * @param evectors Array of eigenvectors. Column j corresponds to eigenvector evalues[j].
	 * @param maxIterations maximal number of sweeps
	 *
	 */
	private static void jacobi(double matrix[][], double evalues[], double evectors[][], int maxIterations) {
		// Only the upper triangle is read and rotated; the lower triangle is never touched.
		final int n = 4; // Dimension of the problem.

		double offDiagonal, threshold, t, theta, h, cosTheta, sinTheta, apq, temp;
		final double zero = 0.0;
		final double half = 0.5;
		final double one = 1.0;
		final double convergence = 1.0e-12;

		//  Create the diagonal matrix containing eigenvalues.
		for (int i = 0; i < n; i++) {

			for (int j = 0; j < n; j++) {
				evectors[i][j] = zero;
			}

			evectors[i][i] = one;
			evalues[i] = matrix[i][i];
		}
		for (int counter = 1; counter <= maxIterations; counter++) {

			// Sum of all off diagonal elements.
			// Check to see if we've converged.
			offDiagonal = 0;
			threshold = 0;
			for (int j = 0; j < n; j++) {
				threshold += Math.abs(evalues[j]);

				for (int i = 0; i <= j - 1; i++) {
					offDiagonal += Math.abs(matrix[i][j]);
				}
			}
			// Convergence is the sum of absolute off-diagonal values relative to the sum of
			// absolute diagonal values.
			if (offDiagonal / threshold <= convergence) {// zero by machine precision
				//  Sorting evalues and evectors in ascending order.
				for (int i = 0; i < n - 1; i++) {
					int k = i;
					double p = evalues[i];

					for (int j = i + 1; j <= n - 1; j++) {
						if (evalues[j] < p) {
							k = j;
							p = evalues[k];
						}
					}

					if (k > i) {
						evalues[k] = evalues[i];
						evalues[i] = p;

						for (int j = 0; j < n; j++) {
							double swap = evectors[j][k];
							evectors[j][k] = evectors[j][i];
							evectors[j][i] = swap;
						}
					}
				}
				return;
			}

			// Loop through all the upper triangular elements
			// of previous off-diagonal element positions [row][col].
			// Get theta,t,c and s
			for (int col = 1; col < n; col++) {

				for (int row = 0; row < col; row++) {

					apq = matrix[row][col];
					if (Math.abs(apq) > zero) {

						h = evalues[col] - evalues[row];
						// When apq is negligible next to h, theta would be huge and theta*theta
						// could overflow, so the small-angle t = apq/h is used.
						if (Math.abs(h) + Math.abs(apq) <= Math.abs(h)) {
							t = apq / h;
						} else {
							theta = half * h / apq;
							// Smaller root of t^2 + 2*theta*t - 1 = 0, keeping the rotation angle
							// at most 45 degrees.
							t = one / (Math.abs(theta) + Math.sqrt(one + theta * theta));

							if (theta < zero) {
								t = -t;
							}
						}

						cosTheta = one / Math.sqrt(t * t + one);
						sinTheta = t * cosTheta;

						// The pivot is set to zero exactly instead of computing it.
						matrix[row][col] = zero;

						// The three loops split k by its position relative to row and col so that
						// only upper-triangle entries are addressed.
						for (int k = 0; k < row; k++) {
							temp = cosTheta * matrix[k][row] - sinTheta * matrix[k][col];
							matrix[k][col] = sinTheta * matrix[k][row] + cosTheta * matrix[k][col];
							matrix[k][row] = temp;
						}

						for (int k = row + 1; k < col; k++) {
							temp = cosTheta * matrix[row][k] - sinTheta * matrix[k][col];
							matrix[k][col] = sinTheta * matrix[row][k] + cosTheta * matrix[k][col];
							matrix[row][k] = temp;
						}

						for (int k = col + 1; k < n; k++) {
							temp = cosTheta * matrix[row][k] - sinTheta * matrix[col][k];
							matrix[col][k] = sinTheta * matrix[row][k] + cosTheta * matrix[col][k];
							matrix[row][k] = temp;
						}

						// Rotations accumulate into the eigenvector columns, which therefore stay
						// unit length.
						for (int k = 0; k < n; k++) {
							temp = cosTheta * evectors[k][row] - sinTheta * evectors[k][col];
							evectors[k][col] = sinTheta * evectors[k][row] + cosTheta * evectors[k][col];
							evectors[k][row] = temp;
						}

						temp = cosTheta * cosTheta * evalues[row] + sinTheta * sinTheta * evalues[col] - 2.0 * cosTheta * sinTheta * apq;
						evalues[col] = sinTheta * sinTheta * evalues[row] + cosTheta * cosTheta * evalues[col] + 2.0 * cosTheta * sinTheta * apq;
						evalues[row] = temp;
					}
				}
			}
		}
	}

	/**
	 * Converts the quaternion to a matrix.
	 * @param q the quaterion
	 * @param mat 3x3 matrix
	 */
	private static void quaternionToMatrix(double q[], double mat[][]) {
		final double two = 2.0;

		// q[0] is the scalar part; a unit quaternion gives an orthonormal matrix, and (1,0,0,0)
		// gives the identity.
		mat[0][0] = q[0] * q[0] + q[1] * q[1] - q[2] * q[2] - q[3] * q[3];
		mat[0][1] = two * (q[1] * q[2] - q[0] * q[3]);
		mat[0][2] = two * (q[1] * q[3] + q[0] * q[2]);
		mat[1][0] = two * (q[2] * q[1] + q[0] * q[3]);
		mat[1][1] = q[0] * q[0] - q[1] * q[1] + q[2] * q[2] - q[3] * q[3];
		mat[1][2] = two * (q[2] * q[3] - q[0] * q[1]);
		mat[2][0] = two * (q[3] * q[1] - q[0] * q[2]);
		mat[2][1] = two * (q[3] * q[2] + q[0] * q[1]);
		mat[2][2] = q[0] * q[0] - q[1] * q[1] - q[2] * q[2] + q[3] * q[3];
	}

	/**
	 * Set the least-squares rotation matrix
	 */
	private void computeOptimalRotation(){
		int i;

		double sxx = 0, sxy = 0, sxz = 0, syx = 0, syy = 0, syz = 0, szx = 0, szy = 0, szz = 0;

		double[] xm;
		double[] ym;
		// Using TRANSPOSE of the rotation matrix
		for(i = 0;i < orderedReferenceC.length;i++){
			xm = orderedRotatable[i];
			ym = orderedReferenceC[i];
			sxx += xm[0]*ym[0]; // sxx = sum xi * Xi
			sxy += xm[0]*ym[1];
			sxz += xm[0]*ym[2];

			syx += xm[1]*ym[0];
			syy += xm[1]*ym[1];
			syz += xm[1]*ym[2];

			szx += xm[2]*ym[0];
			szy += xm[2]*ym[1];
			szz += xm[2]*ym[2];
		}

		// form the quaternion based measure of fit.
		for(i = 0; i < 4; i++){
			for (int j = 0; j < 4; j++){
				kMatrix[i][j] = 0.0;
			}
		}

		// Only the upper triangle is filled, which is all jacobi reads.
		kMatrix[0][0] = sxx + syy + szz;
		kMatrix[0][1] = szy - syz;
		kMatrix[1][1] = sxx - syy - szz;
		kMatrix[0][2] = sxz - szx;
		kMatrix[1][2] = sxy + syx;
		kMatrix[2][2] = syy - szz - sxx;
		kMatrix[0][3] = syx - sxy;
		kMatrix[1][3] = szx + sxz;
		kMatrix[2][3] = syz + szy;
		kMatrix[3][3] = szz - sxx - syy;

		jacobi(kMatrix, eigenValues, eigenVectors, maxIterations);

		// Eigenvector of the largest eigenvalue, the best-fit quaternion.
		final int last = 3;

		//return orientation
		quaternion[0] = eigenVectors[0][last];
		quaternion[1] = eigenVectors[1][last];
		quaternion[2] = eigenVectors[2][last];
		quaternion[3] = eigenVectors[3][last];

		quaternionToMatrix(quaternion, rotationMatrix);
	}

	/*
	 * Returns the quaternion of the last alignment.
	 */
	double[] getQuaternion() {
		// Returns the internal array, which the next align() overwrites.
		return quaternion;
	}

}
