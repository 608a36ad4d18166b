/*
 * Edits one existing cart line: it loads the item named by the "SaleTranId" extra, shows its unit
 * price, quantity and discount, and recomputes the total each time one of those fields changes.
 * The product image is kept in the static Util.tempProdImage, which the camera and gallery
 * results, the delete button and the resize-on-layout step in onResume all read or write. That
 * static is cleared in onCreate and onDestroy so an image from another screen never shows up here.
 * Saving copies the parsed field values and, only when newImg is set, the image bytes into
 * saleTranObj, then updates that row by id and closes the screen.
 */
package mpay.apps.mpayconnect;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import mpay.apps.dataconversion.ConvertManager;
import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.product.PreviewImage;
import mpay.apps.util.Util;

public class AddToCartActivity extends Activity {

	TextView txtTotalAmount,currencyLbl;
	EditText prodName;
	EditText txtPrice;
	EditText txtQuantity;
	EditText txtDiscount;
	Button removeFromCartBtn;
	SaleTranItems saleTranObj;
	Button btnCamera,btnGallery,btnPreview,btnCancel,btnDeleteImage;
	LinearLayout camOptionView;
	RelativeLayout imageLayout;
	ImageView imgView;
	private Animation animShow, animHide;
	ArrayList<Bank> bankList;
	/**
	 * Set from the Uri of the latest activity result; the gallery branch opens a stream on it
	 * twice.
	 */
	private Uri uriForImage;
	/**
	 * Becomes true when a photo is captured, a gallery image is decoded or the image is deleted
	 * here; SaveClicked replaces the stored image only while it is true.
	 */
	boolean newImg = false;
	/**
	 * Request codes that onActivityResult compares against to tell a camera result from a gallery
	 * result.
	 */
	private int GALLERY_ACTIVITY = 11111;
	private int CAMERA_ACTIVITY = 22222;
	
	/**
	 * One listener serves every button and the image view, choosing its action from the clicked
	 * view's id.
	 */
	OnClickListener onClickListenerHandler = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.prodImageView:
				Log.i("", "preview and delete disabled");
				// Preview and delete are only enabled when an image is held, so the toolbar never
				// offers them for an empty slot.
				if (Util.tempProdImage == null) {
					btnPreview.setEnabled(false);
					btnDeleteImage.setEnabled(false);
				}
				else {
					btnPreview.setEnabled(true);
					btnDeleteImage.setEnabled(true);
				}
				// Passing false shows the camera toolbar with its slide-in animation.
				hideView(false);
				break;
				
			case R.id.removeFromCartBtn:
				Log.i("", "Remove from cart clicked");
				
				AlertDialog.Builder alert5 = new AlertDialog.Builder(AddToCartActivity.this);
				alert5.setTitle("");
				alert5.setMessage("Are you sure you want to remove from cart?");

				// The confirming "Yes" is bound to the negative button slot, so the delete runs
				// from there and the positive "No" does nothing.
				alert5.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                       
						SaleTranItems saleTranIt = new SaleTranItems(getApplicationContext());
						
