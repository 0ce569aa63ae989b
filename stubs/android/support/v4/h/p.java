/*
 * Stand-in for the support library's view helper: the framework's background tint.
 */
package android.support.v4.h;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;

public final class p {

    public static void a(View view, ColorStateList tint) {
        view.setBackgroundTintList(tint);
    }

    public static void a(View view, PorterDuff.Mode mode) {
        view.setBackgroundTintMode(mode);
    }
}
