package com.lanvato.bridges.engine;

/**
 * An object to pass information of a grid node. (can regard as tuple <see cref="GridNode"/>, <paramref name="sourceCoordinate"/>, <paramref name="targetCoordinate"/>)
 */
public class BridgeNodeInfo {
	/** A <b>GridNode</b> object, with this type of the node. */
	public GridNode nodeType;
	/** A <b>Point</b> of source valued node of the given node type. */
	public Point sourceCoordinate;
	/** A <b>Point</b> of target valued node of the given node type. */
	public Point targetCoordinate;

    /** Initializes a new instance of the <see cref="BridgeNodeInfo"/> class.
     * @param type Type of the grid node.
     * @param source Coordinate of the source node.
     * @param target Coordinate of the target node.
     */
    public BridgeNodeInfo(GridNode type, Point source, Point target) {

        // The given points are stored as they are, so later changes to them show through here.
        nodeType = type;

        sourceCoordinate = source;

        targetCoordinate = target;
        
    }
    
    /** Initializes a new instance of the {@link BridgeNodeInfo} class.
     * @param source A <see cref="BridgeNodeInfo"/> object, that has same value of the Node to be created.
     * @throws IllegalArgumentException The parameter is <b>null</b>.
     */
    public BridgeNodeInfo(BridgeNodeInfo source) {
        // A null source is rejected here rather than failing later on a field access.
        if (source == null) {
            throw new IllegalArgumentException("Source argument cannot be null!");
        }
        nodeType = source.nodeType;
        
        // Points are copied so the new object does not share mutable coordinates with the source.
        // Null stays null.
        sourceCoordinate = source.sourceCoordinate != null ? new Point(source.sourceCoordinate) : null;

        targetCoordinate = source.targetCoordinate != null ? new Point(source.targetCoordinate) : null;
    }
}
