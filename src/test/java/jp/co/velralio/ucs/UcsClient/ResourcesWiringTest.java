/*
 * Checks that the manifest, the compiled resources and the classes agree. It resolves the launcher
 * intent within the app's own package and inflates the audience layout to check the type of each
 * view the code casts. It also resolves resource ids from the engine's own R class against the
 * app's resources. Both tests run under Robolectric with the application from RuntimeEnvironment.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.ucs.UcsClient.view.CircularTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The manifest, the resources that aapt compiled and the classes on the class path belong together.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesWiringTest {

    @Test
    public void manifestNamesTheLauncherAndTheLayoutsHoldTheViewsTheCodeCasts() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // setPackage limits resolution to this app, so the name compared is the app's own launcher
        // activity.
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        assertEquals("jp.co.velralio.ucs.UcsClient.BlankActivity", info.activityInfo.name);

        // The layout holds design-library widgets such as TabLayout, which check for an AppCompat
        // theme when inflated. A plain application context would make inflation throw.
        Context themed = new ContextThemeWrapper(context, R.style.AppTheme_NoActionBar);
        View audience = LayoutInflater.from(themed).inflate(R.layout.activity_audience, null);
        assertTrue(audience.findViewById(R.id.audience_drawer_layout) instanceof DrawerLayout);
        assertTrue(audience.findViewById(R.id.news_badge_count_text) instanceof CircularTextView);
        assertTrue(audience.findViewById(R.id.pager) instanceof ViewPager);
        assertTrue(audience.findViewById(android.R.id.tabs) instanceof TabLayout);
    }

    @Test
    public void theEngineFindsItsFixedResourceIdsInTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        // A dimension above zero and a decodable bitmap show that com.velralio.vc.R ids point at
        // real entries in the merged app resources.
        assertTrue(context.getResources().getDimension(com.velralio.vc.R.dimen.participant_name_size) > 0);
        assertNotNull(BitmapFactory.decodeResource(context.getResources(), com.velralio.vc.R.drawable.illust_360view));
    }
}
