package org.galteza.graph.math;

/**
 * A simple maths matrix
 */
public class Matrix {
    
    int   rows;
    int   cols;
    double data[][];

    /** Create a matrix with the given size of rows and columns, initialised to all 0's */
    public Matrix(int newx,int newy) {
	cols=newx;
	rows=newy;
	data = new double[rows][cols];
	for (int i=0;i<rows;i++) for (int j=0;j<cols;j++) data[i][j]=0.0d;
    }
    
    /** Create an exact copy of a matrix that's passed in to the constructor */
    public Matrix(Matrix source) {
	cols=source.cols;
	rows=source.rows;
	data = new double[rows][cols];
	for (int i=0;i<cols;i++) for (int j=0;j<rows;j++) {
	    set(i,j,source.get(i,j));
	}
    }

    /** Set a cell in the matrix */
    public void set(int x, int y, double theValue)  {
	if (y<rows && x<cols && y>=0 && x>=0) {
	    data[y][x]=theValue;
	} else {  
	    throw new ArrayIndexOutOfBoundsException(""+M[2]+""+x+""+y+""+M[4]+""+cols+""+rows+""+M[3]);
	}
    }

    /** Get a cell from the matrix. */
    public double get(int x, int y) {
	if (y<rows && x<cols && y>=0 && x>=0) {
	    return data[y][x];
	} else {
	    throw new ArrayIndexOutOfBoundsException(""+M[13]+""+x+""+y+""+M[4]+""+cols+""+rows+""+M[3]);
	}
    }

    public String toString(){
	String result = "";
	for (int i = 0; i < rows; i++) {
	    for (int j = 0; j < cols; j++) {
		result+=data[i][j]+M[12];
	    }
	    result+="\n";
	}
	return result;
    }

    /**
     * Exchange the two rows of an array
     */
    public Matrix exchangeRows(int x, int y){
	Matrix result=new Matrix(this);
	double swapper[];
	swapper=result.data[y];
	result.data[y]=result.data[x];
	result.data[x]=swapper;
	return result;
    }

    /**
     * Return the identity matrix (all 1's on the diagonal, 0's elsewhere) of a given size.
     */
    public static Matrix identity(int size){
	Matrix retVal=new Matrix(size,size);
	for(int i=0;i<size;i++){
	    retVal.set(i,i,1);
	}
	return retVal;
    }
    
    /** Add this Matrix to another, if both have the same number of rows and columns */
    public Matrix add(Matrix s2) {
	//matrices have to be same number of rows and columns for this to make sense
	if (cols==s2.cols && rows==s2.rows) {
	    Matrix result=new Matrix(cols,rows);
	    for (int i=0;i<rows;i++) for(int j=0;j<cols;j++) {
		result.set(j,i,get(j,i)+s2.get(j,i));
	    }
	    return result;
	} else {
	    throw new IllegalArgumentException(""+M[8]+""+cols+""+rows+""+M[0]+""+s2.cols+""+s2.rows);
	}
    }

    /** Return the number of rows */
    public int getRows() {
	return rows;
    }

    /** Return the number of columns */
    public int getCols() {
	return cols;
    }

    /** Multiply this Matrix by a constant value */
    public Matrix mul(double s2) {
	Matrix result=new Matrix(cols,rows);
	for (int i=0;i<rows;i++) for(int j=0;j<cols;j++) {
	    result.set(j,i,get(j,i)*s2);
	}
	return result;
    }
    
    /** Multiply this Matrix by another Matrix, if the first has the same number of columns as the rows in the second */
    public Matrix mul(Matrix s2) {
	if (cols!=s2.rows) {  //just throw an exception if these don't have 
	    //the cols of one matching the rows of the other, can't be done
	    throw new IllegalArgumentException(M[1]+cols+""+rows+""+M[0]+""+s2.cols+""+s2.rows);
	}
	Matrix result=new Matrix(s2.cols,rows);
	for (int i=0;i<rows;i++) for (int j=0;j<s2.cols;j++) {
	    double ress=0;
	    for (int k=0;k<cols;k++) {	    
		ress+=get(k,i)*s2.get(j,k);
	    }
	    result.set(j,i,ress);
	}	
	return result;
    }
    
    /** Divide this Matrix by another Matrix */
    public Matrix div(Matrix s2) {
        //multiply by the inverse
        return mul(s2.inverse());
    }
    
