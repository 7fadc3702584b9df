/*
 * Holds one SVM run's C, gamma and counts (true positive, false positive, true negative, false
 * negative), and prints sensitivity and specificity from them.
 */
package fenmeVel;

class RunResult {

	int[] stats;
	double c;
	double gamma;
	
	@Override
	public String toString(){
		
		double sensitivity = (double)stats[0] / (stats[0]+stats[3]);
		double specificity = (double)stats[2] / (stats[2]+stats[1]);
				
		return "sens: "+String.format("%.5g", sensitivity)+"\t spec: "+String.format("%.5g", specificity)+"\t  c:"+c + " \t  gamma: " + gamma;
		
	}
}
