/*
 * Shows a centred splash image, then loads the chosen scheme atlas and cuts it into the shared
 * Assets pixmaps before switching to MainScreen. present records the time of the first draw and
 * raises loadData once more than 3000 ms have passed. The next update then does the loading,
 * choosing a smaller layout when the screen is under 480 pixels wide. It also composites a
 * placeholder banner onto the background, samples five colours from the atlas, and frees both the
 * atlas and the splash image.
 */
package com.lanvato.bridges;

import android.content.res.AssetManager;

import com.lanvato.games.framework.Game;
import com.lanvato.games.framework.Graphics;
import com.lanvato.games.framework.Pixmap;
import com.lanvato.games.framework.Screen;
import com.lanvato.games.framework.basic.AndroidPixmapBuilder;

public class SplashScreen extends Screen {
    boolean loadData=false;
    long startTime = 0;
    
    public SplashScreen(Game game) {
        super(game);

    }

    public void update(float deltaTime) {
        Graphics g = game.getGraphics();
        boolean lowResolution = g.getWidth()<480;
        // Until the load begins, update only makes sure the splash image exists; present
        // dereferences it, so update must have run at least once before present.
        if (!loadData)
        if (Assets.splash == null)
            Assets.splash = g.newPixmap("Splash.png", Graphics.PixmapFormat.ARGB8888);        
        if (loadData) {
           // These fields are read directly, so the game passed in must be a BridgesGame.
           AssetManager assetManager = ((BridgesGame)game).schemeAssetManager;
           String assetFileName = ((BridgesGame)game).schemeAssetFileName;
            
           Pixmap scheme = g.newPixmap(assetManager, assetFileName, Graphics.PixmapFormat.ARGB8888);
           // Low- and high-resolution devices take their background and sprites from different
           // areas of the same atlas.
           if (lowResolution) {
               Pixmap placeHolder = g.newPixmap("default-ad-low.png", Graphics.PixmapFormat.ARGB8888);
               AndroidPixmapBuilder builder = new AndroidPixmapBuilder(scheme,480,320,320,480);
               builder.drawPixmap(placeHolder,0,430,320,48);
               placeHolder.dispose();
               Assets.background = builder.getPixmap();
               // The four island strips sit side by side and step by their width: 800, 826, 852
               // and 878 for width 26, or 480, 519, 558 and 597 for width 39 in the
               // high-resolution layout.
               Assets.islandGroupStandard=new AndroidPixmapBuilder(scheme,800,320,26,208).getPixmap();
               Assets.islandGroupCorrect=new AndroidPixmapBuilder(scheme,826,320,26,208).getPixmap();
               Assets.islandGroupIncorrect=new AndroidPixmapBuilder(scheme,852,320,26,208).getPixmap();
               Assets.islandGroupHint=new AndroidPixmapBuilder(scheme,878,320,26,208).getPixmap();
               Assets.paused=new AndroidPixmapBuilder(scheme,800,527,200,65).getPixmap();
               Assets.completed=new AndroidPixmapBuilder(scheme,800,635,200,58).getPixmap();
           } else {
               Pixmap placeHolder = g.newPixmap("default-ad-high.png", Graphics.PixmapFormat.ARGB8888);
               AndroidPixmapBuilder builder = new AndroidPixmapBuilder(scheme,0,0,480,800);
               builder.drawPixmap(placeHolder,0,725,480,72);
               placeHolder.dispose();
               Assets.background = builder.getPixmap();
               Assets.islandGroupStandard=new AndroidPixmapBuilder(scheme,480,0,39,312).getPixmap();
               Assets.islandGroupCorrect=new AndroidPixmapBuilder(scheme,519,0,39,312).getPixmap();
               Assets.islandGroupIncorrect=new AndroidPixmapBuilder(scheme,558,0,39,312).getPixmap();
               Assets.islandGroupHint=new AndroidPixmapBuilder(scheme,597,0,39,312).getPixmap();
               Assets.paused=new AndroidPixmapBuilder(scheme,636,0,249,78).getPixmap();
               Assets.completed=new AndroidPixmapBuilder(scheme,636,138,249,70).getPixmap();
           }
           // Colours are sampled down column 992 at rows 0, 8, 16, 24 and 32. On failure, colours
           // already assigned are kept and the rest remain at their defaults.
           try {
            Assets.bridgeLineColour = scheme.getPixelColour(992, 0);
            Assets.guideLineColour = scheme.getPixelColour(992, 8);
            Assets.statusTextColour = scheme.getPixelColour(992, 16);
            Assets.bridgeCorrectColour = scheme.getPixelColour(992, 24);
            Assets.bridgeIncorrectColour = scheme.getPixelColour(992, 32);
           } catch (Exception e) {
               BridgesGame.Log(e.toString());
           }
           
            // The atlas is freed once it has been sliced, and the splash reference is nulled so
            // that a later SplashScreen reloads it.
            scheme.dispose();
            Assets.splash.dispose();
            Assets.splash = null;
            game.setScreen(new MainScreen(game));
        }
    }

    public void present(float deltaTime) {
        Graphics g = game.getGraphics();
        // Timing starts from the first draw, not from construction.
        if (startTime==0) startTime = System.currentTimeMillis();

        int splashWidth = Assets.splash.getWidth();
        int splashHeight = Assets.splash.getHeight();
        
        g.drawPixmap(Assets.splash, g.getWidth() / 2 - splashWidth / 2, g.getHeight()/ 2 - splashHeight / 2);
        // Only the flag is set here; the load itself runs in the following update call.
        if (System.currentTimeMillis()-startTime >3000) {
            loadData=true;
        }
    }
        
    public void pause() {

    }

    public void resume() {

    }

    public void dispose() {

    }

}
