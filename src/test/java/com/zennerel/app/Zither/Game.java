package com.zennerel.app.Zither;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The game engine's part, for the tests and the game launcher: its screen (AppActivity) as the
 * engine starts it, and the game's side of the callbacks (NativeHelper's), kept in order.
 */
public class Game {

    public final AppActivity screen;
    private final List<Object[]> calls = new ArrayList<Object[]>();

    private Game(boolean print) {
        final boolean show = print;
        Cocos2dxHelper.setGameListener(new Cocos2dxHelper.GameListener() {
            @Override
            public void onGameCall(String method, Object... args) {
                if (show) {
                    System.out.println("game <- " + method + Arrays.toString(args));
                }
                synchronized (calls) {
                    Object[] call = new Object[args.length + 1];
                    call[0] = method;
                    System.arraycopy(args, 0, call, 1, args.length);
                    calls.add(call);
                }
            }
        });
        screen = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Starts the game's screen; print: show each callback as it comes. */
    public static Game start(boolean print) {
        return new Game(print);
    }

    /** Waits for the game's method to be called; answers its arguments. */
    public Object[] await(final String method) throws Exception {
        AppHost.await(method, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return called(method) != null;
            }
        });
        return called(method);
    }

    /** The arguments of the first call of method so far, or null. */
    public Object[] called(String method) {
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(method)) {
                    return Arrays.copyOfRange(call, 1, call.length);
                }
            }
        }
        return null;
    }
}
