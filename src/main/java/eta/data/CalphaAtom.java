package eta.data;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.Serializable;

/**
 * One C-alpha atom of a backbone: residue type and number, position and rvET coverage. Atoms are
 * ordered by residue number.
 */
public class CalphaAtom implements Serializable, Comparable<CalphaAtom> {
	private static final long serialVersionUID = 1L;
	String type;
	int number;
	double x, y, z;
	Double rvetcoverage;

	/**
	 * @param type three-letter residue code as read from the PDB line
	 * @param rvetcoverage null where the ranks have no row for this residue
	 */
	public CalphaAtom(String type, int number, double x, double y, double z, Double rvetcoverage) {
		this.type = type;
		this.number = number;
		this.x = x;
		this.y = y;
		this.z = z;
		this.rvetcoverage = rvetcoverage;
	}

	/**
	 * A probe that orders at the given residue number, e.g. for a subSet range.
	 */
	public CalphaAtom(int number) {
		this(null, number, 0, 0, 0, null);
	}

	public int compareTo(CalphaAtom other) {
		return Integer.compare(number, other.number);
	}

	public String getType() {
		return type;
	}

	public int getNumber() {
		return number;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public Double getRvetcoverage() {
		return rvetcoverage;
	}

	/**
	 * 0, 1 and 2 give x, y and z.
	 */
	public double component(int i) {
		return i == 0 ? x : i == 1 ? y : z;
	}

	public void applyTranslation(double dx, double dy, double dz) {
		x += dx;
		y += dy;
		z += dz;
	}

	/**
	 * Replaces the position by m times the column (x, y, z).
	 */
	public void applyRotation(DoubleMatrix2D m) {
		double[] p = {x, y, z};
		x = m.get(0, 0) * p[0] + m.get(0, 1) * p[1] + m.get(0, 2) * p[2];
		y = m.get(1, 0) * p[0] + m.get(1, 1) * p[1] + m.get(1, 2) * p[2];
		z = m.get(2, 0) * p[0] + m.get(2, 1) * p[1] + m.get(2, 2) * p[2];
	}
}
