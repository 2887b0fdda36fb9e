/*
 * Shows one post at a time from the static ApplicationData.viewingItems list as HTML in a WebView,
 * beginning at ApplicationData.itemNumber, with a banner ad and a bottom bar of navigation
 * buttons. setTexts builds each page in two steps: getHtmlData lays out the title, the date line
 * and the content, and getFullHtmlData wraps that in a document whose style block maps font
 * families to bundled asset fonts. Next and previous change currentItem, redraw and scroll back to
 * the top, while share and details act on the link of the post at currentItem. Each user touch
 * shows the bottom bar and restarts a timer that hides it again.
 */
package lk.bhasha.puvath.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.R;
import lk.bhasha.sdk.SettRenderingEngine;

public class RssWebViewActivity extends Activity{

	Context context;
	
	WebView webViewDescription;
	LinearLayout linearLayoutBottom;
	
	LinearLayout layoutShare;
	AdView adS;
	
	SettRenderingEngine sett;
	
	Handler handlerBottomBar;
	
	Button buttonNext;
	Button buttonPrev;
		
	ApplicationData appData;
	
	private int currentItem=0;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		// Called before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		context = this;	
		setContentView(R.layout.rss_webview);			
		
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		// Starts an analytics session and records a page view for this screen on each create.
		tracker.startNewSession("UA-XXXXXXXX-X", 10, this);
		tracker.trackPageView("/onRssWebView");
		
		sett = new SettRenderingEngine(context);
		layoutShare = (LinearLayout) findViewById(R.id.AdLayoutShare);
		AdRequest adRequest = new AdRequest.Builder().build();

		// Create the adView
        adS = new AdView(context);
        adS.setAdSize(AdSize.BANNER);
        adS.setAdUnitId("YOUR_AD_UNIT_ID");
        
        layoutShare.addView(adS);
        adS.loadAd(adRequest);
        		
		appData = new ApplicationData();
		
		// Buttons
		buttonNext = (Button)findViewById(R.id.button_welcome_next);
		buttonPrev = (Button)findViewById(R.id.button_previous);		

		webViewDescription = (WebView)findViewById(R.id.webView_rssdescription);
		
		SharedPreferences settings = getSharedPreferences(ApplicationData.SHARED_PREF_NAME, MODE_PRIVATE);
		
		webViewDescription.getSettings().setSupportZoom(true);  
		webViewDescription.getSettings().setBuiltInZoomControls(true);
		webViewDescription.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// The saved preference is turned back into a ZoomDensity by name, with MEDIUM when none is
		// stored; valueOf throws for any string that is not a constant name.
		webViewDescription.getSettings().setDefaultZoom(WebSettings.ZoomDensity.valueOf(settings.getString(ApplicationData.PREF_DEFAULT_ZOOM, WebSettings.ZoomDensity.MEDIUM.toString())));
		
		currentItem = ApplicationData.itemNumber;
		setTexts(currentItem);
		
		setButtons();
		
