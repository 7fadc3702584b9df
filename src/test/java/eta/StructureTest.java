/*
 * Checks C-alpha atom ordering and lookups, least-squares superposition and RMSD, template
 * matching between chains, the Jmol windows of Show Templates and the motif processor's reading of
 * a target. Helpers build atoms from coordinate rows and compute centroids, and a counter finds
 * showing frames by exact title.
 */
package eta;

import static eta.NetworkJobsTest.fire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cern.colt.matrix.DoubleMatrix2D;

import cytoscape.CyNetwork;
import cytoscape.Cytoscape;

import eta.action.AddNodeMenuAction;
import eta.action.JmolViewerMenuAction;
import eta.data.CalphaAtom;
import eta.data.NodeEtaData;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import util.FastRMSD;
import util.RotationRMSD;

public class StructureTest {

	private static CalphaAtom[] atoms(double[][] xyz) {
		CalphaAtom[] retval = new CalphaAtom[xyz.length];
		// Every atom is a HIS with coverage 0.1, numbered by its row, so two arrays built from one
		// table pair row by row.
		for (int i = 0; i < xyz.length; i++) retval[i] = new CalphaAtom("HIS", i, xyz[i][0], xyz[i][1], xyz[i][2], 0.1);
		return retval;
	}

	private static final double[][] MOTIF = {{0, 0, 0}, {5, 1, 0}, {2, 6, 1}, {-3, 4, 2}, {1, -2, 5}, {4, 3, -4}};

	@Test
	public void atomsAreOrderedByResidueNumberAndFoundByPosition() {
		TreeSet<CalphaAtom> backbone = new TreeSet<CalphaAtom>();
		backbone.add(new CalphaAtom("SER", 45, 1, 2, 3, null));
		backbone.add(new CalphaAtom("HIS", 12, 4, 5, 6, 0.2));
		backbone.add(new CalphaAtom("ASP", 46, 7, 8, 9, 0.3));
		assertEquals(12, backbone.first().getNumber());
		// Residue 45 finds SER, 44 is absent and gives null, and the one-letter type "H" finds the
		// three-letter HIS.
		NodeEtaData data = new NodeEtaData("0t01", backbone, null);
		assertEquals("SER", data.getPosition(45).getType());
		assertNull(data.getPosition(44));
		assertEquals(1, data.getByType("H").size());
	}

	@Test
	public void rotationLaysTheSecondSetOntoTheFirst() {
		CalphaAtom[] x = atoms(MOTIF), y = atoms(MOTIF);
		double c = Math.cos(0.7), s = Math.sin(0.7);
		for (CalphaAtom a : y) {
			// Each atom is turned 0.7 rad about the z axis and shifted by (10, -4, 3), since
			// applyTranslation adds the offset to the rotated point; (5, 1, 0) goes to about
			// (13.18, -0.01, 3).
			double nx = c * a.getX() - s * a.getY(), ny = s * a.getX() + c * a.getY();
			a.applyTranslation(nx - a.getX() + 10, ny - a.getY() - 4, 3);
		}
		assertEquals(0, new FastRMSD().computeRMSD(x, y), 1e-3);
		RotationRMSD rotation = new RotationRMSD();
		assertEquals(0, rotation.computeRotationRMSD(x, y), 1e-3);
		DoubleMatrix2D m = rotation.getRotMinResidual();
		double[] cx = centre(x), cy = centre(y);
		// After centring y, the best rotation must land each atom on the centred x atom to 1e-6,
		// since the motion was rigid.
		for (int i = 0; i < y.length; i++) {
			y[i].applyTranslation(-cy[0], -cy[1], -cy[2]);
			y[i].applyRotation(m);
			for (int k = 0; k < 3; k++) assertEquals(x[i].component(k) - cx[k], y[i].component(k), 1e-6);
		}

		CalphaAtom[] moved = atoms(MOTIF);
		// Moving one atom 3 along z breaks the rigid match, so the RMSD, which was 0 for the
		// rotated set, must now exceed 0.5.
		moved[2].applyTranslation(0, 0, 3);
		assertTrue(new FastRMSD().computeRMSD(x, moved) > 0.5);
	}

	@Test
	public void rotationOfAMirroredPoseIsAProperRotationWithTheResidualItReports() {
		CalphaAtom[] x = atoms(MOTIF), y = atoms(MOTIF);
		// Adding -2z mirrors the set through the xy plane, which no rotation undoes; the matrix
		// must still have determinant 1, and the reported RMSD must equal the one recomputed from
		// its own fit.
		for (CalphaAtom a : y) a.applyTranslation(0, 0, -2 * a.getZ());
		RotationRMSD rotation = new RotationRMSD();
		double rmsd = rotation.computeRotationRMSD(x, y);
		DoubleMatrix2D m = rotation.getRotMinResidual();
		assertEquals(1, new cern.colt.matrix.linalg.Algebra().det(m), 1e-9);
		double[] cx = centre(x), cy = centre(y);
		double sum = 0;
		for (int i = 0; i < y.length; i++) {
			y[i].applyTranslation(-cy[0], -cy[1], -cy[2]);
			y[i].applyRotation(m);
			for (int k = 0; k < 3; k++) sum += Math.pow(x[i].component(k) - cx[k] - y[i].component(k), 2);
		}
		assertEquals(rmsd, Math.sqrt(sum / y.length), 1e-6);
	}

