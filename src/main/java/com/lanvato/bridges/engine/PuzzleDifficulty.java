package com.lanvato.bridges.engine;

/** Difficulty levels of a puzzle. */
public enum PuzzleDifficulty {
	/** The beginner's level.*/
    Easy(0),
    /** Normal puzzle difficulty.*/
    Normal(1),
    /** Suitable for intermediate-level puzzlers.*/
    Hard(2),
    /** Has the maximum difficulty.*/
    Advanced(3),
    ;
	
    /**
     * Values 0 to 3 match the statistics spinner positions, which use this as the initial
     * selection.
     */
    private final int _value;
    
    private PuzzleDifficulty(int value) {
        this._value = value;
    }

    public int getValue() {
    	return _value;
    }
}
