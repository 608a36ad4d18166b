/*
 * Shows a product picture scaled to fill the preview view, then closes on Done or Up. The
 * comingFromPOS extra picks the source: when true it reads the image of Util.sglCurrentTranItems,
 * otherwise the Util.tempProdImage buffer filled by AddEditProduct. Drawing waits for the first
 * layout pass so the view's size is known.
 */
package mpay.apps.product;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpayconnect.R;
import mpay.apps.util.Util;

public class PreviewImage extends Activity {
	
	ImageView imageView;
	/**
	 * Stays false when the intent has no extras or no comingFromPOS key, which is how
	 * AddEditProduct launches this screen.
	 */
	boolean comingFromPOS = false;
	
	protected void onCreate(Bundle savedInstanceState) { 

		if(getResources().getBoolean(R.bool.landscape)){
			Log.i("","Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);     			
		} else{
			Log.i("","Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_image);
		
		//-----------------------Action Bar--------------------------
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Preview");
		
		Bundle b = getIntent().getExtras();
		
		if(b != null && b.containsKey("comingFromPOS")) 
			comingFromPOS = b.getBoolean("comingFromPOS");		
		
		imageView = (ImageView) findViewById(R.id.previewImageView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ViewTreeObserver vto = imageView.getViewTreeObserver();  
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener is removed before any decoding, so it runs once per resume even if
				// decoding throws.
				imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if(comingFromPOS){
					// With no image on the transaction item the view is left empty.
					if(Util.sglCurrentTranItems.getProdImage() != null ){
						new ProcessingManager(getApplicationContext());
						try
						{						
							// Any decoding or scaling error is caught and printed, leaving the
							// view without a picture.
							Bitmap originalImage = ProcessingManager.getBitmapFromByteArray(Util.sglCurrentTranItems.getProdImage());
							Bitmap resizedImage = ProcessingManager.getResizedBitmap(originalImage, imageView.getHeight(),imageView.getWidth());
							imageView.setImageBitmap(resizedImage);
						}
						catch(Exception ex){
							ex.printStackTrace();
						}	
					}
				}else{
					if(Util.tempProdImage != null ){
						new ProcessingManager(getApplicationContext());
						try
						{						
							// Same decode-and-scale steps as the transaction branch, applied to
							// the shared picture buffer.
							Bitmap originalImage = ProcessingManager.getBitmapFromByteArray(Util.tempProdImage);
							Bitmap resizedImage = ProcessingManager.getResizedBitmap(originalImage, imageView.getHeight(),imageView.getWidth());
							imageView.setImageBitmap(resizedImage);
						}
						catch(Exception ex){
							ex.printStackTrace();
						}	
					}
				}
			}
		});	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.right_done_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.action_Done:
			finish();

			break;

		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}   
}