    /** 
     * Append the rows of this Matrix to the rows of another Matrix, returning a Matrix
     * with the same number of rows and number of columns equal to the sum of the columns
     * in both
     */
    public Matrix appendHorizontal(Matrix matrix){
	if(matrix.rows!=rows){
	    throw new IllegalArgumentException(M[6]+matrix.rows+M[10]+rows+""+M[11]);
	}
	Matrix ret=new Matrix(cols+matrix.cols,rows);
	for(int i=0;i<rows;i++){
	    for(int j=0;j<cols;j++){
		ret.set(j,i,get(j,i));
	    }
	    for(int j=0;j<matrix.cols;j++){
		ret.set(cols+j,i,matrix.get(j,i));
	    }
	}
	return ret;
    }

    /** 
     * Append the rows of this Matrix to the columns of another Matrix,
     * and return a matrix with the rows equal to the sum of the rows in
     * both, and the same number of columns
     */
    public Matrix appendVertical(Matrix matrix){
	if(matrix.cols!=cols){
	    throw new IllegalArgumentException(M[6]+matrix.cols+M[5]+cols+M[7]);
	}
	Matrix ret=new Matrix(cols,rows+matrix.rows);
	for(int i=0;i<cols;i++){
	    for(int j=0;j<rows;j++){
		ret.set(i,j,get(i,j));
	    }
	    for(int j=0;j<matrix.rows;j++){
		ret.set(i,rows+j,matrix.get(i,j));
	    }
	}
	return ret;
    }
    
    /** Cut an area defined by the passed-in x,y and size arguments out of the Matrix */
    public Matrix subMatrix(int xStart, int yStart, int xSize, int ySize){
        Matrix retVal = new Matrix(xSize,ySize);
        for(int i=xStart;i<xStart+xSize;i++){
            for(int j=yStart;j<yStart+ySize;j++){
                retVal.set(i-xStart,j-yStart,get(i,j));
            }
        }
        return retVal;
    }

    /** Return the inverse of this Matrix */
    public Matrix inverse() throws ArithmeticException{
	//we use an augmented matrix of this and identity to 
	//figure out the inverse. Rows are exchanged when the
	//entry on the diagonal of the current column is 0.
	Matrix augmenter=appendHorizontal(identity(Math.min(cols,rows)));
	for(int i=0;i<Math.min(rows,cols);i++){
	    for(int j=i;j<rows-1;j++) {
		//look further down in this column for an answer
		if (augmenter.get(i,i)==0) {
                    augmenter=augmenter.exchangeRows(i,j+1); 
                } else {
                    break;
                }
	    }
	    if(augmenter.get(i,i)==0){
		throw new ArithmeticException(M[9]);
	    }else{
		augmenter=augmenter.pivot(i,i);
	    }
	}
	Matrix retVal=augmenter.subMatrix(cols,0,cols,rows);
	return retVal;
    }

    /** used in calculation of inverse, pivot around a point and reduce the matrix based on that */
    public Matrix pivot(int p, int q) {
	Matrix newOne=new Matrix(this);
	for (int d=0;d<cols;d++) {
            newOne.set(d,q,get(d,q)/get(p,q));
        }
	for (int e=0;e<rows;e++) {
	    double multex=get(p,e)/get(p,q);
	    for (int d=0;d<cols;d++) if (e!=q) {
		newOne.set(d,e,get(d,e)-(get(d,q)*multex));
	    }
	}
	return newOne;
    }

    /** Prints a translation matrix multiplied by a scaling matrix */
    public static void main(String[] args){
	Matrix trans=Matrix.identity(3);
	Matrix mul=Matrix.identity(3);
	Matrix pgc=Matrix.identity(3);
	trans.set(0,2,100);
	trans.set(1,2,50);
	mul.set(0,0,0.48);
	mul.set(1,1,0.88);
	pgc.set(0,2,-100);
	pgc.set(1,2,-50);
	Matrix result=trans;
	result=result.mul(mul);
        System.err.println(result);
    }
    
    private static String[] M = {
      decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),
    };
    private static char[] toChars(String s) { char[] c=s.toCharArray(); if (c.length==1) c[0] = (char) (c[0]^0x18); return c; }
    private static String decode(char[] c) { for (int i=0,j=c.length;i<j;i++) { switch(i%5) {case 0:c[i]=(char)(c[i]^0x4f);break;case 1:c[i]=(char)(c[i]^0x7d);break;case 2:c[i]=(char)(c[i]^0x6a);break;case 3:c[i]=(char)(c[i]^0x23);break;default:c[i]=(char)(c[i]^0x18);break; } } return new String(c).intern(); }

}
