/*
 * Lets a user create, edit or delete a product record, including an optional picture taken with
 * the camera or picked from a content provider. The launching intent's pageState extra selects Add
 * or Edit mode, and in Edit mode the ProdId extra loads the stored product into the form. The
 * picture is held as bytes in the shared static Util.tempProdImage. This activity clears it on
 * create and destroy, fills it from the loaded product or from a camera or gallery result, and
 * PreviewImage reads it to show the picture full size. Saving validates the form, copies the
 * fields and picture into productObj, and adds or updates it through Product before finishing.
 */
package mpay.apps.product;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import mpay.apps.dataconversion.ConvertManager;
import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Product;
import mpay.apps.util.Util;

public class AddEditProduct extends Activity {

	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell a camera result
	 * from a gallery result.
	 */
	private static int CAMERA_ACTIVITY = 11111;
	private static int GALLERY_ACTIVITY = 22222;
	/**
	 * URI returned by the latest camera or gallery result; set to null when the picture is
	 * removed.
	 */
	private Uri UriForImage;
	private Animation animShow,animHide;
	RelativeLayout imageLayout;

	EditText txtProdCode,txtUPrice,txtProdName,txtProdUom;
	Button btnCamera,btnGallery,btnPreview,btnDeleteImage,btnCancel,btnDeleteProduct;
	LinearLayout camOptionView;
	ImageView imgViewProduct;	     
	/**
	 * Mode text from the intent, compared case-insensitively with Add and Edit; when it is empty
	 * or matches neither, the title is left unset and saving does nothing after validation.
	 */
	String pageState ="";
	/**
	 * The product shown in the form: a blank Product in Add mode, or the stored one in Edit mode,
	 * whose fields SaveClicked overwrites before writing it.
	 */
	Product productObj;

	protected void onCreate(Bundle savedInstanceState) { 

		// Locks orientation according to the landscape boolean resource, so the form does not
		// rotate while open.
		if(getResources().getBoolean(R.bool.landscape)){
			Log.i("","Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);     			
		} else{
			Log.i("","Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_edit_product);

		Bundle extras = getIntent().getExtras();		
		productObj = new Product(getApplicationContext());

		if(extras.containsKey("pageState")) pageState = extras.getString("pageState");		
		else pageState = "";

		// Clears any picture left by an earlier form before Edit mode may load this product's own
		// picture.
		Util.tempProdImage = null;

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);	
		if(pageState.length()>0){
			if(pageState.equalsIgnoreCase("Add") ) actionBar.setTitle("Add Product");
			else{
				actionBar.setTitle("Edit Product");

				if(extras.containsKey("ProdId")){
					// Replaces the blank product with the stored one and copies its picture into
					// the shared buffer, so the preview and save paths see it.
					productObj = new Product(getApplicationContext()).getProductById(extras.getInt("ProdId"));
					Util.tempProdImage = productObj.getProdImage();
				}
			}
		}

		setupControls();

	};

	@Override
	public void onResume() {
		super.onResume();
		Log.i("","on resume");

		// Each resume starts with the picture option panel hidden and the keyboard dismissed.
		hideView(true);

		// The image area has no size until layout, so drawing waits for a layout pass; because
		// onActivityResult runs before onResume, a newly chosen picture is drawn here as well.
		ViewTreeObserver vto = imageLayout.getViewTreeObserver();  
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {	
				//-------------------- display product image if not null-----				
				new ProcessingManager(getApplicationContext());				

				if(Util.tempProdImage != null ) {										
					Bitmap prodImg = ProcessingManager.getBitmapFromByteArray(Util.tempProdImage);					
					prodImg = ProcessingManager.getResizedBitmap(prodImg, imageLayout.getHeight(),imageLayout.getWidth());
					imgViewProduct.setImageBitmap(prodImg);
				}
				// Removing the listener after the first pass stops the bitmap from being decoded
				// again on every later layout.
				removeOnGlobalLayoutListener(imageLayout, this);
			}
		});	

	}

