package jp.co.velralio.ucs.UcsClient.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The id and date rules NewsProvider relies on: a saved read id must match the id generated when
 * the feed is parsed again, and every item must have a date to sort on.
 */
public class NewsItemTest {

    private static final long SOME_TIME = 1500000000000L;

    @Test
    public void idIsTheGeneratedIdOfTitleAndDate() {
        NewsItem item = new NewsItem("Maintenance", "text", new Date(SOME_TIME), false);

        // A separate but equal Date, as a new parse of the feed gives.
        assertEquals(NewsItem.generateId("Maintenance", new Date(SOME_TIME)), item.getId());
    }

    @Test
    public void idDiffersWhenTitleOrDateDiffers() {
        String id = NewsItem.generateId("Maintenance", new Date(SOME_TIME));

        assertNotEquals(id, NewsItem.generateId("Release", new Date(SOME_TIME)));
        assertNotEquals(id, NewsItem.generateId("Maintenance", new Date(SOME_TIME + 1000L)));
    }

    @Test
    public void itemWithoutDateGetsDateAndKeepsIdOfNullDate() {
        NewsItem item = new NewsItem("Undated", "text", null, false);

        assertNotNull(item.getDate());
        assertEquals(NewsItem.generateId("Undated", null), item.getId());
    }

    @Test
    public void itemWithoutDateSortsAfterDatedItemsNewestFirst() {
        NewsItem undated = new NewsItem("Undated", "text", null, false);
        NewsItem older = new NewsItem("Older", "text", new Date(SOME_TIME), false);
        NewsItem newer = new NewsItem("Newer", "text", new Date(SOME_TIME + 1000L), false);
        List<NewsItem> list = new ArrayList<NewsItem>();
        list.add(undated);
        list.add(older);
        list.add(newer);

        // The same order as NewsProvider's comparator: newest first.
        Collections.sort(list, (lhs, rhs) -> rhs.getDate().compareTo(lhs.getDate()));

        assertSame(newer, list.get(0));
        assertSame(older, list.get(1));
        assertSame(undated, list.get(2));
        assertTrue(undated.getDate().before(older.getDate()));
    }
}
