/*
 * A TextView that darkens its background while pressed. On down it tints the background
 * translucent black in SRC_ATOP mode, and on up, cancel or outside it removes the tint. Moves and
 * other actions leave the tint unchanged.
 */
package lanberex.jmanager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.widget.TextView;

public final class TintOnTouchView extends TextView {

    public TintOnTouchView(Context context) {

        super(context);
        setBackgroundColor(0xFFFFFF);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                setBackgroundTintList(null);
                break;

            case MotionEvent.ACTION_DOWN:
                setBackgroundTintList(ColorStateList.valueOf(0x44000000));
                setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                break;

        }

        // Passing every event on keeps the TextView's own press and click handling.
        return super.onTouchEvent(event);

    }

}
