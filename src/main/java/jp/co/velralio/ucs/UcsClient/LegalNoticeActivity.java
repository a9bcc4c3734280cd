package jp.co.velralio.ucs.UcsClient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Shows one legal notice. The "title" extra is the screen title; "version" is shown above the
 * notice only when given (the About entry in Settings passes none); "body" is the scrollable
 * notice text.
 */
public class LegalNoticeActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_notice);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String version = intent.getStringExtra("version");
        String body = intent.getStringExtra("body");

        setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView versionText = (TextView) findViewById(R.id.legal_notice_version);
        if (version == null || version.isEmpty()) {
            versionText.setVisibility(View.GONE);
        } else {
            versionText.setText(version);
        }

        TextView bodyText = (TextView) findViewById(R.id.legal_notice_body);
        bodyText.setText(body);
    }

    /**
     * The up arrow finishes this screen and returns to whatever opened it.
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
