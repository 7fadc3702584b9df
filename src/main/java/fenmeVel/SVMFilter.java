package fenmeVel;

import eta.action.ImportETAMenuAction;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;

/**
 * Loads a Support Vector Machine and filters matches by returning true/false
 * 
 */
public class SVMFilter {
	
	/**
	 * Must be the model FenmeVel saves with C 0.9 and gamma 0.6.
	 */
	private static final String MODEL_FILENAME = "/resource/eta.svm.c.0.9.gamma.0.6";
	svm_model model = null;

	static int RESIDUE_COUNT = 6;
	
	
	public static void main(String[] args) {
		
		SVMFilter svmf = new SVMFilter();
		
		BufferedReader input = null;
		int tCount = 0;
		int tCorrectCount = 0;
		int fCount = 0;
		int fCorrectCount = 0;
		try {
			//open the training data file
			input = new BufferedReader(new FileReader("C:\\cygwin\\home\\analyst\\ETTemplateNetwork\\plugin\\resource\\trainingdata.txt"));
			
			String line = null;
			
			try {
				while((line = input.readLine()) != null){
					
					//skip comment lines
					if(line.startsWith("#")) continue;
					
					//parse the line
					//columns: from, to, rmsd, 6xET, ...; column 16 marks bad matches with "F"
					String[] row = line.split("\t");
				
					float rmsd = Float.parseFloat(row[2]);
				
					float[] etDiffs = new float[RESIDUE_COUNT];
					for(int i=0;i<RESIDUE_COUNT;i++) etDiffs[i] = Float.parseFloat(row[i+3]);
				
					boolean out = svmf.matchPassesFilter(rmsd, etDiffs);
				
					//F = bad, everything else = good
					if(row[16].equals("F")) {
						fCount++;
						if(!out) fCorrectCount++;
					} else {
						tCount++;
						if(out) tCorrectCount++;
					}	
				}
			} catch(NumberFormatException e){
				e.printStackTrace();
			} catch(IOException e){
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if(input != null) input.close();
			} catch(IOException ex){
				ex.printStackTrace();
			}
		}
		
		// A class with no lines divides zero by zero and prints NaN.
		System.out.println("t acc: "+((double)tCorrectCount/tCount));
		System.out.println("f acc: "+((double)fCorrectCount/fCount));
			
	}

	/**
	 * If reading fails, the error is only printed and model stays null.
	 */
	public SVMFilter(){
		
		try (BufferedReader reader = ImportETAMenuAction.getReader(MODEL_FILENAME)) {
			model = svm.svm_load_model(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}		//constructor
	
	
	/**
	 * True if passes filter and should be considered for truncation
	 *
	 * False / FAILS should not be considered
	 */
	public boolean matchPassesFilter(final float rmsd, final float[] etDiffs){
		
		// etDiffs is changed in place: the caller's array ends up absolute and sorted.
		if(etDiffs.length != RESIDUE_COUNT) throw new RuntimeException("There are an incorrect number of ET differences");
		
		//take absolute values
		for(int i=0;i<etDiffs.length;i++) etDiffs[i] = Math.abs(etDiffs[i]);
		//and finally sort so that it is "rank" invariant
		Arrays.sort(etDiffs);
		
		// Same layout as FenmeVel.load: index 1 is rmsd, 2 to 7 are the sorted ET values, then the
		// -1 terminator, eight nodes in all.
		svm_node[] nodes = new svm_node[etDiffs.length+2]; 
		nodes[0] = new svm_node();
		nodes[0].index=1;
		nodes[0].value=rmsd;
		
		for(int i=0;i<etDiffs.length;i++){
			nodes[i+1] = new svm_node();
			nodes[i+1].index= i+2; 
			nodes[i+1].value = etDiffs[i]; 
		}
		
		nodes[etDiffs.length+1] = new svm_node();
		nodes[etDiffs.length+1].index=-1;
		
		
		
		double result = svm.svm_predict(model, nodes);
		
		// Training labels good lines 1.0 and "F" lines -1.0, so a positive prediction means pass.
		return(result>0);
	}
	
	
	
}
