package lanberex.jmanager;

import android.content.Context;
import android.widget.ListView;

/**
 * The exception rule list. It sits inside MainBoard's ScrollView, so it measures to the full
 * height of all its rows instead of scrolling on its own.
 */
public final class ExceptionListView extends ListView {

    public ExceptionListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 is the largest size that fits beside the mode bits; AT_MOST then lets
        // every row be measured.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
