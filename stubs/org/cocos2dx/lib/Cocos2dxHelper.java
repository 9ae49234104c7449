/* Stand-in for the cocos2d-x engine's Java side (org.cocos2dx.lib), a host engine: not served by Maven
   Central. Only the members the app calls; written from the app's calls. No GL view, no native engine;
   work meant for the GL thread runs on one plain background thread. */
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxHelper {
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "GLThread");
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * The game's own side of the Java-to-game calls (its C++, reached through JNI on a device): the
     * host that runs the game registers one to receive them.
     */
    public interface GameListener {
        void onGameCall(String method, Object... args);
    }

    private static volatile GameListener sGame;

    public static void setGameListener(GameListener game) {
        sGame = game;
    }

    /** Hands a call from the app's Java side to the game, on the thread it is made on. */
    public static void callGame(String method, Object... args) {
        GameListener game = sGame;
        if (game != null) {
            game.onGameCall(method, args);
        }
    }

    /** Runs the task on the engine's thread (not the UI thread), in the order given. */
    public static void runOnGLThread(Runnable task) {
        GL_THREAD.execute(task);
    }
}
