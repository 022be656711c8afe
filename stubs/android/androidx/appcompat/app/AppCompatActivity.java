// Stand-in for AndroidX AppCompat's AppCompatActivity (not served here): the framework's Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
