/*
 * Adds two global news items on the local server, logs in, and waits for the unread badge to read
 * 2. It then opens the newer item from the news list and checks that its title and its text
 * without HTML tags show in the detail screen. Going back must leave the badge at 1.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.session.XmppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class NewsTest {

    @Rule
    public final LocalApp app = new LocalApp();

    @Test
    public void unreadNewsShowOnTheBadgeUntilReadInTheDetail() {
        // The second item has the later date and is expected first in the list, which is why
        // tapping item 0 opens it.
        app.server.addNews("global", "Older news", "<p>old</p>", new Date(1700000000000L));
        app.server.addNews("global", "Wartung – 保守のお知らせ", "<p>Down <b>tonight</b></p>", new Date(1800000000000L));
        Activity audience = app.logIn();
        TextView badge = audience.findViewById(R.id.news_badge_count_text);
        app.host.runUntil(() -> "2".contentEquals(badge.getText()));

        Activity list = Screens.openMenu(app, audience, AudienceMenu.NEWS);
        ListView items = list.findViewById(R.id.news_list);
        assertEquals(2, items.getAdapter().getCount());
        Screens.tapItem(items, items.getAdapter().getItem(0));
        Activity detail = app.host.runUntil(() -> app.host.current() instanceof NewsDescriptionViewActivity);

        assertEquals("Wartung – 保守のお知らせ",
                ((TextView) detail.findViewById(R.id.news_description_title)).getText().toString());
        // The HTML body shows as plain text; trim allows for whitespace around the rendered text.
        assertEquals("Down tonight",
                ((TextView) detail.findViewById(R.id.news_description_text)).getText().toString().trim());
        detail.finish();
        // Finishing each screen and resuming the one beneath walks back to the audience screen,
        // whose badge then counts only the unread older item.
        app.host.resumeBeneath();
        list.finish();
        assertEquals(audience, app.host.resumeBeneath());
        assertEquals("1", badge.getText().toString());
    }
}
