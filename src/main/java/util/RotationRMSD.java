package util;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.EigenvalueDecomposition;

import eta.data.CalphaAtom;

/** Computes RMSD between two vectors - P and Q (not superimposed) optimally
 * @details Following the original implementation by Horn (Closed-form Solution of Absolute Orientation using unit Quaternions),
 * the eigenvectors of Rt*R are examined for this purpose and the eigenvalues of
 * this matrix are used to determine the optimum rotational matrix and the
 * residual after that rotation.
 */
public class RotationRMSD
{
	static int DIM=3;
	DoubleMatrix2D R=DoubleFactory2D.sparse.make(DIM,DIM);
	DoubleMatrix2D Rt=DoubleFactory2D.sparse.make(DIM,DIM);
	DoubleMatrix2D RtR=DoubleFactory2D.sparse.make(DIM,DIM);
	DoubleMatrix2D RotMinResidual=DoubleFactory2D.sparse.make(DIM,DIM);
	double E0;
	int no_of_elements;
	double[] Xcom=new double[DIM]; // CoM of X
	double[] Ycom=new double[DIM]; // CoM of Y


	public RotationRMSD() {

	}

	public DoubleMatrix2D getRotMinResidual() {
		// A transposed view sharing storage with RotMinResidual, so it reflects every later
		// computeRotationRMSD call.
		return RotMinResidual.viewDice();
	}

	/** Compute the correlation matrix of X and Y
	 */
	public void computeCorrelationMatrix(CalphaAtom[]X, CalphaAtom[]Y) {
		assert (X.length==Y.length);
		no_of_elements=X.length;
		assert (no_of_elements>0);
		// Compute CoM of X and Y
		for (int i=0;i<DIM;i++) {
			Xcom[i]=0.0;
			Ycom[i]=0.0;
			for (int n=0;n<no_of_elements;n++) {
				Xcom[i]+=X[n].component(i);
				Ycom[i]+=Y[n].component(i);
			}
			Xcom[i]*=(1.0/no_of_elements);
			Ycom[i]*=(1.0/no_of_elements);
		}
		for (int i=0;i<DIM;i++) {
			for (int j=0;j<DIM;j++) {
				double sum=0.0;
				for (int n=0;n<no_of_elements;n++) {
					sum+=(((X[n].component(i))-Xcom[i])*((Y[n].component(j))-Ycom[j]));
				}
				R.set(i,j,sum);
				// Rt is filled with the transpose at the same time as R, so Rt*R needs no separate
				// transpose.
				Rt.set(j,i,sum);
			}
		}
		E0=0.0;
		for (int i=0;i<DIM;i++) {
			for (int n=0;n<no_of_elements;n++) {
				double X1=X[n].component(i)-Xcom[i];
				double Y1=Y[n].component(i)-Ycom[i];
				E0+=(X1*X1+Y1*Y1);
			}
		}
		E0*=0.5;
	}

	public double computeRotationRMSD(CalphaAtom[]X, CalphaAtom[]Y) {
		computeCorrelationMatrix(X,Y);
		return computeRotationRMSD();
	}

	public double computeRotationRMSD() {
		// eigen decomposition of Rt*R
		Rt.zMult(R, RtR);
		EigenvalueDecomposition evd = new EigenvalueDecomposition(RtR);
		// V holds the eigenvectors; the third column is replaced by the cross product of the first two
		DoubleMatrix2D right_eigenvec = evd.getV();
		// Column 2 becomes column 0 cross column 1, giving a right-handed basis with determinant
		// +1 when the first two columns are orthonormal.
		right_eigenvec.set(0,2,
				right_eigenvec.get(1,0)*right_eigenvec.get(2,1)-
				right_eigenvec.get(2,0)*right_eigenvec.get(1,1));
		right_eigenvec.set(1,2,
				right_eigenvec.get(2,0)*right_eigenvec.get(0,1)-
				right_eigenvec.get(0,0)*right_eigenvec.get(2,1));
		right_eigenvec.set(2,2,
				right_eigenvec.get(0,0)*right_eigenvec.get(1,1)-
				right_eigenvec.get(1,0)*right_eigenvec.get(0,1));

		// Column i of R*V has length sqrt(eigenvalue i), so the columns are normalised below. A
		// zero eigenvalue gives a zero column and fails the asserts.
		DoubleMatrix2D left_eigenvec = R.zMult(right_eigenvec, null);

		/*
		 * normalise the columns of left_eigenvec
		 */
		double []vtmp=left_eigenvec.viewColumn(0).toArray();
		double mag=Math.sqrt(vtmp[0]*vtmp[0] + vtmp[1]*vtmp[1] + vtmp[2]*vtmp[2]);
		assert (mag>0.0);
		left_eigenvec.set(0,0,vtmp[0]/mag);
		left_eigenvec.set(1,0,vtmp[1]/mag);
		left_eigenvec.set(2,0,vtmp[2]/mag);
		vtmp=left_eigenvec.viewColumn(1).toArray();
		mag=Math.sqrt(vtmp[0]*vtmp[0] + vtmp[1]*vtmp[1] + vtmp[2]*vtmp[2]);
		assert (mag>0.0);
		left_eigenvec.set(0,1,vtmp[0]/mag);
		left_eigenvec.set(1,1,vtmp[1]/mag);
		left_eigenvec.set(2,1,vtmp[2]/mag);
		vtmp=left_eigenvec.viewColumn(2).toArray();
		mag=Math.sqrt(vtmp[0]*vtmp[0] + vtmp[1]*vtmp[1] + vtmp[2]*vtmp[2]);
		assert (mag>0.0);
		left_eigenvec.set(0,2,vtmp[0]/mag);
		left_eigenvec.set(1,2,vtmp[1]/mag);
		left_eigenvec.set(2,2,vtmp[2]/mag);

// ensure that we have a right handed coordinate system
		Algebra alg=new Algebra();
		double omega=-1;
		if (alg.det(left_eigenvec)>0.0) omega=1.0;

		// Column 0, the left vector of the smallest eigenvalue, becomes the cross product of
		// columns 1 and 2, which makes the determinant +1 and turns a reflection into the closest
		// rotation. Omega must therefore be read before this step.
		left_eigenvec.set(0,0,left_eigenvec.get(1,1)*left_eigenvec.get(2,2)-
						 	  left_eigenvec.get(2,1)*left_eigenvec.get(1,2));
		left_eigenvec.set(1,0,left_eigenvec.get(2,1)*left_eigenvec.get(0,2)-
			 	  			  left_eigenvec.get(0,1)*left_eigenvec.get(2,2));
		left_eigenvec.set(2,0,left_eigenvec.get(0,1)*left_eigenvec.get(1,2)-
			 	  			  left_eigenvec.get(1,1)*left_eigenvec.get(0,2));


		// Stores V times the transposed left vectors. getRotMinResidual hands back the transpose
		// of this.
		right_eigenvec.zMult(left_eigenvec.viewDice(),RotMinResidual);
		double []eigenvals=evd.getRealEigenvalues().toArray();
		// Colt returns a symmetric matrix's eigenvalues in ascending order, so index 0 is the
		// smallest, and its root takes omega's sign. Math.abs keeps tiny negative eigenvalues from
		// rounding out of sqrt.
		double residual=Math.abs(E0-Math.sqrt(Math.abs(eigenvals[2]))-Math.sqrt(Math.abs(eigenvals[1]))-omega*Math.sqrt(Math.abs(eigenvals[0])));
		// Same conversion as in FastRMSD: sqrt(2*residual/N).
		return (Math.sqrt(residual*2.0/no_of_elements));
	}

}
