package fenmeVel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

/**
 * Trains an RBF support vector machine on the training file and saves the model that SVMFilter
 * loads; both must build feature vectors the same way.
 */
public class FenmeVel {

	
	final static int RESIDUE_COUNT = 6;
	static Random rand = new Random();
	
	
	public static void main(String[] args) {
		
		ArrayList<RunResult> runResults = new ArrayList<RunResult>();
		
		// shouldSkip is false, so every non-comment line is used and 10 is ignored.
		svm_problem prob = load(false, 10);
		svm_parameter params = setParams();

        // One value each, so a single C/gamma pair is trained, and the saved file name records
        // that pair.
        double[] cOpt = {0.9};
        double[] gammaOpt = {0.6};
        
		System.out.println("Beginning parameter optimization loop");
			svm.svm_check_parameter(prob, params);
			params.C = cOpt[0];
			params.gamma = gammaOpt[0];

            svm_model model = svm.svm_train(prob, params);
            
            try {
				// SVMFilter loads this name from /resource, so changing C or gamma means renaming
				// it in both places.
				svm.svm_save_model("eta.svm.c.0.9.gamma.0.6", model);
			} catch (IOException e) {
				e.printStackTrace();
			}

		for(RunResult rr:runResults) System.out.println(rr);

		System.out.println("Done");

		
		
	}

	/**
	 * Returns #truePos, #falsePos, #trueNeg, #falseNeg
	 * @param predictions predicted classes
	 * @param y actual classes
	 * @return the four counts
	 */
	private static int[] calcStats(double[] predictions, double[] y) {
		// Label 1.0 counts as positive and any other value as negative; y must be at least as long
		// as predictions.
		int tpCount = 0;
		int fpCount = 0;
		int tnCount=0;
		int fnCount=0;

		for(int i=0;i<predictions.length;i++){
			if(y[i] == 1.0){
				if(predictions[i]==1.0) tpCount++;
				else fnCount++;
			} else {
				if(predictions[i]==1.0) fpCount++;
				else tnCount++;
			}
		}
		
		int[] stats = {tpCount, fpCount, tnCount, fnCount};
		return stats;
	}

	/**
	 * Fraction of exact label matches, e.g. 7 of 10 gives 0.7; an empty array gives NaN.
	 */
	static double calcAccuracy(double[] predictions, double[] actual){

		
		int correctCount = 0;
		for(int i=0;i<predictions.length;i++){
			if(predictions[i] == actual[i]) correctCount++;
		}
		
		float accuracy = correctCount / (float) actual.length;
		
		return accuracy;
		
	}
	
	

	/**
	 * Fields not set here keep Java defaults, so svm_type is 0 (C_SVC); the caller assigns C and
	 * gamma.
	 */
	static svm_parameter setParams(){
		svm_parameter params = new svm_parameter();


		params.kernel_type = svm_parameter.RBF;
		params.eps = 0.001;
		
		return params;
	}
	
	
	/**
	 * Four two-feature points whose label depends only on the second feature: value 1 gives -1,
	 * value 2 gives 1. Each row ends with an index -1 node.
	 */
	private static svm_problem load_example() {
		
		 svm_problem prob = new svm_problem();
		 prob.l = 4;

		 double[] y =	{-1, -1, 1, 1 }; 
		 prob.y = y;
		
		 svm_node x[][] = new svm_node[4][3];
		
		 
		 x[0][0] = new svm_node();
		 x[0][0].index = 1;
		 x[0][0].value = 1;
		 x[0][1] = new svm_node();
		 x[0][1].index = 2;
		 x[0][1].value = 1;
		 x[0][2] = new svm_node();
		 x[0][2].index = -1;

		 x[1][0] = new svm_node();
		 x[1][0].index = 1;
		 x[1][0].value = 2;
		 x[1][1] = new svm_node();
		 x[1][1].index = 2;
		 x[1][1].value = 1;
		 x[1][2] = new svm_node();
		 x[1][2].index = -1;

		 x[2][0] = new svm_node();
		 x[2][0].index = 1;
		 x[2][0].value = 1;
		 x[2][1] = new svm_node();
		 x[2][1].index = 2;
		 x[2][1].value = 2;
		 x[2][2] = new svm_node();
		 x[2][2].index = -1;

		 x[3][0] = new svm_node();
		 x[3][0].index = 1;
		 x[3][0].value = 2;
		 x[3][1] = new svm_node();
		 x[3][1].index = 2;
		 x[3][1].value = 2;
		 x[3][2] = new svm_node();
		 x[3][2].index = -1;
		
		 

		 prob.x = x;


		return prob;
	}

