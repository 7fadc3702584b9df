/*
 * Diffuses node labels over a weighted graph by solving (I + αL)x = y, with L = D − W, D the
 * diagonal of weighted degrees and α the inverse of the largest degree. The constructor builds
 * that matrix once; the first solve LU-factors it and later solves reuse the factors. predict runs
 * one solve per candidate function, picks each node of interest's top function with a z-score
 * against unannotated nodes, then diffuses from the nodes of interest.
 */
package eta;

import cern.colt.matrix.DoubleFactory1D;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.LUDecompositionQuick;
import cern.jet.stat.Descriptive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphDiffusion {

	private DoubleMatrix2D IplusaL;
	/**
	 * Created on the first solve; IplusaL is not changed afterwards, so the cached factors stay
	 * valid.
	 */
	LUDecompositionQuick ludq = null;
	private double alpha = 0.001;
	
	private static final boolean assertionsOff = ! GraphDiffusion.class.desiredAssertionStatus();

	public GraphDiffusion(DoubleMatrix2D weights) {
		if( !assertionsOff && !(weights.rows() == weights.columns()))
			throw new AssertionError("Weight matrix must be square");

		
		/*
		 * Ensure that there are no self loops (this solves an issue where
		 * some nodes may have artificially high degree)
		 */		
		for(int i = 0; i < weights.rows(); i++) {
			// This writes into the caller's matrix, so the passed weights have a zero diagonal
			// afterwards.
			if( weights.get( i, i) != 0)
				weights.setQuick( i, i, 0);
		}
		
		
		DoubleMatrix1D ones = DoubleFactory1D.dense.make(weights.rows(),
				1);
		DoubleMatrix1D d = weights.zMult(ones, null);

		// set alpha
		alpha = 1 / max(d);

		// In the four-node path of testDiffusion the degrees are 1, 2, 2, 1, so α = 0.5 and these
		// entries become 1.5, 2, 2, 1.5.
		for (int i = 0; i < d.size(); i++) {
			d.setQuick(i, 1 + alpha * d.getQuick(i));
		}
		
		// I + aL = (I + aD) - a * W
		DoubleMatrix2D IplusaD = DoubleFactory2D.sparse.diagonal(d);
		DoubleMatrix2D identity = DoubleFactory2D.sparse.identity(weights.rows());
		
		// zMult computes −α·W·I + 1·(I + αD) into IplusaD and returns it, so an inner path row
		// reads −0.5, 2, −0.5.
		IplusaL = weights.zMult(identity, IplusaD, -1 * alpha, 1, false,
				false);
		
	}

	private double max(DoubleMatrix1D d) {
		double max = d.get(0);
		for (int i = 1; i < d.size(); i++) {
			if (d.getQuick(i) > max) {
				max = d.getQuick(i);
			}
		}
		return max;
	}

	private void solveDiffusion(DoubleMatrix1D y) {
		if (ludq == null) {
			ludq = new LUDecompositionQuick();
			ludq.decompose(IplusaL);
		}
		// Solving overwrites y with the solution, which predict then reads back from the same
		// vector.
		ludq.solve(y);		
	}

	// builds the values for y ensuring -1 -- 1 range of the guesses
	public DoubleMatrix1D buildLabelVector(String function,
			List<Integer> indexesOfInterest, List<String> labellist) {
		// A node labelled "" gets 0, one labelled with the function gets 1, and any other gets −1;
		// labels "1.1", "", "2.3" with function "1.1" give 1, 0, −1.
		DoubleMatrix1D y = DoubleFactory1D.dense.make(labellist.size());
		// un-annotated nodes get 0
		// annotated nodes get 1 for pos_function and -1 for neg_function
		for (int i = 0; i < labellist.size(); i++) {
			String nodeEC = labellist.get(i);
			if (nodeEC.equals("")) {
				y.set(i, 0); // un-annotated
			} else if (nodeEC.equals(function)) {
				y.set(i, 1); // function 1
			} else {
				y.set(i, -1); // function -1
			}
		}
		return y;
	}

	public DiffusionResult predict(List<Integer> indexesOfInterest,
			List<String> allfunctions, List<String> labelsList, int unannotatedCount) {
		DiffusionResult result = new DiffusionResult(indexesOfInterest);
		// Scores are appended in allfunctions order, so position i in each resultsHash list
		// belongs to allfunctions.get(i), which calculateZScore relies on.
		for (String function : allfunctions) {
			DoubleMatrix1D y = buildLabelVector(function,
					indexesOfInterest, labelsList);

			// calculate M^-1 y;
			solveDiffusion(y);

			// Add the resulting labels to the map
			for (Integer indexOfInterest : indexesOfInterest) {
				double diffusionValue = y.get(indexOfInterest);
				result.resultsHash.get(indexOfInterest)
						.add(diffusionValue);
			}
		}

		calculateZScore(indexesOfInterest, allfunctions, result, labelsList, unannotatedCount);

		DoubleMatrix1D centralNodes = getLabelsForNodes(indexesOfInterest, labelsList);
		solveDiffusion(centralNodes);
		result.nodeDistances = centralNodes;

		return result;
	}

	private void calculateZScore(List<Integer> indexesOfInterest,
			List<String> allfunctions, DiffusionResult result,
			List<String> labelsList, int unannotatedCount) {
		for (Integer indexOfInterest : indexesOfInterest) {
			ArrayList<Double> d = result.resultsHash.get(indexOfInterest);
			double max = Double.NEGATIVE_INFINITY;

			int maxIndex = -1;
			for (int i = 0; i < d.size(); i++) {
				// Strict > keeps the first function on ties; with no functions maxIndex stays −1
				// and the node gets z 0 and an empty prediction.
				if (d.get(i) > max) {
					max = d.get(i);
					maxIndex = i;
				}
			}

			if (maxIndex == -1) {
				result.zScores.put(indexOfInterest, 0.0);
				result.predictions.put(indexOfInterest, "");
				continue;
			}

			double sum = 0;
			double sumSq = 0;
			// Only keys of resultsHash are visited, so the statistics cover unannotated nodes of
			// interest, and avg divides by the caller's unannotatedCount.
			for (int i : result.resultsHash.keySet()) {
				if (labelsList.get(i).equals("")) {
					Double nextValue = result.resultsHash.get(i).get(
							maxIndex);
					sum += nextValue;
					sumSq += nextValue * nextValue;
				}
			}
			double avg = sum / unannotatedCount;
			// Colt's variance here is (sumSq − mean·sum)/n: scores 0.2 and 0.4 with count 2 give
			// mean 0.3 and std 0.1, so a best score of 0.6 yields z = 3.
			double std = Descriptive.standardDeviation(Descriptive
					.variance(unannotatedCount, sum, sumSq));

			// z score = max Guess value - average of unannotated for that
			// function / standard deviation of unnanotated
			double z = (max - avg) / std;

			String winningFunction = allfunctions.get(maxIndex);
			result.zScores.put(indexOfInterest, z);
			result.predictions.put(indexOfInterest, winningFunction);
		}
	}

	public static void main(String[] args) {
		testDiffusion();
	}

	/**
	 * The path 0–1–2–3 with +1 at node 0 and −1 at node 3 solves to about 0.714, 0.143, −0.143,
	 * −0.714.
	 */
	private static void testDiffusion() {
		DoubleMatrix2D weights = DoubleFactory2D.sparse.make(4, 4);
		weights.setQuick(0, 1, 1);
		weights.setQuick(1, 0, 1);
		weights.setQuick(1, 2, 1);
		weights.setQuick(2, 1, 1);
		weights.setQuick(2, 3, 1);
		weights.setQuick(3, 2, 1);

		GraphDiffusion gd = new GraphDiffusion(weights);
		DoubleMatrix1D y = DoubleFactory1D.dense.make(4);
		y.set(0, 1);
		y.set(3, -1);

		gd.solveDiffusion(y);
		System.out.println(y);
	}

	public class DiffusionResult {
		/**
		 * One empty list per node of interest; predict fills these lists, calculateZScore fills
		 * predictions and zScores, and the final solve sets nodeDistances.
		 */
		public Map<Integer, ArrayList<Double>> resultsHash = new HashMap<Integer, ArrayList<Double>>();
		public Map<Integer, String> predictions = new HashMap<Integer, String>();
		public Map<Integer, Double> zScores = new HashMap<Integer, Double>();
		public DoubleMatrix1D nodeDistances;
		public List<Integer> nodeindexes;

		public DiffusionResult(List<Integer> nodeindexes) {
			this.nodeindexes = nodeindexes;
			for (Integer nodeName : nodeindexes) {
				resultsHash.put(nodeName, new ArrayList<Double>());
			}

		}

	}

	public DoubleMatrix1D getLabelsForNodes(List<Integer> nodeIndexes,
			List<String> labellist) {

		// Guides nodes are 1 others are 0
		DoubleMatrix1D y = DoubleFactory1D.dense.make(labellist.size());
		// A duplicate index sets the same entry twice, so zSum falls below the list size and the
		// check below fails when assertions are on.
		for (Integer indexOfInterest : nodeIndexes) {
			y.setQuick(indexOfInterest, 1);
		}
		// labels are already 0 so no need to check for false cases

		if( !assertionsOff && !(y.zSum() == nodeIndexes.size()))
			throw new AssertionError("Incorrect number of labels set");
		
		return y;
	}
}
