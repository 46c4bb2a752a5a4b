/*
 * Keeps a process-wide application context in a static field. init must run before
 * getExternalFilesDir, which otherwise throws NullPointerException, as it also does if the
 * platform returns no folder.
 */
package com.jalvidor.lib.util;

import android.content.Context;

/**
 * Holds the application context, given once by init at app start, for paths that are built
 * without a context.
 */
public class FileUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * The app's external files folder, with no trailing separator.
     */
    public static String getExternalFilesDir() {
        return sContext.getExternalFilesDir(null).getAbsolutePath();
    }
}