	@SuppressLint("NewApi")
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener){
		// The newer removal method only exists from Jelly Bean onward, so older releases use the
		// deprecated name.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.addedit_product_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.action_saveProduct:
			SaveClicked();

			break;

		case android.R.id.home:
			finish();
			break;

		}
		// Returns true for every item, so the event counts as handled even for ids not matched
		// above.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("","on destroy CALLED");
		// Drops the picture bytes so the static buffer no longer holds the image once this form
		// closes.
		Util.tempProdImage = null;
	}

	private void setupControls(){

		txtProdName = (EditText) findViewById(R.id.txtProdName);
		txtProdCode = (EditText) findViewById(R.id.txtProdCode);
		txtUPrice = (EditText) findViewById(R.id.txtPrice);
		txtProdUom = (EditText) findViewById(R.id.txtUom);
		imageLayout = (RelativeLayout) findViewById (R.id.imageLayout);
		imgViewProduct = (ImageView) findViewById(R.id.productImageView);		

		btnDeleteProduct =  (Button) findViewById(R.id.btnDeleteProduct);
		// Product deletion stays hidden unless Edit mode shows it below.
		btnDeleteProduct.setVisibility(View.GONE);

		camOptionView = (LinearLayout) findViewById(R.id.camera_option_view);
		btnCamera =  (Button) findViewById(R.id.btnCamera);
		btnGallery =  (Button) findViewById(R.id.btnGallery);
		btnPreview =  (Button) findViewById(R.id.btnPreview);
		btnDeleteImage =  (Button) findViewById(R.id.btnDeleteImage);
		btnCancel =  (Button) findViewById(R.id.btnToolbarCancel);				

		animShow = AnimationUtils.loadAnimation( this, R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation( this, R.anim.popup_hide);

		imgViewProduct.setOnClickListener(onClickListenerHandler);			
		btnCamera.setOnClickListener(onClickListenerHandler);			
		btnGallery.setOnClickListener(onClickListenerHandler);			
		btnPreview.setOnClickListener(onClickListenerHandler);			
		btnDeleteImage.setOnClickListener(onClickListenerHandler);			
		btnCancel.setOnClickListener(onClickListenerHandler);									

		txtUPrice.setSelectAllOnFocus(true);
		txtUPrice.addTextChangedListener(priceTextWatcher);
		txtProdName.setOnFocusChangeListener(onFocusChangeListenerHandler);
		txtUPrice.setOnFocusChangeListener(onFocusChangeListenerHandler);
		txtProdCode.setOnFocusChangeListener(onFocusChangeListenerHandler);
		txtProdUom.setOnFocusChangeListener(onFocusChangeListenerHandler);
		
		if(pageState.equalsIgnoreCase("Edit")){
			txtProdName.setText(productObj.getProdName());
			txtProdCode.setText(productObj.getProdCode());			
			// For example, a stored price of 1234.5 becomes "1234.50" before the shared number
			// formatter is applied.
			String productPrice = String.format("%.2f", productObj.getUPrice());
			txtUPrice.setText(MasterActivity.getFormatedNumber(productPrice, 2));
			txtProdUom.setText(productObj.getUOM());
			btnDeleteProduct.setVisibility(View.VISIBLE);
			btnDeleteProduct.setOnClickListener(onClickListenerHandler);
		}
	}
	//============================Event Handlers====================================
	View.OnFocusChangeListener onFocusChangeListenerHandler = new View.OnFocusChangeListener() {
		// Any form field gaining focus closes the picture option panel; losing focus changes
		// nothing.
		public void onFocusChange(View v, boolean isFocused) {
			if(isFocused) hideView(true);
		}
	};

	View.OnClickListener onClickListenerHandler = new View.OnClickListener() {

		// One handler serves the image, the panel buttons and the delete button, dispatching on
		// the clicked view's id.
		public void onClick(View v) {

			switch(v.getId()){				
			
			case R.id.btnDeleteProduct:				
				Log.i("","Delete clicked");
				
				// The dialog's positive slot carries the No label and only dismisses; the negative
				// slot carries Yes and runs the delete.
				AlertDialog.Builder alert = new AlertDialog.Builder(AddEditProduct.this);
				alert.setTitle("");
				alert.setMessage("Are you sure you want to delete product?");
				alert.setPositiveButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						// do nothing
					}
				});
				
				alert.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						// A successful delete closes the form; on failure the form stays open so
						// the user can try again.
						if(new Product(getApplicationContext()).deleteProductData(productObj.getId()))
							finish();
						else
							Toast.makeText(getApplicationContext(),"Could not delete. Please try again", Toast.LENGTH_SHORT).show();
					}
				});
				alert.show();
				
			break;

			case R.id.productImageView:	

				// Preview and remove are only usable while a picture is held.
				if(Util.tempProdImage == null){
					btnPreview.setEnabled(false);
					btnDeleteImage.setEnabled(false);
				}
				else{
					btnPreview.setEnabled(true);
					btnDeleteImage.setEnabled(true);	
				}

				hideView(false);
				break;

			case R.id.btnToolbarCancel:
				hideView(true);
				break;

			case R.id.btnCamera:
				capturePhoto();				
				break;

			case R.id.btnGallery:
				selectFromGallery();				
				break;

			case R.id.btnPreview:
				// PreviewImage is started without extras, so it shows Util.tempProdImage rather
				// than a transaction item's picture.
				Intent ii = new Intent(getApplicationContext(),PreviewImage.class);				
				startActivity(ii);

				break;

			case R.id.btnDeleteImage:
				// Only the in-memory picture is cleared; the stored record loses its picture when
				// Save copies the null buffer into it.
				Util.tempProdImage = null;
				UriForImage = null;
				imgViewProduct.setImageResource(R.drawable.camerabox);	
				hideView(true);
				break;				
			}
		}
	};

	TextWatcher priceTextWatcher = new TextWatcher() {
		String tempPrice;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Keeps the cursor at the end after the text is replaced with its formatted value, so
			// further typing appends.
			txtUPrice.setSelection(txtUPrice.getText().length());

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Records the text as it stood before this edit, for the comparison in
			// afterTextChanged.
			tempPrice = txtUPrice.getText().toString();
		}

		@Override
		public void afterTextChanged(Editable s) {			 
			// setText fires this watcher again, and the nested pass compares the formatted text
			// with the text it replaced; the cycle stops once formatting leaves the string
			// unchanged.
			if(!s.toString().equalsIgnoreCase(tempPrice)){
				txtUPrice.setText(MasterActivity.getFormatedNumber(s.toString(), 2));
			}
		}
	};

	//=====================================================================
	//=============================Functions===============================

	private void SaveClicked() {
		// Nothing is copied or written unless the name and price pass validation.
		if(checkValidation()){

			productObj.setProdName(txtProdName.getText().toString());
			productObj.setProdCode(txtProdCode.getText().toString());
			// Commas are removed first, so "1,234.50" parses as 1234.5; validation has already
			// ensured the value is above zero.
			productObj.setUPrice(Double.parseDouble(txtUPrice.getText().toString().replace(",", "")));
			productObj.setUOM(txtProdUom.getText().toString());
			
			// The picture or null is copied, so removing the picture and then saving clears it
			// from the record.
			if(Util.tempProdImage != null)	productObj.setProdImage(Util.tempProdImage);
			else 	productObj.setProdImage(null);		

			// Success finishes the activity; failure shows a toast and keeps the entered data for
			// another attempt.
			if(pageState.equalsIgnoreCase("Add")){
				if(new Product(getApplicationContext()).addProductData(productObj)) finish();
				else Toast.makeText(getApplicationContext(),"Could not add record. Please try again", Toast.LENGTH_SHORT).show();
			}else if(pageState.equalsIgnoreCase("Edit")){
				if(new Product(getApplicationContext()).updateProductData(productObj)) finish();
				else Toast.makeText(getApplicationContext(),"Could not update. Please try again", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean checkValidation() {
		boolean isValid = false;

		// One builder serves both checks, and only the first failing rule is reported; the method
		// returns false whenever an alert is shown.
		AlertDialog.Builder alert = new AlertDialog.Builder(AddEditProduct.this);
		alert.setTitle("");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});

		// Only spaces are removed, so a name of three spaces counts as empty and fails.
		if(txtProdName.getText().toString().replace(" ","").length() <= 0){
			alert.setMessage("Product Name is mandatory");			
			alert.show();
		}else if(txtUPrice.getText().toString().replace(",", "").length() <= 0 || Double.parseDouble(txtUPrice.getText().toString().replace(",", "")) <= 0 ){
			// Reached when the price is empty after removing commas or parses to zero or less, so
			// "0.00" is rejected.
			alert.setMessage("Product price is mandatory");
			alert.show();
		} else isValid = true;
		
		return isValid;
	}

	private void hideView(boolean hide){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is dismissed whether the panel is being shown or hidden.
		imm.hideSoftInputFromWindow(txtProdName.getWindowToken(), 0);

		if(hide){
			camOptionView.startAnimation(animHide);
		}else{
			// Made visible before the show animation starts so the animation has a visible view to
			// run on.
			camOptionView.setVisibility(View.VISIBLE);
			camOptionView.startAnimation(animShow);
		}

		// Attached on every call, replacing the previous listener; it sets the panel to GONE only
		// when the hide animation ends, so the panel stays on screen while it animates out.
		animHide.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				camOptionView.setVisibility(View.GONE);				
			}			
			public void onAnimationRepeat(Animation animation) {}			
			public void onAnimationStart(Animation animation) {}					
		});
	}

	//===============================CAMERA CAPTURE====================================
	private void capturePhoto(){
		AlertDialog.Builder alert = new AlertDialog.Builder(AddEditProduct.this);

		// Devices reporting no camera feature get an alert instead of the capture intent.
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			alert.setTitle("");
			alert.setMessage("No camera found on device");
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
		}else{
			try {
				// With no output location given, the camera app returns only a small thumbnail
				// Bitmap in the data extra, which onActivityResult reads.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues(3);
				values.put(MediaStore.Images.Media.DISPLAY_NAME, "img");
				values.put(MediaStore.Images.Media.DESCRIPTION, "description");
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				startActivityForResult(intent, CAMERA_ACTIVITY);

			} catch (ActivityNotFoundException e) {
				// Reached when no installed app handles the capture intent.
				alert.setTitle("");
				alert.setMessage("Could not capture image");
				alert.show();
			}
		}
	}

	private void selectFromGallery(){
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent,GALLERY_ACTIVITY);

		} catch (ActivityNotFoundException e) {

			AlertDialog.Builder alert = new AlertDialog.Builder(AddEditProduct.this);
			alert.setTitle("");
			alert.setMessage("Could not retrieve image");
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);

		// With no returned intent there is nothing to read, and the current picture stays as it
		// was.
		if(data == null) return;		
		UriForImage = data.getData();
		new ProcessingManager(getApplicationContext());

		if (requestCode == CAMERA_ACTIVITY && resultCode == RESULT_OK){//Camera Returns

			Point sizePoint = new Point();	
			sizePoint = ProcessingManager.getScreenSize();
			// The thumbnail Bitmap is read from the data extra, scaled against the screen size and
			// stored as bytes in the shared buffer.
			Bitmap imgBitmap = (Bitmap) data.getExtras().get("data");
			imgBitmap = ProcessingManager.getResizedBitmap(imgBitmap, sizePoint.x, sizePoint.y);
			Util.tempProdImage = ProcessingManager.getByteArrayFromBitmap(imgBitmap); 
		}
		else if (requestCode == GALLERY_ACTIVITY && resultCode == RESULT_OK){ //Gallery Returns

			Point sizePoint = new Point();	
			sizePoint = ProcessingManager.getScreenSize();
			
			// First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        // The first pass reads only the image dimensions into options, without allocating
	        // pixels.
	        options.inJustDecodeBounds = true;	        
	        InputStream inputStream = null;
	        try {
				inputStream =  getContentResolver().openInputStream(UriForImage);				
				BitmapFactory.decodeStream(inputStream,null, options);				
				// The sample size from ConvertManager shrinks the decode; for example, with
				// inSampleSize 4 a 4000x3000 image decodes to 1000x750.
				options.inSampleSize = ConvertManager.calculateInSampleSize(options, sizePoint.x, sizePoint.y);
				inputStream.close();

				// OPEN Steam for Full Bitmap
				inputStream =  getContentResolver().openInputStream(UriForImage);
				options.inJustDecodeBounds = false;
				Bitmap fullBitmap = BitmapFactory.decodeStream(inputStream,null,options);				
				// A null bitmap means the data could not be decoded; the previous picture is kept
				// and a toast is shown.
				if(fullBitmap == null) Toast.makeText(getApplicationContext(),"Could not retrieve image", Toast.LENGTH_SHORT).show();
				else Util.tempProdImage = ProcessingManager.getByteArrayFromBitmap(fullBitmap);
				
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),"Could not retrieve image", Toast.LENGTH_SHORT).show();
			} finally {
				// Closes whichever stream is still open, including the first one if an exception
				// came before its explicit close.
				if(inputStream != null) try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}

}
