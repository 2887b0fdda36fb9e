/*
 * Shows the about text, filled with the app name and the installed version, over the screenshot
 * held by PuvathApplication when there is one.
 */
package lk.bhasha.puvath.activity;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import lk.bhasha.puvath.PuvathApplication;
import lk.bhasha.puvath.R;

/**
 * What the app is and its version, over the screenshot of the screen it was opened from.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Bitmap screenShot = PuvathApplication.getScreenShot();
        if (screenShot != null) {
            findViewById(R.id.about_layout).setBackgroundDrawable(new BitmapDrawable(getResources(), screenShot));
        }
        // Stays empty when the package lookup fails, so the about text still formats, with an
        // empty version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.txt_about)).setText(getString(R.string.about_text, getString(R.string.app_name), version));
    }
}
