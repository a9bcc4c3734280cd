/*
 * Launches LegalNoticeActivity through Robolectric with title, optional version and body extras.
 * It checks that the title becomes the activity title and the body fills the body view. It also
 * checks that the version view shows the version when one is given and is hidden when none is.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LegalNoticeActivityTest {

    private LegalNoticeActivity launch(String title, String version, String body) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LegalNoticeActivity.class);
        intent.putExtra("title", title);
        // For a null version the extra is left out entirely rather than put as null, so the second
        // test covers an intent without the key.
        if (version != null) {
            intent.putExtra("version", version);
        }
        intent.putExtra("body", body);
        // setup() takes the activity through create, start and resume, so its views are filled
        // before the test reads them.
        return Robolectric.buildActivity(LegalNoticeActivity.class, intent).setup().get();
    }

    @Test
    public void showsTitleVersionAndBody() {
        LegalNoticeActivity activity = launch("Library A", "1.2.3", "Notice text of library A");

        assertEquals("Library A", activity.getTitle().toString());
        TextView version = (TextView) activity.findViewById(R.id.legal_notice_version);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals("1.2.3", version.getText().toString());
        TextView body = (TextView) activity.findViewById(R.id.legal_notice_body);
        assertEquals("Notice text of library A", body.getText().toString());
    }

    @Test
    public void hidesVersionWhenNoneIsGiven() {
        LegalNoticeActivity activity = launch("About", null, "Patent notice");

        assertEquals("About", activity.getTitle().toString());
        // Without a version extra the view is GONE, not just INVISIBLE, so it takes no layout
        // space.
        assertEquals(View.GONE, activity.findViewById(R.id.legal_notice_version).getVisibility());
        TextView body = (TextView) activity.findViewById(R.id.legal_notice_body);
        assertEquals("Patent notice", body.getText().toString());
    }
}
