/*
 * Shows one post at a time from the shared ApplicationData.rssItems list in plain text views,
 * starting at the index left in ApplicationData.itemNumber. The next and previous handlers move
 * currentItem within the list's bounds, redraw it through setTexts and then refresh the buttons
 * with setButtons. Share and details act on the link of the post at currentItem.
 */
package lk.bhasha.puvath.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.R;

public class RssViewActivity extends Activity{

	Context context;
	TextView textViewDate;
	TextView textViewTitle;
	TextView textViewDescription;
	Button buttonNext;
	Button buttonPrev;
	Button buttonShare;
	Button buttonDetails;
	private int currentItem=0;	
	
	ApplicationData appData;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		// Must come before setContentView, as Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		context = this;	
		setContentView(R.layout.rss_view);
		
		appData = new ApplicationData();
		
		// Text Views
		textViewTitle = (TextView)findViewById(R.id.textView_sort_title);
		textViewDate = (TextView)findViewById(R.id.textView_date);		
		textViewDescription = (TextView)findViewById(R.id.textView_description);
		
		// Buttons
		buttonNext = (Button)findViewById(R.id.button_welcome_next);
		buttonPrev = (Button)findViewById(R.id.button_previous);		
		buttonShare = (Button)findViewById(R.id.button_share);
		buttonDetails = (Button)findViewById(R.id.button_details);
		
		// The start index is read from a static field, so it must hold a valid index into rssItems
		// before this activity starts.
		currentItem = ApplicationData.itemNumber;
		setTexts(currentItem);
		
		setButtons();
	
	} // end onCreate
	
	public void onNextButtonClick(View v){	
		// Moves only while a later post exists; e.g. with 3 posts at index 2, 3 > 3 fails and the
		// view stays where it is.
		if(ApplicationData.rssItems.size()>(currentItem+1)){
			currentItem++;
			setTexts(currentItem);		
		}
		setButtons();
	}
	
	public void onPreviousButtonClick(View v){	
		if(currentItem>0){
			currentItem--;
			setTexts(currentItem);
		}
		setButtons();
	}
	
	public void onShareButtonClick(View v){		
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = ApplicationData.rssItems.get(currentItem).getLink();
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "News Reader");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}
	
	public void onDetailsButtonClick(View v){	
		Intent browserIntent = new Intent(RssViewActivity.this,WebContentActivity.class);
	    browserIntent.putExtra("intent_url",ApplicationData.rssItems.get(currentItem).getLink());
	    startActivity(browserIntent);
	}
	
	/**
	 * Enables previous above index 0 and next below the last index; with 3 posts, index 2 disables
	 * next and index 0 disables previous.
	 */
	private void setButtons(){		
		if(currentItem>0)
			buttonPrev.setEnabled(true);
		else
			buttonPrev.setEnabled(false);

		if(currentItem<ApplicationData.rssItems.size()-1)
			buttonNext.setEnabled(true);
		else
			buttonNext.setEnabled(false);
	}
	
	private void setTexts(int index){
		textViewTitle.setText(ApplicationData.rssItems.get(index).getTitle());
		textViewDate.setText(ApplicationData.rssItems.get(index).getDate());
		textViewDescription.setText(ApplicationData.rssItems.get(index).getContent());
	}
}
