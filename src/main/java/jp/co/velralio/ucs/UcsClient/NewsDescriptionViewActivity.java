package jp.co.velralio.ucs.UcsClient;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import jp.co.velralio.ucs.UcsClient.news.NewsItem;
import jp.co.velralio.ucs.UcsClient.news.NewsProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows one news item: title, date and description. The extra "intent_key_read_news" is the
 * item's position in NewsProvider's list, the same position the list screen shows it at.
 */
public class NewsDescriptionViewActivity extends AppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewsDescriptionViewActivity.class);

    /**
     * The same format as the news list, so an item shows the same date in both screens.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd(EEE) HH:mm:ss Z");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_description);

        // Marking the item read stores the read ids for the logged-in user, which needs the
        // service.
        if (ServiceBinder.getService() == null) {
            LOGGER.warn("Service is killing by OS");
            finish();
            return;
        }

        setTitle(R.string.commons_text_news);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int index = getIntent().getIntExtra("intent_key_read_news", -1);
        List<NewsItem> newsList = NewsProvider.getInstance().getNewsList();
        // The list may have been reloaded since the tap; a position it no longer has closes the
        // screen.
        if (index < 0 || index >= newsList.size()) {
            LOGGER.warn("News item not found. index=" + index);
            finish();
            return;
        }
        NewsItem newsItem = newsList.get(index);
        NewsProvider.getInstance().readNews(getApplicationContext(), index);

        TextView titleText = (TextView) findViewById(R.id.news_description_title);
        titleText.setText(newsItem.getTitle());

        TextView dateText = (TextView) findViewById(R.id.news_description_date);
        dateText.setText(mDateFormat.format(newsItem.getDate()));

        // The description is RSS text that may carry HTML markup and links.
        TextView descriptionText = (TextView) findViewById(R.id.news_description_text);
        descriptionText.setText(fromHtml(newsItem.getDescription()));
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @SuppressWarnings("deprecation")
    private static CharSequence fromHtml(String html) {
        if (html == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * The up arrow just finishes this activity and returns to the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
