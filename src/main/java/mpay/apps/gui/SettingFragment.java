/*
 * Shows the settings menu as a list and opens the matching settings screen for each tapped row.
 * Row positions are fixed: the click switch sends positions 0 to 9 to separate activities, so the
 * order of SettingsListData.getSettingList must match those cases. isSecurityOn records whether a
 * certificate is present and is read when the view is created and again on each resume. Its value
 * is passed to the certificate screen and drawn as a green or red light on row 7, and
 * notifyDataSetChanged redraws the rows after each resume.
 */
package mpay.apps.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mpay.apps.guidata.SettingsListData;
import mpay.apps.mpayconnect.ChangePassword;
import mpay.apps.mpayconnect.ClearLogs;
import mpay.apps.mpayconnect.ClearReversal;
import mpay.apps.mpayconnect.IdleSettings;
import mpay.apps.mpayconnect.KernelSettings;
import mpay.apps.mpayconnect.MerchantInformation;
import mpay.apps.mpayconnect.PaymentProfile;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReactivationActivity;
import mpay.apps.mpayconnect.SecurityCertificate;
import mpay.apps.mpayconnect.UploadLog;
import mpay.apps.security.mpayCertificate;

public class SettingFragment extends MasterFragment {
	
private ListView SettingListView;
ArrayAdapter<String> adapter;
private ArrayList<String> listViewTextData;
/**
 * Result of the certificate check; it drives row 7's light and the "certPresent" extra.
 */
private boolean isSecurityOn;

public static Fragment newInstance(String text) {
	
		SettingFragment fragment = new SettingFragment();
			
		return fragment;
	
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		if(this.getResources().getBoolean(R.bool.landscape)) {
	        Log.i("" ,"Landscape");
			getActivity().setRequestedOrientation (  
		              ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ) ;
		}
		else{
			Log.i("" ,"Portrait");
			getActivity().setRequestedOrientation (  
		             ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) ;
		}
    	View v = inflater.inflate(R.layout.settings_list, null);
    	
    	// adding menu to the fragment
    	setHasOptionsMenu(true);
    	
    	// Checked before the adapter exists, so the first drawing of row 7 already shows the
    	// matching light.
    	isSecurityOn = new mpayCertificate(getActivity()).checkIfCertPresent();
    	
        SettingListView = (ListView)v.findViewById(R.id.SettingsList);
        listViewTextData = SettingsListData.getSettingList();
        // The custom adapter draws each row as a label and an image and switches the image only
        // for the certificate row.
        adapter = new SettingsListAdapater(getActivity(), R.layout.view_list_layout, listViewTextData);
        SettingListView.setAdapter(adapter);
        
        SettingListView.setOnItemClickListener(new OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v, int position,
        			long id) {
        		
        		// Each case launches one screen, and only rows 4 and 7 add extras; a position with
        		// no case, such as 10, does nothing.
        		switch (position) {
        		
        		case 0: 
        				Intent intent = new Intent(getActivity(), MerchantInformation.class);
        				startActivity(intent);
        				break;
        		
        		case 1: 
				Intent intent1 = new Intent(getActivity(), PaymentProfile.class);
				startActivity(intent1);
				break;
        		
        		case 2:  Intent intent2 = new Intent(getActivity(), IdleSettings.class);
        				startActivity(intent2);
			break;
			
        		case 3: Intent intent3 = new Intent(getActivity(), ChangePassword.class);
        				startActivity(intent3);
			break;
        		case 4: Intent intent4 = new Intent(getActivity(), ReactivationActivity.class);
        		intent4.putExtra("isReactivate", true);
        		startActivity(intent4);
        		
			break;
			
        		case 5: Intent intent5 = new Intent(getActivity(), ClearReversal.class);
        				startActivity(intent5);
			        break;
			
        		case 6: Intent intent6 = new Intent(getActivity(), UploadLog.class);
        				startActivity(intent6);
			break;
			
        		case 7: Intent intent7 = new Intent(getActivity(), SecurityCertificate.class);
        				// Passes the value read at creation or at the last resume, so the
        				// certificate screen starts from the same state the light shows.
        				intent7.putExtra("certPresent", isSecurityOn);
        				startActivity(intent7);
			break;
		case 8:  Intent intent8 = new Intent(getActivity(), ClearLogs.class);
					startActivity(intent8);
			break;
		case 9:  Intent intentK = new Intent(getActivity(), KernelSettings.class);
					startActivity(intentK);
			break;
                       
        		} // switch ends here
        	} // anonymous method onitemclick ends here
			
		});
        return v;
    }
        
    /**
     * Array adapter over the setting labels that inflates view_list_layout rows itself and reuses
     * recycled rows.
     */
    private class SettingsListAdapater extends ArrayAdapter<String> {
    	
    	public SettingsListAdapater(Context context, int textViewResourceId, List<String> settingLabels) {
    		super(context, textViewResourceId, settingLabels);
    		
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		View listItemView = convertView;
    		
    		// Only a newly inflated row stores its layout's default image in the image view's tag;
    		// recycled rows keep that tag, so rows that are not row 7 can get the default image
    		// back.
    		if(listItemView == null) {
    			LayoutInflater cellInflator = (LayoutInflater) getActivity().
    					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			listItemView = cellInflator.inflate(R.layout.view_list_layout, null);
    			ImageView defaultImg = (ImageView)listItemView.findViewById(R.id.disclosureImg);
    			defaultImg.setTag(defaultImg.getDrawable());
    			
    		}
    		
    		TextView listItemText = (TextView)listItemView.findViewById(R.id.tvData);
    		
        	ImageView imgView = (ImageView)listItemView.findViewById(R.id.disclosureImg);
    		
    		// Row 7 gets green when a certificate is present and red otherwise; every other row is
    		// reset from the tag, because a recycled view may have shown row 7's light before.
    		if(position == 7){
        		
    		if(isSecurityOn)
    		imgView.setImageResource(R.drawable.greeenlight);
    		else
    			imgView.setImageResource(R.drawable.redlight);
        	}
    		else
    			imgView.setImageDrawable((Drawable)imgView.getTag());
    			

    		// Labels come from listViewTextData, the same list the adapter was built with, so
    		// positions match.
    		listItemText.setText(listViewTextData.get(position).toString());
    		
    		return listItemView;
    		
    	}
    	
    	
    }
  
    // call method after view is created
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// hide keyboard 
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Closes the soft keyboard for this view's window once the settings list is shown.
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	@Override
	public void onResume(){
		super.onResume();
		// Rereading the flag here and then notifying the adapter makes both the light and the
		// extra reflect the certificate state at each return to this screen.
		isSecurityOn = new mpayCertificate(getActivity()).checkIfCertPresent();
		adapter.notifyDataSetChanged();
	}
	

/**
 * Inflates invi_menu as this screen's menu; the setHasOptionsMenu call in onCreateView is what
 * makes this method run.
 */
@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflate the menu; this adds items to the action bar if it is present.
     inflater.inflate(R.menu.invi_menu, menu);
     
}

}
