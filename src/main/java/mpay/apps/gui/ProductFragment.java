/*
 * Shows the stored products as a list of names and lets the user open, add, swipe-delete and
 * search them. Two parallel lists back the screen: productList holds the Product records and
 * prodNameArray holds the names the adapter displays. Every load, search and removal rewrites both
 * lists together, so a row position names the same product in each. fetchProductList reloads
 * everything on each resume, and searchProductList replaces both lists with the matches when a
 * query is submitted. The segment control picks whether that search uses the name or the product
 * code, and taps and the add action open AddEditProduct in edit or add mode.
 */
package mpay.apps.gui;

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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mpay.apps.guiadapter.ListAdapter;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.SearchSegment;
import mpay.apps.mpaypro.entity.Product;
import mpay.apps.product.AddEditProduct;
import mpay.apps.util.SwipeDismissListViewTouchListener;

public class ProductFragment extends MasterFragment {
	

/**
 * Each call creates and returns a new fragment.
 */
public static Fragment newInstance(String text) {
	
		ProductFragment fragment = new ProductFragment();
			
		return fragment;
	
}

    private ListView listView;
    /**
     * Names shown by the list, kept index for index with productList: entry i is the name of
     * product i, so every add or remove must touch both lists at the same position.
     */
    private ArrayList<String> prodNameArray;
    /**
     * Product records behind the rows, replaced wholesale by each fetch or search and indexed by
     * the tapped or swiped row position.
     */
    private ArrayList<Product> productList;
    ListAdapter adapter;
    /**
     * Set here as a Product helper, then overwritten by the swipe handler with the product being
     * removed, just before that product's data is deleted.
     */
    Product productObj;
    SearchView searchView;
	RadioButton radioBtnName;
	RadioButton radioBtnCode;
	SearchSegment searchSegment;
	/**
	 * Column key for searches: "prodName" or "prodCode" once a segment is chosen; it stays empty
	 * until then, and searchProductList treats empty as "prodName".
	 */
	String searchFor = "";
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		// The R.bool.landscape resource decides the lock, so the orientation follows whichever
		// value the loaded resources give instead of rotating freely.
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
    	View view = inflater.inflate(R.layout.product_list, null);
        // Without this flag onCreateOptionsMenu is not called, so the add-product action would not
        // appear.
        setHasOptionsMenu(true);

        
        listView = (ListView) view.findViewById(R.id.productListView);
        
