/*
 * Edit screen for a single Product passed in through the intent. The product's name, code, unit
 * price and UOM are copied into the form. A confirm dialog guards deletion through
 * Product.deleteProductData. A TextWatcher rewrites the price field through
 * MasterActivity.getFormatedNumber whenever its text changes. The Save menu item calls
 * SaveClicked.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import mpay.apps.mpaypro.entity.Product;

public class EditProduct extends Activity {

	Product productObj;
	ImageView imgViewProduct;
	EditText txtProdName, txtProdCode, txtUPrice, txtProdUom;
	Button btnDeleteProduct, btnCamOptions;
	boolean isNewProduct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The extras must exist and "ProdObj" must hold a Product, or this cast and setupControls
		// fail.
		productObj = (Product) extras.get("ProdObj");
		isNewProduct = extras.getBoolean("isNewProd");

		// The layout has to be set before setupControls, because findViewById finds nothing until
		// then.
		setContentView(R.layout.add_edit_product);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setupControls();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.addedit_product_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		case R.id.action_addProduct:
			SaveClicked();
			break;

		default:
			break;
		}
		return true;
	}

	View.OnClickListener onClickListenerHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnDeleteProduct: {

				AlertDialog.Builder alert = new AlertDialog.Builder(
						EditProduct.this);
				alert.setTitle("");
				alert.setMessage("Are you sure you want to delete product?");
				alert.setNegativeButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// A true result closes the editor; false keeps it open and shows a
								// toast so the user can retry.
								if (new Product(getApplicationContext()).deleteProductData(productObj.getId()))
									EditProduct.this.finish();
								else
									Toast.makeText(getApplicationContext(), "Could not delete. Please try again", Toast.LENGTH_SHORT).show();
							}
						});
				alert.setPositiveButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
							}
						});
				alert.show();
			}
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Before a change, the watcher records the old text. After the change, it rewrites the field
	 * only if the new text differs, ignoring case. The setText call fires the watcher again, so
	 * the rewriting stops only once a pass leaves the text the same as before.
	 */
	TextWatcher priceTextWatcher = new TextWatcher() {

		String tempPrice;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// This moves the cursor to the end after each change, including the watcher's own
			// rewrites.
			txtUPrice.setSelection(txtUPrice.getText().length());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

			tempPrice = txtUPrice.getText().toString();
		}

		@Override
		public void afterTextChanged(Editable s) {

			Log.i("mpay", "after text changed " + s.toString());
			Log.i("mpay", "after text changed " + txtUPrice.getText().toString());
			if (!s.toString().equalsIgnoreCase(tempPrice)) {
				txtUPrice.setText(MasterActivity.getFormatedNumber(s.toString(),2));
			}
		}

	};

	private void setupControls() {

		txtProdName = (EditText) findViewById(R.id.txtProdName);
		txtProdCode = (EditText) findViewById(R.id.txtProdCode);
		txtUPrice = (EditText) findViewById(R.id.txtPrice);
		txtProdUom = (EditText) findViewById(R.id.txtUom);
		imgViewProduct = (ImageView) findViewById(R.id.productImageView);
		btnCamOptions = (Button) findViewById(R.id.btnShowCamOptions);
		btnDeleteProduct = (Button) findViewById(R.id.btnDeleteProduct);

		// edit page
		btnDeleteProduct.setVisibility(View.VISIBLE);
		txtProdName.setText(productObj.getProdName());
		txtProdCode.setText(productObj.getProdCode());
		// The price is written before the watcher is attached below, so this first value is shown
		// as is and not reformatted.
		txtUPrice.setText(String.valueOf(productObj.getUPrice()));
		txtProdUom.setText(productObj.getUOM());

		btnCamOptions.setOnClickListener(onClickListenerHandler);
		btnDeleteProduct.setOnClickListener(onClickListenerHandler);
		// Attached after the fields are filled so loading the product does not trigger formatting.
		txtUPrice.addTextChangedListener(priceTextWatcher);

		// move cursor to end of text when edit text is touched
		txtUPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					txtUPrice.setSelection(txtUPrice.getText().length());
				}
			}
		});

	}

	private void SaveClicked() {
	}

}
