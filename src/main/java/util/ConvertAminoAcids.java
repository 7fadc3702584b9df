package util;

import java.util.HashMap;
import java.util.Map;

/**
 * Residue codes: templates carry one-letter types, backbone atoms three-letter ones.
 */
public class ConvertAminoAcids {
	private static final Map<String, String> oneToThree = new HashMap<String, String>();

	static {
		String[] pairs = {"A", "ALA", "R", "ARG", "N", "ASN", "D", "ASP", "C", "CYS", "Q", "GLN", "E", "GLU",
				"G", "GLY", "H", "HIS", "I", "ILE", "L", "LEU", "K", "LYS", "M", "MET", "F", "PHE", "P", "PRO",
				"S", "SER", "T", "THR", "W", "TRP", "Y", "TYR", "V", "VAL"};
		for (int x = 0; x < pairs.length; x += 2) {
			oneToThree.put(pairs[x], pairs[x + 1]);
		}
	}

	/**
	 * For example "H" gives "HIS"; a code outside the 20 standard residues gives null.
	 */
	public static String oneToThree(String one) {
		return oneToThree.get(one.toUpperCase());
	}
}
