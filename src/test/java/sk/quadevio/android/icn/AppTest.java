package sk.quadevio.android.icn;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import sk.quadevio.android.icn.activities.MainActivity;
import sk.quadevio.android.icn.activities.PrefActivity;
import sk.quadevio.android.icn.activities.WebviewActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void setUp() {
        MyApp.mPermission = 0;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("IMEI1");
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void mainScreenShowsVersionAndAsksPermissions() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Incoming call number v.1.0", ((TextView) a.findViewById(R.id.txtVersion)).getText().toString());
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(a).getNextStartedActivity(); // the permission request, started last
        Intent overlay = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + a.getPackageName(), overlay.getDataString());

        // once both are granted, nothing is asked again
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
        a = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void mainStartsDialServiceOnlyWhenOnWithInterval() {
        String[][] settings = {{"true", "1"}, {"false", "1"}, {"true", "0"}, {"true", "x"}};
        for (String[] s : settings) {
            prefs().putBoolean("dial_service", Boolean.parseBoolean(s[0])).putString("dial_interval", s[1]).commit();
            Robolectric.setupActivity(MainActivity.class);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(s[1], s == settings[0], started != null
                    && started.getComponent().getClassName().equals(DialService.class.getName()));
        }
    }

    @Test
    public void passwordGuardsPreferences() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity sa = shadowOf(a);
        sa.clearNextStartedActivities(); // the permission and overlay requests
        sa.clickMenuItem(R.id.preferences);
        assertEquals(PrefActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());

        prefs().putString("app.password", "secret").commit();
        sa.clickMenuItem(R.id.preferences);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        enterPassword(dialog, "wrong");
        assertEquals(a.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        sa.clickMenuItem(R.id.preferences);
        assertTrue(dialog.isShowing());
        assertNull(sa.getNextStartedActivity());

        enterPassword(dialog, "secret");
        sa.clickMenuItem(R.id.preferences);
        assertEquals(PrefActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        a.onBackPressed();
        assertEquals(0, MyApp.mPermission);
    }

    @Test
    public void preferencesShowSummaries() {
        prefs().putString("url", "http://h/?n=%cislo&i=%imei").putString("webview_url", "http://w/%cislo")
                .putString("app.password", "secret").commit();
        PrefActivity a = Robolectric.setupActivity(PrefActivity.class);
        assertEquals("Current value : http://w/%cislo", a.findPreference("webview_url").getSummary().toString());
        assertEquals("", a.findPreference("app.password").getSummary().toString());
        assertEquals("http://h/?n=1234567890&i=IMEI1", a.findPreference("url").getSummary().toString());
        assertTrue(a.findPreference("available_params").getSummary().toString().contains("%cislo"));

        ((EditTextPreference) a.findPreference("dial_interval")).setText("5");
        assertEquals("Current value : 5", a.findPreference("dial_interval").getSummary().toString());
    }

    @Test
    public void testRequestShowsAnswerOrError() throws Exception {
        prefs().putString("url", startServer()).commit();
        PrefActivity a = Robolectric.setupActivity(PrefActivity.class);
        Preference test = a.findPreference("test");
        runTest(a, test);
        assertEquals("POST /in?n=1234567890&i=IMEI1", requests.poll());
        assertTrue(test.getTitle().toString().endsWith(a.getString(R.string.test_successful)));
        assertTrue(test.getSummary().toString().endsWith("Response: answer"));

        for (String url : new String[]{"", "http://bad host/"}) {
            prefs().putString("url", url).commit();
            runTest(a, test);
            assertTrue(url, test.getTitle().toString().endsWith(a.getString(R.string.test_unsuccessful)));
            assertTrue(url, test.getSummary().toString().contains("Error: "));
        }
    }

    @Test
    public void webPageLoadsTemplateForNumber() {
        prefs().putString("webview_url", "http://w/?n=%cislo&i=%imei").commit();
        WebviewActivity a = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("number", "0905")).setup().get();
        assertEquals("http://w/?n=0905&i=IMEI1", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void dialServiceHandsOnNewIncomingCall() throws Exception {
        prefs().putString("url", startServer()).putString("dial_interval", "1").commit();
        CallLogProvider.date = System.currentTimeMillis() - 60000;
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        ServiceController<DialService> service = Robolectric.buildService(DialService.class).create();
        assertNull(requests.poll(2500, MILLISECONDS));

        CallLogProvider.date = System.currentTimeMillis() + 1;
        assertEquals("POST /in?n=0911&i=IMEI1", requests.poll(5000, MILLISECONDS));
        Intent web = null;
        for (int i = 0; i < 100 && web == null; i++) {
            Thread.sleep(50);
            web = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("0911", web.getStringExtra("number"));
        service.destroy();
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static void enterPassword(AlertDialog dialog, String password) {
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the "test" entry and waits until the request has ended. */
    private static void runTest(PrefActivity a, Preference test) throws InterruptedException {
        test.getOnPreferenceClickListener().onPreferenceClick(test);
        for (int i = 0; i < 100 && test.getSummary().toString().startsWith(a.getString(R.string.wait_please)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Answers each request with "answer" and returns the URL template that points at it. */
    private String startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] answer = "answer".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/in?n=%cislo&i=%imei";
    }

    /** The phone's call log: one incoming call from 0911 at the given date. */
    public static class CallLogProvider extends ContentProvider {
        static volatile long date;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"0911", date});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
