/*
 * Shows the first-run welcome page and hands over to the source list in wizard mode.
 */
package lk.bhasha.puvath.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import lk.bhasha.puvath.R;

/**
 * First-run welcome. Next opens the source wizard (NewsSourceListActivity with "wizard").
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }

    public void onNextClick(View view) {
        Intent intent = new Intent(this, NewsSourceListActivity.class);
        intent.putExtra("wizard", true);
        startActivity(intent);
        // Finishing takes the welcome page off the back stack, so Back in the wizard does not
        // return to it.
        finish();
    }
}
