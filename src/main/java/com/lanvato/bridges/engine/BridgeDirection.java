package com.lanvato.bridges.engine;

/** Possible directions of bridges. */
public enum BridgeDirection {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    North,
    East,
    South,
    West,
    ;

}
