package org.galteza.graph.math;

import java.text.DecimalFormat;

/**
 * A polynomial function, and code for a basic 
 * curve-fitting algorithm
 */
public class Polynomial extends FunctionCurve {
    
    private int degree;
    private double coefficients[];
    
    /**
     * Create a polynomial.
     * @param order the degree of the polynomial
     * @param values a double[] with the coefficients, ordered from first to last coefficient
     */ 
    public Polynomial(int order,double[] values){
        degree=order;
        coefficients=new double[order+1];
	for(int i=0;i<coefficients.length;i++){
	    coefficients[i]=(values[i]);
	}
    }

     /** Represent the Polynomial as a String */
    public String toString(){
      String result="";
      for(int i=degree;i>=0;i--){
        result+=""+coefficients[i];
        if (i>1) {
	  result+=M[3]+i;
       	}
        if (i==1) {
	  result+=M[2];
        }
       	result+=M[6];
      }
      return ""+M[5]+""+this.degree+M[1]+result.substring(0,result.length()-3)+M[4];
    }
    
    /**
     * Calculate the value of this function at a given x value
     */
    public double get(double x) {
        double value = 0;
        for (int i=0; i<=degree; i++) {
            value += coefficients[i]*Math.pow(x, i);
        }
        return value;
    }
    
    /** The tolerance to fit a curve to in the {@link #fit} method */
    private static double fitTolerance=0.05;
    
    /** Set the tolerance (as a value equivalent to a fraction) of the {@link #fit(double[],double[])} method. The default value is 0.05 */
    public static void setFitTolerance(double tolerance) {
        fitTolerance = tolerance;
    }
    
    public static Polynomial fit(DataCurve curve) {
        double[][] data = curve.getForFit();
        return fit(data[0], data[1]);
    }
    /**
     * calculate a polynomial curve to fit points given in two double [] arrays,
     * using a least squares algorithm. The order is raised until the fit is
     * within tolerance or the order reaches 29.
     * The tolerance of error in the fit can be set via {@link #setFitTolerance}.
     */
    public static Polynomial fit(double[] xs, double[] ys) {
        int m=1;
        Polynomial p;
        double error;
        do {
            p = fit(m++, xs, ys);
            error = p.maxMatchError(xs, ys);
        } while (m<30 && error > fitTolerance);
        return p;
    }

    /**
     * Produce an m-order Polynomial which is a close fit
     * to the x,y data specified in the two arrays xs and ys.<p>
     * Using least squares fit, the problem is transformed into a matrix
     * equation of the form [A][X]=[B]. Here A contains sums of powers
     * of the x values in xs, and B contains sums of products of x^i with y.
     * The equation is solved by Gauss elimination: the matrix is reduced to upper
     * triangular form via row reduction, and the components of [X] are found
     * by back substitution.
     * @param m the order of the polynomial
     * @param xs a double[] array, x coordinates for points to fit curve to
     * @param ys a double[] array, y coordinates for points to fit curve to
     */
    public static Polynomial fit(int m, double[] xs, double[] ys){
        int n=xs.length, i, j;
        double pwrs[]=new double[2*m];
        double I[]=new double[m+1];
        double B[][]=new double[m+1][m+1];
        //initialise
        for (i=0;i<pwrs.length;i++) {
            pwrs[i]=0.0;
        }
        for (i=0;i<I.length;i++) {
            I[i]=0.0;
        }
        //calculate sums
        dumpFit(M[12],m,B,I,pwrs);
        for (i=0;i<n;i++) {
            double x=xs[i], y=ys[i], xpwr=xs[i];
            for (j=0;j<2*m;j++) {
                pwrs[j]+=xpwr;
                xpwr*=x;
                if (j<=m) {
                    I[j]+=y;
                    y*=x;
                }
            }
        }
        dumpFit(M[10],m,B,I,pwrs);
        for (i=0;i<=m;i++) {
            for (j=0;j<=m;j++) {
                B[i][j] = (i+j==0) ? n : pwrs[i+j-1];
            }
        }
        dumpFit(M[11],m,B,I,pwrs);
        solve(m, B, I, pwrs);
        Polynomial p = new Polynomial(m, pwrs);
        return p;
    }
    
    public double maxMatchError(double[] xs, double[] ys) {
        double total = 0;
        int n = xs.length;
        for (int i=0; i<n; i++) {
            double p = get(xs[i]);
            double q = ys[i];
            total = Math.max(total, Math.abs(q == 0 ? p : (p-q)/q)); // at zero the error is absolute
        }
        return total;    
    }
    
    /** gauss reduction */    
    private static void solve(int m, double a[][], double b[], double x[]) {
        int i, j, k, imax;
        double max, t, sum, pivot;
        for (i=0;i<m;i++) {
            //partial pivoting
            imax = i;
            max = Math.abs(a[i][i]);
            for (k=i+1;k<=m;k++) {
                if (Math.abs(a[k][i]) > max) {
                    imax = k;
                    max = Math.abs(a[k][i]);
                }
            }
            if (max == 0) throw new Error(M[0]);
            // swap rows i and imax
            if (imax != i) {
                for (j=i;j<=m;j++) {
                    t = a[i][j];
                    a[i][j] = a[imax][j];
                    a[imax][j] = t;
                }
                t = b[i];
                b[i] = b[imax];
                b[imax] = t;
            }    
            // eliminate x[i] from equations i+1,...,m
            pivot = a[i][i];
            for (j=i+1;j<=m;j++) a[i][j] /= pivot;
            b[i] /= pivot;
            for (k=i+1;k<=m;k++) {
                for (j=i+1;j<=m;j++) {
                    a[k][j] -= a[k][i]*a[i][j];
                }
                b[k] -= a[k][i]*b[i];
            }
        }

        // back substitution
        x[m] = b[m]/a[m][m];
        for (i=m-1;i>=0;i--) {
            sum = 0;
            for (j=i+1;j<=m;j++) {
                sum+=x[j]*a[i][j];
            }
            x[i] = (b[i] - sum);
        }
    }

    private static String format2(double d) {
        return new DecimalFormat(M[9]).format(d);
    }
    private static void dumpFit(String msg, int m, double[][] a, double[] b, double[] x) {
        String obj = msg+M[1];
        int i, j;
        for (i=0;i<m;i++) {
            for (j=0;j<m;j++) {
                obj += format2(a[i][j])+" ";
            }
            obj += M[8] + format2(b[i]);
            obj += "\n"+msg+M[1];
        }
         
        obj += M[7];
        for (i=0;i<(m-1)*2;i++) {
            obj+=""+i+""+format2(x[i])+" ";
        }
    }

    private static String[] M = {
      decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),
    };
    private static char[] toChars(String s) { char[] c=s.toCharArray(); if (c.length==1) c[0] = (char) (c[0]^0x47); return c; }
    private static String decode(char[] c) { for (int i=0,j=c.length;i<j;i++) { switch(i%5) {case 0:c[i]=(char)(c[i]^0xd);break;case 1:c[i]=(char)(c[i]^0x7b);break;case 2:c[i]=(char)(c[i]^0x66);break;case 3:c[i]=(char)(c[i]^0x2);break;default:c[i]=(char)(c[i]^0x47);break; } } return new String(c).intern(); }
}
