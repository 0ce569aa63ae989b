/*
 * Stand-in for the support library's switch: the framework Switch.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.Switch;

public class ar extends Switch {

    public ar(Context context) {
        super(context);
    }
}
