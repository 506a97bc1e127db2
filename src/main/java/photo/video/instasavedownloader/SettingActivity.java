/*
 * Settings screen with an up arrow and a Log out button. Log out calls the main screen through the
 * static MainActivity.act. It therefore needs that screen to have been created earlier in this
 * process.
 */
package photo.video.instasavedownloader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Settings screen: Log out forgets the stored token, closes the main screen and this one, so the
 * next start asks to sign in again.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Shows the up arrow; pressing it reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main screen does the token reset; this screen only finishes itself
                // afterwards.
                MainActivity.act.resetAccessToken();
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is treated as back, so it returns to whatever screen opened this one rather than to a
        // fixed parent.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
