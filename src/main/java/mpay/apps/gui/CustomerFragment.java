/*
 * Lists saved customers and supports search, tap to edit, swipe to delete, and an options menu
 * item to add a customer. Two lists are kept in step by index: customerList holds the Customer
 * entities, and customerNameArray holds the names the adapter displays. Position n in the list
 * view therefore maps to entry n in both. onResume reloads everything from the Customer store, and
 * a submitted search replaces both lists with the matches. Add and edit happen in AddEditCustomer,
 * and the reload on resume picks up their changes.
 */
package mpay.apps.gui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mpay.apps.guiadapter.ListAdapter;
import mpay.apps.mpayconnect.AddEditCustomer;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.SearchSegment;
import mpay.apps.mpaypro.entity.Customer;
import mpay.apps.util.SwipeDismissListViewTouchListener;

public class CustomerFragment extends MasterFragment {

	
	ListView listView;
	ListAdapter adapter;
	
	TextView txtTitle;
	
	/**
	 * The adapter is built on this list, and the fetch and search methods clear and refill it in
	 * place instead of assigning a new list.
	 */
	private ArrayList<String> customerNameArray;
	/**
	 * Kept index-aligned with customerNameArray; the click and swipe handlers look up entries here
	 * by list position.
	 */
	private ArrayList<Customer> customerList;
	Customer customerObj;
	
	SearchView searchView;
	SearchSegment searchSegment ;
	RadioButton radioBtnName, radioBtnState, radioBtnCountry ;

	/**
	 * Stays empty until a segment button is chosen; searchCustomerList then falls back to "name".
	 */
	String searchFor = "";
	
	public static Fragment newInstance(String text){
		CustomerFragment fragment = new CustomerFragment();		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle bundle) {
		
		View v;
		
		//Change layout based on landscape or portrait
		boolean layoutHorizontal = getResources().getBoolean(R.bool.landscape);
			if (layoutHorizontal) {
				Log.i("", "Landscape");
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				Log.i("", "Portrait");
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		
		//Set layout
		v = inflater.inflate(R.layout.customer_list, null);
		setHasOptionsMenu(true);

		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle("Customer List");
		actionBar.setIcon(null);
		
		listView = (ListView) v.findViewById(R.id.customerListView);
		
		searchView = (SearchView) v.findViewById(R.id.customerSearchBar);
		
		// Each click toggles the search view between its iconified and expanded states.
		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(searchView.isIconified()) {
					searchView.setIconified(false);
				} else {
					searchView.setIconified(true);
				}
			}
		});
		
		radioBtnName = (RadioButton) v.findViewById(R.id.button_name);
		radioBtnState = (RadioButton) v.findViewById(R.id.button_state);
		radioBtnCountry = (RadioButton) v.findViewById(R.id.button_country);

		Toast.makeText(getActivity(), "Swipe to remove customer from list",
				Toast.LENGTH_SHORT).show();
		
		searchSegment = (SearchSegment) v.findViewById(R.id.segment_customer_search);
		searchSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkID) {
				// Each button sets both the hint and the search key. An unknown id leaves the
				// previous key unchanged.
				switch (checkID) {
					case R.id.button_name:
						searchView.setQueryHint("Search by Name");
						searchFor = "name";
						break;
					case R.id.button_state:
						searchView.setQueryHint("Search by State");
						searchFor = "state";
						break;
					case R.id.button_country:
						searchView.setQueryHint("Search by Country");
						searchFor = "country";
						break;
					default:
						break;
				}
			}
		});

		customerNameArray = new ArrayList<String>();
		customerObj = new Customer(getActivity());

		adapter = new ListAdapter(getActivity(), customerNameArray);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(getActivity(), AddEditCustomer.class);
				// Passes the customer's id and the "Edit" page state; the position indexes
				// customerList, which matches the displayed names.
				i.putExtra("CustomerId", customerList.get(position).getId());
				i.putExtra("pageState", "Edit");
				startActivity(i);
			}
		});

		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
				listView,
				new SwipeDismissListViewTouchListener.OnDismissCallback() {
					@Override
					public void onDismiss(ListView listView,
							int[] reverseSortedPositions) {
						// Positions arrive highest first, so each removal leaves lower indexes
						// valid. For example, with [5, 2], removing 5 does not shift 2. Each
						// customer is removed from both lists and then deleted from storage by id.
						for (int position : reverseSortedPositions) {
							customerObj = customerList.get(position);
							customerList.remove(position);
							customerNameArray.remove(position);
							new Customer(getActivity()).deleteCustomerData(customerObj.getId());

							adapter.notifyDataSetChanged();
						}
					}
				});
		listView.setOnTouchListener(touchListener);
		// The scroll listener comes from the same touch listener object, so both are wired from
		// one source.
		listView.setOnScrollListener(touchListener.makeScrollListener());

		return v;
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("mpay", "in refresh");
		
		// Reloads on every resume, so customers added or edited in AddEditCustomer appear on
		// return.
		fetchCustomerList();
		adapter.notifyDataSetChanged();
		
		// When the search box loses focus, the segment is hidden and onResume is called directly.
		// That reloads the full list, discards any search results, and registers these listeners
		// again.
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (searchSegment.getVisibility() == View.GONE) {
						searchSegment.setVisibility(View.VISIBLE);
					}
				} else {
					searchSegment.setVisibility(View.GONE);
					onResume();
				}
			}
		});
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// The search runs only on submit. onQueryTextChange returns false, so typing does
				// not filter the list.
				searchCustomerList();				
				adapter.notifyDataSetChanged();
				
				//Hide keyboard
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.customerlist_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Handle item selection
		switch (item.getItemId()) {
		// Opens AddEditCustomer in the "Add" state with no customer id.
		case R.id.action_addCustomer:			
			Intent i = new Intent(getActivity(), AddEditCustomer.class);
			i.putExtra("pageState", "Add");
			startActivity(i);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void fetchCustomerList() {
		Customer customerobj = new Customer(getActivity());
		
		// The old entity list is emptied before the field is pointed at the list the store
		// returns.
		if (customerList != null) {
			customerList.clear();
		}
		
		customerList = customerobj.getCustomerData();
		customerNameArray.clear();

		// The names are rebuilt in the same order as customerList to keep the index mapping.
		for (int j = 0; j < customerList.size(); j++) {
			customerNameArray.add(customerList.get(j).getName().toString());
		}
	}
	
	public void searchCustomerList() {
		Customer customerobj = new Customer(getActivity());
		
		if (customerList != null) {
			customerList.clear();
		}
		
		if (searchFor.isEmpty()) {
			searchFor = "name";
		}
		
		// Searches with the current key and the query text exactly as typed.
		customerList = customerobj.searchCustomerData(searchFor, searchView.getQuery().toString());
		
		// With no matches, the names are cleared, so the list shows empty until OK is pressed. OK
		// then clears the query and reloads the full list.
		if (customerList.size() == 0) {
			customerNameArray.clear();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("");
			builder.setMessage("No result found, please search again.");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					searchView.setQuery("", false);
					fetchCustomerList();
					adapter.notifyDataSetChanged();
				}
			});
			builder.show();
		} else {
			customerNameArray.clear();
			// On a match, the names are refilled from the search results in their returned order.
			for (int j = 0; j < customerList.size(); j++) {
				customerNameArray.add(customerList.get(j).getName().toString());
			}
		}
	}
}
