/*
 * A ListView that takes the full height of all its rows instead of scrolling within a bounded
 * height. It does this by replacing the height spec during measurement.
 */
package jp.co.velralio.ucs.UcsClient.service_status;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ServiceStatusListView extends ListView {

    public ServiceStatusListView(Context context) {
        super(context);
    }

    public ServiceStatusListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServiceStatusListView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * In AT_MOST mode, ListView adds up the heights of all its rows and reports that sum as its
     * own height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an effectively unbounded height so every row is laid out
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        // The width spec passes through unchanged. The size is MAX_VALUE shifted right by two
        // because MeasureSpec stores the mode in the top two bits, so the size must fit in the
        // remaining 30.
        super.onMeasure(widthMeasureSpec, expandSpec);

    }

}
