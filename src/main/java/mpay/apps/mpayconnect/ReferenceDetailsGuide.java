/*
 * Shows a block of reference text, passed in the launching intent, inside a WebView. The screen
 * orientation is fixed from a boolean resource, and the default font size is picked from the
 * device's screen size class. The "title" extra becomes the action bar title, and the "content"
 * extra is wrapped in a justified HTML paragraph. The up arrow closes the screen.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ReferenceDetailsGuide extends Activity {
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The orientation is requested before super.onCreate, so the layout is inflated in the
		// orientation that will be kept.
		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("","Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// Landscape
		} else {
			Log.i("","Portrait");
			// Portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reference_details_guide);
	
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		
		
		final WebView wvRefContent = (WebView) findViewById(R.id.wvReferenceGuide);

		
		final WebSettings wvSettings = wvRefContent.getSettings();
		// Font size of the web content follows the screen size
		int newLayoutCode=getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Masking keeps only the size bits of screenLayout. For example, a large-class device gets
		// font size 30. The default branch also catches an undefined size class, so such a device
		// is treated like xlarge and gets 35.
		switch(newLayoutCode){
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			wvSettings.setDefaultFontSize(30);
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			wvSettings.setDefaultFontSize(18);
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			wvSettings.setDefaultFontSize(16);
			break;
		default: //xlarge
			wvSettings.setDefaultFontSize(35);
			
			break;
		}
		// Without extras the method stops here, leaving the page blank and the action bar title
		// unchanged.
		Bundle bundle=getIntent().getExtras();
		if (bundle == null) {
			return;
		}
		
		// Getting title for current activity
		ab.setTitle(bundle.getString("title"));
		
		Log.i("RD",bundle.getString("content"));

		// The content string is inserted as is, so any HTML markup inside it is rendered rather
		// than shown as text.
		String mainContent = "<html><body>" 
				+ "<p align=\"justify\">"			        
				+ bundle.getString("content")
				+ "</p>"
				+ "</body></html>";	

		if(bundle != null) {
			// A null base URL and a null history URL load the page with no origin for resolving
			// relative links.
			wvRefContent.loadDataWithBaseURL(null, mainContent, "text/html", "utf-8", null);
		}
	}	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		// Home closes the screen and reports the item as handled. Every other item is passed on to
		// the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish(); 
			flag = true;
			break;
		default:
			flag = super.onOptionsItemSelected(item); 
			break;
		}
		return flag; 
	} 
	
	/* **************************************************************************************** *
	 * Function Name : isNormalOrSmallResolution									            *
	 * Input Params  : None																		*
	 * Output Params : Boolean  																*
	 * Description   : Function to return boolean value if screen resolution is normal or small *
	 * **************************************************************************************** */
	private boolean isNormalOrSmallResolution(){
		// Reads the screen size class from the application context. Large, xlarge and undefined
		// classes give false, and so does a missing context.
		boolean isSmallScreen = false;
		if(getApplicationContext() != null &&
				(((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
						== Configuration.SCREENLAYOUT_SIZE_NORMAL) || 
						(getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
						== Configuration.SCREENLAYOUT_SIZE_SMALL)){
			isSmallScreen  = true;
		}
		return isSmallScreen;
	} 

}