						// On a successful delete the screen closes; on failure it stays open with
						// the item unchanged so the user can retry.
						if (saleTranIt.deleteTranItemData(saleTranObj.getId())) {
							finish();
						}
						else {
							Toast.makeText(getApplicationContext(), "Could not delete. Please try again", Toast.LENGTH_SHORT).show();
						}
					}
				});

				alert5.setPositiveButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				alert5.show();
				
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

				Intent intent = new Intent(getApplicationContext(), PreviewImage.class);
				startActivity(intent);
				
				break;
				
			// Clearing the image also sets newImg, so a later save writes a null image instead of
			// keeping the old one.
			case R.id.btnDeleteImage:
				uriForImage = null;
				Util.tempProdImage = null;
				newImg = true;
				imgView.setImageResource(R.drawable.camerabox);
				hideView(true);
				break;

			default:
				break;
			}

		}
	};
	
	/**
	 * Focusing a numeric field hides the camera toolbar so it does not cover the keyboard area.
	 */
	OnFocusChangeListener onFocusChangeListenerHandler = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				hideView(true);
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The orientation is locked from a resource boolean before super.onCreate, so the layout
		// is inflated already in the chosen orientation.
		if (getResources().getBoolean(R.bool.landscape)) {
		   	Log.i("", "Landscape");
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
		   	Log.i("", "Portrait");
		   	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_to_cart_layout);

		txtTotalAmount = (TextView) findViewById(R.id.txtTotal);
		currencyLbl = (TextView) findViewById(R.id.lblCurrency);
		prodName = (EditText) findViewById(R.id.txtProductName);
		txtPrice = (EditText) findViewById(R.id.txtUnitPrice);
		txtQuantity = (EditText) findViewById(R.id.txtQuantity);
		txtDiscount = (EditText) findViewById(R.id.txtDiscount);
		removeFromCartBtn = (Button) findViewById(R.id.removeFromCartBtn);
		camOptionView = (LinearLayout) findViewById(R.id.camera_opt_view);
		imgView = (ImageView) findViewById(R.id.prodImageView);
		imageLayout = (RelativeLayout) findViewById(R.id.imageLay);
		btnCamera = (Button) findViewById(R.id.btnCamera);
		btnGallery = (Button) findViewById(R.id.btnGallery);
		btnPreview = (Button) findViewById(R.id.btnPreview);
		btnDeleteImage = (Button) findViewById(R.id.btnDeleteImage);
		btnCancel = (Button) findViewById(R.id.btnToolbarCancel);
		
		animShow = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation(this, R.anim.popup_hide);

		bankList = new ArrayList<Bank>();
		// Only the first bank's currency name is used for the label.
		bankList = new Bank(getApplicationContext()).getBankData("A");
		// Reset so an image left from an earlier screen is not drawn or saved for this item.
		Util.tempProdImage = null;
		
		// An empty bank list shows "$"; a first bank with a null or empty currency name leaves the
		// label's layout text unchanged.
		if (bankList.size() > 0) {
			if (bankList.get(0).getCurrencyName() != null && !(bankList.get(0).getCurrencyName().isEmpty())) {
				currencyLbl.setText(bankList.get(0).getCurrencyName());
			}
		}
		else {
			currencyLbl.setText("$");
		}
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Add to Cart");

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// Price and discount are formatted to two decimals before grouping, so a price of 5
			// shows as 5.00.
			if (extras.containsKey("SaleTranId")) {
				Log.i("", String.valueOf(extras.getInt("SaleTranId")));
				saleTranObj = new SaleTranItems(getApplicationContext())
						.getCurrentTranDataWithSaleTranId(extras
								.getInt("SaleTranId"));
				Log.i("", String.valueOf(saleTranObj.getId()));
				
				String temp = MasterActivity.getFormatedNumber(
						String.format("%.2f", saleTranObj.getUPrice()), 2);
				txtPrice.setText(temp);
				
				txtQuantity.setText(String.valueOf(saleTranObj.getQty()));
				
				temp = MasterActivity.getFormatedNumber(
						String.format("%.2f", saleTranObj.getDiscount()), 2);
				txtDiscount.setText(temp);
				
				prodName.setText(saleTranObj.getProdName());
				// The text watchers are attached only later in setupListeners, so setting the
				// fields above does not update the total and this call is needed.
				calculation();
				// Copied into the shared static so the layout listener in onResume can draw it
				// once the image area has a size.
				if (saleTranObj.getProdImage() != null) {
					Util.tempProdImage = saleTranObj.getProdImage();
				}
				
			}
		}
		else {
			
			saleTranObj = new SaleTranItems(getApplicationContext());
		}

		animShow = AnimationUtils.loadAnimation(this,R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation(this,R.anim.popup_hide);
		
		// register listener
		removeFromCartBtn.setOnClickListener(onClickListenerHandler);
		imgView.setOnClickListener(onClickListenerHandler);
		btnCamera.setOnClickListener(onClickListenerHandler);
		btnGallery.setOnClickListener(onClickListenerHandler);
		btnPreview.setOnClickListener(onClickListenerHandler);
		btnDeleteImage.setOnClickListener(onClickListenerHandler);
		btnCancel.setOnClickListener(onClickListenerHandler);
		
		// Select-all on focus lets new typing replace the whole value instead of appending to the
		// formatted text.
		txtPrice.setSelectAllOnFocus(true);
		txtDiscount.setSelectAllOnFocus(true);
		txtQuantity.setSelectAllOnFocus(true);
		
		// Requested before setupListeners, so this initial focus does not run the focus handler.
		txtPrice.requestFocus();
		setupListeners();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.i("", "on resume");
		// Runs on every return to the screen, including after the camera or gallery, so the
		// toolbar starts hidden.
		hideView(true);
		
		ViewTreeObserver vto = imageLayout.getViewTreeObserver();

		// Waits for a layout pass so imageLayout reports a real height and width for resizing; the
		// listener removes itself after one call, so the resize runs once per resume.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			public void onGlobalLayout() {

				ProcessingManager processManager = new ProcessingManager(
						getApplicationContext());

				if (Util.tempProdImage != null) {
					imgView.setImageBitmap(ProcessingManager
							.getResizedBitmap(ProcessingManager
									.getBitmapFromByteArray(Util.tempProdImage),
									imageLayout.getHeight(),
									imageLayout.getWidth()));
				}

				removeOnGlobalLayoutListener(imageLayout, this);
			}

		});
		
	}

	/**
	 * API 16 renamed the removal method; older versions only have the deprecated name.
	 */
	@SuppressLint("NewApi")
	public static void removeOnGlobalLayoutListener(View v,
			OnGlobalLayoutListener listener) {

		if (Build.VERSION.SDK_INT < 16) {
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mInflater = getMenuInflater();
		mInflater.inflate(R.menu.right_save_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button closes without saving; only the save menu item writes changes.
		case android.R.id.home:
			finish();
			break;
		case R.id.action_Save:
			SaveClicked();
			break;
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cleared so the static byte array does not outlive this screen.
		Util.tempProdImage = null;
	}

	private void setupListeners() {
		
		txtPrice.setOnFocusChangeListener(onFocusChangeListenerHandler);
		txtQuantity.setOnFocusChangeListener(onFocusChangeListenerHandler);
		txtDiscount.setOnFocusChangeListener(onFocusChangeListenerHandler);
		
		// Empty input becomes "0.00" so calculation always has a number to parse. Writing to the
		// field from inside onTextChanged calls this watcher again; flag stops that nested call
		// from reformatting a second time. After the empty case, emptyFlag is set to true once the
		// nested call returns, so the outer call skips the reformat step. calculation runs in both
		// the nested and the outer call.
		txtPrice.addTextChangedListener(new TextWatcher() {

			boolean flag = false;
			boolean emptyFlag;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				if (s.toString().equals("")) {
					txtPrice.setText("0.00");
					txtPrice.setSelection(txtPrice.getText().length());
					emptyFlag = true;
				}
				else{
					emptyFlag = false;
				}
				
				if ((!flag) && (!emptyFlag)) {
                    flag = true;
                    String temp = MasterActivity.getFormatedNumber(s.toString(), 2);
                    txtPrice.setText(temp);
                    txtPrice.setSelection(txtPrice.getText().length());
                    flag = false;
                }

				calculation();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		// Same flow as the price watcher, but empty input becomes "0" and the value is kept as a
		// plain integer.
		txtQuantity.addTextChangedListener(new TextWatcher() {

			boolean flag = false;
			boolean emptyFlag;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				if (s.toString().equals("")) {
					txtQuantity.setText("0");
					txtQuantity.setSelection(txtQuantity.getText().length());
					emptyFlag = true;
				}
				else{
					emptyFlag = false;
				}
				
				if ((!flag) && (!emptyFlag)) {
                    flag = true;
                    // Commas and dots are stripped and the number is divided by 100 before being
                    // written back, so the field holds digits only and Integer.parseInt in
                    // calculation and SaveClicked can read it.
                    String tempString = MasterActivity.getFormatedNumber(s.toString(), 0).replaceAll("[,.]", "");
                    int tempInt = Integer.parseInt(tempString);
                    tempInt = tempInt/100;
                    txtQuantity.setText(String.valueOf(tempInt));
                    txtQuantity.setSelection(txtQuantity.getText().length());
                    flag = false;
                }

				calculation();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		
		// Same flow as the price watcher: empty input becomes "0.00" and the text is reformatted
		// to two decimals.
		txtDiscount.addTextChangedListener(new TextWatcher() {

			boolean flag = false;
			boolean emptyFlag;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				if (s.toString().equals("")) {
					txtDiscount.setText("0.00");
					txtDiscount.setSelection(txtDiscount.getText().length());
					emptyFlag = true;
				}
				else{
					emptyFlag = false;
				}
				
				if ((!flag) && (!emptyFlag)) {
                    flag = true;
                    String temp = MasterActivity.getFormatedNumber(s.toString(), 2);
                    txtDiscount.setText(temp);
                    txtDiscount.setSelection(txtDiscount.getText().length());
                    flag = false;
                }

				calculation();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		
	}

	/**
	 * Shows an alert when the total is not positive; otherwise it writes the field values to
	 * saleTranObj, updates the stored row by the item's id and closes the screen.
	 */
	private void SaveClicked() {

		if (!checkValidation()) {
			AlertDialog.Builder alert3 = new AlertDialog.Builder(this);

			alert3.setTitle("");
			alert3.setMessage("Payable amount Required");

			alert3.setNeutralButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});

			alert3.show();
		} else {
			// Grouping commas are removed because the displayed values are formatted and
			// Double.parseDouble rejects them.
			String cleanString = txtTotalAmount.getText().toString().replaceAll(",", "");
			String cleanPriceString = txtPrice.getText().toString().replaceAll(",", "");
			String txtQ = txtQuantity.getText().toString();
			String cleanDiscString = txtDiscount.getText().toString().replaceAll(",", "");
			
			saleTranObj.setTotalAmount(Double.parseDouble(cleanString));
			saleTranObj.setUPrice(Double.parseDouble(cleanPriceString));
			saleTranObj.setQty(Integer.parseInt(txtQ));
			saleTranObj.setDiscount(Double.parseDouble(cleanDiscString));
			
			// The stored image is changed only when a photo was captured, picked or deleted on this screen.
			// Otherwise the item keeps the image it already had.
			if (newImg) {
				
				if (Util.tempProdImage != null) {
					saleTranObj.setProdImage(Util.tempProdImage);
				}
				else {
					saleTranObj.setProdImage(null);
				}
			}
			
			new SaleTranItems(getApplicationContext())
					.updateCurrentTranBySaleTranId(saleTranObj);

			finish();
		}

	}

	/**
	 * The total must be strictly positive. For example, quantity 2, price 5.00 and discount 10.00
	 * give 0.00, so the save is refused.
	 */
	private boolean checkValidation() {
		String cleanString = txtTotalAmount.getText().toString().replaceAll(",", "");
		if (Float.parseFloat(cleanString) > 0.0F) {
			return true;
		}
		return false;
	}

	/**
	 * The total is quantity times unit price minus discount, where the discount is a flat amount
	 * and not a percentage. For example, 3 × 12.50 − 5.00 = 32.50, which is formatted as "32.50"
	 * and then grouped. A discount larger than the line amount gives a negative total, which
	 * checkValidation rejects.
	 */
	private void calculation() {

		double price = Double.parseDouble(txtPrice.getText().toString().replace(",", ""));
		double discount = Double.parseDouble(txtDiscount.getText().toString().replace(",", ""));
		double total = ((double) (Integer.parseInt(txtQuantity.getText().toString()))
				* price) - discount;
		String totalString = String.format("%.2f", total);
		Log.i("", totalString);
		totalString = MasterActivity.getFormatedNumber(totalString, 2);
		txtTotalAmount.setText(totalString);

	}
	
	private void hideView(boolean isHide) {
		
		// The keyboard is hidden on every call, whether the toolbar is being shown or hidden.
		InputMethodManager imm = (InputMethodManager) getSystemService(
							      Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtPrice.getWindowToken(), 0);

		if (isHide) {
			camOptionView.startAnimation(animHide);
		}
		else {
			// The toolbar is made visible before the show animation starts; hiding only sets GONE
			// when the hide animation ends.
			camOptionView.setVisibility(View.VISIBLE);
			camOptionView.startAnimation(animShow);
		}

		// Attached to animHide only, so the view becomes GONE after a hide and never after a show.
		// The listener is attached again on every call.
		animHide.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				camOptionView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		});
	}
	
	private void capturePhoto() {
		
		AlertDialog.Builder alert4 = new AlertDialog.Builder(this);
		
		// Devices without a camera get an alert instead of the capture intent.
		if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			alert4.setTitle("");
			alert4.setMessage("No camera found on device");

			alert4.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

				 }
			});
		
			alert4.show();
		}
		else {
			
			try{
				//use standard intent to capture an image
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			//we will handle the returned data in onActivityResult
				ContentValues values = new ContentValues(3); 
		    	values.put( Media.DISPLAY_NAME, "img"); 
		    	values.put(Media.DESCRIPTION, "description"); 
		    	values.put(Media.MIME_TYPE, "image/jpeg");
			
				startActivityForResult(intent, CAMERA_ACTIVITY); 
			}
			catch (ActivityNotFoundException anfe) {
				//display an error message
				alert4.setTitle("");
				alert4.setMessage("Could not capture image");
		
			    alert4.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
		    	});
			
				alert4.show();
			}
		}
	}

	private void selectFromGallery() {
		
		try {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_GET_CONTENT);
	        i.setType("image/*");
	        startActivityForResult(i, GALLERY_ACTIVITY);
		}
		catch (ActivityNotFoundException anfe) {
			AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
			alert2.setMessage("Could not retrieve image");

			alert2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			alert2.show();
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// A result without data is ignored. A cancelled result fails both resultCode checks, so
		// the current image is kept.
		if (data != null) {
			uriForImage = data.getData();
			Bitmap bitmap;
			
			ProcessingManager processingManager = new ProcessingManager(getApplicationContext()
					.getApplicationContext());
			
			if (requestCode == CAMERA_ACTIVITY && resultCode == RESULT_OK) {  

		    	Point point = new Point();
				point = processingManager.getScreenSize();
				// The camera bitmap is resized to the screen size and stored as bytes in the
				// shared static.
				bitmap = (Bitmap) data.getExtras().get("data");
				Util.tempProdImage = ProcessingManager
						.getByteArrayFromBitmap(ProcessingManager
								.getResizedBitmap(bitmap, point.x, point.y));
		    	newImg = true;
		    }

		    else if (requestCode == GALLERY_ACTIVITY && resultCode == RESULT_OK) {                        

		        Point point = new Point();
				point = processingManager.getScreenSize();
				
				InputStream is = null;
		        try {
					is = getContentResolver().openInputStream(uriForImage);
					// This is a two-pass decode. The first pass only reads the image dimensions,
					// so calculateInSampleSize can pick a downsampling factor for the screen size.
					// The stream is then reopened because the first decode has consumed it, and
					// the second pass decodes the reduced bitmap.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					bitmap = BitmapFactory.decodeStream(is, null, options);
					
					options.inSampleSize = ConvertManager.calculateInSampleSize(options, point.x, point.y);
					is.close();
					is = getContentResolver().openInputStream(uriForImage);
					options.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeStream(is, null, options);
					Util.tempProdImage = ProcessingManager
							.getByteArrayFromBitmap(bitmap);
					newImg = true;
				} catch (FileNotFoundException e) {
					// On any failure the stack trace is printed, and Util.tempProdImage and newImg
					// stay as they were.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the stream from the second open, or the first one if an exception
					// came before it was reopened.
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
