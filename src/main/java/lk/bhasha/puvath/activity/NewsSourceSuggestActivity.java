/*
 * Lets the user suggest a news source by name, web address and optional RSS address, and sends the
 * suggestion as a form post. The OK button swaps the form for a progress view and runs SubmitTask,
 * which checks the fields and posts them in the background. onPostExecute then shows a field error
 * or one of the two alerts, chosen by result code, and brings the form back. After a successful
 * send, or on the home button, the settings flag decides whether RssListModernActivity opens
 * before the screen closes.
 */
package lk.bhasha.puvath.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import lk.bhasha.puvath.PuvathApplication;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.controller.Deserializer;
import lk.bhasha.puvath.controller.HttpConnector;
import lk.bhasha.puvath.language.SettText;

public class NewsSourceSuggestActivity extends AppCompatActivity {

    private SubmitTask submitTask;

    private EditText textName;
    private EditText textUrl;
    private EditText textRss;
    private Button buttonOk;
    private Context context;
    LinearLayout form;
    RelativeLayout submiting;

    /**
     * Dialog ids for showDialog; onCreateDialog builds the matching alert for each.
     */
    private final int SUCCESS_DIALOG = 2000;
    private final int ERROR_DIALOG = 1000;

    /**
     * Set from the "settings" extra; when false, leaving the screen opens RssListModernActivity
     * first.
     */
    boolean isSettings = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_source_suggest);
        context = this;
        PuvathApplication.GoogleAnalyticSendView(NewsSourceSuggestActivity.class.getSimpleName());
        if (getIntent().getExtras() != null) {
            isSettings = getIntent().getExtras().getBoolean("settings");
        }
        Toolbar actionbar = (Toolbar) findViewById(R.id.toolbar);
        actionbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        actionbar.setTitle("Bhasha Puvath");
        this.setSupportActionBar(actionbar);
        form = (LinearLayout) findViewById(R.id.layout_form);
        submiting = (RelativeLayout) findViewById(R.id.layout_submit);
        // Called once both layouts are found, so at start the form shows and the progress view is
        // hidden.
        setSubmit(false);
        textName = (EditText) findViewById(R.id.editText_source_name);
        textUrl = (EditText) findViewById(R.id.editText_source_address);
        textRss = (EditText) findViewById(R.id.editText_source_rss);
        buttonOk = (Button) findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSubmit(true);
                submitTask = new SubmitTask();
                // A new task is made on each press, since an AsyncTask instance can execute only
                // once.
                submitTask.execute();
            }
        });
    }

    @Deprecated
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == ERROR_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(SettText.ERROR_SUGGEST_CONNECTION).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
        } else if (id == SUCCESS_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(SettText.SUCCESS_SUGGEST_CONNECTION).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Success closes the screen the same way the home button does.
                    dialog.dismiss();
                    if(!isSettings){
                        Toast.makeText(getApplicationContext(),"Applying changes...",Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(getApplicationContext(),RssListModernActivity.class));
                    }
                    finish();
                }
            });
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Result codes: 10 means the name is empty, 11 means the address is empty or has a space, 1
     * means there is no connection or the request failed, and 0 means the request was sent.
     */
    private class SubmitTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            String name = textName.getText().toString();
            // The checks run in order, so an empty name is reported even when the address is also
            // invalid.
            if (name == null || name.isEmpty()) {
                return 10;
            }
            String url = textUrl.getText().toString();
            // For example, "news site.lk" contains a space and gives 11.
            if (url == null || url.isEmpty() || url.contains(" ")) {
                return 11;
            }
            String rss = textRss.getText().toString();
            if (rss == null || rss.isEmpty()) {
                // An empty RSS field is allowed and sent as an empty string.
                rss = new String();
            }
            // Without a connection the result is 1, the same as a failed post.
            if (Deserializer.hasConnection(context)) {
                HttpConnector httpConnector = new HttpConnector();
                TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = tManager.getDeviceId();
                // A missing device id is replaced by a fixed placeholder, so the name field is
                // never sent empty.
                if (deviceId == null || deviceId.isEmpty())
                    deviceId = "not_found";
                String emailTo = "contact@mail.example";
                String phone = "0000000000";
                // The address and RSS are joined with one space; with address a.lk and no RSS, the
                // message is "a.lk " with a trailing space.
                String message = url + " " + rss;
                // Field names and values pair up by index: the device id goes in name, the
                // suggested source name in subject and the joined addresses in message.
                String[] id = new String[5];
                id[0] = "name";
                id[1] = "email";
                id[2] = "phone";
                id[3] = "subject";
                id[4] = "message";
                String[] value = new String[5];
                value[0] = deviceId;
                value[1] = emailTo;
                value[2] = phone;
                value[3] = name;
                value[4] = message;
                String response = httpConnector.postNameValue("http://news.example/php/mail.php", id, value);
                // Any non-empty reply counts as success; its content is not checked.
                if (response != null && !response.isEmpty()) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        }

        protected void onPostExecute(Integer result) {
            switch (result) {
                case 0:
                    showDialog(SUCCESS_DIALOG);
                    break;

                case 1:
                    showDialog(ERROR_DIALOG);
                    break;

                case 10:
                    textName.setError("News Source must have a name");
                    textName.requestFocus();
                    break;

                case 11:
                    textUrl.setError("Invalid web address");
                    textUrl.requestFocus();
                    break;
                default:
                    break;
            }
            // Runs for every code, so the form comes back after field errors as well as behind the
            // alerts.
            setSubmit(false);
        }
    }

    private void setSubmit(boolean isSubmit) {
        if (isSubmit) {
            form.setVisibility(View.GONE);
            submiting.setVisibility(View.VISIBLE);
        } else {
            form.setVisibility(View.VISIBLE);
            submiting.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // Outside settings, the main list is opened before finishing.
                if(!isSettings){
                    Toast.makeText(getApplicationContext(),"Applying changes...",Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getApplicationContext(),RssListModernActivity.class));
                }
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
