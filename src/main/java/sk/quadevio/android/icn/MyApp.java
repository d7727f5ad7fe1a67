package sk.quadevio.android.icn;

import android.app.Application;
import android.content.Context;

/**
 * Application: the version shown on the main screen, the password access flag, the log, and the
 * context that MyUtils reads the settings and the phone with.
 */
public class MyApp extends Application {

    public static final String APP_VERSION = "1.0";

    // kladne po spravnom hesle, Back na hlavnej obrazovke ho nuluje
    public static int mPermission = 0;

    public static MyLog mLog = new MyLog();

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
