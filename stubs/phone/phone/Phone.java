// The start: Robolectric stands in for the phone. It starts the web server stand-in, launches the activity that the
// manifest names as launcher, and then does the phone's part for -Dseconds (20): it starts each activity the app asks
// for, allows what the app asks for in the system prompt, runs the app's timers with the clock, prints the screen
// whenever it changes, and taps, in turn, the buttons named in -Dtap (comma-separated texts), each once it shows and
// is enabled.
// mvn -q test -Dtest=Phone -Dtap=Allow,Agree,Boost
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import freewifi.emirates.R;
import webserver.WebServer;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final long STEP = 50;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebServer server = WebServer.at(app.getString(R.string.website));
        List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("tap", "").split(",")));
        taps.removeIf(String::isEmpty);
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "20"));
        ActivityController<?> current = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String shown = "";
        try {
            while (System.currentTimeMillis() < end) {
                Thread.sleep(STEP);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
                Activity activity = current.get();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    // An activity that is not finishing is simply left behind in its resumed
                    // state, with no pause or stop. On Android, it would be stopped once the new
                    // activity covers it.
                    if (activity.isFinishing()) current.pause().stop().destroy();
                    current = start(next);
                    continue;
                } else if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    String[] asked = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    System.out.println("-- the system prompt: allow " + String.join(", ", asked));
                    // Every permission the app asks for is granted at once and reported to it as
                    // granted. On Android, the system shows its prompt and the user may refuse.
                    shadowOf(app).grantPermissions(asked);
                    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
                } else if (next != null) {
                    System.out.println("-- the app opens " + next);
                }
                List<Button> buttons = new ArrayList<>();
                String screen = describe(activity, buttons);
                if (!screen.equals(shown)) {
                    shown = screen;
                    System.out.println("-- " + activity.getClass().getSimpleName() + " --\n" + screen);
                }
                for (Button button : buttons) {
                    if (!taps.isEmpty() && button.isEnabled() && button.getText().toString().equalsIgnoreCase(taps.get(0))) {
                        System.out.println("-- tap " + taps.remove(0));
                        button.performClick();
                        break;
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    private static ActivityController<?> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(page, intent).setup();
    }

    /** The texts the screen shows, top down, and a dialog on it; its buttons go into buttons. */
    private static String describe(Activity activity, List<Button> buttons) {
        StringBuilder screen = new StringBuilder();
        describe(activity.findViewById(android.R.id.content), screen, buttons);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("dialog: ").append(((TextView) dialog.findViewById(android.R.id.message)).getText()).append('\n');
            for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    describe(button, screen, buttons);
                }
            }
        }
        return screen.toString();
    }

    private static void describe(View view, StringBuilder screen, List<Button> buttons) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            buttons.add((Button) view);
            screen.append('[').append(((Button) view).getText()).append(view.isEnabled() ? "]\n" : "] (disabled)\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ProgressBar) {
            screen.append("(loading)\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen, buttons);
            }
        }
    }
}
