package com.lanvato.bridges.engine;

/** A mutable type that represents the 2D coordinate of a node. */
public class Point {
	/** Coordinate of column of this point (zero origin). */
	public int column;
    /// Coordinate of row of this point (zero origin).
	public int row;

    /// Initializes a new instance of the <see cref="Point"/> class.
    /// <param name="column">The column component of the point.</param>
    /// <param name="row">The row component of the point.</param>
	public Point(int column, int row) {
        setPoint(column, row);
    }

    /// Initializes a new instance of the <see cref="Point"/> class.
    /// <param name="sourcePoint">The source point to copy.</param>
    public Point(Point sourcePoint) {
        // Fields are copied, so the new point is independent of the source. A null source throws
        // NullPointerException.
        setPoint(sourcePoint.column, sourcePoint.row);
    }

	/** Set this point to the specified value.
	 * @param column The column component of the point.
	 * @param row The row component of the point.
	 */
	public void setPoint(int column, int row) {
		this.column = column;
		this.row = row;
	}
	
	/** Set this point to the same value as a source point.
	 * @param sourcePoint The point to set.
	 */
	public void setPoint(Point sourcePoint) {
		// Fields are copied rather than the reference kept, so later changes to sourcePoint do not
		// affect this point.
		this.column = sourcePoint.column;
		this.row = sourcePoint.row;
	}

	/** Gets the column component of the point.
	 * @return The column component.
	 */
    public int getColumn() { return column; }

	/** Gets the row component of the point.
	 * @return The row component.
	 */
    public int getRow() { return row; }
    
    /** Gets the string that lists the components of the point.
     * @return A string that contains the values of row and column.
     */
    public String toString() {
    	// Row comes first here although constructors take column first; new Point(3, 5) prints
    	// row:5,col:3.
    	return "row:" + row + ",col:" + column;
    }
}
