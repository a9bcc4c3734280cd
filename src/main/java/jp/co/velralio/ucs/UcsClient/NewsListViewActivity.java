/*
 * Shows the news items from the NewsProvider singleton in a list and opens a detail screen when
 * one is tapped. onCreate closes the screen at once if ServiceBinder has no service. Otherwise it
 * binds the provider's news list to the ListView through NewsListViewArrayAdapter. A tap calls
 * readNews on the provider with the tapped position, starts NewsDescriptionViewActivity with that
 * position as an extra, and then refreshes the adapter.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.co.velralio.ucs.UcsClient.news.NewsListViewArrayAdapter;
import jp.co.velralio.ucs.UcsClient.news.NewsProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewsListViewActivity extends AppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewsListViewActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);

        // The check comes after setContentView but before the action bar and adapter are set up,
        // so a screen without a service finishes with nothing bound.
        if (ServiceBinder.getService() == null) {
            LOGGER.warn("Service is killing by OS");
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final NewsListViewArrayAdapter adapter
                = new NewsListViewArrayAdapter(this.getApplicationContext(), R.layout.news_list_cell,
                NewsProvider.getInstance().getNewsList());

        ListView newsList = findViewById(R.id.news_list);
        newsList.setAdapter(adapter);
        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                //noinspection ConstantConditions
                NewsProvider.getInstance().readNews(getApplicationContext(), which);

                Intent intent = new Intent(NewsListViewActivity.this, NewsDescriptionViewActivity.class);
                // Only the tapped position is passed to the detail screen, not the news item
                // itself.
                intent.putExtra("intent_key_read_news", which);
                NewsListViewActivity.this.startActivity(intent);

                // Runs after readNews so the list redraws from the provider's data.
                adapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate closes this screen; other items fall through to
                // the default handling.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
