/*
 * Lists the open-source components shown in the app's legal notices and opens LegalNoticeActivity
 * for the tapped one. onCreate fills an ArrayAdapter with five Oss entries built from string
 * resources, each holding a title, version and notice body. Rows show only the title; the version
 * and body are passed on as Intent extras when a row is tapped. The screen closes at once if
 * ServiceBinder has no service, and the up arrow also closes it.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssListActivity extends AppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(OssListActivity.class);

    /**
     * Plain holder for one component's resource strings; only the title is displayed in the list.
     */
    private class Oss {
        public String title;
        public String version;
        public String body;
        public Oss (String title, String version, String body) {
            this.title = title;
            this.version = version;
            this.body = body;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_list);

        setTitle(R.string.settings_text_legal_notices);

        // Enabled before the service check, so the up arrow is set even on a screen that is about
        // to finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (ServiceBinder.getService() == null) {
            LOGGER.warn("Service is killing by OS");
            finish();
            return;
        }

        final ArrayAdapter<Oss> adapter = new ArrayAdapter<Oss>(this, R.layout.oss_list_item) {
            @Override
            public  View getView(int position, View convertView, ViewGroup parent) {
                // Each call inflates a new row from oss_list_item and fills only its title view,
                // setting neither the version nor the body on the row.
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

                ViewGroup view = (ViewGroup) inflater.inflate(R.layout.oss_list_item, null);

                TextView title = (TextView)view.findViewById(R.id.oss_list_item_title);
                Oss oss = getItem(position);
                title.setText(oss.title);

                return view;
            }
        };
        // Rows appear in the order the entries are added here.
        adapter.add(new Oss(getString(R.string.slf4j_title), getString(R.string.slf4j_version), getString(R.string.slf4j_legal_notice)));
        adapter.add(new Oss(getString(R.string.strophe_title), getString(R.string.strophe_version), getString(R.string.strophe_legal_notice)));
        adapter.add(new Oss(getString(R.string.jquery_title), getString(R.string.jquery_version), getString(R.string.jquery_legal_notice)));
        adapter.add(new Oss(getString(R.string.logback_android_title), getString(R.string.logback_android_version), getString(R.string.logback_android_legal_notice)));
        adapter.add(new Oss(getString(R.string.material_icons_title), getString(R.string.material_icons_version), getString(R.string.material_icons_legal_notice)));

        ListView list = (ListView) findViewById(R.id.oss_list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;

                // getItemAtPosition returns the Oss added for that row, so the cast holds for
                // every position in this adapter.
                Oss item = (Oss) listView.getItemAtPosition(position);
                Intent intent = new Intent(OssListActivity.this,LegalNoticeActivity.class);
                // All three strings are passed under the plain keys title, version and body.
                intent.putExtra("title", item.title);
                intent.putExtra("version", item.version);
                intent.putExtra("body", item.body);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Handles the up arrow by closing the screen; other items go to the default
                // handling.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
