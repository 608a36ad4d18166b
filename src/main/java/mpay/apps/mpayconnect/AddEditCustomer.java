/*
 * Lets the user add or edit a customer record or, when opened from a sale, attach the customer to
 * the current transaction. The intent extras pageState, CustomerId and comingFromSales are read
 * once in onCreate and decide the title, the prefilled fields, whether delete is offered and which
 * menu action appears. Save writes through the Customer helper and closes on success. Pay copies
 * the name and email into the shared Util.currentTranObj and returns result code 2. Both first
 * pass checkValidation.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import mpay.apps.mpaypro.entity.Customer;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.Util;

public class AddEditCustomer extends Activity {
	
	EditText txtCustName;
	EditText txtCustEmail;
	EditText txtCustPhone;
	EditText txtCustMobile;
	EditText txtCustAddr;
	EditText txtCustCity;
	EditText txtCustState;
	EditText txtCustCountry;
	EditText txtCustZip;
	Button btnDeleteCustomer;
	Customer customerObj;
	/**
	 * Mode string from the intent, compared case-insensitively against Add and Edit; it stays
	 * empty when no extras arrive.
	 */
	String pageState = "";
	boolean comingFromSales = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getResources().getBoolean(R.bool.landscape)) {
	        Log.i("","Landscape");
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			Log.i("","Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_edit_customer);
		Bundle extras = getIntent().getExtras();
		
		// Starts as a blank customer: in Add mode SaveClicked fills and inserts this object, and
		// in edit mode it is replaced by the stored record.
		customerObj = new Customer(getApplicationContext());
		
		if (extras != null)
		{
			pageState = (extras.containsKey("pageState")?extras.getString("pageState"): "");
		}
		comingFromSales = ((extras != null && extras.containsKey("comingFromSales"))?extras.getBoolean("comingFromSales"): false);
		
		ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Any pageState other than Add, including an empty one, gets the Edit title, and the
		// customer is loaded only if a CustomerId extra is present.
		if(pageState.equalsIgnoreCase("Add"))
		{
			actionBar.setTitle("Add Customer");
		}
		else
		{
			actionBar.setTitle("Edit Customer");
			if(extras != null && extras.containsKey("CustomerId"))
			{
				customerObj = new Customer(getApplicationContext()).getCustomerById(extras.getInt("CustomerId"));
			}
		}
		setupControls();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.addedit_customer_menu, menu);
		
		// In edit mode, coming from a sale hides Save and shows Pay; otherwise the reverse. Add
		// mode always offers Save only.
		if(!pageState.equalsIgnoreCase("Add"))
		{
			menu.findItem(R.id.action_saveCustomer).setVisible((comingFromSales)?false:true);
			menu.findItem(R.id.action_payCustomer).setVisible((comingFromSales)?true:false);
		}
		else
		{
			menu.findItem(R.id.action_saveCustomer).setVisible(true);
			menu.findItem(R.id.action_payCustomer).setVisible(false);
		}
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		    case android.R.id.home:
		    	finish();
		        break;
		    case R.id.action_saveCustomer:
		    	SaveClicked();
		        break;
		    case R.id.action_payCustomer:
		    	PayClicked();
		        break;
		    default:
		        break;
		}

		// True is returned even for unhandled items, so every selection is reported as consumed.
		return true;
	}
	
	private void setupControls() {
		txtCustName = (EditText) findViewById(R.id.txtCustName);
		txtCustEmail = (EditText) findViewById(R.id.txtCustEmail);
		txtCustPhone = (EditText) findViewById(R.id.txtCustPhone);
		txtCustMobile = (EditText) findViewById(R.id.txtCustMobile);
		txtCustAddr = (EditText) findViewById(R.id.txtCustAddr);
		txtCustCity = (EditText) findViewById(R.id.txtCustCity);
		txtCustState = (EditText) findViewById(R.id.txtCustState);
		txtCustCountry = (EditText) findViewById(R.id.txtCustCountry);
		txtCustZip = (EditText) findViewById(R.id.txtCustZip);
		btnDeleteCustomer = (Button) findViewById(R.id.btnDeleteCustomer);
		
		// Delete is hidden by default and shown, with its listener, only when pageState is Edit,
		// since only then are the fields filled from customerObj.
		btnDeleteCustomer.setVisibility(View.GONE);
		
		if(pageState.equalsIgnoreCase("Edit"))
		{
			txtCustName.setText(customerObj.getName());
			txtCustEmail.setText(customerObj.getEmail());
			txtCustPhone.setText(customerObj.getPhone());
			txtCustMobile.setText(customerObj.getMobile());
			txtCustAddr.setText(customerObj.getAddress());
			txtCustCity.setText(customerObj.getCity());
			txtCustState.setText(customerObj.getState());
			txtCustCountry.setText(customerObj.getCountry());
			txtCustZip.setText(customerObj.getZip());
			btnDeleteCustomer.setVisibility(View.VISIBLE);
			btnDeleteCustomer.setOnClickListener(onClickListenerHandler);
		}
	}
	
	View.OnClickListener onClickListenerHandler = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder alert;
			
			switch (v.getId()) {
			case R.id.btnDeleteCustomer:
				Log.i("","Delete clicked");
				alert = new AlertDialog.Builder(AddEditCustomer.this);

				alert.setTitle("");
				alert.setMessage("Are you sure you want to delete customer?");

				alert.setPositiveButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						return;
					} 
				});

				// Deletion runs from the button labelled Yes, registered as the negative button,
				// while the positive button labelled No only closes the dialog. On failure the
				// screen stays open and a toast is shown.
				alert.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						
						
						if(new Customer(getApplicationContext()).deleteCustomerData(customerObj.getId()))
						{
							finish();
						}
						else
						{
						    Toast.makeText(getApplicationContext(),"Could not delete. Please try again",Toast.LENGTH_SHORT).show();
						}
						
					} 
				});

				alert.show(); 
		        break;
			default:
				break;
			}
		}
	};
	
	private void PayClicked() {
		if(checkValidation()) 
        {
			// Creates the shared transaction when none exists; otherwise the customer name and
			// receipt email on the existing one are overwritten.
			if(Util.currentTranObj == null)
			{
				Util.currentTranObj = new MasterTrans();
			}
			
			Util.currentTranObj.setCustomerName(txtCustName.getText().toString());
			Util.currentTranObj.setReceiptEmail(txtCustEmail.getText().toString());
			
			// Returns result code 2 to the caller; unlike Save, this path writes nothing to
			// storage.
			setResult(2);
			finish();
        }
	}
	
	private void SaveClicked() {
		if(checkValidation()) 
        {
			customerObj.setName(txtCustName.getText().toString());
			customerObj.setEmail(txtCustEmail.getText().toString());
			customerObj.setPhone(txtCustPhone.getText().toString());
			customerObj.setMobile(txtCustMobile.getText().toString());
			customerObj.setAddress(txtCustAddr.getText().toString());
			customerObj.setCity(txtCustCity.getText().toString());
			customerObj.setState(txtCustState.getText().toString());
			customerObj.setCountry(txtCustCountry.getText().toString());
			customerObj.setZip(txtCustZip.getText().toString());
			
			// Storage is used only for Add or Edit; with any other pageState the fields are copied
			// into customerObj, but nothing is stored and the screen stays open.
			if(pageState.equalsIgnoreCase("Add"))
			{
				if(new Customer(getApplicationContext()).addCustomerData(customerObj))
				{
					finish();
				}
				else
				{
					Toast.makeText(getApplicationContext(),"Could not add record. Please try again",Toast.LENGTH_SHORT).show();
				}
			}
			else if(pageState.equalsIgnoreCase("Edit"))
			{
				if(new Customer(getApplicationContext()).updateCustomerData(customerObj))
				{
					finish();
				}
				else
				{
					Toast.makeText(getApplicationContext(),"Could not update. Please try again",Toast.LENGTH_SHORT).show();
				}
			}
        }
	}
	
	private boolean checkValidation()
	{
		boolean valid = false;
		String email = txtCustEmail.getText().toString().trim();
		String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
		AlertDialog.Builder alert;
		
		alert = new AlertDialog.Builder(AddEditCustomer.this);
		alert.setTitle("");
		alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		// Only spaces are stripped before the length check, so a name of just spaces is rejected.
		// An empty email is accepted. The check uses the trimmed email, while SaveClicked stores
		// the untrimmed field.
		if(txtCustName.getText().toString().replace(" ", "").length() > 0)
		{
			if (email.matches(emailPattern) || email.isEmpty()) {
				valid = true;
			}
			else {
				alert.setMessage("Invalid email address format.");
				alert.show();
			}
		}
		else
		{
			alert.setMessage("Customer Name is mandatory");
			alert.show();
		}
		
		return valid;
	}

}
