package sk.quadevio.android.icn.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import sk.quadevio.android.icn.DialService;
import sk.quadevio.android.icn.MyApp;
import sk.quadevio.android.icn.MyUtils;
import sk.quadevio.android.icn.R;

/**
 * Main screen: shows the version, starts the dial service when enabled, and guards the preferences
 * screen with an optional password.
 */
public class MainActivity extends AppCompatActivity {

    private static final int DIALOG_PASSWORD = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText("Incoming call number v." + MyApp.APP_VERSION);

        // spusti dial SERVICE
        if(MyUtils.getDialService() && MyUtils.getDialInterval() > 0)
          startService(new Intent(MainActivity.this, DialService.class));

        // Overlay access is no runtime permission: the user grants it on its settings screen. Asked
        // here, not in onStart, as coming back from that screen runs onStart again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this))
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
    }

    // we need permissions on Android 6 and above
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so returning to this screen asks again.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_CALL_LOG}, 1);
        }
    }

    // inicializacia menu v hlavnom okne
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                // Preferences open directly when no password is set (blank or whitespace-only
                // counts as none) or when an earlier correct entry left mPermission positive;
                // otherwise the password dialog comes first.
                if (MyUtils.getPassword().trim().length() != 0 && MyApp.mPermission <= 0) {
                    // The managed dialog is built once by onCreateDialog and reused on later
                    // calls.
                    showDialog(DIALOG_PASSWORD);
                } else {
                    startActivity(new Intent(MainActivity.this, PrefActivity.class));
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PASSWORD:
                return createDialogPassword();

            default:
                return null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with Back drops the granted access, so the next visit asks for the password
        // again.
        MyApp.mPermission = 0;
    }

    /**
     * A correct entry only sets mPermission to 1 and does not open preferences; the user picks the
     * menu item again. The comparison is exact and untrimmed, unlike the emptiness check in the
     * menu handler.
     */
    public AlertDialog createDialogPassword() {
        LinearLayout linearLayout = createPasswordLayout(this);
        // Depends on createPasswordLayout adding the password field as the first child.
        final EditText password = (EditText) linearLayout.getChildAt(0);
        return new AlertDialog.Builder(this).setView(linearLayout)
                .setTitle(R.string.password).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // ak heslo je spravne
                                if (password.getText().toString().equals(MyUtils.getPassword())) {
                                    MyApp.mPermission = 1;
                                } else {
                                    MyApp.mPermission = 0;
                                    Toast.makeText(MainActivity.this, R.string.wrong_password,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).create();
    }

    /**
     * Vertical layout with the password field at index 0 and the show-password checkbox at index
     * 1.
     */
    private  LinearLayout createPasswordLayout(Context context) {
        final EditText password = new EditText(context);
        password.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint(context.getText(R.string.password));

        CheckBox checkbox = new CheckBox(context);
        checkbox.setText(R.string.show_password);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // hide password
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    // show password
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Puts the cursor back at the end of the typed text after the input type switch.
                password.setSelection(password.getText().length());
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(password);
        layout.addView(checkbox);

        return layout;
    }

}
