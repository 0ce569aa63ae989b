/*
 * Stand-in for the support library's compound button helper: the framework's button tint.
 */
package android.support.v4.widget;

import android.content.res.ColorStateList;
import android.widget.CompoundButton;

public final class b {

    public static void a(CompoundButton button, ColorStateList tint) {
        button.setButtonTintList(tint);
    }
}
