/*
 * Fills one list row per NewsItem with its title and formatted date. The title colour and row
 * background depend on whether the item has been read. Content descriptions record the row
 * position, as "news_item_" plus the index, and the read flag as "true" or "false".
 */
package jp.co.velralio.ucs.UcsClient.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import jp.co.velralio.ucs.UcsClient.R;

public class NewsListViewArrayAdapter extends ArrayAdapter<NewsItem> {

    /**
     * Uses the default locale, so the day name follows the device language; Z prints the numeric
     * zone offset such as +0900.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd(EEE) HH:mm:ss Z");

    public NewsListViewArrayAdapter(Context context, int resource, List<NewsItem> news) {
        // R.id.news_title is passed as the text view id for the base adapter, but getView below
        // fills every field itself.
        super(context, resource, R.id.news_title, news);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // A new cell is inflated on every call and convertView is not reused; inflating with a
        // null parent drops layout params from the root.
        ViewGroup parentView = (ViewGroup) inflater.inflate(R.layout.news_list_cell, null);
        NewsItem newsItem = getItem(position);

        LinearLayout newsDescriptionCell = (LinearLayout) parentView
                .findViewById(R.id.news_list_description_cell);
        // For position 3 the description becomes "news_item_3", giving each row a distinct label.
        newsDescriptionCell.setContentDescription("news_item_" + String.valueOf(position));

        TextView newsTitle = (TextView) parentView.findViewById(R.id.news_title);
        newsTitle.setText(newsItem.getTitle());

        TextView newsDate = (TextView) parentView.findViewById(R.id.news_date);
        newsDate.setText(mDateFormat.format(newsItem.getDate()));

        LinearLayout newsIsRead = (LinearLayout) parentView
                .findViewById(R.id.news_list_description_is_read);
        // Read items get the login_list colour and the read background; unread items get black
        // text on white.
        if (newsItem.isRead()) {
            newsTitle.setTextColor(getContext().getResources().getColor(R.color.login_list));
            parentView.setBackgroundColor(getContext().getResources().getColor(
                    R.color.news_background_read));
            newsIsRead.setContentDescription("true");
        } else {
            newsTitle.setTextColor(getContext().getResources().getColor(android.R.color.black));
            parentView.setBackgroundColor(getContext().getResources().getColor(
                    android.R.color.white));
            newsIsRead.setContentDescription("false");
        }

        return parentView;
    }
}
