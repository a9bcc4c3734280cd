/*
 * Holds one shared list of news items parsed from an RSS-style feed whose URL comes from the bound
 * service. Read state is a set of item ids loaded from and saved to PreferenceManager under the
 * logged-in user's own cid. initialize fetches and parses on a background thread: it loads the
 * read ids, picks a topic by language, parses each item, sorts newest first, and then calls the
 * listener. hasInitialized and unInitialize depend on the read-id set. The read and unread methods
 * update both the item and the set and then persist the set.
 */
package jp.co.velralio.ucs.UcsClient.news;

import android.content.Context;

import com.velralio.vc.State;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.velralio.ucs.UcsClient.PreferenceManager;
import jp.co.velralio.ucs.UcsClient.ServiceBinder;
import jp.co.velralio.ucs.UcsClient.util.LanguageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewsProvider {

    private static final int NEWS_COUNT_MAX = 9999;
    /**
     * Shown when the unread count exceeds the cap, giving "9999+".
     */
    private static final String NEWS_COUNT_MAX_STRING = Integer.toString(NEWS_COUNT_MAX) + "+";
    private static final Logger LOGGER = LoggerFactory.getLogger(NewsProvider.class);
    private static final String JAPANESE_NEWS_TOPIC = "ja";
    private static final String GLOBAL_NEWS_TOPIC = "global";

    /**
     * Created lazily by getInstance; setNewsProvider can replace it.
     */
    private static NewsProvider sInstance;

    private List<NewsItem> mNewsList = new ArrayList<NewsItem>();
    private Set<String> mReadNewsIdsSet;
    private URL mReadNewsURL = null;

    /**
     * Callback interface for initialize news list.
     */
    public static interface NewsInitializedListener {

        /** When news list is initialized this method must be called */
        public void onInitialized();
    }

    private NewsProvider() {
    }

    public static NewsProvider getInstance() {
        if (sInstance == null) {
            sInstance = new NewsProvider();
        }

        return sInstance;
    }

    /**
     * @return The count of unread news. If the count of unread news is zero,
     *         returns empty string.
     */
    public String getUnreadNewsCountString() {
        int unreadCount = 0;
        for (NewsItem news : mNewsList) {
            if (!news.isRead()) {
                unreadCount++;
            }
        }

        // Worked values: 0 unread gives "", 3 gives "3", and 10000 gives "9999+".
        if (unreadCount == 0) {
            return "";
        } else if (unreadCount > NEWS_COUNT_MAX) {
            return NEWS_COUNT_MAX_STRING;
        } else {
            return Integer.toString(unreadCount);
        }

    }

    /**
     * Change the read news status.
     *
     * @param index The index of news list.
     */
    public void readNews(Context context, int index) {
        // An index at or beyond the list size is ignored; otherwise the item is marked read and
        // its id is added to the shared set before saving.
        if (index >= mNewsList.size()) {
            return;
        }
        NewsItem news = mNewsList.get(index);
        news.setIsRead(true);

        mReadNewsIdsSet.add(news.getId());
        saveReadNewsIds(context);
    }

    private void saveReadNewsIds(Context context) {
        // With no service or an Idle state there is no cid to save under, so the in-memory change
        // is kept but not written.
        if (ServiceBinder.getService() == null
                || ServiceBinder.getService().getState() == State.Idle) {
            LOGGER.warn("Cannot save news status because no user is logged in.");
            return;
        }

        PreferenceManager.saveReadNewsIds(context, mReadNewsIdsSet, ServiceBinder.getService()
                .getOwnCid());
    }

    /**
     * @return The list of news.
     */
    public List<NewsItem> getNewsList() {
        // Returns the live list field, which initializeNewsList clears and refills.
        return mNewsList;
    }

    /**
     * Initialize the news list.
     *
     * @param context Activity context.
     * @param listener The listener is called when initialization is finished.
     */
    public void initialize(final Context context, final NewsInitializedListener listener) {
        // Parsing and network access run on a new thread, so the listener is also called on that
        // thread, not the caller's.
        new Thread(new Runnable() {

            @Override
            public void run() {
                initializeNewsList(context, listener);
            }
        }).start();
    }

    /**
     * Clear data.
     */
    public synchronized void unInitialize() {
        mNewsList.clear();
        mReadNewsIdsSet = null;
        mReadNewsURL = null;
    }

    public synchronized boolean hasInitialized() {
        // Becomes true as soon as the read ids load, before the feed is fetched, so it stays true
        // even if the fetch or parse fails afterwards.
        return mReadNewsIdsSet != null;
    }

    private synchronized void initializeNewsList(Context context,
            NewsInitializedListener listener) {
        // Every early return below skips the listener, which is called only after a complete
        // parse.
        if (ServiceBinder.getService() == null
                || ServiceBinder.getService().getState() == State.Idle) {
            LOGGER.error("Cannot load news status because no user is logged in.");
            return;
        }
        // The read-id set is loaded per user, keyed by the service's own cid.
        mReadNewsIdsSet = PreferenceManager.loadReadNewsIds(context, ServiceBinder.getService()
                .getOwnCid());
        if (mReadNewsIdsSet == null) {
            LOGGER.error("Failed to retrieve ids of read news.");
            return;
        }

        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            LOGGER.error("Failed to initialize XmlPullParserFactory.");
            return;
        }
        factory.setNamespaceAware(true);

        try {
            String topic;
            // Japanese devices get the "ja" topic; all other languages get "global".
            if (LanguageUtil.isJapanese()) {
                topic = JAPANESE_NEWS_TOPIC;
            } else {
                topic = GLOBAL_NEWS_TOPIC;
            }
            mReadNewsURL = ServiceBinder.getService().getInformationURI(topic).toURL();
        } catch (MalformedURLException e) {
            LOGGER.error("URL is malformed.");
            return;
        } catch (IOException e) {
            LOGGER.error(e.toString());
            return;            
        }


        XmlPullParser xpp;
        try {
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            LOGGER.error("Failed to initialize XmlPullParser.");
            return;
        }
        LOGGER.info("Connecting to URL: " + mReadNewsURL);
        InputStream newsStream = null;
        try {
            // If setInput fails the stream is closed here, and after parsing the finally block
            // closes it.
            newsStream = mReadNewsURL.openConnection().getInputStream();
            xpp.setInput(newsStream, "UTF-8");
        } catch (IOException e) {
            LOGGER.error("Failed to open input stream to news URL. Error:"
                    + e.getClass().toString() + " Message:" + e.getMessage());
            return;
        } catch (XmlPullParserException e) {
            LOGGER.error("Failed to set input stream to XmlPullParser.");
            closeQuietly(newsStream);
            return;
        }

        boolean insideItem = false;
        // The list is cleared only after the stream opens, so earlier failures leave the previous
        // list in place.
        mNewsList.clear();
        NewsItem news = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",
                Locale.US);

        // Initialize news data
        String title = "";
        String description = "";
        Date date = null;

        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {

                    // Tag names are matched ignoring case; title, description and pubDate outside
                    // an item, such as the channel title, are ignored.
                    if (xpp.getName().equalsIgnoreCase("item")) {
                        insideItem = true;
                    } else if (insideItem && xpp.getName().equalsIgnoreCase("title")) {
                        title = xpp.nextText();
                    } else if (insideItem && xpp.getName().equalsIgnoreCase("description")) {
                        description = xpp.nextText();
                    } else if (insideItem && xpp.getName().equalsIgnoreCase("pubDate")) {
                        // With a ParsePosition, parse returns null instead of throwing when the
                        // text does not match, so such items get a null date.
                        date = dateFormat.parse(xpp.nextText(), new ParsePosition(0));
                    }

                } else if (eventType == XmlPullParser.END_TAG) {

                    // At each closing item tag the collected fields become one NewsItem, and the
                    // fields reset so the next item starts empty.
                    if (xpp.getName().equalsIgnoreCase("item")) {
                        news = new NewsItem(title, description, date,
                                mReadNewsIdsSet.contains(NewsItem.generateId(title, date)));
                        mNewsList.add(news);

                        title = "";
                        description = "";
                        date = null;
                        insideItem = false;
                    }
                }

                eventType = xpp.next();
            }
        } catch (IOException e) {
            LOGGER.error("IOException has occurred during parsing news URL.");
            return;
        } catch (XmlPullParserException e) {
            LOGGER.error("XmlPullParserException has occurred during parsing news URL.");
            return;
        } finally {
            closeQuietly(newsStream);
        }

        // Sorting newest first puts the latest item at index 0, which unreadLastNews relies on.
        Collections.sort(mNewsList, new NewsItemComparator());

        listener.onInitialized();
    }

    private class NewsItemComparator implements Comparator<NewsItem> {

        @Override
        public int compare(NewsItem lhs, NewsItem rhs) {
            // Comparing rhs to lhs reverses natural date order, giving descending dates.
            return rhs.getDate().compareTo(lhs.getDate());
        }

    }

    /**
     * Null streams are skipped and close failures are only logged, so cleanup never throws.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            LOGGER.warn("Failed to close news input stream.");
        }
    }

    /**
     * Replaces the shared instance of NewsProvider.
     *
     * @param newsProvider the instance of NewsProvider to use.
     */
    public static void setNewsProvider(NewsProvider newsProvider) {
        sInstance = newsProvider;
    }

    /**
     * @return The URL of news.
     */
    public String getReadNewsURL() {
        // Empty until initialization has resolved a feed URL, and empty again after unInitialize.
        if (mReadNewsURL == null) {
            return "";
        }

        return mReadNewsURL.toString();
    }

    /**
     * Change the status of all news to read.
     *
     * @param context Activity context
     */
    public void readAllNews(Context context) {
        // Each item goes through readNews, which saves the whole set on every iteration.
        for (int i = 0, len = mNewsList.size(); i < len; i++) {
            readNews(context, i);
        }

    }

    /**
     * Change the status of all news to read except the first one.
     *
     * @param context Activity context
     */
    public void unreadLastNews(Context context) {
        // After marking everything read, index 0, the newest item after sorting, is set back to
        // unread.
        this.readAllNews(context);
        this.unreadNews(context, 0);
    }

    private void unreadNews(Context context, int index) {
        if (index >= mNewsList.size()) {
            return;
        }
        NewsItem news = mNewsList.get(index);
        news.setIsRead(false);

        // The id is removed from the shared set, and the whole set is saved under the service's
        // own cid.
        mReadNewsIdsSet.remove(news.getId());
        PreferenceManager.saveReadNewsIds(context, mReadNewsIdsSet, ServiceBinder.getService()
                .getOwnCid());
    }
}
