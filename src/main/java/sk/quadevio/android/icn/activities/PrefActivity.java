package sk.quadevio.android.icn.activities;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import sk.quadevio.android.icn.MyApp;
import sk.quadevio.android.icn.MyUtils;
import sk.quadevio.android.icn.R;

/**
 * Settings screen: each EditText preference shows its current value as its summary, and the "test"
 * entry sends a sample request to the configured URL.
 */
public class PrefActivity extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {

    public boolean isConnectionInProgress;
    private TestTask testTask;
    private Preference prefTest;

    /**
     * Sample number put into the URL for both the preview summary and the test request.
     */
    private static final String TEST_NUMBER = "1234567890";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_connection);

        initSummaries(getPreferenceScreen());
        findPreference("url").setSummary(MyUtils.getUrl(TEST_NUMBER));
        // The summary lists the two placeholder names the URL templates accept, %cislo and %imei.
        String s = String.format(getText(R.string.available_params_summary).toString(), "%cislo", "%imei");
        findPreference("available_params").setSummary(s);
        findPreference("available_params2").setSummary(s);

        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        prefTest = findPreference("test");
        prefTest.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                // The flag is set in onPreExecute on the UI thread before execute returns, so a
                // second click while a test runs only shows a toast and never starts a parallel
                // task.
                if (isConnectionInProgress) {
                    Toast.makeText(
                            getApplicationContext(),
                            "Test prebieha",
                            Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    testTask = new TestTask(MyUtils.getUrl(TEST_NUMBER));
                    testTask.execute();
                }

                return true;
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
        // A cancelled task gets onCancelled instead of onPostExecute, so no summary is written to
        // a destroyed screen.
        if (testTask != null && testTask.getStatus() == AsyncTask.Status.RUNNING)
            testTask.cancel(true);
        testTask = null;
    }

    @SuppressWarnings("deprecation")
    private void initSummaries(PreferenceGroup pg) {
        for (int i = 0; i < pg.getPreferenceCount(); ++i) {
            Preference p = pg.getPreference(i);
            if (p instanceof PreferenceGroup)
                initSummaries((PreferenceGroup) p); // recursion
            else
                setSummary(p);
        }
    }

    @SuppressWarnings("deprecation")
    private void setSummary(Preference p) {
        // The password preference gets an empty summary so its value never appears on screen.
        if (p != null && p.getKey() != null && p.getKey().equals("app.password")) {
            p.setSummary("");
        } else if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(getText(R.string.current_value) + " : "
                    + editTextPref.getText());
        }
    }

    @SuppressWarnings("deprecation")
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // findPreference can return null for keys not on this screen; setSummary accepts null and
        // does nothing.
        Preference p = findPreference(key);

        setSummary(p);
        // The URL preview is rebuilt on every change, not only when the "url" key changes.
        findPreference("url").setSummary(MyUtils.getUrl(TEST_NUMBER));
    }

    class TestTask extends AsyncTask<Void, Void, String> {
        int dstPort;
        String url;
        String err;

        public TestTask(String url) {
            this.url = url;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            isConnectionInProgress = true;
            prefTest.setSummary(getText(R.string.wait_please) + ". "
                    + getText(R.string.connecting) + " "
                    + MyUtils.getUrlHost());
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(String result) {
            isConnectionInProgress = false;
            // A non-null result means a response body was read, whatever the HTTP status code.
            if (result != null) {
                prefTest.setTitle(MyUtils.dateFormatTime.format(MyUtils.now()) + " - " + getText(R.string.test_successful));
                prefTest.setSummary(getText(R.string.request) + ": " + url + "\n" + getText(R.string.response) + ": " +  result);
            } else {
                prefTest.setTitle(MyUtils.dateFormatTime.format(MyUtils.now()) + " - " + getText(R.string.test_unsuccessful));
                prefTest.setSummary(getText(R.string.request) + ": " + url + "\n" + getText(R.string.error) + ": " +  err);
            }
        }


        @Override
        protected String doInBackground(Void... params) {
            // Reset for each run; after a failure it holds the exception message, which itself may
            // be null.
            err = "";
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(url);
                MyApp.mLog.writeln("HTTP poziadavka: " + url, 0, "HTTP");
                HttpResponse response = httpclient.execute(httppost);
                return EntityUtils.toString(response.getEntity());
            } catch (ClientProtocolException e) {
                MyApp.mLog.writeln("HTTP: " + e.getMessage(), 5);
                err = e.getMessage();
            } catch (IOException e) {
                MyApp.mLog.writeln("HTTP: " + e.getMessage(), 5);
                err = e.getMessage();
            } catch (Exception e) {
                MyApp.mLog.writeln("HTTP: " + e.getMessage(), 5);
                err = e.getMessage();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

}