	private static double[] centre(CalphaAtom[] atoms) {
		double[] retval = new double[3];
		// Each term is divided by the count as it is added, so the sums are means; an empty array
		// gives zeros.
		for (CalphaAtom a : atoms) for (int k = 0; k < 3; k++) retval[k] += a.component(k) / atoms.length;
		return retval;
	}

	@Test
	public void templatesMatchWithinTheFamilyOnly() throws Exception {
		NodeEtaData a1 = NodeEtaData.getBackboneFor("0a01A"), a2 = NodeEtaData.getBackboneFor("0a02A");
		// 0a02A against 0a01A's template gives a first match of six atoms with the listed types; a
		// chain of family 0b gives null.
		List<List<CalphaAtom>> matches = AddNodeMenuAction.matchBackboneToTemplate(a2, a1);
		assertEquals(6, matches.get(0).size());
		List<String> types = new ArrayList<String>();
		for (CalphaAtom a : matches.get(0)) types.add(a.getType());
		assertEquals("[HIS, ASP, SER, CYS, ASN, TRP]", types.toString());
		assertNull(AddNodeMenuAction.matchBackboneToTemplate(NodeEtaData.getBackboneFor("0b01A"), a1));
	}

	@Test
	public void showTemplatesOpensOneJmolWindowPerNodeAndSuperimposesAJoinedPair() {
		TestSupport.importBundledNetwork();
		CyNetwork network = Cytoscape.getCurrentNetwork();
		List<String> messages = TestSupport.answer("OK");
		fire(new JmolViewerMenuAction());
		assertTrue(messages.get(0).contains("please select at least one node"));

		network.setSelectedNodeState(Cytoscape.getCyNode("0c02A"), true);
		fire(new JmolViewerMenuAction());
		assertEquals(1, windows("query motif PDB 0c02A"));

		// Windows add up: with both chains selected a second window for 0c02A opens beside the
		// first, plus one for 0c01A.
		network.setSelectedNodeState(Cytoscape.getCyNode("0c01A"), true);
		fire(new JmolViewerMenuAction());
		assertEquals(2, windows("query motif PDB 0c02A"));
		assertEquals(1, windows("query motif PDB 0c01A"));
	}

	@Test
	public void showTemplatesOnAJoinedPairWhoseTemplatesDoNotMatchSaysSo() throws Exception {
		NetworkJobsTest.load("0a01A\t0b01A\t0.5\n%\n0a01A\n0b01A\n");
		Cytoscape.getCurrentNetwork().setSelectedNodeState(Cytoscape.getCyNode("0a01A"), true);
		Cytoscape.getCurrentNetwork().setSelectedNodeState(Cytoscape.getCyNode("0b01A"), true);
		List<String> messages = TestSupport.answer("OK");
		fire(new JmolViewerMenuAction());
		assertEquals("Error: error: no matches found", messages.get(0));
	}

	@Test
	public void targetResiduesAreKeptOnceWhenMotifsShareTheirTypeAndAMissingTypeMatchesNothing() {
		final RhonsDistanceTester.motifprocessor mp = new RhonsDistanceTester().new motifprocessor();
		mp.readMotif(new BufferedReader(new StringReader("1nvtA 73 H 75 D 96 S\n1nvtA 73 H 75 D\n")));
		String target = ">t\n";
		String[] types = {"HIS", "ASP", "GLY"};
		// Each line is a fixed-column ATOM record for the CA of residue i at x = i, y = 2, z = 3.
		for (int i = 0; i < types.length; i++) target += String.format("ATOM  %5d  CA  %3s A%4d    %8.3f%8.3f%8.3f%n", i, types[i], i, 1.0 * i, 2.0, 3.0);
		mp.readTargetPDB(new BufferedReader(new StringReader(target)));
		// Both motifs use H and D, yet each target residue is kept once, and GLY, in neither
		// motif, is left out: 2 atoms, one of them under H.
		assertEquals(2, mp.m_targetCA.get("t").size());
		assertEquals(1, mp.m_targetCA_types.get("t").get("H").size());

		// the target has no S: the first motif finds nothing, the second still finds its pair
		mp.computeMotifDistances();
		String printed = NetworkJobsTest.printed(new Runnable() {
			public void run() {
				mp.computeTargetDistances();
			}
		});
		assertTrue(printed, printed.contains("No matches found for motif number 1 in target pdb t\n"
				+ "motif number 2\n") && printed.contains("Number of possible solutions: 1\n"));
	}

	private static int windows(String title) {
		int count = 0;
		for (Frame f : Frame.getFrames()) if (f.isShowing() && title.equals(f.getTitle())) count++;
		return count;
	}
}
