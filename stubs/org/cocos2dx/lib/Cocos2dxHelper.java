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

    /** Runs the task on the engine's thread (not the UI thread), in the order given. */
    public static void runOnGLThread(Runnable task) {
        GL_THREAD.execute(task);
    }
}
