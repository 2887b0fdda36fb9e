/*
 * Lets the user pick news sources, grouped into Sinhala, Tamil and English tabs. onCreate reads
 * the wizard and settings flags. Then updateUI hides the buttons, shows a loading view and starts
 * DownloadSources, which loads the source list off the UI thread, renders the Sinhala names,
 * groups sources by language into SourceData.categorizedSources and pre-selects the ones the user
 * saved before. onPostExecute fills the pager and tab indicator and shows the OK button. Pressing
 * OK copies the selection into ApplicationData, writes it to a private file and then either
 * continues the wizard or closes.
 */
package lk.bhasha.puvath.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TabPageIndicator;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.PuvathApplication;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.SourceData;
import lk.bhasha.puvath.controller.Deserializer;
import lk.bhasha.puvath.language.SettHelper;
import lk.bhasha.puvath.language.SettText;
import lk.bhasha.puvath.model.NewsSource;
import lk.bhasha.puvath.model.NewsSourceCheckable;
import lk.bhasha.puvath.model.NewsSources;
import lk.bhasha.puvath.view.SourceListFragment;
import lk.bhasha.sdk.SettRenderingEngine;

public class NewsSourceListActivity extends AppCompatActivity {


    ViewPager pager;
    TabPageIndicator indicator;
    RelativeLayout layoutLoading;
    RelativeLayout buttons;

    Context context;

    /**
     * Id passed to showDialog and matched in onCreateDialog for the alert shown when loading
     * fails.
     */
    private final int ERROR_DIALOG = 1000;

