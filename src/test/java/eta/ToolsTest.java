/*
 * Runs each command-line tool in a child JVM with this JVM's own class path and a chosen working
 * folder, and checks what it prints or writes there. Where a tool reads fixed input paths, the
 * test builds them under a fresh temporary folder first. The SVM test runs its two tools in order
 * in one folder, so the filter finds the model file that training saved.
 */
package eta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eta.data.CalphaAtom;
import eta.data.NodeEtaData;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The command-line tools, each run as its user runs it: a JVM of its own in a working folder.
 */
public class ToolsTest {

	static String run(File dir, String mainClass) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass).directory(dir).redirectErrorStream(true).start();
		// All output is read before waiting, so a tool that prints more than the pipe holds cannot
		// block; stderr is merged in, so the returned text has both streams.
		String out = new String(p.getInputStream().readAllBytes());
		// The output is the assertion message, so a non-zero exit shows what the tool printed.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void graphDiffusionPrintsTheSymmetricFourNodeResult() throws Exception {
		String out = run(new File("."), "eta.GraphDiffusion");
		String[] lines = out.trim().split("\n");
		// The last printed line holds four numbers separated by runs of spaces.
		String[] f = lines[lines.length - 1].trim().split(" +");
		// The result must be antisymmetric: the first value equals minus the fourth and the second
		// equals minus the third, and the first is larger than the second.
		assertEquals(Double.parseDouble(f[0]), -Double.parseDouble(f[3]), 1e-9);
		assertEquals(Double.parseDouble(f[1]), -Double.parseDouble(f[2]), 1e-9);
		assertTrue(Double.parseDouble(f[0]) > Double.parseDouble(f[1]));
	}

	@Test
	public void libraryListingCountsTheEntriesWithATemplate() throws Exception {
		assertTrue(run(new File("."), "eta.action.AddNodeMenuAction").endsWith("46 - 46\n"));
	}

	@Test
	public void libraryBuilderWritesBackbonesAndDropsChainsWithoutStructureOrTemplate() throws Exception {
		Path dir = Files.createTempDirectory("builder");
		Files.createDirectories(dir.resolve("src/resource/backbones"));
		// On a file system that does not treat backslashes as separators, the whole string is one
		// folder name under the temporary folder.
		Files.createDirectories(dir.resolve("D:\\pdbfiles"));
		Files.write(dir.resolve("src/resource/basicETAnetwork_4_filtered.dat"),
				"0t01A\t0t02A\t0.9\n0t01A\t0t03A\t0.8\n%\n0t01A\t1.1.1.1\n0t02A\n0t03A\n".getBytes());
		// Only 0t01A has both a template and a structure file; 0t02A has no template and 0t03A has
		// no structure.
		Files.write(dir.resolve("src/resource/2008pdb90.templates"), "0t01A 2 H 3 D\n0t03A 1 G 2 H\n".getBytes());
		String atoms = "ATOM      1  CA  GLY A   1       1.000   2.000   3.000  1.00  0.00           C\n"
				+ "ATOM      2  CA  HIS A   2       4.000   2.000   3.000  1.00  0.00           C\n"
				+ "ATOM      3  CA  ASP A   3       7.000   2.000   3.000  1.00  0.00           C\n";
		Files.write(dir.resolve("D:\\pdbfiles/0t01.pdb"), atoms.getBytes());
		Files.write(dir.resolve("D:\\pdbfiles/0t02.pdb"), atoms.getBytes());
		String ranks = "% alignment#  residue#      type      rank              variability           rho   \n";
		// The three residues get rho 10, 20 and 30, which must give coverages of 1/3, 2/3 and 1.
		for (int i = 1; i <= 3; i++) {
			ranks += String.format("%10d%9d%11s%10.2f%10d  %-20s%10.5f%n", i, i, "G", 1.0, 5, ".ACDEFGHIKLMNPQRSTVW", 10.0 * i);
		}
		Files.write(dir.resolve("d:\\2008pdbs\\0t01A.ranks"), ranks.getBytes());
		// a ranks text without its table, such as an error page
		Files.write(dir.resolve("d:\\2008pdbs\\0t02A.ranks"), "<html>Not Found</html>\n".getBytes());

		run(dir.toFile(), "eta.BackboneLibraryBuilder");
		assertEquals("0t01A,", new String(Files.readAllBytes(dir.resolve("src/resource/backboneslist.dat"))));
		// Both edges touch a dropped chain, so the written network keeps only the separator and
		// 0t01A's annotation line.
		assertEquals(Arrays.asList("%", "0t01A\t1.1.1.1"), Files.readAllLines(dir.resolve("src/resource/basicETAnetwork_5_filtered.dat")));
		// each residue's coverage is the cumulative share of its chain's rho values up to its own
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(dir.resolve("src/resource/backbones/0t01A")))) {
			List<Double> coverage = new ArrayList<Double>();
			for (CalphaAtom a : ((NodeEtaData) in.readObject()).getBackbone()) coverage.add(a.getRvetcoverage());
			assertEquals(1 / 3.0, coverage.get(0), 1e-9);
			assertEquals(2 / 3.0, coverage.get(1), 1e-9);
			assertEquals(1.0, coverage.get(2), 1e-9);
		}
	}

	@Test
	public void svmTrainingSavesAModelThatSeparatesTheRows() throws Exception {
		Path dir = Files.createTempDirectory("svm");
		List<String> rows = Files.readAllLines(new File("src/resource/trainingdata.txt").toPath());
		Files.write(dir.resolve("C:\\cygwin\\home\\analyst\\ETTemplateNetwork\\plugin\\resource\\trainingdata.txt"), rows);
		run(dir.toFile(), "fenmeVel.FenmeVel");
		// The saved model must match the bundled model byte for byte.
		assertEquals(new String(Files.readAllBytes(new File("src/resource/eta.svm.c.0.9.gamma.0.6").toPath())),
				new String(Files.readAllBytes(dir.resolve("eta.svm.c.0.9.gamma.0.6"))));
		// The filter must classify every true row and every false row correctly.
		String out = run(dir.toFile(), "fenmeVel.SVMFilter");
		assertTrue(out, out.contains("t acc: 1.0") && out.contains("f acc: 1.0"));
	}
}
