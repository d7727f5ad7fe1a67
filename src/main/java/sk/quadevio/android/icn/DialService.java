package sk.quadevio.android.icn;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.CallLog;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import sk.quadevio.android.icn.activities.WebviewActivity;

/**
 * Looks at the call log every getDialInterval() seconds and hands each new incoming number to the
 * configured URL (HTTP POST) and to the web page.
 */
public class DialService extends Service {

    private Timer timer;
    // datum posledneho spracovaneho hovoru, na zaciatku vytvorenie sluzby
    private long lastDate;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastDate = System.currentTimeMillis();
        long period = MyUtils.getDialInterval() * 1000L;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                checkCallLog();
            }
        }, period, period);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    private void checkCallLog() {
        Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE},
                CallLog.Calls.TYPE + " != ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)},
                CallLog.Calls.DATE + " DESC");
        if (c == null)
            return;
        try {
            if (c.moveToFirst() && c.getLong(1) > lastDate) {
                lastDate = c.getLong(1);
                handOn(c.getString(0));
            }
        } finally {
            c.close();
        }
    }

    @SuppressWarnings("deprecation")
    private void handOn(String number) {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            String url = MyUtils.getUrl(number);
            MyApp.mLog.writeln("HTTP poziadavka: " + url, 0, "HTTP");
            HttpResponse response = httpclient.execute(new HttpPost(url));
            EntityUtils.consume(response.getEntity());
        } catch (Exception e) {
            MyApp.mLog.writeln("HTTP: " + e.getMessage(), 5);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        Intent i = new Intent(this, WebviewActivity.class);
        i.putExtra("number", number);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
