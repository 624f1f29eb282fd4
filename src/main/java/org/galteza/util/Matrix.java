package org.galteza.util;

/**
 * A 3x3 matrix holding a two-dimensional affine transform, as written in a
 * PDF file as <code>[a b c d e f]</code>.
 * <p>
 * The matrix acts on column vectors <code>(x, y, 1)</code>:
 * <pre>
 *   | a  c  e |
 *   | b  d  f |
 *   | 0  0  1 |
 * </pre>
 * so <code>get(0,0)</code> is <i>a</i>, <code>get(1,0)</code> is <i>b</i>,
 * <code>get(0,1)</code> is <i>c</i>, <code>get(1,1)</code> is <i>d</i>,
 * <code>get(0,2)</code> is <i>e</i> and <code>get(1,2)</code> is <i>f</i>.
 */
public class Matrix {
	private final double[][] m;

	private Matrix(double[][] m) {
		this.m = m;
	}

	/**
	 * Create the matrix of the transform <code>[a b c d e f]</code>.
	 */
	public Matrix(double a, double b, double c, double d, double e, double f) {
		this(new double[][] { { a, c, e }, { b, d, f }, { 0, 0, 1 } });
	}

	/**
	 * Return the value at the given row and column, each from 0 to 2.
	 */
	public double get(int row, int col) {
		return m[row][col];
	}

	/**
	 * Return the matrix product <code>this &times; other</code>: the transform
	 * that applies <code>other</code> first and then this one. Neither
	 * matrix is changed.
	 */
	public Matrix mul(Matrix other) {
		double[][] r = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				double sum = 0;
				for (int k = 0; k < 3; k++) {
					sum += m[i][k] * other.m[k][j];
				}
				r[i][j] = sum;
			}
		}
		return new Matrix(r);
	}
}
