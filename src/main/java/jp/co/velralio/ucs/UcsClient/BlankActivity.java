/*
 * Trampoline activity: as soon as it is created it starts SplashActivity and finishes itself, so
 * it never shows a screen of its own.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BlankActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getApplication(), SplashActivity.class));
        finish();
    }
}
