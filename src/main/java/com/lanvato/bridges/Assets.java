/*
 * Shared static store of the pixmaps and colour values the game draws with; the splash screen
 * fills the pixmaps by slicing the scheme atlas and overwrites these colour defaults with pixels
 * sampled from it.
 */
package com.lanvato.bridges;

import com.lanvato.games.framework.Pixmap;

public class Assets {
    public static Pixmap background;
    public static Pixmap placeHolderAd;
    
    public static Pixmap islandGroupStandard;
    public static Pixmap islandGroupCorrect;
    public static Pixmap islandGroupIncorrect;
    public static Pixmap islandGroupHint;
    
    public static Pixmap paused;
    public static Pixmap completed;
    public static Pixmap splash;
    
    public static int bridgeLineColour = 0xff00ff00;
    public static int guideLineColour = 0xffffff00;
    public static int statusTextColour = 0xffffffff;
    public static int bridgeCorrectColour = 0xff00ff00;
    public static int bridgeIncorrectColour = 0xffff0000;
    
}