	/**
	 * Load the set of training data/features
	 * 
	 * @param shouldSkip if true, only a random subset of the lines is used
	 * @param skipCount roughly one line in skipCount is kept when skipping
	 * @return the training problem
	 */
	static svm_problem load(boolean shouldSkip, int skipCount){

		
		svm_problem prob = new svm_problem();

		ArrayList<svm_node[]> nodeVectors = new ArrayList<svm_node[]>();
		ArrayList<Double> classes = new ArrayList<Double>();
		
		//7 features, plus end of array marker (-1)
		int paramCount = 2 + RESIDUE_COUNT;
		
		//open the training data file
		try ( BufferedReader input = new BufferedReader(new FileReader("C:\\cygwin\\home\\analyst\\ETTemplateNetwork\\plugin\\resource\\trainingdata.txt")) ){

			String line = null;

			//read each line / extract features
			while((line = input.readLine()) != null){
				
				//skip comment lines
				if(line.startsWith("#")) continue;
								
				//only allow in a random subset when skipping
				if(shouldSkip){
					// skipCount must be positive; about one line in skipCount is kept, e.g. 10
					// keeps roughly 10%.
					if(rand.nextInt(skipCount) != 0) continue;
				}
				
				svm_node[] nodes = new svm_node[paramCount];


				//parse the line
				//columns: from, to, rmsd, 6xET, ...; column 16 marks bad matches with "F"
				String[] row = line.split("\t");
				

				// Every data line needs at least 17 tab-separated columns, since column 16 holds
				// the label.
				float rmsd = Float.parseFloat(row[2]);
				
				svm_node node = new svm_node();
				node.index=1;
				node.value=rmsd;
				nodes[0] = node;
				
				float[] etDiffs = new float[RESIDUE_COUNT];
				
				float etDiff = 0;
				for(int i=0;i<RESIDUE_COUNT;i++){  //6 fields = residues
					etDiff = Float.parseFloat(row[i+3]);  //skip first 3 values (rmsd / to / from)
					etDiffs[i] = Math.abs(etDiff);
				}

				// Absolute values sorted ascending, so features are ordered by size rather than by
				// residue: -0.3, 0.1 becomes 0.1, 0.3. SVMFilter must do the same.
				Arrays.sort(etDiffs);
				
				for(int i=0;i<RESIDUE_COUNT;i++){  //6 fields = residues
					nodes[i+1] = new svm_node();
					nodes[i+1].index=i+2; 	//feature indices: rmsd = 1, et = [2..7], end marker = -1
					nodes[i+1].value=etDiffs[i]; 
				}
				
				svm_node last = new svm_node();
				last.index = -1;
				nodes[paramCount-1] = last;

				nodeVectors.add(nodes);

				//F = bad, everything else = good
				if(row[16].equals("F")) classes.add(-1.0);
				else classes.add(1.0);
				
				
			}

			


		} catch(IOException ex) {
			// A missing or unreadable file stops the run, so no model is trained from part of the
			// rows.
			throw new RuntimeException(ex);
		}


		//build the problem from the collected feature vectors and classes
		
		prob.x = new svm_node[nodeVectors.size()][paramCount];
		for(int i=0;i<nodeVectors.size();i++){
			prob.x[i] = nodeVectors.get(i);
		}
		// l, x and y have matching lengths; row i of x pairs with label i.
		prob.l = nodeVectors.size();

		prob.y = new double[classes.size()];
		for(int i=0;i<classes.size();i++){
			prob.y[i] = classes.get(i);
		}

		return prob;

	}


}
