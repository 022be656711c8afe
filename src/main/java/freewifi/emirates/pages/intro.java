/*
 * Splash screen that waits 2 s, then explains in a dialog why fine location permission is needed.
 * While the system prompt can still appear, the dialog asks for the permission. Once it cannot,
 * the dialog offers the app's system settings page. Granting, refusing or denying all end in
 * continueWork. After 1 s, continueWork opens the home screen if terms_accepted is "yes" and the
 * terms screen otherwise. checkForPermissions also runs on every onResume, so two flags keep
 * dialogs and navigation from repeating.
 */
package freewifi.emirates.pages;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import freewifi.emirates.R;

public class intro extends AppCompatActivity {
    /**
     * dialog_shown stops repeated checks from stacking dialogs, and left makes the delayed
     * navigation run at most once.
     */
    boolean dialog_shown = false, left = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        // The permission check starts 2 s after the layout is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkForPermissions();
            }
        }, 2000);

    }

    public void checkForPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            continueWork();
        } else {
            if (!dialog_shown) {
                dialog_shown = true;

                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                // never asked yet, or asked and may be asked again: the system prompt can still show
                final SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after "don't ask again". The stored location_asked flag tells these two cases
                // apart.
                if (!userInfo.getBoolean("location_asked", false) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                    alert.setMessage(R.string.locationRequestQuestion);
                    alert.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The flag is saved before the request, so a later refusal is read as
                            // "asked before".
                            userInfo.edit().putBoolean("location_asked", true).apply();
                            ActivityCompat.requestPermissions(intro.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        }
                    });
                    alert.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            continueWork();
                        }
                    });
                } else {
                    alert.setMessage(R.string.locationRequestQuestion2);
                    alert.setPositiveButton(R.string.app_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Resetting dialog_shown lets onResume show the dialog again if the
                            // user returns from settings without granting.
                            dialog_shown = false;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                    alert.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            continueWork();
                        }
                    });

                }
                alert.setCancelable(false);
                AlertDialog dialog = alert.show();
                // The message view exists only after show(), so its centring has to happen here.
                TextView messageText = dialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 matches the request made from the Allow button. Grant and refusal both continue
        // to the next screen.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                continueWork();
            } else {
                continueWork();
            }
        }
    }


    /**
     * Called from dialog buttons, permission results and granted checks, possibly more than once.
     * Only the first delayed run passes the left check and navigates. Example: terms_accepted
     * "yes" opens home, while a missing or any other value opens terms.
     */
    public void continueWork() {
        final SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!left) {
                    left = true;
                    Intent intent;
                    if (userInfo.getString("terms_accepted", null) != null) {
                        if ("yes".equals(userInfo.getString("terms_accepted", null))) {
                            intent = new Intent(intro.this, home.class);
                        } else {
                            intent = new Intent(intro.this, terms.class);
                        }
                    } else {
                        intent = new Intent(intro.this, terms.class);
                    }
                    // Clearing the task removes this splash screen from the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }


            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this check happens before the 2 s delayed
        // one, and left and dialog_shown absorb the duplicate. It also re-checks after the user
        // returns from the settings page.
        checkForPermissions();
    }

}
