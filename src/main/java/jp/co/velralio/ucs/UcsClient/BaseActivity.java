/*
 * Shared activity base with two jobs. In screen-test runs only, it swaps in a localized context
 * for the stored test language. It also lets subclasses attach 1×1-pixel views to the content
 * root.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velralio.ucs.UcsClient.util.TestUtil;

public class BaseActivity extends AppCompatActivity {

    private int hiddenItemCount = 0;

    /**
     * During screen tests, applies the stored test language (if any) to the base context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (TestUtil.isScreenTest()) {
            String storedLanguage = PreferenceManager.getTestLanguage(newBase);
            // An empty stored value leaves the incoming context untouched.
            if (storedLanguage.isEmpty()) {
                super.attachBaseContext(newBase);
            } else {
                super.attachBaseContext(TestUtil.getLocalContext(newBase, storedLanguage));
            }
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Each call places the view one pixel further right than the last (x = 1, 2, 3…), so the tiny
     * views never share a spot. The counter belongs to the activity instance and only grows.
     */
    protected void addHiddenView(View view) {
        hiddenItemCount++;
        view.setX(hiddenItemCount);

        ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.addView(view, new ViewGroup.LayoutParams(1, 1));
    }
}
