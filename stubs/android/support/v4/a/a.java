/*
 * Stand-in for the support library's activity helper: requests the permissions with code 4000,
 * the code the app's onRequestPermissionsResult answers.
 */
package android.support.v4.a;

import android.app.Activity;

public final class a {

    public static void a(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 4000);
    }
}