        searchView = (SearchView) view.findViewById(R.id.productSearchBar);
        searchView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the search view flips it between its collapsed icon and the expanded
				// text field.
				if(searchView.isIconified()){
					searchView.setIconified(false);
				}else{
					searchView.setIconified(true);
				}
			
			}
        	
        });
        radioBtnName = (RadioButton) view.
				findViewById(R.id.btn_name);
		radioBtnCode = (RadioButton) view.
				findViewById(R.id.btn_code);
        
		Toast.makeText(getActivity(), 
				"Swipe to remove product from list", Toast.LENGTH_SHORT).show();
        searchSegment = (SearchSegment) view.findViewById(R.id.segment_product_search);
        searchSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Picking a segment changes both the hint and the column that the next submitted
				// search uses.
				switch (checkedId) {
					
				case R.id.btn_name:
					
						searchView.setQueryHint("Search by Name");
						searchFor = "prodName";
				
					break;
					
				case R.id.btn_code:

			
						searchView.setQueryHint("Search by Product Code");
						searchFor = "prodCode";
				
					break;
	
				}
				
			}
		});

       prodNameArray = new ArrayList<String>();
       
       productObj = new Product(getActivity());
		
		 // Set the adapter

        adapter = new ListAdapter(getActivity(),prodNameArray);
        // The adapter is built on prodNameArray itself; later code only clears and refills that
        // same list object and then calls notifyDataSetChanged, never assigning a new list.
        listView.setAdapter(adapter);
		
		// set on item click listener for list view
      
        listView.setOnItemClickListener(new OnItemClickListener() {
         
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				Intent intent = new Intent(getActivity(),
						AddEditProduct.class);
				// The tapped position indexes productList, which relies on it staying aligned with
				// the names shown; the product id and the "Edit" state tell AddEditProduct which
				// record to open and how.
				intent.putExtra("ProdId", productList.get(position).getId());
				intent.putExtra("pageState", "Edit");
				startActivity(intent);
				
			}
        });
		/*
		 * add swipe delete of product data implementation
		 */
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.OnDismissCallback() {
                        	
                        	

							@Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                              							 
								// Positions arrive highest first, so removing one never shifts an
								// index still to be removed; for positions {5, 2}, index 5 goes
								// first and index 2 still names the same product.
								for (int position : reverseSortedPositions) {
                                	
									productObj = productList.get(position);
                                	
	                               	// Both lists drop the same index so they stay aligned, and the
	                               	// stored data is deleted by the id read before the removal.
	                               	productList.remove(position);
	                                prodNameArray.remove(position);
	
	                                new Product(getActivity()).deleteProductData(productObj.getId());
	                               
	                               
	                               adapter.notifyDataSetChanged();
	                          	                                
                                }
                                
                                
                            }

							
                        });
        // One listener object serves both as the touch handler and as the source of the scroll
        // listener.
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());
        
        
    	return view;
    }
    
    // call method after view is created
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// hide keyboard 
    			InputMethodManager imm = (InputMethodManager) getActivity()
    					.getSystemService(Context.INPUT_METHOD_SERVICE);
    			// Closes the soft keyboard for this view's window when the list first appears.
    			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }
    @Override
    public void onResume() {
    	super.onResume();
    	Log.i("mpay", "in refresh");
    	// The full list is reloaded on every resume, so a return from AddEditProduct shows the
    	// current stored products.
    	fetchProductList();
    	adapter.notifyDataSetChanged();
    	// Listeners are attached here rather than in onCreateView, so each resume replaces them
    	// with fresh ones.
    	searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					if(searchSegment.getVisibility() == View.GONE)
	        			searchSegment.setVisibility(View.VISIBLE);
	        		
	        	}

				else {
					// Losing focus hides the segment and calls onResume again, which reloads the
					// full, unfiltered list and reattaches both listeners.
					searchSegment.setVisibility(View.GONE);
					onResume();
				}
			}
		});
    	searchView.setOnQueryTextListener(new OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// The search runs only on submit; returning true marks the submit as handled, and
				// the keyboard is closed afterwards.
				searchProductList();
				adapter.notifyDataSetChanged();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				
				// Returning false leaves typing to the search view's default handling, so the list
				// is not filtered while the user types.
				return false;
			}
		});
    }


    
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
         inflater.inflate(R.menu.productlist_menu, menu);
         
    }
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean isActionSelected = false;
		
		// The add action opens AddEditProduct in "Add" state with no product id; any other item
		// falls through to the superclass result.
		switch (item.getItemId()) {
		case (R.id.action_addProduct):
		{	
			Intent intent = new Intent(getActivity(), AddEditProduct.class);
			intent.putExtra("pageState", "Add");
			startActivity(intent);	
			isActionSelected = true;
		}
			
			break;
			
		default:
			isActionSelected = super.onOptionsItemSelected(item);
		}
		return isActionSelected;
	}
    
    /**
     * Replaces productList with the products from getProductDataWithSelectedColumn and rebuilds
     * the names in the same order; three products loaded give three names at indices 0 to 2.
     * Callers notify the adapter afterwards.
     */
    public void fetchProductList() {
    	
		Product productObj = new Product(getActivity());
		if (productList != null) {
			productList.clear();
		}
		productList = productObj.getProductDataWithSelectedColumn();
		prodNameArray.clear();
		for(int i=0; i<productList.size(); i++){ 
		
		prodNameArray.add(productList.get(i).getProdName().toString());
		
		}
	
    }
    
/**
 * Searches the selected field for the current query text. The name list is replaced with the
 * matches, or emptied when nothing matches.
 */
public void searchProductList() {
    	
		Product productObj = new Product(getActivity());
		if (productList != null) {
			productList.clear();
		}
		// A submit before any segment was picked searches by name, and this also sets searchFor to
		// "prodName" for later searches.
		if(searchFor.isEmpty()){
			searchFor = "prodName";
		}
		productList = productObj.searchProductData(searchFor,searchView.getQuery().toString());
		// With no match, the name list is emptied to stay aligned. The dialog's OK button clears
		// the query and reloads the full list.
		if(productList.size()==0){
			prodNameArray.clear();
			AlertDialog.Builder  noProductBuilder = new AlertDialog.Builder(getActivity());

			noProductBuilder.setTitle("");
			noProductBuilder.setMessage("No result found, please search again.");
			noProductBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {


			@Override
			public void onClick(DialogInterface dialog, int which) {
				searchView.setQuery("",false);
				fetchProductList();
				adapter.notifyDataSetChanged();
				
			}
			});
			noProductBuilder.show();
		}else{
			// The matches replace the names in the same order, keeping both lists aligned; the
			// caller notifies the adapter.
			prodNameArray.clear();
		for(int i=0; i<productList.size(); i++){ 
		
		prodNameArray.add(productList.get(i).getProdName().toString());
		
		}
		}
	
    }
   

}
