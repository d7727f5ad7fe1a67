package sk.quadevio.android.icn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Settings written by the preferences screen, and the phone's IMEI.
 */
public class MyUtils {

    public static final SimpleDateFormat dateFormatTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

    @SuppressWarnings("deprecation")
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApp.getContext());
    }

    public static String getPassword() {
        return prefs().getString("app.password", "");
    }

    /**
     * The "url" template with %cislo replaced by the number and %imei by the IMEI.
     */
    public static String getUrl(String number) {
        return prefs().getString("url", "").replace("%cislo", number).replace("%imei", getIMEI());
    }

    public static String getUrlHost() {
        return Uri.parse(prefs().getString("url", "")).getHost();
    }

    public static String getWebviewUrl() {
        return prefs().getString("webview_url", "");
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @SuppressWarnings("deprecation")
    public static String getIMEI() {
        TelephonyManager tm = (TelephonyManager) MyApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            // Android 10 and above give the device id to system apps only
            return "";
        }
    }

    public static boolean getDialService() {
        return prefs().getBoolean("dial_service", false);
    }

    /**
     * Seconds between two looks at the call log; 0 when the setting is empty or no number.
     */
    public static int getDialInterval() {
        try {
            return Integer.parseInt(prefs().getString("dial_interval", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Date now() {
        return new Date();
    }
}
