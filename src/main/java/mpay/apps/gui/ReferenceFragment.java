/*
 * Shows a list of reference titles, and a tap on one opens ReferenceDetailsGuide with that entry's
 * title and guide text. Titles and texts come from ReferenceData as two lists read by the same
 * position, so index i of each must describe the same topic.
 */
package mpay.apps.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mpay.apps.guiadapter.ListAdapter;
import mpay.apps.guidata.ReferenceData;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReferenceDetailsGuide;

public class ReferenceFragment extends MasterFragment {
	

public static Fragment newInstance(String text) {
	
		ReferenceFragment fragment = new ReferenceFragment();
			
		return fragment;
	
}
/**
 * Guide texts, read by the tapped row position in the click handler.
 */
ArrayList<String> arrList = new ArrayList<String>();
/**
 * Titles, read by the same position as arrList and passed along with it.
 */
ArrayList<String> arrTitleList = new ArrayList<String>();

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	
	// As on the other list screens in this package, the R.bool.landscape resource decides the
	// orientation lock.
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
	
	// Inflate the layout for this fragment
	View view = inflater.inflate(R.layout.activity_references_details, null);
    
	// Needed so onCreateOptionsMenu runs and this fragment's menu resource is inflated.
	setHasOptionsMenu(true);	

	ListView lv =(ListView)view.findViewById(R.id.lvReference);
	ReferenceData data = new ReferenceData();
	// The rows show the titles from getReferenceData, the same source that fills arrTitleList, so
	// a row's position finds both its title and its text.
	ListAdapter adapter = new ListAdapter(getActivity(), data.getReferenceData());
	lv.setAdapter(adapter);
	arrTitleList = data.getReferenceData();
	arrList = data.getReferenceGuideData();
	lv.setOnItemClickListener(new OnItemClickListener() {
	

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			Bundle extras = new Bundle();
			// Row 2, for example, opens with the text at arrList index 2 and the title at
			// arrTitleList index 2.
			extras.putString("content",arrList.get(position));
			extras.putString("title",arrTitleList.get(position));
			Intent intent = new Intent(getActivity(),ReferenceDetailsGuide.class);
			intent.putExtras(extras);
			startActivity(intent);
			
		
		}
	});

	return view;
}

// call method after view is created
@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	// hide keyboard
	InputMethodManager imm = (InputMethodManager) getActivity()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
	// Closes the soft keyboard for this view's window once the list is shown.
	imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
}


@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	// Inflate the menu; this adds items to the action bar if it is present.
	inflater.inflate(R.menu.invi_menu, menu);

}



}
