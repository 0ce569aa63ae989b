/*
 * Stand-in for the support library's check box: the framework CheckBox.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.CheckBox;

public class i extends CheckBox {

    public i(Context context) {
        super(context);
    }
}
