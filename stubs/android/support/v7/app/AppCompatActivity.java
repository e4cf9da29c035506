// Stand-in for the support library's android.support.v7.app.AppCompatActivity, which Maven can't
// use (it is served only as AARs whose dependencies don't resolve): the framework's Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike the real class with its support action bar.
 */
public class AppCompatActivity extends Activity {
}
