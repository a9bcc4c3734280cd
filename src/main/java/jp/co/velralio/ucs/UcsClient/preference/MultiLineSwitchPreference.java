/*
 * A SwitchPreference whose title can wrap over several lines. It forwards every constructor to the
 * platform class unchanged and alters only the bound title view.
 */
package jp.co.velralio.ucs.UcsClient.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MultiLineSwitchPreference extends SwitchPreference {
    public MultiLineSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MultiLineSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultiLineSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLineSwitchPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The title is looked up by the platform id only after super has bound the view; the null
        // check leaves layouts without that id untouched, and setSingleLine(false) lets a long
        // title wrap.
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
