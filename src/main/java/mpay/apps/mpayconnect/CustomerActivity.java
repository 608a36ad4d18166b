/*
 * Shows the stored customers as a list of names and lets the user search, open or swipe-delete
 * them. Two lists stay index-aligned: customerList holds the Customer entities and
 * customerNameArray holds the names the adapter shows, so a list position selects the same
 * customer in both. onResume reloads everything from the database, and a submitted search replaces
 * both lists with the matches on the field picked in the search segment. Tapping a row opens
 * AddEditCustomer in edit mode. A result code of 2 coming back closes this screen as well.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;

import java.util.ArrayList;

import mpay.apps.guiadapter.ListAdapter;
import mpay.apps.mpaypro.entity.Customer;
import mpay.apps.util.SwipeDismissListViewTouchListener;

public class CustomerActivity extends Activity {

	ListView listView;
	SearchView searchView;
	RadioButton radioBtnName, radioBtnState, radioBtnCountry;
	SearchSegment searchSegment;
	Customer customerObj;
	/**
	 * An empty value means no segment has been picked yet; searchCustomerList then falls back to
	 * "name".
	 */
	String searchFor = "";
	private static CustomerActivity mFragment;

	ListAdapter adapter;
	private ArrayList<Customer> customerList;
	private ArrayList<String> customerNameArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_list);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.customerListView);
		searchView = (SearchView) findViewById(R.id.customerSearchBar);
		radioBtnName = (RadioButton) findViewById(R.id.button_name);
		radioBtnState = (RadioButton) findViewById(R.id.button_state);
		radioBtnCountry = (RadioButton) findViewById(R.id.button_country);
		searchSegment = (SearchSegment) findViewById(R.id.segment_customer_search);
		
		searchSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkID) {
				// There is no default case, so any other ID leaves searchFor unchanged.
				switch(checkID){
				
				case R.id.button_name:
					searchFor = "name";
					break;
				case R.id.button_state:
					searchFor = "state";
					break;
				case R.id.button_country:
					searchFor = "country";
					break;
					
				}
			}
		});
		
		customerNameArray = new ArrayList<String>();
		customerObj = new Customer(getApplicationContext());

		// The code only ever clears and refills customerNameArray and never reassigns it, then
		// calls notifyDataSetChanged so the list redraws.
		adapter = new ListAdapter(getApplicationContext(), customerNameArray);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				Intent intent = new Intent(getApplicationContext(),
						AddEditCustomer.class);

				// The row position indexes customerList directly, which relies on both lists being
				// built in the same order.
				intent.putExtra("CustomerId", customerList.get(position)
						.getId());
				intent.putExtra("pageState", "Edit");
				intent.putExtra("comingFromSales", true);
				// onActivityResult looks only at the result code, not at this request code 2.
				startActivityForResult(intent, 2);
			}

		});

		// Swipe to Delete Listener
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
				listView,
				new SwipeDismissListViewTouchListener.OnDismissCallback() {
					@Override
					public void onDismiss(ListView listView,
							final int[] reverseSortedPositions) {

						// Positions arrive in descending order, so removing higher indexes first
						// leaves lower ones valid: for [5, 2], removing index 5 does not shift
						// index 2.
						for (int position : reverseSortedPositions) {
							// The customer is read before removal so its ID is still available for
							// the database delete.
							customerObj = customerList.get(position);
							customerList.remove(position);
							customerNameArray.remove(position);

							// delete data from database
							new Customer(getApplicationContext())
									.deleteCustomerData(customerObj.getId());

							adapter.notifyDataSetChanged();
						}

					}
				});
		listView.setOnTouchListener(touchListener);
		listView.setOnScrollListener(touchListener.makeScrollListener());

	}

	@Override
	public void onResume() {

		super.onResume();
		Log.i("mpay", "in refresh");
		fetchCustomerList();
		adapter.notifyDataSetChanged();
		
		// These listeners are set again on every resume. When the search box loses focus, the
		// segment is hidden and onResume is called directly to reload the full list.
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(searchSegment.getVisibility() == View.GONE){
						searchSegment.setVisibility(View.VISIBLE);
					}
				}else{
					searchSegment.setVisibility(View.GONE);
					onResume();
				}
				
			}
		});
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchCustomerList();
				adapter.notifyDataSetChanged();
				
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the SearchView's default handling; a search
				// runs only on submit.
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.customerlist_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		// Started without a result, so coming back reloads the list through onResume.
		case R.id.action_addCustomer: {

			Intent intent = new Intent(getApplicationContext(),
					AddEditCustomer.class);
			intent.putExtra("pageState", "Add");
			startActivity(intent);
			break;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Any child that returns result code 2 closes this list too, whatever the request code was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == 2) {
			finish();
		}
	}

	public void fetchCustomerList() {

		Customer customerObj = new Customer(getApplicationContext());

		if (customerList != null) {
			// This empties the old list object before the field is pointed at the freshly loaded
			// list.
			customerList.clear();
		}

		customerList = customerObj.getCustomerData();

		// The names are rebuilt in the same order as customerList so positions keep matching.
		customerNameArray.clear();
		for (int i = 0; i < customerList.size(); i++) {
			customerNameArray.add(customerList.get(i).getName().toString());
		}
	}
	
	public void searchCustomerList(){
		
		Customer customerObj = new Customer(getApplicationContext());

		if (customerList != null) {
			customerList.clear();
		}
		
		if(searchFor.isEmpty()){
			searchFor = "name";
		}

		// The query text is read straight from the SearchView, and searchFor names the field to
		// match on.
		customerList = customerObj.searchCustomerData(searchFor,searchView.getQuery().toString());
		
		// With no match the names on screen are left as they were; OK or dismissing the alert reloads the full list.
		if(customerList.size() == 0){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("");
			builder.setMessage("No result found, please search again.");

			builder.setPositiveButton("Ok",	new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							fetchCustomerList();
							adapter.notifyDataSetChanged();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							fetchCustomerList();
							adapter.notifyDataSetChanged();
						}
					});
			builder.show();
		}else{

			// On a match, the shown names are replaced by the matches, keeping the same order as
			// customerList.
			customerNameArray.clear();
			for (int i = 0; i < customerList.size(); i++) {
				customerNameArray.add(customerList.get(i).getName().toString());
			}
			
		}
		
	}

}
