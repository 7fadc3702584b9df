package util;

import eta.data.CalphaAtom;

/** Computes RMSD between two vectors - P and Q (not superimposed) optimally.
 * @details Following the original implementation by Horn (Closed-form Solution of Absolute Orientation using unit Quaternions),
 * the eigenvalues of Rt*R are used analytically to determine the optimum rotation. In
 * Horn's paper he claimed that closed-form solutions are not available for fully
 * asymmetric R matrices. However, this may be an unwarranted conclusion, as shown
 * in Kearsley's paper, 'On the optimal superposition of two sets of points'. Thus,
 * we use the characteristic equation and a cubic to compute the eigenvalues
 * and the residual after the optimal rotation.
 */
public class FastRMSD {
	static int DIM=3;
	double[][] R=new double[DIM][DIM];
	double E0;
	int no_of_elements;
	double[] Xcom=new double[DIM]; // CoM of X
	double[] Ycom=new double[DIM]; // CoM of Y


	public FastRMSD() {

	}

	/** Compute the correlation matrix of X and Y.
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
				R[i][j]=sum;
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
		// E0 is half the summed squared distances of both sets from their centres. For example, X
		// at (0,0,0) and (2,0,0) with the same Y gives 0.5*(2+2) = 2.
		E0*=0.5;
	}


	/** -- computes determinant fast for 3x3 matrix
	 */
	public double computeDeterminant() {
		assert (DIM==3);
		return (R[0][0]*R[1][1]*R[2][2]+R[0][1]*R[1][2]*R[2][0]+R[0][2]*R[1][0]*R[2][1])-
					   (R[2][0]*R[1][1]*R[0][2]+R[2][1]*R[1][2]*R[0][0]+R[2][2]*R[1][0]*R[0][1]);
	}

	/** -- compute RMSD of X and Y after optimal superposition
	 */
	public double computeRMSD(CalphaAtom[]X, CalphaAtom[]Y) {
		computeCorrelationMatrix(X,Y);
		return computeRMSD();
	}

	/**
	 * Uses R, E0 and no_of_elements from the last call to computeCorrelationMatrix.
	 */
	public double computeRMSD() {
		double omega=-1;
		if (computeDeterminant()>0.0) omega=1.0;
		// Squared length of R's first column. Every entry of Rt*R is divided by it so the cubic
		// below has a leading diagonal entry of 1, and the roots are scaled back afterwards. It is
		// zero when every centred Y point has an x component of 0.
		double d0=R[0][0]*R[0][0]+R[1][0]*R[1][0]+R[2][0]*R[2][0];
		assert(d0!=0.0);
		double d1=(R[0][1]*R[0][1]+R[1][1]*R[1][1]+R[2][1]*R[2][1])/d0;
		double d2=(R[0][2]*R[0][2]+R[1][2]*R[1][2]+R[2][2]*R[2][2])/d0;
		double e0=(R[0][0]*R[0][1]+R[1][0]*R[1][1]+R[2][0]*R[2][1])/d0;
		double e1=(R[0][1]*R[0][2]+R[1][1]*R[1][2]+R[2][1]*R[2][2])/d0;
		double f0=(R[0][0]*R[0][2]+R[1][0]*R[1][2]+R[2][0]*R[2][2])/d0;
		double r1=0.0, r2=0.0, r3=0.0;
		// B, C and D1 are the coefficients of the monic characteristic cubic of Rt*R/d0: minus its
		// trace, the sum of its 2x2 principal minors, and minus its determinant.
		double B=-1.0-d1-d2;
		double C=d1+d2+d1*d2-(e0*e0)-(f0*f0)-e1*e1;
		double D1=(e0*e0)*d2+(e1*e1)+(f0*f0)*d1-d1*d2-2.0*e0*f0*e1;
		double q=(B*B-3.0*C)/9.0;
		double q3=q*q*q;
		double r=(2.0*B*B*B-9.0*B*C+27.0*D1)/54.0;
		// Trigonometric form of the three real roots. If rounding puts this ratio outside [-1,1],
		// Math.acos returns NaN, and so does the result.
		double theta=Math.acos(r/(Math.sqrt(Math.abs(q3))));
		double d=-2.0*Math.sqrt(Math.abs(q));
		r3=d; r2=d; r1=d;
		r1*=Math.cos(theta/3.0);
		r2*=Math.cos((theta+2*Math.PI)/3);
		r3*=Math.cos((theta-2*Math.PI)/3);
		r1-=B/3.0;
		r2-=B/3.0;
		r3-=B/3.0;
		// Undo the d0 scaling, giving the eigenvalues of Rt*R.
		r1*=d0; r2*=d0; r3*=d0;
		// pick the lowest root; the other two end up in r1 and r2
		double rlow=0.0;
		if ((r3<r1) && (r3<r2)) {
			rlow = r3;
		} else if (r2<r1 && r2<r3) {
			rlow=r2;
			r2=r3;
		} else {
			rlow=r1;
			r1=r3;
		}
		// The smallest root's square root takes the sign of det R. When det R is 0, that sign is
		// minus.
		double residual=Math.abs(E0-Math.sqrt(Math.abs(r1))-Math.sqrt(Math.abs(r2))-omega*Math.sqrt(Math.abs(rlow)));
		// For example, a residual of 3 over 6 points gives sqrt(3*2/6) = 1.
		return (Math.sqrt(residual*2.0/no_of_elements));
	}
}