    /**
     * Set from the "wizard" extra: it hides the back icon and makes OK lead on to
     * NewsSourceActivity instead of closing.
     */
    boolean isWizard = false;
    /**
     * Set from the "settings" extra: when true, closing only finishes; otherwise
     * RssListModernActivity is opened first.
     */
    boolean isSettings = false;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_source_listctivity);
        context = this;
        PuvathApplication.GoogleAnalyticSendView(NewsSourceListActivity.class.getSimpleName());

        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        layoutLoading = (RelativeLayout) findViewById(R.id.relativeLayout_loading);
        // Without extras both flags stay false, which gives the normal back icon and a close that
        // opens RssListModernActivity.
        if (getIntent().getExtras() != null) {
            isWizard = getIntent().getExtras().getBoolean("wizard");
            isSettings = getIntent().getExtras().getBoolean("settings");
        }
        Toolbar actionbar = (Toolbar) findViewById(R.id.toolbar);
        if (isWizard) {
            actionbar.setNavigationIcon(null);
        } else {
            actionbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        }
        actionbar.setTitle("Bhasha Puvath");
        this.setSupportActionBar(actionbar);
        // Must come after the views above are looked up, since it toggles their visibility and
        // starts the load.
        updateUI();
    }

    @Deprecated
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == ERROR_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(SettText.ERROR_SOURCES_CONNECTION).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Even after a failed load, OK leaves the screen through the usual close path.
                    closeAfterSuccess();
                }
            });
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Shared exit for the home button, the error alert and the non-wizard OK button.
     */
    private void closeAfterSuccess() {
        if(!isSettings){
            Toast.makeText(getApplicationContext(),"Applying changes...",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(),RssListModernActivity.class));
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                closeAfterSuccess();
                break;
        }
        // Home still falls through to the default handling after finishing.
        return super.onOptionsItemSelected(item);
    }

    private void updateUI() {

        buttons = (RelativeLayout) findViewById(R.id.buttons);
        // The buttons stay hidden until setupUI runs, so no selection can be saved before the
        // lists exist.
        buttons.setVisibility(View.GONE);
        setLoading(true);
        new DownloadSources().execute();
    }


    private class DownloadSources extends AsyncTask<Void, Void, Integer> {
        /**
         * Created together with the task, so on the thread that calls new DownloadSources() in
         * updateUI.
         */
        SettRenderingEngine settRender = new SettRenderingEngine(NewsSourceListActivity.this);
        @Override
        protected Integer doInBackground(Void... params) {
            Deserializer deserializer = new Deserializer();
            NewsSources sources = deserializer.getNewsSources(NewsSourceListActivity.this);
            // Result 1 sends onPostExecute down the error path, and ApplicationData.allSources is
            // then left as it was.
            if (sources == null || sources.Channels == null)
                return 1;
            //? Getting all sources in to one list
            List<NewsSource> sourcesAll = sources.Channels;
            // A shallow copy: the list is new but holds the same NewsSource objects, so the name
            // rendering below changes them in place.
            ApplicationData.allSources = new ArrayList(sourcesAll);

            //?Call the rendering engine to get Sinhala Unicode text
            setRenderOnNameSi();

            //?Categorize all sources according to language
            SourceData.categorizedSources = new Hashtable<Integer, ArrayList<NewsSourceCheckable>>();
            // Each source becomes an unselected checkable entry in the list for its language key,
            // and that list is created on first use.
            for (NewsSource source : ApplicationData.allSources) {
                int lang = getLangKey(source.getLang());
                if (!SourceData.categorizedSources.containsKey(lang)) {
                    SourceData.categorizedSources.put(lang, new ArrayList<NewsSourceCheckable>());
                }
                SourceData.categorizedSources.get(lang).add(new NewsSourceCheckable(source, false));
            }
            // Pre-selects saved sources: each one is looked up only in the list for its own
            // language, the first equal entry is marked, and the hit flag then stops the scan.
            if (ApplicationData.getUserSources(context) != null) {
                for (NewsSource source : ApplicationData.getUserSources(context)) {
                    boolean hit = false;
                    ArrayList<NewsSourceCheckable> temp = SourceData.categorizedSources.get(getLangKey(source.getLang()));
                    // A saved source whose language has no list any more is skipped.
                    if (temp == null) continue;
                    //? Marking source as true
                    for (NewsSourceCheckable s: temp){
                        // Compares the checkable entry with the saved NewsSource through the
                        // entry's equals.
                        if (s.equals(source)) {
                            s.setSelected(true);
                            hit = true;
                        }
                        if(hit) break;
                    }
                }
            }
            return 0;
        }

        /**
         * Replaces, by index, every source's Sinhala name with the output of the rendering engine.
         */
        private void setRenderOnNameSi() {
            int sourceSize=ApplicationData.allSources.size();
            for (int i=0; i<sourceSize; i++)
            {
                String nameSi=ApplicationData.allSources.get(i).getNamesi();
                ApplicationData.allSources.get(i).setNamesi(settRender.getSettString(nameSi));
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                FragmentPagerAdapter adapter = new SourceAdapter(getSupportFragmentManager());
                pager.setAdapter(adapter);
                indicator.setViewPager(pager);
                // Gives every tab label the Sett typeface; the casts expect each indicator child
                // to be a LinearLayout that holds only TextViews.
                for(int i=0;i<indicator.getChildCount();i++){
                        LinearLayout ll = (LinearLayout) indicator.getChildAt(i);
                        for(int j=0;j<ll.getChildCount();j++){
                            TextView tv = (TextView) ll.getChildAt(j);
                            tv.setTypeface(new SettHelper(getApplicationContext()).getTypeface());
                        }
                }
                setupUI();
                setLoading(false);
            } else {

                // On failure the pager and buttons are still set up, so the tabs show whatever
                // SourceData already holds, and the alert follows.
                FragmentPagerAdapter adapter = new SourceAdapter(getSupportFragmentManager());
                pager.setAdapter(adapter);
                indicator.setViewPager(pager);
                setupUI();
                setLoading(false);
                if (context != null) {
                    showDialog(ERROR_DIALOG);
                }
            }
        }

        private int getLangKey(String lang) {
            // Maps a language label to a tab position: null or the first literal gives 0, "Tamil"
            // gives 1 and any other value gives 2. This matches the SINHALA, TAMIL, ENGLISH order
            // of the adapter titles; for example, "English" or an unknown label lands in key 2.
            return lang == null || lang.equals("සිංහල") ? 0 : lang.equals("Tamil") ? 1 : 2;
        }
    }

    private void setupUI() {
        buttons.setVisibility(View.VISIBLE);
        Button buttonOk = (Button) findViewById(R.id.button_ok);
        if (isWizard) {
            buttonOk.setText("Next");
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSources();
                    // updateSources must run first, because the size check reads the selection it
                    // has just stored; with nothing selected, nothing is saved and the screen
                    // stays open.
                    if (ApplicationData.getUserSources(context).size() > 0) {
                        save();
                        // In the wizard, the next step opens with the wizard flag set and this
                        // screen is finished.
                        Intent intent = new Intent(context, NewsSourceActivity.class);
                        intent.putExtra("wizard", true);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(),"You need to select at least one news source to continue", Toast.LENGTH_LONG).show();                    }
                }
            });
        } else {
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSources();
                    if (ApplicationData.getUserSources(context).size() > 0) {
                        save();
                        closeAfterSuccess();
                    }
                    else{
                        Toast.makeText(getApplicationContext(),"You need to select at least one news source to continue", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void updateSources() {
        List<NewsSource> selected = SourceData.getSeletedOnly();
        // Stores the list that SourceData returns as the user's sources; the OK handlers read it
        // back right after to check that it is not empty.
        ApplicationData.setUserSources(selected);
    }

    /**
     * Writes the user's source list with Java object serialization to the app-private file
     * sources.dat, replacing any earlier content. Failures are only logged, so the caller carries
     * on as if the list had been saved.
     */
    private void save() {

        try {
            FileOutputStream fos = openFileOutput("sources.dat", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(ApplicationData.getUserSources(context));
            oos.flush();
            oos.close();
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            Log.d("SplashActivity", "File Not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("SplashActivity", "IO Error");
            e.printStackTrace();
        }
    }

    /**
     * Shows either the loading view or the pager and tab strip, never both.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            layoutLoading.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        } else {
            layoutLoading.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
        }
    }




    //? All sources view pager adapter
    class SourceAdapter extends FragmentPagerAdapter {
        /**
         * Three tab titles: their count sets getCount, and their order must match the keys from
         * getLangKey.
         */
        private String[] languages = {SettText.SOURCE_SINHALA, SettText.SOURCE_TAMIL, SettText.SOURCE_ENGLISH};

        public SourceAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            // Each tab's fragment is built from its position, 0 to 2.
            return SourceListFragment.getInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return languages[position];
        }

        @Override
        public int getCount() {
            return languages.length;
        }
    }

}