		linearLayoutBottom = (LinearLayout)findViewById(R.id.linearLayout_bottombar);		
	} // end onCreate
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		Log.d("RssWebViewActivity", "user interaction detected");
		
		// One handler for every touch, so that each touch drops the hide the one before scheduled.
		if (handlerBottomBar == null)
			handlerBottomBar = new Handler();
		Handler hidehandler = handlerBottomBar;
        Runnable hideControllerThread = new Runnable() {

            @Override
            public void run() {
            	linearLayoutBottom.setVisibility(LinearLayout.GONE);
            }
        };
        
		// Both branches cancel the pending hide before posting a new one, so the bar stays up for
		// BOTTOMBAR_DISPLAY_DURATION after the last touch rather than the first; a hidden bar is
		// made visible first.
		if(linearLayoutBottom.getVisibility()==LinearLayout.VISIBLE){
			hidehandler.removeCallbacksAndMessages(null);
			hidehandler.postDelayed(hideControllerThread, ApplicationData.BOTTOMBAR_DISPLAY_DURATION);
		}else{
			linearLayoutBottom.setVisibility(LinearLayout.VISIBLE);
			hidehandler.removeCallbacksAndMessages(null);
			hidehandler.postDelayed(hideControllerThread, ApplicationData.BOTTOMBAR_DISPLAY_DURATION);
		}
	}
	
	public void onShareButtonClick(View v){		
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = ApplicationData.viewingItems.get(currentItem).getLink();		
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "News Reader");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}
	
	public void onDetailsButtonClick(View v){
		gotoLink();
	}
	
	public void onNextButtonClick(View v){	
		if(ApplicationData.viewingItems.size()>(currentItem+1)){
			currentItem++;
			setTexts(currentItem);
			// The next post loads into the same WebView, so the scroll position is reset to the
			// top instead of keeping the old post's offset.
			webViewDescription.scrollTo(0, 0);
		}
		setButtons();
	}
	
	public void onPreviousButtonClick(View v){	
		if(currentItem>0){
			currentItem--;
			setTexts(currentItem);	
			webViewDescription.scrollTo(0, 0);
		}
		setButtons();
	}	
	
	
	
	private void gotoLink(){	
		Intent browserIntent = new Intent(RssWebViewActivity.this,WebContentActivity.class);
	    browserIntent.putExtra("intent_url",ApplicationData.viewingItems.get(currentItem).getLink());
	    startActivity(browserIntent);
	}
	
	private void setButtons(){		
		if(currentItem>0)
			buttonPrev.setEnabled(true);
		else
			buttonPrev.setEnabled(false);
		
		// Next stays enabled only below the last index; with 5 posts, index 4 disables it.
		if(currentItem<ApplicationData.viewingItems.size()-1)
			buttonNext.setEnabled(true);
		else
			buttonNext.setEnabled(false);
	}
	
	private void setTexts(int index){
		
		String temp_date="";
		
		// A post with no date shows its source's name in that place, looked up in rssNames by the
		// post's source id.
		if(ApplicationData.viewingItems.get(index).getDate()!=null){
			temp_date=ApplicationData.viewingItems.get(index).getDate();			
		}else{
			temp_date=ApplicationData.rssNames[ApplicationData.viewingItems.get(index).getSource_id()];
		}	

		// The author slot gets "", so the grey line reads as a space followed by the date text
		// passed through the SETT rendering engine.
		String desc = getHtmlData(""+ApplicationData.viewingItems.get(index).getTitle(),"",sett.getSettString(temp_date),ApplicationData.viewingItems.get(index).getContent());

		webViewDescription.loadDataWithBaseURL(null, getFullHtmlData(desc), "text/html", "utf-8", "about:blank");		
	}	
	
	private String getFullHtmlData(String data){		
		String internalCss = "<style>"
      	+ "@font-face {"
      	+ "font-family: 'Iskoola Pota';"
      	+ " src: url('file:///android_asset/BhashaSETTSinhalaTamil.dat');"
      	+ "}"
      	
      	+ "@font-face {"
      	+ "font-family: 'Iskoola Pota', 'Malithi Web', 'Helvetica', 'Comic Sans MS', 'kaputaunicode', 'Georgia', 'Tims', 'sans-serif';"
      	+ " src: url('file:///android_asset/BhashaSETTSinhalaTamil.dat');"
      	+ "}"
      	
      	+ "@font-face {"
      	+ "font-family: 'Dhananjayaweb';"
      	+ "src: url('file:///android_asset/Gossiplanka.dat');"
      	+ "}"
      	
      	+ "@font-face {"
      	+ "font-family: 'isiabhaya';"
      	+ " src: url('file:///android_asset/Rivira.dat');"
      	+ "}"
  	     
  	    + "body {"
  	    + "font-family: 'Iskoola Pota';"
  	    + " font-size: 100%;"    	       	
  	    
  	    + "}</style>";
		
		String htmlData = "<html><head>"+ internalCss + "</head><body style=\"margin:0;padding:0\">" + data + "</body></html>";
		return htmlData;		
	}
	
	private String getHtmlData(String title, String auth, String date,String desc){ 
		
		// Title text between the markers "Riv-" and "-ira" is wrapped in a div that uses the
		// isiabhaya font; e.g. "Riv-abc-ira" becomes that div around abc. The title shows in red
		// at 25px.
		String htmlString = "<div style=\"color:#ff0000;font-size:25px;margin:10px;\">"+title.replace("Riv-", "<div style=\"font-family: isiabhaya;\">").replace("-ira","</div>")  
	        		+ "</div><div style=\"padding-left:10px;padding-top:5px;padding-bottom:3px;background-color:#333333;font-size:11px;color:white\">"+auth+" "+date
	        		+ "</div><div style=\"margin:10px;\">"+desc+"</div></br>";
	        	
		return htmlString;
	}
	
	private class MyWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        return true;
	    }
	}
} // end RssWebViewActivity
