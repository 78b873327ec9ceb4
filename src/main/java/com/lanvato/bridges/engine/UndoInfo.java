package com.lanvato.bridges.engine;

/**
 * Manages the undo information.
 */
public class UndoInfo {
	/** <b>Point</b> of the target cell coordinate. */
	Point _pos;
	/** <b>GridNode</b> value of the target cell type. */
	GridNode _nodeType;
	/** A group identification <b>int</b> will be associated with each node in this group. */
	int _undoGroupId;
	
	public UndoInfo(int x, int y, GridNode nodeType, int undoGroupId) {
		// x is stored as column and y as row.
		_pos = new Point(x, y);
		_nodeType = nodeType;
		_undoGroupId = undoGroupId;
	}
	public UndoInfo() {
		// The default is an Empty cell at 0,0 in group 0.
		this(0, 0, GridNode.Empty, 0);
	}
	/** Copy constructor
	 * @param source The parameter.
	 */
	public UndoInfo(UndoInfo source) {
		// The position is rebuilt as a new Point, so the copy does not share it with the source.
		this(source._pos.column, source._pos.row, source._nodeType, source._undoGroupId);
	}
}
