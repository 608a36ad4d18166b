/*
 * Forwards reader commands to an EmvSwipeController field: start audio, power on the chip card,
 * and send an APDU with a timeout. The constructor keeps only the context, and no method checks
 * the controller, so it must hold one before any call.
 */
package mpay.apps.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.bbpos.emvswipe.EmvSwipeController;

public class ReaderManager {
	private static final String TAG = ReaderManager.class.getName();

	private TextView statusEditText;
	private EmvSwipeController emvSwipeController;
	private Context c;
	private AlertDialog dialog;

	public ReaderManager(Context context, Activity act) {
		this.c = context;
	}

	public void startAudioOnReader() {
		emvSwipeController.startAudio();
	}

	public void powerUpReader(){
		Log.i(TAG, "The controller " + emvSwipeController);
		emvSwipeController.powerOnIcc();
	}
	
	public void sendApduToCard(String apudCMD, int timeout){
		emvSwipeController.sendApdu(apudCMD, timeout);
	}
}
