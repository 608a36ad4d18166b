/*
 * Shows an activation screen with the installed app version and a button that opens
 * ReactivationActivity, finishing this screen so it is not returned to. Pausing the screen clears
 * the shared login flags in Util. The back key ends the process rather than returning to an
 * earlier screen.
 */
package mpay.apps.mpayconnect;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mpay.apps.util.Util;

public class ActivatePage extends Activity {

	TextView txtVersion;
	Button btnActivate;
	Button btnSetup;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        // The orientation is requested from a boolean resource before super.onCreate and
        // setContentView, so the activation layout is inflated in that orientation.
        if (getResources().getBoolean(R.bool.landscape)) {
	        Log.i("","Landscape");
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			Log.i("","Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activation);
        
        setupControls();
    }
    
	public void onPause() {
		super.onPause();
		// Every pause clears both static login flags in Util, including the pause that follows
		// when the activate button starts another screen.
		Util.isLoggedIn = false;
		Util.isCheckedLogIn = false;
	}
    
	private void setupControls() {
        txtVersion = (TextView)findViewById(R.id.txtVersion);
        btnActivate = (Button)findViewById(R.id.btnActivate);
        btnSetup = (Button)findViewById(R.id.btnSetup);
        
        // INVISIBLE keeps the setup button's space in the layout but hides it, so its listener
        // below cannot be reached by a tap.
        btnSetup.setVisibility(View.INVISIBLE);
        
        // If the package lookup fails, the empty default leaves the label reading just "Version ".
        String versionName = "";
		try {
			versionName = getPackageManager()
			      .getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}  
		
        txtVersion.setText("Version " + versionName);
        
       
        btnActivate.setOnClickListener(new Button.OnClickListener() {
			        	
        	public void onClick(View v) {
        		Intent intent = new Intent(getApplicationContext(), ReactivationActivity.class);
		        startActivity(intent);
        		finish();
        	}
        });
        
        btnSetup.setOnClickListener(new Button.OnClickListener() {
        	
        	public void onClick(View v) {
        		Intent intent = new Intent(getApplicationContext(), SetupActivity.class);
		        startActivity(intent);
        		finish();
        	}
        });
	}
	
	@Override
    public void onBackPressed() {
		// Back on this screen terminates the whole app process
		android.os.Process.killProcess(android.os.Process.myPid());
    }
	
}
