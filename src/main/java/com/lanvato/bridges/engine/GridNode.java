package com.lanvato.bridges.engine;

/** Types of cells in the puzzle grid: empty cells, value nodes and bridges. */
public enum GridNode {
	/** An empty cell. */
	Empty,
	/** A node of value 1. */
	One,
	/** A node of value 2. */
	Two,
	/** A node of value 3. */
	Three,
	/** A node of value 4. */
	Four,
	/** A node of value 5. */
	Five,
	/** A node of value 6. */
	Six,
	/** A node of value 7. */
	Seven,
	/** A node of value 8. */
	Eight,

	/** A single horizontal bridge. */
	HorizontalSingle,
	/** A double horizontal bridge. */
    HorizontalDouble,
    /** A single vertical bridge. */
    VerticalSingle,
    /** A double vertical bridge. */
    VerticalDouble,
    ;

	/**
	 * Use this method to get its numerical value, only for non-zero nodes.
	 * 
	 * @return Non-zero Integer value of the node if this is a value node, zero if it is a bridge/empty.
	 */
	public int getNodeValue() {
        // Four returns 4, while Empty and every bridge return 0. A new constant that is neither a
        // bridge nor Empty would count as a value node yet return 0.
        return !isValueNode() ? 0 :
                    equals(One) ? 1 :
                    equals(Two) ? 2 :
                    equals(Three) ? 3 :
                    equals(Four) ? 4 :
                    equals(Five) ? 5 :
                    equals(Six) ? 6 :
                    equals(Seven) ? 7 :
                    equals(Eight) ? 8 : 0;
	}
	
	/** Determines whether this node is an instance of an <b>Empty</b> node value.
	 * @return Boolean value <b>True</b> if this node is <see cref="Empty"/>; otherwise, <b>False</b>.
	 */
	public boolean isEmpty() {
		return equals(Empty);
	}

	/** Determines whether this node is an instance of a value node. The value of the node can be obtained from {@link #getNodeValue()}.
	 * @return A boolean value. <b>True</b> for <b>One</b> to <b>Eight</b>; otherwise, <b>False</b> for <b>Empty</b> and <b>Bridge</b> nodes.
	 */
	public boolean isValueNode() {
			// Defined by exclusion: any constant that is not Empty and not one of the four bridges
			// is a value node.
			return !isEmpty() && !isBridge();
	}
	
	/** Determines whether this node is an instance of a bridge.
	 * @return A boolean value. <b>True</b> if this node is <b>HorizontalSingle</b> to <b>VerticalDouble</b>; otherwise, <b>False</b> for <b>Empty</b> and value nodes.
	 */
	public boolean isBridge() {
		// There are exactly four bridge constants, each single or double and each horizontal or
		// vertical.
		return isSingleBridge() || isDoubleBridge();
	}

	/** Determines whether this node is an instance of a double bridge.
	 * @return A boolean value. <b>True</b> if this node is <b>HorizontalDouble</b> or <b>VerticalDouble</b>; otherwise, <b>False</b> for <b>Empty</b>, <b>SingleBridge</b> and value nodes.
	 */
	public boolean isDoubleBridge() {
		return equals(HorizontalDouble) || equals(VerticalDouble);
	}

	/** Determines whether this node is an instance of a single bridge.
	 * @return A boolean value. <b>True</b> if this node is <b>HorizontalSingle</b> or <b>VerticalSingle</b>; otherwise, <b>False</b> for <b>Empty</b>, <b>DoubleBridge</b> and value nodes.
	 */
	public boolean isSingleBridge() {
		return equals(HorizontalSingle) || equals(VerticalSingle);
	}

	/** Determines whether this node is an instance of a vertical bridge.
	 * @return A boolean value. <b>True</b> if this node is <b>VerticalDouble</b> or <b>VerticalSingle</b>; otherwise, <b>False</b>.
	 */
	public boolean isVerticalBridge() {
		return equals(VerticalDouble) || equals(VerticalSingle);
	}
	
	/** Determines whether this node is an instance of a horizontal bridge.
	 * @return A boolean value. <b>True</b> if this node is <b>HorizontalDouble</b> or <b>HorizontalSingle</b>; otherwise, <b>False</b>.
	 */
	public boolean isHorizontalBridge() {
		return equals(HorizontalDouble) || equals(HorizontalSingle);
	}
}
