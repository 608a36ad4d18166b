/*
 * Lets the merchant replace the stored password after checking the current one. The Save menu item
 * runs SaveClicked, which calls checkValidation. That method reloads the merchant record into
 * merchantObj, and only when every check passes does SaveClicked put the encrypted new password on
 * that same object and write it with updateMerchantPassword. Each outcome is reported in an alert,
 * and a successful change closes the screen once its Ok is pressed.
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
import android.widget.EditText;

import java.util.ArrayList;

import mpay.apps.encrypt.PasswordEncryption;
import mpay.apps.mpaypro.entity.Merchant;

public class ChangePassword extends Activity {

	EditText txtCurrentPassword, txtConfirmPassword, txtNewPassword; 
	/**
	 * Merchant record being edited; checkValidation replaces the instance made in onCreate with
	 * the first stored merchant before it is saved.
	 */
	Merchant merchantObj;
	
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
        setContentView(R.layout.change_password);
        
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Change Password");
		
		merchantObj = new Merchant(getApplicationContext());		
		
        setupControls();        
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.right_save_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_Save:
			SaveClicked();
			break;
		}
		return true;
	}

	/*Initialize the controls in the screen*/	
	private void setupControls() {
	
		txtCurrentPassword = (EditText)findViewById(R.id.txtCurrentPass);
		txtConfirmPassword = (EditText)findViewById(R.id.txtConfirmPass);
		txtNewPassword = (EditText)findViewById(R.id.txtNewPass);
	}
	
	/*
	 * Saves the changes and save it to the database.*/	
	private void SaveClicked() {			 
         if(checkValidation()) {        	 
        	 
        	 // Stores the encrypted form, the same transform checkValidation applies to the typed
        	 // current password before comparing it with the stored value.
        	 merchantObj.setPassword(PasswordEncryption.encryptPassword(txtNewPassword.getText().toString()));
        	 
        	// Alert for changing password
     		AlertDialog.Builder alert = new AlertDialog.Builder(this);
     		alert.setTitle("");
        	         	
        	// The update result picks the message; on failure the Ok button only dismisses the
        	// alert, leaving the fields for another try.
        	if(new Merchant(getApplicationContext()).updateMerchantPassword(merchantObj)) {
        		alert.setMessage("Password successfully changed.");
				alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});        		        		        		
        	}
        	else {
        		alert.setMessage("Password could not be changed. Please try again");
				alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
        	}
			
			alert.show();        	                  	 
         }
	}
	
	/*
	 * Checks if all the required fields are filled and valid: the current password matches the stored password,
	 * the new password differs from the current password and Confirm password = New password*/	
	private boolean checkValidation() {
		boolean valid = false;
		
		// Get User info / login credentials
		ArrayList<Merchant> merchantList = new Merchant(getApplicationContext()).getMerchantData();
		
		// Alert for changing password
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		
		if(merchantList.size() > 0) {
			
			merchantObj = merchantList.get(0);
			
			String currentPassword = merchantObj.getPassword().toString();
				
			// Spaces are removed only for this emptiness test, so a field of just spaces counts as
			// empty, while the comparisons below use the text as typed.
			if((txtCurrentPassword.getText().toString().replace(" ", "").length() > 0) &&
					(txtConfirmPassword.getText().toString().replace(" ", "").length() > 0) &&
							(txtNewPassword.getText().toString().replace(" ", "").length() > 0)) {
				
				// Checks run in a fixed order and only the first failure is shown: the encrypted
				// current entry must equal the stored password, then the new password must differ
				// from the current one, then the confirmation must match the new one.
				if(!PasswordEncryption.encryptPassword(txtCurrentPassword.getText().toString()).equals(currentPassword)) {
					
					// Wrong Password entered
					alert.setMessage("Invalid Current Password");
					alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {				
						}
					});

					alert.show();
					valid = false;
				} 
				else if (txtCurrentPassword.getText().toString().equals(txtNewPassword.getText().toString())) {
					// Current Password equals to New Password
					alert.setMessage("New Password cannot be the same as Current Password");
					alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {				
						}
					});

					alert.show();
					valid = false;					
				}
				else if (!txtNewPassword.getText().toString().equals(txtConfirmPassword.getText().toString())) { 
					// New Password does not equals to Confirm Password
					alert.setMessage("New Password does not match Confirm New Password");
					alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {				
						}
					});

					alert.show();
					valid = false;					
				} else valid = true;	
			} else {
				
				// One or More fields are empty
				alert.setMessage("All fields are required");
				alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {				
					}
				});

				alert.show();
				valid = false;
			}		
		} else {
			
			alert.setMessage("Invalid Current Password");
			alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {				
				}
			});

			alert.show();
			valid = false;			
		}
		
		return valid;
	}
}
