/*
 * Holds process-wide game state in static fields that the other game classes read and write.
 * initScreen scales the base screen size by display density, derives a density level from the
 * result and reads a numeric device ID.
 */
package com.elmetor.nking.game;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.elmetor.nking.share.SpriteCache;

/**
 * Class for storing static global game state.
 */
public final class GameSettings {
    public static int baseWidth = 400;
    public static int baseHeight = 300;

    public static SpriteCache localGame;
    public static SpriteCache remoteGame;

    public static boolean isServer;
    public static boolean muted = false;

    public static String serverAddress = null;

    public static String playerName = "";

    public static int densityLevel;

    public static int serverPort = 4446;
    public static int clientPort = 8889;

    public static long deviceId;

    public static int lastResult = 0;

    public static boolean logging = false;

    public static void initScreen(Context context, WindowManager manager) {
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);

        // The base size is 400 by 300 density-independent units turned into pixels, e.g. density 2
        // gives 800 by 600.
        baseWidth = (int) (400f * metrics.density);
        baseHeight = (int) (300f * metrics.density);

        // Screen height in pixels over the scaled base width picks level 1, 2 or 3; e.g. density 2
        // and a 1000 px height give 1000/800 = 1.25, which is level 2.
        float ratio = ((float) metrics.heightPixels) / ((float) baseWidth);

        if (ratio < 1.2)
            densityLevel = 1;
        if (ratio >= 1.2 && ratio < 1.3)
            densityLevel = 2;
        if (ratio >= 1.3)
            densityLevel = 3;

        try {
            String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    "android_id");
            // The secure Android ID is parsed as hexadecimal; a missing, non-hex or too-long value
            // falls back to a fixed ID.
            deviceId = Long.valueOf(androidId, 16);
        } catch (NumberFormatException ex) {
            deviceId = 24254800L;
        }
    }
}
