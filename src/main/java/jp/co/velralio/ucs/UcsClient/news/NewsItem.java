package jp.co.velralio.ucs.UcsClient.news;

import java.util.Date;

/**
 * One news entry of the feed. The read flag is the only mutable part.
 */
public class NewsItem {

    /**
     * Stands in for a missing or unparseable pubDate. It is older than any real date, so undated
     * items sort last in the newest-first list.
     */
    private static final long NO_DATE_TIME = 0L;

    private final String title;
    private final String description;
    private final Date date;
    /**
     * Computed once from title and date, so it matches the id saved when the item was read.
     */
    private final String id;
    private boolean isRead;

    /**
     * @param date pubDate of the item; null is replaced by the fixed NO_DATE_TIME date.
     */
    public NewsItem(String title, String description, Date date, boolean isRead) {
        this.title = title;
        this.description = description;
        this.date = new Date(toTime(date));
        this.id = generateId(title, date);
        this.isRead = isRead;
    }

    /**
     * The id stored in the read-news set. It depends on the title and the date's time value only,
     * so the same feed item gets the same id on every load. A null date gives the same id as the
     * date an undated item is given.
     */
    public static String generateId(String title, Date date) {
        return title + "_" + toTime(date);
    }

    private static long toTime(Date date) {
        if (date == null) {
            return NO_DATE_TIME;
        }
        return date.getTime();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * RSS description text; it may contain HTML.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Never null.
     */
    public Date getDate() {
        return date;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }
}
