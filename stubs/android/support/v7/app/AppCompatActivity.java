/*
 * Stand-in for the support library's AppCompatActivity: a plain framework Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
