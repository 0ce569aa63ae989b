/*
 * Stand-in for the support library's text view: the framework TextView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.TextView;

public class aa extends TextView {

    public aa(Context context) {
        super(context);
    }
}
