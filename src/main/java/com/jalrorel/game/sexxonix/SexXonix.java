/*
 * Top-level game screen: the constructor registers the single instance and creates the shared
 * random source, startApp builds the GameState engine once and presents its screen, and pauseApp
 * locks painting until the next start.
 */
package com.jalrorel.game.sexxonix;

import java.io.InputStream;
import java.util.Random;

/*
 * Main game class contains entry point and game phases handling
 */
public class SexXonix extends ScreenState {
    static SexXonix instance;
    GameState engine = null;
    DisplayManager display = DisplayManager.getInstance();

    public SexXonix() {
        instance = this;
        RandomUtil.random = new Random();
    }

    public static final InputStream openResource(String resName) {
        return AppCtrl.getResourceAsStream(resName);
    }

    /**
     * Clears the engine's loop thread reference; the catch absorbs the failure when no engine
     * exists yet.
     */
    public final void dropLoopThread() {
        try{
            this.engine.loopThread = null;
        }catch(Exception e){}
    }

    @Override
    protected final void startApp() {
        GameState.paintLocked = false;
        if (this.engine == null) {
            try {
                this.engine = new GameState(this, this.display);
                this.display.setDisplayable(GameState.screen);
            } catch (Exception e) {
            }
        }
        GameState.screen.present();
    }

    @Override
    protected final void pauseApp() {
        GameState.paintLocked = true;
    }
}
