package beldetia.marvin.alignment;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.List;

final class Util {

	private Util() {}

	/**
	 * Converts a list of Integer objects into an <code>int</code> array
	 * @return the array of ints in the same order as in the list.
	 * 
	 * @throws NullPointerException if any element of the list is null
	 */
	public static int[] toPrimitiveArray(List<Integer> list) {
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			// Checks for null explicitly so the exception names the index instead of failing
			// inside the unboxing.
			if (list.get(i) == null)
				throw new NullPointerException("Element " + i + " is null.");
			result[i] = list.get(i).intValue();
		}
		return result;
	}
	
	/**
	 * Copies each row on its own, so the result shares no row with the input; a null row throws.
	 */
	static int[][] copyOf(int[][] old) {
		int[][] c = new int[old.length][];
		for (int i = 0; i < c.length; i++)
			c[i] = Arrays.copyOf(old[i], old[i].length);
		return c;
	}
	
	static double[][] copyOf(double[][] old) {
		double[][] c = new double[old.length][];
		for (int i = 0; i < c.length; i++)
			c[i] = Arrays.copyOf(old[i], old[i].length);
		return c;
	}
	
	static int[] identity(int length) {
		int[] result = new int[length];
		for (int i = 0; i < result.length; i++)
			result[i] = i;
		return result;
	}
	
	static int lengthSum(int[][] indices) {
		int r = 0;
		for (int[] i : indices)
			r += i.length;
		return r;
	}
	
	static int sum(int[] is) {
		int r = 0;
		for (int i : is)
			r += i;
		return r;
	}
	
	/**
	 * Null rows at the same index count as equal; rows are otherwise compared element by element,
	 * so differing row lengths give false.
	 */
	static boolean deepEquals(int[][] x, int[][] y) {
		if (x == null && y == null)
			return true;
		if (x == null || y == null)
			return false;
		if (x.length != y.length)
			return false;
		for (int i = 0; i < x.length; i++) {
			if (x[i] == null && y[i] == null)
				continue;
			if (x[i] == null || y[i] == null)
				return false;
			if (x[i].length != y[i].length)
				return false;
			for (int j = 0; j < x[i].length; j++)
				if (x[i][j] != y[i][j])
					return false;
		}
		return true;
	}
	
	/**
	 * Array clone alone copies only the outer array; each row is cloned again so the rows are not
	 * shared.
	 */
	static int[][] clone2DArray(int[][] arr) {
		final int l = arr.length;
		int[][] clone = arr.clone();
		for (int i = 0; i < l; i++) {
			clone[i] = arr[i].clone();
		}
		return clone;
	}

    static double[][] clone2DArray(double[][] arr) {
		final int l = arr.length;
        double[][] clone = arr.clone();
		for (int i=0; i<l; i++) {
			clone[i] = arr[i].clone();
		}
		return clone;
	}

	/**
	 * The checked format exception is wrapped as an unchecked IllegalArgumentException, keeping
	 * the cause.
	 */
	public static Molecule parse(String canSmi) {
		try {
            return MolImporter.importMol(canSmi);
        } catch (MolFormatException ex) {
            throw new IllegalArgumentException(ex);
		}
	}
	
	/**
	 * Works on a clone so the caller's molecule is untouched; atom i gets atomic number types[i] +
	 * 1, so type 0 becomes 1. Only the first types.length atoms change.
	 */
	static Molecule reType(Molecule mol, final int[] types) {
		mol = mol.cloneMolecule();
        for (int i = 0; i < types.length; i++)
            mol.getAtom(i).setAtno(types[i] + 1);
		return mol;
	}

	/**
	 * puts the 3D coordinate of each point in <code>coordinates</code> on its own atom.
	 * @param coordinates the atom with the index i will have the coordinates
	 * stored at <code>coordinates[i]</code>.
	 * @throws IllegalArgumentException if they do not fit together.
	 */
	public static void write3DCoordinates(Molecule mol, double[][] coordinates) {
		// Checks the count before writing anything, but a non-3D row found later throws after
		// earlier atoms were already moved.
		if (coordinates.length != mol.getAtomCount())
			throw new IllegalArgumentException("Atom count mismatch");
		for (int i = 0; i < coordinates.length; i++) {
			if (coordinates[i].length != 3)
				throw new IllegalArgumentException("non 3D coordinate at point " + i);
			mol.getAtom(i).setXYZ(coordinates[i][0], coordinates[i][1], coordinates[i][2]);
		}
	}
}
