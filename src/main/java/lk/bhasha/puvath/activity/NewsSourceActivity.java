/*
 * Lets the user reorder their chosen news sources by dragging, then saves the order. The list
 * adapter is filled from ApplicationData's user sources, and drops move items inside the adapter.
 * The OK button rebuilds the user source list in the adapter's order, writes it to the private
 * file sources.dat with Java serialization, and leaves. The wizard and settings extras decide
 * where it goes next: to the news list, straight back to the caller, or to the news list with a
 * toast.
 */
package lk.bhasha.puvath.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.PuvathApplication;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.model.NewsSource;

public class NewsSourceActivity extends AppCompatActivity {
	
	Context context;
	
	boolean isWizard = false;
	boolean isSettings = false;
	DragSortListView list;
	List<NewsSource> sourcesAll;
	List<NewsSource> sourcesUser;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_soruces);
		
		context = this;
		
		// Without extras both flags stay false, which takes the non-wizard, non-settings path.
		if(getIntent().getExtras() != null){
			isWizard = getIntent().getExtras().getBoolean("wizard");
			isSettings = getIntent().getExtras().getBoolean("settings");
		}
		
		PuvathApplication.GoogleAnalyticSendView(NewsSourceActivity.class
				.getSimpleName());
		Toolbar actionbar = (Toolbar) findViewById(R.id.toolbar);
		// In wizard mode no navigation icon is shown, so the button is the only way forward.
		if(!isWizard)
			actionbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		else
			actionbar.setNavigationIcon(null);
		actionbar.setTitle("Bhasha Puvath");
		setSupportActionBar(actionbar);
		setupUI();
	}
	
	/**
	 * Moves the item by removing it and then inserting it; for example, drop(0, 2) on A,B,C gives
	 * B,C,A, because index 2 is counted after the removal.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				NewsSource item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
			}
		}
	};
	
	private ArrayAdapter<NewsSource> adapter;

	private void setupUI() {
		// Both branches do the same thing; wizard mode only relabels the button to Next.
		if(isWizard){
			Button buttonOk = (Button) findViewById(R.id.button_ok);
			buttonOk.setText("Next");
			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					applyChanges();
				}
			});
		}else{
			Button buttonOk = (Button) findViewById(R.id.button_ok);
			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					applyChanges();
				}
			});
		}
		// getListView caches the view in the list field, which setupList then uses.
		DragSortListView lv = getListView();
        lv.setDropListener(onDrop);
        // Without stored user sources the adapter stays null, and the loop in applyChanges then
        // adds nothing.
        if(ApplicationData.getUserSources(context) != null){
        	setupList();
        }
	}
	
	private void setupList() {
        // Drops edit the list this adapter was built with.
        adapter = new ArrayAdapter<NewsSource>(this,
				R.layout.list_item_handle_right, R.id.text, ApplicationData.getUserSources(context));
		list.setAdapter(adapter);
	}
	
	private final int DIALOG_SOURCE_LIST = 1000;
	private final int DIALOG_CONNECTION_ERROR = 1001;

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// Both dialog ids return null, so showing them displays nothing.
		switch (id) {
		case DIALOG_SOURCE_LIST:
			return null;
		case DIALOG_CONNECTION_ERROR:
			return null;
		default:
			return super.onCreateDialog(id);
		}
	}
	
	private void applyChanges() {
		getListView();
		// The user list is replaced with a new one and refilled in the adapter's order, so the
		// order saved is the order the user dragged.
		ApplicationData.setUserSources(new ArrayList<NewsSource>());
		for (int i = 0; adapter != null && i < adapter.getCount(); ++i) {
			NewsSource source = adapter.getItem(i);
			ApplicationData.getUserSources(context).add(source);
		}

		
		// An empty result keeps the activity open with a toast instead of saving.
		if (ApplicationData.getUserSources(context).size() <= 0) {
			Toast.makeText(
					this,
					"You need to select at least one news source to continue",
					Toast.LENGTH_LONG).show();
		} else {
			save();
			closeTheActivity();
		}
	}

	private void closeTheActivity() {
		if (isWizard) {
			Intent intent = new Intent(this, RssListModernActivity.class);
			startActivity(intent);
		} else if(!isSettings){
			Toast.makeText(getApplicationContext(), "Applying changes...",
					Toast.LENGTH_SHORT).show();
			startActivity(new Intent(getApplicationContext(),
					RssListModernActivity.class));
		}
		finish();
	}

	/**
	 * Errors are logged and swallowed, so closeTheActivity still runs when the write fails.
	 */
	private void save() {
		FileOutputStream fos;
		try {
			fos = openFileOutput("sources.dat",
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(ApplicationData.getUserSources(context));
			oos.flush();
			oos.close();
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
	 * Looks the view up once and caches it in list.
	 */
	public DragSortListView getListView() {
		if (list == null) {
			list = (DragSortListView) findViewById(R.id.list);
		}
		return list;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// The toolbar back button takes the same route as a finished save, but without saving.
			closeTheActivity();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
}
