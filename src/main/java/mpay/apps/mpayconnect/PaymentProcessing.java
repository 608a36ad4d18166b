/*
 * Runs one card payment, void or reversal on screen. It drives a card reader through
 * EmvSwipeController, talks to a kernel server through a TCPClient, and relays APDU commands from
 * that server to the card and the card's replies back. onResume either powers on the chip (sale,
 * pre-auth, refund) or connects at once (void, reversal), and a successful power-on calls
 * connecToKernel, whose messageReceived callback dispatches each server frame by its header
 * (MPAY;, APDU; or AIDMESG;). When the server sends reversal, buildReversalMessage first reverses
 * any stored record still marked 99 or 88, and only with none left runs validate, then order, then
 * downloadHandler, which builds the actual request. Progress lives in shared flags written on the
 * main thread, on the TCPClient thread and on worker threads, and outcomes are posted as
 * UIResponse events that onUIResponse turns into screen states.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bbpos.emvswipe.EmvSwipeController;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.kernel.KernelDriver;
import mpay.apps.messageformat.MessageParams;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.reader.ACSReader;
import mpay.apps.reader.DUKPTServer;
import mpay.apps.reader.ReaderManager;
import mpay.apps.reader.TripleDES;
import mpay.apps.signature.DrawingBrush;
import mpay.apps.socket.TCPClient;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;

/**
 * One activity holds all transaction state. Its fields are written on the main thread, on the
 * thread that runs each TCPClient and on short worker threads, so a flag may be set in one place
 * and read in another; view changes from background code go through runOnUiThread.
 */
public class PaymentProcessing extends Activity{
	/**
	 * Reader controller, null whenever no reader session is open. It is created in onResume,
	 * onWaitingForCard and onDevicePlugged, and set back to null by close, onPause, onDestroy and
	 * buildVoidMessage, so several callers check it for null before use.
	 */
	private EmvSwipeController emvSwipeController;
	AlertDialog.Builder alert;

	private static final String TAG = PaymentProcessing.class.getName();
	ImageView imgProcessing;
	ImageView imgCardType;
	/**
	 * isPinpad is only read in this class; while it is true, onResume and onPause skip the reader,
	 * buildTranMessage does nothing and the no-pending branch of buildReversalMessage skips
	 * validation. isAIDPresent is set when an application list arrives and cleared by resetValues.
	 */
	protected boolean isPinpad, isAIDPresent = false;
	private ListView lvAppSelection;
	private AppSelectionAdapter adapter;
	private RelativeLayout appSelection;
	private Animation animShow, animHide;
	private Button button, btnSendTrack;
	protected KernelConfig config;
	protected KernelDriver driver;
	protected Handler conHandler;
	protected Handler sendHandler;
	protected Handler downloadHandler;
	private SendTask sender;

	/**
	 * Code and text for the failure screen: DISPLAY_FAILED_RESULT shows them as "[code] message",
	 * leaving out the brackets when the code is empty.
	 */
	protected String strResponseCode = "";
	protected String strResponseMessage = "";
	/**
	 * Order id returned as MTrx by the order web service; the value 0 means the order was refused.
	 * It is stamped on the transaction record and on its sale items as their order id.
	 */
	protected String mTrxId = "";
	protected String fullKsn = "";
	/**
	 * Key serial number of the current card read. It is set from the power-on result, from a
	 * swipe's decode data or from the emvKsn of onReturnKsn, and is both sent with every kernel
	 * message and used to derive the local key when isApduEncrypted is false.
	 */
	protected String ksn = "";
	protected String pbKsn = "";
	/**
	 * atr is filled from onReturnKsn and fed to GetICCproto in buildTranMessage; encTrack2 and
	 * maskedPan hold a swipe's encrypted track 2 and masked card number for buildTrackMessage.
	 */
	String ipek = "", atr = "", encTrack2 = "", maskedPan = "";
	protected String cvv = "";
	private EditText tvCvv;
	public static boolean goConnect;
	TextView tvStatus, tvProgressText;
	protected MasterTrans trans, tranToReverse;
	/**
	 * isLastApdu marks that the card exchange is over (last APDU acknowledged, or a track message
	 * sent), which moves the handling of the next MPAY; status into its after-exchange branch.
	 * isMessageReceived and isMessageReceivedWithFail pick the success or failure ending at the
	 * bottom of messageReceived.
	 */
	protected boolean isLastApdu = false, isMessageReceived = false,
			isMessageReceivedWithFail = false;
	boolean isEMVReaderInserted = false, isGetTraceNo = false;
	/**
	 * Set once the chip powers on; onDeviceUnplugged uses it to tell a reader removed during a
	 * started job (failure) from one not yet in use (prompt to insert).
	 */
	boolean isTranStart = false;
	String decryptedTrack2 = "";
	/**
	 * Track 2 length in bytes from the swipe; the locally decrypted hex is cut to twice this many
	 * characters, and the value is passed with the track message.
	 */
	private int track2Length;
	private ProgressBar pbProcess;
	/**
	 * Timer that starts the frame animation after a delay; each start method cancels the previous
	 * timer before scheduling a new one, and onDestroy cancels it.
	 */
	Timer animationTimer;
	private boolean appListOn = false;
	/**
	 * reversal_counter allows one reconnect after a reversal answered with 88 before the user is
	 * asked to clear it. fallback_counter counts failed power-ons and non-chip insertions; from 3
	 * on, a chip card's swipe is accepted and downloadHandler sends a track message.
	 */
	protected int reversal_counter = 0, fallback_counter = 0;
	ReaderManager rm;
	ACSReader reader;
	/**
	 * Number of application names taken from AIDMESG; frames.
	 */
	int num_of_buttons = 0;
	protected TCPClient mTcpClient;
	protected double lat, lng;
	/**
	 * Length in bytes and hex text of the answer-to-reset from power-on; with isApduEncrypted
	 * false, buildTranMessage decrypts atrString and keeps atr_length * 2 hex characters.
	 */
	protected int atr_length;
	protected String atrString;
	private static final String CBC = "CBC";
	private static final String ECB = "ECB";
	private static final String DATA_KEY = "Data Key";
	private static final String DATA_KEY_VAR = "Data Key Var";
	private static final String PIN_KEY_VAR = "PIN Key Var";

	/**
	 * keyMode picks which DUKPTServer derivation makes the local key (data key, data key variant
	 * or PIN key variant) and encryptionMode picks decrypt_CBC/encrypt_CBC over decrypt/encrypt.
	 * Both are private and never reassigned in this class, so the data key with CBC is what runs.
	 */
	private String keyMode = DATA_KEY;
	private String encryptionMode = CBC;
	/**
	 * Selects PKCS#7 style padding in sendApdu and the reader's padded send call; it is private
	 * and stays false here, so zero padding to 8-byte blocks is what runs.
	 */
	private boolean isPKCS7 = false;
	int icc_proto = 0;
	/**
	 * isApduEncrypted starts true and is set by initValidateChecking: a validate success with a
	 * non-empty errorDesc makes it false. When false, this class derives a key, encrypts APDUs
	 * before they reach the reader and decrypts replies itself; when true, bytes pass through with
	 * an explicit length. isMagStripTran marks a swipe flow, and isReversalAvailable and
	 * isReversalMade track a reversal in progress.
	 */
	protected boolean isApduEncrypted = true, isMagStripTran = false,
			isReversalAvailable = false, isReversalMade = false;
	/**
	 * Backing list for AppSelectionAdapter; the adapter displays this same list, so names added
	 * here appear after notifyDataSetChanged.
	 */
	ArrayList<String> arrAppSelection = new ArrayList<String>();

	/**
	 * Set by the back or home action; if the payment was started through a URL scheme, onDestroy
	 * then sends the caller's cancel URL.
	 */
	protected boolean backClicked =false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation comes from the R.bool.landscape resource; goConnect is set true in both
		// branches.
		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			goConnect = true;
		} else {
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			goConnect = true;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_processing);
		
		Log.e("Oncreate", "LAiiiiiii!");
		setupView();

		// The transaction starts as a copy of selected fields from Util.currentTranObj, which must
		// be set before this activity starts; a null there throws here.
		trans = new MasterTrans(getApplicationContext());
		trans.setAmount(Util.currentTranObj.getAmount());
		trans.setAmountOther(Util.currentTranObj.getAmountOther());
		trans.setCashBack(Util.currentTranObj.getCashBack());
		Log.i(TAG, "Amoun is %.2f" + trans.getAmount() + " with subtype "
				+ Util.currentTranObj.getSubType() + " with tran type "
				+ Util.currentTranObj.getTranType());
		trans.setCustomerName(Util.currentTranObj.getCustomerName());
		trans.setTranType(Util.currentTranObj.getTranType());
		trans.setSubType(Util.currentTranObj.getSubType());
		trans.setTerminalId(Util.currentTranObj.getTerminalId());
		trans.setSignLocation(Util.currentTranObj.getSignLocation());
		
		if(Util.isParcelpay){
			trans.setSpecialparam(Util.currentTranObj.getSpecialparam());
		}

		if (getIntent().getStringExtra("tranMode") != null) {
			String mode = getIntent().getStringExtra("tranMode");
		}

		reader = new ACSReader(getApplicationContext());
		// Registration lets onUIResponse receive the UIResponse events posted from the threads in
		// this class; onDestroy unregisters it.
		MPAYApplication.getEventBus().register(this);

		// Only the first stored kernel configuration row is used; it supplies the host and port of
		// every TCPClient, and an empty table throws here.
		config = new KernelConfig(getApplicationContext())
				.getConfigData().get(0);
		sender = new SendTask();
		conHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};

		sendHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				new SendTask().cancel(true);
			}
		};
		// Runs on the main thread after initOrderProcessing gets an order id, and picks the
		// request to send. With three or more fallbacks and no pinpad it sends track 2, the
		// locally decrypted form when isApduEncrypted is false; a sale (0200/00), pre-auth (0100)
		// or refund (0200/32) sends a chip message, or a track message for a swipe; a void (0200
		// with subtype 02 or 42) sends a void message. Example: 0200 with subtype 00 after a chip
		// power-on goes to buildTranMessage.
		downloadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (fallback_counter >= 3 && !isPinpad) {
					if (!isApduEncrypted) {
						buildTrackMessage(decryptedTrack2, cvv);
					} else {
						buildTrackMessage(encTrack2, cvv);
					}

				} else if ((trans.getTranType().equals("0200")
						|| trans.getTranType().equals("0100"))
						&& (trans.getSubType().equals("32")
								|| trans.getSubType().equals("00"))) {
					Log.i(TAG, "socket start op with "
							+ (isMagStripTran ? "magstrip " : "normal")
							+ "");
					if (!isMagStripTran) {
						Log.i(TAG, "build tran message");
						buildTranMessage();
					} else {
						Log.i(TAG, "build track message");
						buildTrackMessage(encTrack2, cvv);
					}
				} else if (trans.getTranType().equals("0200")
						&& (trans.getSubType().equals("02") || trans
								.getSubType().equals("42"))) {
					Log.i(TAG, "Build void message");
					buildVoidMessage();
				} else if (trans.getTranType().equals("0200")
						&& trans.getSubType().equals("02")) {
					buildReversalMessage();
				}

			}
		};
	}

	/**
	 * resetValues runs first so each resume starts with a fresh KernelDriver and cleared flags.
	 * Voids and reversals need no card and connect at once; every other type opens a new reader
	 * session and powers on the chip, whose result arrives in onReturnPowerOnIccResult.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		
		if (!isPinpad) {
			resetValues();
			Log.i(TAG, "the trans type is" + trans.getTranType()
					+ " and  subtype is " + trans.getSubType());
			if ((trans.getTranType().equals("0200") && (trans.getSubType()
					.equals("02") || trans.getSubType().equals("42")))
					|| (trans.getTranType().equals("0400") && trans
							.getTranType().equals("00"))) {
				Log.i(TAG, "void transaction");
				startConnectingAnimation();
				connecToKernel();
			} else if (trans.getTranType().equals("0400")
					&& trans.getSubType().equals("00")) {
				Log.i(TAG, "reversal tran");
				startConnectingAnimation();
				connecToKernel();
			} else {
				emvSwipeController = new EmvSwipeController(this,
						new MyEmvSwipeControllerListener());
				emvSwipeController.startAudio();
				emvSwipeController.powerOnIcc();

				startInsertReaderAnimation();
			}
		}

	}

	/**
	 * Releases the reader while paused; onResume builds a new reader session when the screen
	 * returns.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (!isPinpad) {
			if (emvSwipeController != null) {
				emvSwipeController.stopAudio();
				if (emvSwipeController != null) {
					emvSwipeController.resetEmvSwipeController();
					conHandler.sendEmptyMessage(0);
					emvSwipeController = null;
				}
			}
		}
	}

	/**
	 * backClicked makes onDestroy send the URL-scheme cancel response.
	 */
	@Override
	public void onBackPressed() {
		backClicked=true;
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.next_button_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The menu's next action opens the signature screen without handing over the transaction,
		// unlike the Next button in setupView.
		case R.id.action_Next:
			proceed();

			break;
		// Home tears down the socket and reader before finishing, and flags the exit as a cancel
		// for onDestroy.
		case android.R.id.home:
			backClicked=true;
			close();
			conHandler.sendEmptyMessage(0);
			close();
			finish();
			break;
		}
		return true;
	}

	/**
	 * Shows or hides the application list with its animation. appListOn keeps the animation from
	 * replaying when the list is already in the asked state; the work is posted to the UI thread
	 * because messageReceived calls this from the TCPClient thread.
	 */
	private void showAppSelection(final boolean isShow) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				if (isShow && !appListOn) {
					appSelection.startAnimation(animShow);
					appSelection.setVisibility(View.VISIBLE);
					appListOn = true;
				} else if (!isShow && appListOn) {
					appSelection.startAnimation(animHide);
					appSelection.setVisibility(View.GONE);
					appListOn = false;
				}
			}
		});
	}

	private void proceed() {
		Intent intent = new Intent(getApplicationContext(),
				DrawingBrush.class);
		startActivity(intent);
	}

	/**
	 * Binds views and listeners once from onCreate. The main button keeps no state of its own:
	 * onUIResponse sets its label and the click handler branches on that text, so the labels here
	 * must match the ones set there.
	 */
	private void setupView() {
		ArrayList<Merchant> merchantArrayList = new Merchant(
				getApplicationContext()).getMerchantData();
		Merchant merchant = null;
		if (merchantArrayList != null && merchantArrayList.size() > 0) {
			merchant = merchantArrayList.get(0);
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);

		actionBar.setTitle("PayDesk");

		button = (Button) findViewById(R.id.btnNext);
		alert = new AlertDialog.Builder(this);
		imgProcessing = (ImageView) findViewById(R.id.imgProcessing);
		imgCardType = (ImageView) findViewById(R.id.imgCardType);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvProgressText = (TextView) findViewById(R.id.tvProgressText);

		animShow = AnimationUtils
				.loadAnimation(PaymentProcessing.this, R.anim.popup_show);
		animHide = AnimationUtils
				.loadAnimation(PaymentProcessing.this, R.anim.popup_hide);
		appSelection = (RelativeLayout) findViewById(R.id.appSelectionLayout);
		lvAppSelection = (ListView) findViewById(R.id.appList);
		pbProcess = (ProgressBar) findViewById(R.id.pbProgress);
		pbProcess.setMax(100);

		imgProcessing.setVisibility(View.VISIBLE);

		Log.i(TAG, "appselection is " + lvAppSelection);
		arrAppSelection = new ArrayList<String>();

		adapter = new AppSelectionAdapter(this,
				android.R.layout.simple_list_item_1, arrAppSelection);

		lvAppSelection.setAdapter(adapter);

		// The tapped position is sent to the kernel as the selected application index, in the
		// order names were added from the AIDMESG; frame.
		lvAppSelection.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				buildAidMessage(position);
				showAppSelection(false);
			}
		});

		Log.i(TAG, "appselection is " + appSelection);
		// Hidden at start; showAppSelection(true) reveals it when an application list arrives.
		appSelection.setVisibility(View.INVISIBLE);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (button.getText().equals("Back To Sale")) {
					close();
					finish();
				} else if (button.getText().equals("Return to POS")) {
					close();
					finish();
				} else if (button.getText().equals("Back to Transaction Log")) {
					close();
					finish();
					finish();
					finish();
				} else if (button.getText().equals("Next")) {
					// Next hands the finished transaction to the signature screen through
					// Util.currentTranObj and drops the local reference before finishing.
					Log.i(TAG, "go signature");

					Util.currentTranObj = trans;
					trans = null;

					
					Intent intent = new Intent(PaymentProcessing.this,
							DrawingBrush.class);
					
					startActivity(intent);

					finish();
				}
			}
		});

		findViewById(R.id.btnCancel_app).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAppSelection(false);
					}
				});

		// The CVV field and send button stay hidden until prepareTrackTran shows them for a swipe.
		tvCvv = (EditText) findViewById(R.id.tvCvv);
		tvCvv.setVisibility(View.INVISIBLE);
		tvCvv.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		
		btnSendTrack = (Button) findViewById(R.id.btnSendTrack);
		btnSendTrack.setVisibility(View.INVISIBLE);
		// After a swipe this starts the kernel connection; buildTrackMessage later reads the CVV
		// straight from tvCvv, so the field must keep its text until the request is built.
		btnSendTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvCvv.setVisibility(View.INVISIBLE);
				btnSendTrack.setVisibility(View.INVISIBLE);
				startConnectingAnimation();
				connecToKernel();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tvCvv.getWindowToken(), 0);
			}
		});
	}

	/**
	 * Opens a new TCPClient on a fresh thread and keeps it in mTcpClient; frames from the kernel
	 * arrive in messageReceived, which reads and writes the shared flags and posts view work
	 * through runOnUiThread. Each call replaces the field with a new client.
	 */
	protected void connecToKernel() {
		Thread t = new Thread() {
			@Override
			public void run() {
				mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {

					@Override
					public void messageReceived(String payload, byte[] temp) {
						// Frames shorter than the three-character prefix are dropped. Example:
						// three prefix characters followed by reversal leave just reversal in
						// init_mID.
						if (payload == null || payload.length() < 3) {
							Log.i(TAG, "message too short");
							return;
						}
						// strip the leading length prefix
						String init_mID = payload.substring(3);
						
						// The plain text reversal is the kernel's cue to start:
						// buildReversalMessage either reverses a pending stored record or, with
						// none, begins validation for the new transaction.
						if (init_mID.equals("reversal")) {
							Log.i(TAG, "call reversal");
							buildReversalMessage();
						} else if (driver.checkHeader(init_mID).equals(
								"MPAY;")) {

							// MPAY; frames carry a status. The parsed result goes into
							// tranToReverse while a reversal is in progress and into trans
							// otherwise, and is written back to the stored record.
							if (!isReversalAvailable) {
								Log.i("",
										"not reversal with subtype "
												+ trans.getSubType());
								trans = driver.parseMessage(init_mID,
										MessageParams.MPAY, 0, trans);
								
								// A successful void marks its original sale, looked up by the
								// void's origin id, as VS before saving the void itself.
								if (trans.getTranType().equals("0200")
										&& (trans.getSubType().equals("02") || trans
												.getSubType().equals("42"))) {
									if (trans.getResponseCode().equals("00")) {
										MasterTrans saleTran = new MasterTrans(
												getApplicationContext())
												.selectMasterTransById((trans
														.getOriginId()));
										saleTran.setResponseCode("VS");
										new MasterTrans(
												getApplicationContext())
												.updateMasterTransData(saleTran);
										new MasterTrans(
												getApplicationContext())
												.updateMasterTransData(trans);
									}
								} else {
									new MasterTrans(getApplicationContext())
											.updateMasterTransData(trans);
								}
								
								
							} else {
								Log.i("", "is reversal");

								tranToReverse = driver
										.parseMessage(init_mID,
												MessageParams.MPAY,
												MessageParams.REVERSAL,
												tranToReverse);
								
								// A reversal approved with 00 is saved as RR so
								// buildReversalMessage no longer finds it under 99 or 88; an RR
								// reply is saved as it came.
								if (tranToReverse.getResponseCode().equals(
										"00")) {
									Log.i("", "Successful reversal");
									tranToReverse.setResponseCode("RR");
									new MasterTrans(
											getApplicationContext())
											.updateMasterTransData(tranToReverse);

								} else if (tranToReverse.getResponseCode()
										.equals("RR")) {
									new MasterTrans(
											getApplicationContext())
											.updateMasterTransData(tranToReverse);
								}
							}

							// Reversal accepted (RR or 00): flags are cleared and the kernel
							// acknowledged. If the current job is not itself a reversal (0400), it
							// restarts: a void reconnects with a fresh driver, a chip sale waits
							// for the card again, and a swipe reconnects. A reversal on its own
							// ends as a success.
							if (isReversalAvailable
									&& (driver.compareMPAYStatus(init_mID,
											"RR") || driver
											.compareMPAYStatus(init_mID,
													"00"))) {
								Log.i(TAG,
										"********************REVERSAL SUCCESSFUL*********************");
								isMessageReceived = false;
								isMessageReceivedWithFail = false;
								isReversalMade = false;

								if (!trans.getTranType().equals("0400")) {
									Log.i(TAG,
											"Reversal called before tran"
													+ trans);
									buildACKMessage();

									if (trans.getTranType().equals("0200")
											&& (trans.getSubType().equals(
													"02") || trans
													.getSubType().equals(
															"42"))) {
										Log.i(TAG, "void tran");
										resetValues();
										if (mTcpClient != null) {
											close();
											connecToKernel();
										}
									} else {
										Log.i(TAG,
												"paydesk reset transaction.");
										resetValues();
										if (!isMagStripTran) {
											Log.i("", "check card init");
											emvSwipeController.checkCard();
										} else {
											connecToKernel();
										}
									}

								} else {
									Log.i(TAG, "Only reversal");
									buildACKMessage();
									conHandler.sendEmptyMessage(0);
									isMessageReceived = true;
								}

							} else if (isReversalAvailable
									&& !driver
											.compareMPAYStatus(init_mID,
													"88")
									&& !driver.compareMPAYStatus(init_mID,
											"00")) {
								// Any reversal status other than 00, RR or 88 fails the job with
								// code CE.
								Log.i(TAG,
										"********************REVERSAL FAILED************************");

								isReversalMade = true;
								isMessageReceivedWithFail = true;
								strResponseCode = "CE";
								strResponseMessage = "Cannot connect to host.";
							} else if (isReversalAvailable
									&& driver.compareMPAYStatus(init_mID,
											"88")) {
								// A reversal answered with 88 is retried once: the first time
								// reversal_counter goes from 0 to 1 and the client reconnects; the
								// next 88 finds it at 1 and posts REVERSAL_FAILED, which offers to
								// clear the reversal.
								Log.i(TAG,
										"********************REVERSAL FAILED WITH 88***********************");
								isReversalMade = true;

								if (reversal_counter >= 1) {
									isMessageReceived = false;
									isMessageReceivedWithFail = false;

									// ask the user whether to clear the reversal
									MPAYApplication
											.getEventBus()
											.post(new UIResponse(UIResponse.REVERSAL_FAILED, ""));
								} else {
									reversal_counter++;
									buildACKMessage();
									if (mTcpClient != null) {
										mTcpClient.stopClient();
										mTcpClient = null;
									}
									connecToKernel();

								}
							} else if (!isLastApdu && !isReversalAvailable) {
								// Status before the card exchange ended, with no reversal.
								// Anything but 00 is a failure, and the shown code and text come
								// from the bank fields: bank info APPROVED keeps the response
								// code; bank status XX uses the response code and message; other
								// bank statuses show the bank status and info; empty or missing
								// bank info falls back to the response code and message.
								if (!driver
										.compareMPAYStatus(init_mID, "00")) {
									Log.i(TAG,
											"**********************NO REVERSAL. TRANSACTION FAILED BEFORE APDU EXCHANGE******************");
									isMessageReceivedWithFail = true;

									if (trans.getBankStatusInfo() != null) {
										if (trans.getBankStatusInfo()
												.length() > 0) {
											if (trans
													.getBankStatusInfo()
													.equals("APPROVED")) {
												strResponseCode = trans
														.getResponseCode();

											} else {
												if (trans.getBankStatus()
														.equals("XX")) {
													strResponseCode = trans
															.getResponseCode();
													strResponseMessage = trans
															.getResponseMessage();
													// Status 44 means no card application:
													// fallback_counter jumps to 3 so a swipe is accepted
													// next, the failure screen shows, the chip is
													// powered off, and the return skips the
													// acknowledgement at the end.
													if (driver.compareMPAYStatus(
															init_mID, "44")) {
														Log.i(TAG,
																"No app found");
														fallback_counter = 3;
														strResponseCode = "";
														strResponseMessage = "No Application Available.";

														MPAYApplication
																.getEventBus()
																.post(new UIResponse(UIResponse.DISPLAY_FAILED_RESULT, ""));
														emvSwipeController
																.powerOffIcc();
														return;
													}
												} else {
													strResponseCode = trans
															.getBankStatus();
													strResponseMessage = trans
															.getBankStatusInfo();
												}

											}
										} else {
											strResponseCode = trans
													.getResponseCode();
											strResponseMessage = trans
													.getResponseMessage();
										}
									} else {
										Log.i("", "Other error");
										strResponseCode = trans
												.getResponseCode();
										strResponseMessage = trans
												.getResponseMessage();
									}

								} else {
									// A 00 before any card exchange ends the job as a success,
									// which is how a void, with no card step, completes.
									Log.i(TAG, "VOID SUCCESS");
									isMessageReceived = true;
									strResponseCode = trans
											.getResponseCode();
									strResponseMessage = trans
											.getResponseMessage();
								}

							} else if (isLastApdu && !isReversalAvailable) {
								// Status after the last APDU: 00 is a success; otherwise the
								// response code is shown with text chosen by the same bank-field
								// rules as above.
								Log.i(TAG,
										"***************************AFTER APDU EXCHANGE****************************");
								if ((!isReversalAvailable && !isReversalMade)
										|| (isReversalMade && !isReversalAvailable)) {
									if (driver.compareMPAYStatus(init_mID,
											"00")) {
										isReversalAvailable = false;
										isMessageReceived = true;
									} else {
										Log.i(TAG,
												"failed message received with response message "
														+ strResponseMessage);
										isMessageReceived = false;
										isMessageReceivedWithFail = true;

										strResponseCode = trans
												.getResponseCode();

										if (trans.getBankStatusInfo() != null) {
											if (trans.getBankStatusInfo()
													.length() > 0) {
												if (trans
														.getBankStatusInfo()
														.equals("APPROVED")) {
													strResponseMessage = trans
															.getResponseMessage();

												} else {
													if (trans
															.getBankStatus()
															.equals("XX")) {
														strResponseCode = trans
																.getResponseCode();
														strResponseMessage = trans
																.getResponseMessage();
													} else {
														strResponseMessage = trans
																.getBankStatusInfo();
													}
												}
											} else {
												strResponseMessage = trans
														.getResponseMessage();
											}
										} else {
											strResponseMessage = trans
													.getResponseMessage();
											strResponseCode = trans
													.getResponseCode();
										}

									}

								}

							}

						} else if (driver.checkHeader(init_mID).equals(
								"APDU;")) {
							// APDU; frames carry a command for the card, or mark the last
							// exchange.
							Log.i(TAG, "APDU HEADER");
							// On the last exchange the transaction is stored with the pending code
							// 99 that buildTranMessage set, before the final status arrives; if
							// that status never comes, buildReversalMessage finds this record next
							// time and reverses it. The later MPAY; status updates the record.
							if (driver.isLastApdu(init_mID)) {

								runOnUiThread(new Runnable() {
									public void run() {
										pbProcess.setProgress(90);
										tvProgressText.setText("90%");
									}
								});

								Log.i(TAG,
										"**************************LAST APDU EXCHANGE ACKNOWLEDGEMENT****************************");
								isLastApdu = true;

								if (Util.isUrlScheme) {
									trans.setReference(Util.urlSchemeRequest
											.getReference());
								}
								
								trans.addMasterTransData(trans);
								startConnectingAnimation();
							} else {

								// In encrypted mode the raw frame holds the APDU data length as a
								// big-endian short in bytes 4 and 5, and the data from byte 7 on.
								// Example: bytes 4 and 5 of 0x00 and 0x0D give a length of 13.
								// Shorter frames are ignored.
								if (isApduEncrypted) {
									if (temp == null || temp.length < 7) {
										Log.i(TAG, "APDU message too short");
										return;
									}
									byte[] tempLength = { temp[4], temp[5] };
									ByteBuffer wrapped = ByteBuffer
											.wrap(tempLength); // big-endian
																// by
																// default
									short num = wrapped.getShort();

									sendApdu(
											Arrays.copyOfRange(temp, 7,
													temp.length), num);

								} else {
									// Unencrypted mode passes the whole raw buffer; sendApdu pads
									// and encrypts it with the local key.
									sendApdu(temp, 0);
								}
							}
						} else if (driver.checkHeader(init_mID).equals(
								"AIDMESG;")) {
							// AIDMESG; lists card applications separated by colons, with names at
							// indexes 3, 7, 11 and so on. Example: with 8 fields, x goes 0 to 3
							// (add field 3), 3 to 7 (add field 7), then 11 ends the loop. The list
							// is then shown, and the pick goes back through buildAidMessage.
							Log.i(TAG, "AID HEADER");
							Log.i(TAG,
									"*********************************AID MESSAGE RECEIVED*****************************");
							isAIDPresent = true;
							String arrPayload[] = init_mID.split(":");

							int x = 0;
							while (x < arrPayload.length) {

								if (x == 0) {
									x = x + 3;
								} else {
									x = x + 4;
								}

								if (x < arrPayload.length) {
									Log.i(TAG,
											"the app name is "
													+ arrPayload[x]);
									arrAppSelection.add(arrPayload[x]);
									num_of_buttons++;
								}

							}

							showAppSelection(true);
						}

						// The ending: a success acknowledges the kernel, hides progress, posts the
						// approved screen and powers off the chip; a failure does the same with
						// the failure screen and hides the application list, except for status 44,
						// which is skipped here.
						if (isMessageReceived) {
							buildACKMessage();

							runOnUiThread(new Runnable() {
								public void run() {
									pbProcess.setVisibility(View.GONE);
									tvProgressText.setVisibility(View.GONE);
								}
							});

							MPAYApplication.getEventBus().post(
									new UIResponse(UIResponse.DISPLAY_SUCCESS_RESULT, ""));
							if (emvSwipeController != null)
								emvSwipeController.powerOffIcc();

						} else if (isMessageReceivedWithFail) {

							if (!driver.compareMPAYStatus(init_mID, "44")) {
								buildACKMessage();

								showAppSelection(false);
								runOnUiThread(new Runnable() {
									public void run() {
										pbProcess.setVisibility(View.GONE);
										tvProgressText
												.setVisibility(View.GONE);
									}
								});
								MPAYApplication.getEventBus().post(
										new UIResponse(UIResponse.DISPLAY_FAILED_RESULT, ""));

								if (emvSwipeController != null)
									emvSwipeController.powerOffIcc();
							}
						}

					}
				}, config.getConfigIp(), config.getConfigPort(),
						getApplicationContext());

				// Starts the client on this thread; its frames then reach the callback above.
				mTcpClient.run();
			}

		};
		t.start();
	}

	/**
	 * Turns UIResponse events posted by this class into screen states. Many are posted from worker
	 * or TCPClient threads, so the branches that change several views wrap the work in
	 * runOnUiThread.
	 */
	@Subscribe
	public void onUIResponse(UIResponse response) {
		if (response.action == UIResponse.INSERT_CARD) {
			startInsertCardAnimation();
			tvStatus.setText(getString(R.string.proc_insert_card));
		} else if (response.action == UIResponse.INSERT_READER) {
			startInsertReaderAnimation();
			tvStatus.setText(getString(R.string.proc_insert_reader));
		} else if (response.action == UIResponse.SWIPE_CARD || response.action == UIResponse.PROCESSING_CARD) {
			// nothing to do for these actions
		} else if (response.action == UIResponse.CONNECTING_BANK) {
			startConnectingAnimation();
			tvStatus.setText(getString(R.string.proc_connect_bank));
		} else if (response.action == UIResponse.CONNECTION_ERROR) {
			// CONNECTION_ERROR comes from sendMessage when there is no client: the job is torn
			// down, the screen shows CE and the button leads back to the sale.
			close();
			resetValues();
			
			runOnUiThread(new Runnable() {
				public void run() {
					if (animationTimer != null) {
						animationTimer.cancel();
					}
					imgProcessing.setBackgroundResource(0);
					imgProcessing.setVisibility(View.VISIBLE);
					imgProcessing.setImageResource(R.drawable.transaction_fail_icon);
					tvStatus.setText(String.format("[%s] %s", "CE",
							"Cannot connect to host."));

					pbProcess.setVisibility(View.GONE);
					tvProgressText.setVisibility(View.GONE);

					button.setText("Back To Sale");

					trans = null;
				}
			});

		} else if (response.action == UIResponse.READER_ERROR) {
			// Reader errors show their description in a plain dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(response.getDescription());
			builder.show();
		} else if (response.action == UIResponse.RPDU_RESULT) {
			// A card reply posted as an event is forwarded to the kernel with no explicit length.
			sendRPDUMessage(response.getDescription(), 0);
		}
		else if (response.action == UIResponse.ORDER_REQUEST){
			// nothing to do for this action
		}
		
		else if (response.action == UIResponse.CALL_REVERSAL) {
			Log.i(TAG, "call reversal");
			buildReversalMessage();

		} else if (response.action == UIResponse.REVERSAL_FAILED) {

			// The isFinishing check keeps the dialog off a closing activity, where showing it
			// would fail. Yes opens ClearReversal; Cancel leaves this screen.
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						AlertDialog.Builder alert = new AlertDialog.Builder(PaymentProcessing.this);
						alert.setMessage("Reversal failed. Click Yes to clear reversal.");
						alert.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										Intent intent = new Intent(
												PaymentProcessing.this,
												ClearReversal.class);
										startActivity(intent);
									}
								});
						alert.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										PaymentProcessing.this.finish();
									}
								});
						alert.show();
					}
				}
			});
		} else if (response.action == UIResponse.START_SOCKET_OP) {
			// Same choice of request as downloadHandler, without the fallback case: chip or track
			// message for sale, pre-auth and refund, void message for a void.
			if ((trans.getTranType().equals("0200")
					|| trans.getTranType().equals("0100"))
					&& (trans.getSubType().equals("32")
							|| trans.getSubType().equals("00"))) {

				Log.i(TAG,
						"socket start op with "
								+ (isMagStripTran ? "magstrip " : "normal")
								+ "");
				if (!isMagStripTran) {
					Log.i(TAG, "build tran message");

					buildTranMessage();
				} else {
					Log.i(TAG, "build track message");
					buildTrackMessage(encTrack2, cvv);
				}
			} else if (trans.getTranType().equals("0200")
					&& (trans.getSubType().equals("02") || trans.getSubType()
							.equals("42"))) {
				buildVoidMessage();
			}
		}

		else if (response.action == UIResponse.DISPLAY_FAILED_RESULT) {
			runOnUiThread(new Runnable() {
				public void run() {
					button.setVisibility(View.VISIBLE);
					imgProcessing.setBackgroundResource(0);
					imgProcessing.setVisibility(View.VISIBLE);

					tvStatus.setVisibility(View.VISIBLE);

					imgProcessing.setImageResource(R.drawable.transaction_fail_icon);
					pbProcess.setVisibility(View.GONE);
					tvProgressText.setVisibility(View.GONE);

					// Example: code 05 with text Declined shows "[05] Declined"; an empty code
					// shows only a space before the text.
					tvStatus.setText(String
							.format("%s %s", strResponseCode.length() > 0 ? String
									.format("[%s]", strResponseCode) : "",
									strResponseMessage));
					
					// Only a power-up failure gets the Return to POS label; both labels close and
					// finish when pressed. The item list is cleared after either failure.
					if (strResponseMessage.equals("Power Up Failed.")) {
						button.setText("Return to POS");
					} else {
						button.setText("Back To Sale");
					}
				}
			});
			conHandler.sendEmptyMessage(0);
			Util.currentTranItems = null;

		} else if (response.action == UIResponse.DISPLAY_SUCCESS_RESULT) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (animationTimer != null) {
						animationTimer.cancel();
					}

					imgProcessing.setBackgroundResource(0);
					imgProcessing.setVisibility(View.VISIBLE);

					tvStatus.setVisibility(View.VISIBLE);

					imgProcessing.setImageResource(R.drawable.transaction_successful_icon);

					tvStatus.setText("Approved.");
					button.setVisibility(View.VISIBLE);
					// isReversalAvailable is still true here only when the job was a reversal on
					// its own; that case goes back to the log, while a normal approval goes on to
					// the signature through Next.
					if (isReversalAvailable) {
						isReversalAvailable = false;

						button.setText("Back to Transaction Log");
					} else {
						button.setText("Next");
					}
				}
			});
			
			conHandler.sendEmptyMessage(0);
			
		}
	}

	/**
	 * Worker thread that registers the order with the web service before the card request: it
	 * sends amounts, sale items and an optional product image, and on a usable order id moves on
	 * through downloadHandler. It needs at least one stored merchant row.
	 */
	protected void initOrderProcessing() {
		Thread t = new Thread() {
			public void run() {

				Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

				String specialParam = null;
				// For Util.isParcelpay the special parameter holds four fields split by the
				// character U+00D8, and the first is replaced by characters 3 to 5 of the terminal
				// id. Example: terminal id ABC123XYZ gives 123. Fewer than four fields, or a
				// terminal id under six characters, throws here.
				if (Util.isParcelpay) {

					StringTokenizer token = new StringTokenizer(
							Util.urlSchemeRequest.getSpecialParam(),
							"\u00d8");

					String p1 = token.nextToken();
					String p2 = token.nextToken();
					String p3 = token.nextToken();
					String p4 = token.nextToken();
					p1 = merchantObj.getTerminalId();
					p1 = p1.substring(3, 6);
					StringBuilder newSpecialParam = new StringBuilder();
					newSpecialParam.append(p1);
					newSpecialParam.append("\u00d8");
					newSpecialParam.append(p2);
					newSpecialParam.append("\u00d8");
					newSpecialParam.append(p3);
					newSpecialParam.append("\u00d8");
					newSpecialParam.append(p4);
					specialParam = newSpecialParam.toString();

				}

				String urlString = new CustomUrl(getApplicationContext())
						.getWebServiceUrl(CustomUrl.customUrlLinkName.orderProcessURL);

				byte[] arrBytes;

				Bitmap bitmap = null;
				// The product image, when present, is decoded so it can be sent as base64.
				if (Util.sglCurrentTranItems != null
						&& Util.sglCurrentTranItems.getProdImage() != null) {
					arrBytes = Util.sglCurrentTranItems.getProdImage();
					bitmap = BitmapFactory.decodeByteArray(arrBytes, 0,
							arrBytes.length);
				}

				Log.i(TAG, "tran is " + trans);

				// Items with an empty order id are those not yet tied to an order;
				// buildTranMessage later stamps them with the new mTrxId.
				Util.currentTranItems = new SaleTranItems(
						getApplicationContext())
						.getTranItemDataWithOrderId("");

				HashMap<String, String> response;
				
				if(Util.isParcelpay){
					response = WebServiceManager
							.orderRequest(
									urlString,
									Util.urlSchemeRequest.getMpayId(),
									merchantObj.getTerminalId(),
									Util.sglCurrentTranItems != null ? Util.sglCurrentTranItems
											.getProdName() : "",
									trans.getAmount(),
									trans.getAmountOther(),
									Util.currentTranItems,
									bitmap == null ? null : ProcessingManager
											.convertImageTo64Base(bitmap),
									Util.urlSchemeRequest.getProjectCode(),
									specialParam);
				}else
					
                if (Util.isMpayBalance) {
											
					Log.e("Sam", "For PayDesk Balance");

					// The balance flag is cleared so it applies to this one order only.
					Util.isMpayBalance = false;
					
					response = WebServiceManager
							.orderRequestforMpaybalanceVoid(
									urlString,
									merchantObj.getTerminalId(),
									merchantObj.getMerchantId(),
									Util.sglCurrentTranItems != null ? Util.sglCurrentTranItems
											.getProdName() : "",
									trans.getAmount(),
									trans.getAmountOther(),
									Util.currentTranItems,
									bitmap == null ? null : ProcessingManager
											.convertImageTo64Base(bitmap));

                } else {
                	
                	Log.e("Sam", "Sini");

					response = WebServiceManager
							.orderRequest(
									urlString,
									merchantObj.getTerminalId(),
									merchantObj.getMerchantId(),
									Util.sglCurrentTranItems != null ? Util.sglCurrentTranItems
											.getProdName() : "",
									trans.getAmount(),
									trans.getAmountOther(),
									Util.currentTranItems,
									bitmap == null ? null : ProcessingManager
											.convertImageTo64Base(bitmap));

				}
				
				// MTrx of 0 is a refusal shown with the service's errorCode; any other value moves
				// progress to 80% and hands off to downloadHandler on the main thread; no MTrx at
				// all is shown as ME.
				mTrxId = response.get("MTrx");

					if (mTrxId != null) {
						if (mTrxId.equals("0")) {
							Log.i(TAG, "mtrx 0");
							strResponseCode = response.get("errorCode");
							strResponseMessage = "";
							MPAYApplication.getEventBus().post(
									new UIResponse(UIResponse.DISPLAY_FAILED_RESULT, ""));
						} else {
							Log.i(TAG, "mTrxId is " + mTrxId);
							
							if (mTrxId != null) {
								runOnUiThread(new Runnable() {
									public void run() {
										pbProcess.setProgress(80);
										tvProgressText.setText("80%");
									}
								});

								downloadHandler.sendEmptyMessage(0);
							}
						}

					} else {
						strResponseCode = "ME";
						strResponseMessage = "PayDesk Host Error.";

						MPAYApplication.getEventBus().post(
								new UIResponse(UIResponse.DISPLAY_FAILED_RESULT, ""));
					}

				}
			};

			t.start();
	}

	/**
	 * Worker thread that checks the device with the web service, sending the device id, the card's
	 * ksn and the GPS coordinates. With no validate URL configured it does nothing further.
	 * Success decides isApduEncrypted and continues to initOrderProcessing; failure ends the job
	 * with code ME.
	 */
	protected void initValidateChecking() {
		Thread t = new Thread() {
			public void run() {
				String urlString = new CustomUrl(getApplicationContext())
						.getWebServiceUrl(CustomUrl.customUrlLinkName.validateConnectURL);

				Log.i(TAG, "url is " + urlString);
				if ((urlString != null) && (urlString.length() > 0)) {
					Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
					byte[] arrBytes;

					Bitmap bitmap = null;
					if (Util.sglCurrentTranItems != null
							&& Util.sglCurrentTranItems.getProdImage() != null) {
						arrBytes = Util.sglCurrentTranItems.getProdImage();
						bitmap = BitmapFactory.decodeByteArray(arrBytes, 0,
								arrBytes.length);
					}
					Log.i(TAG, "tran is " + trans + " with subtype "
							+ Util.currentTranObj.getSubType());

					String android_id = Settings.System.getString(
							getContentResolver(), Settings.Secure.ANDROID_ID);

					HashMap<String, String> response = WebServiceManager
							.validateRequest(android_id, ksn,
									Util.gpsCoordinates, urlString,
									merchantObj.getTerminalId());

					// A missing validateCheck value reads as false and so as a failure. Example:
					// validateCheck true with errorDesc empty keeps isApduEncrypted true; true
					// with any errorDesc text makes it false, so APDUs are encrypted and decrypted
					// locally.
					boolean validateResult = Boolean
							.valueOf(response.get("validateCheck"));
					String valueCheck = response.get("errorDesc");
					if (validateResult) {
						if (valueCheck != null && valueCheck.length() > 0) {
							Log.i(TAG, "validate true, but error desc not empty "
									+ response.get("errorDesc"));
							isApduEncrypted = false;
							runOnUiThread(new Runnable() {
								public void run() {
									pbProcess.setProgress(70);
									tvProgressText.setText("70%");
								}
							});

							initOrderProcessing();
						} else {
							Log.i(TAG, "error desc is empty");
							isApduEncrypted = true;
							runOnUiThread(new Runnable() {
								public void run() {
									pbProcess.setProgress(70);
									tvProgressText.setText("70%");
								}
							});

							initOrderProcessing();
						}
					} else {
						Log.i("", "validate failed");
						strResponseCode = "ME";
						if (response.get("errorDesc") != null) {
							strResponseMessage = response.get("errorDesc");
						} else {
							strResponseMessage = "PayDesk Host Error";
						}

						MPAYApplication.getEventBus().post(
								new UIResponse(UIResponse.DISPLAY_FAILED_RESULT, ""));
					}

				}

			}

		};

		t.start();

	}

	/**
	 * Worker thread that asks the web service, by the pending record's mTrxId, for the trace
	 * number that was saved as the placeholder 000000. Any returned value, even an empty one, is
	 * used for the reversal request.
	 */
	private void initGetTraceNo() {
		Thread t = new Thread() {
			public void run() {
				String urlString = new CustomUrl(getApplicationContext())
						.getWebServiceUrl(CustomUrl.customUrlLinkName.getTraceNoURL);

				Log.i(TAG, "url is " + urlString);

				if ((urlString != null) && (urlString.length() > 0)) {
					Log.i(TAG, "tran is " + trans + " with subtype "
							+ Util.currentTranObj.getSubType());

					String android_id = Settings.System.getString(
							getContentResolver(), Settings.Secure.ANDROID_ID);

					HashMap<String, String> response = WebServiceManager
							.getTraceNo(tranToReverse.getmTrxId(), urlString);

					if (response.get("retrieveTraceNumberReturn") != null) {
						if (response.get("retrieveTraceNumberReturn").length() > 0) {
							Log.i("", "traceNo is "
									+ response.get("retrieveTraceNumberReturn"));
						}
						prepareReversalMessage(response
								.get("retrieveTraceNumberReturn"));
					} else {
						// No trace number: the record is saved with an empty trace and the job
						// continues with the same steps that follow an accepted reversal in
						// messageReceived.
						tranToReverse.setTraceNo("");
						new MasterTrans(getApplicationContext())
								.updateMasterTransData(tranToReverse);

						if (!trans.getTranType().equals("0400")) {
							Log.i(TAG,
									"Reversal called before tran" + trans);
							buildACKMessage();

							if (trans.getTranType().equals("0200")
									&& (trans.getSubType().equals("02") || trans
											.getSubType().equals("42"))) {
								Log.i(TAG, "void tran");
								resetValues();
								if (mTcpClient != null) {
									close();
									connecToKernel();
								}
							} else {
								Log.i(TAG, "paydesk reset transaction.");
								resetValues();
								if (!isMagStripTran) {
									Log.i("", "check card init");
									emvSwipeController.checkCard();
								} else {
									connecToKernel();
								}
							}

						} else {
							Log.i(TAG, "Only reversal");
							buildACKMessage();
							conHandler.sendEmptyMessage(0);
							isMessageReceived = true;
						}
					}

				}

			}

		};

		t.start();
	}

	/**
	 * Fills in the trace number and sends the REVERSAL request; its reply is handled by the
	 * isReversalAvailable branches of messageReceived.
	 */
	private void prepareReversalMessage(String traceNo) {
		tranToReverse.setTraceNo(traceNo);

		String requestMessage = driver.buildMessageWithFormat(tranToReverse,
				MessageParams.REVERSAL, "", "", "", isApduEncrypted, ksn, 0, "",
				0);

		sendMessage(driver.buildRequestHeader(requestMessage,
				"MPAY;"));
	}

	/**
	 * Clears per-attempt flags and counters and makes a new KernelDriver; it is called before each
	 * new attempt or reconnect. isMagStripTran, isApduEncrypted, isTranStart and the application
	 * list are left as they are.
	 */
	protected void resetValues() {
		isReversalAvailable = false;
		isReversalMade = false;
		isMessageReceived = false;
		isLastApdu = false;
		isAIDPresent = false;
		isMessageReceivedWithFail = false;
		isEMVReaderInserted = false;
		isGetTraceNo = false;
		reversal_counter = 0;
		fallback_counter = 0;

		driver = new KernelDriver(getApplicationContext());
		
		backClicked=false;
	}

	/**
	 * Acknowledges the last kernel status, about tranToReverse while a reversal is active and
	 * about trans otherwise. It goes through sendAckMessage, which, unlike sendMessage, posts
	 * nothing when no client exists.
	 */
	protected void buildACKMessage() {
		Log.i("", "send ACK");
		String requestMessage;

		if (isReversalAvailable) {
			requestMessage = driver.buildMessageWithFormat(tranToReverse,
					MessageParams.ACK, "", "", "", isApduEncrypted, ksn, 0, "",
					0);
		} else {
			requestMessage = driver.buildMessageWithFormat(trans,
					MessageParams.ACK, "", "", "", isApduEncrypted, ksn, 0, "",
					0);
		}
		sendAckMessage(driver.buildRequestHeader(requestMessage,
				"MPAY;"));
	}

	/**
	 * Tells the kernel which application the user picked, by its list position as text.
	 */
	private void buildAidMessage(int index) {

		String requestMessage = driver.buildMessageWithFormat(trans,
				MessageParams.SELECT_APP, "", "", String.valueOf(index),
				isApduEncrypted, ksn, 0, "", 0);

		sendMessage(driver.buildRequestHeader(requestMessage,
				"MPAY;"));
	}

	/**
	 * Stops the client and releases the reader; both fields are null afterwards, so later null
	 * checks skip them.
	 */
	protected void close() {
		Log.i(TAG, "mtcpclient is" + mTcpClient);
		if (mTcpClient != null) {
			mTcpClient.stopClient();
			mTcpClient = null;
		}

		if (emvSwipeController != null) {
			emvSwipeController.stopAudio();
			emvSwipeController.resetEmvSwipeController();
			emvSwipeController = null;
		}
	}

	/**
	 * Bank-stage screen: hides the action bar home icon and up button, shows the bank image,
	 * starts the frame animation after 500 ms and sets progress to 95%.
	 */
	public void startConnectingAnimation() {
		runOnUiThread(new Runnable() {
			public void run() {
				getActionBar().setDisplayHomeAsUpEnabled(false);
				getActionBar().setDisplayShowHomeEnabled(false);

				tvStatus.setVisibility(View.VISIBLE);
				imgProcessing.setImageDrawable(null);
				imgProcessing.setImageResource(R.drawable.processing_bank);
				tvStatus.setText(getString(R.string.pp_processing_bank));

				if (animationTimer != null) {
					animationTimer.cancel();
				}
				animationTimer = new Timer();
				MyAnimationRoutine animationTask = new MyAnimationRoutine();
				animationTimer.schedule(animationTask, 500);

				pbProcess.setProgress(95);
				tvProgressText.setText("95%");

			}
		});
	}

	/**
	 * Card-stage screen; progress stays indeterminate until buildReversalMessage sets it to 25%.
	 */
	public void startProcessingCardAnimation() {
		runOnUiThread(new Runnable() {
			public void run() {
				imgProcessing.setImageResource(R.drawable.processing_newest);
				tvStatus.setText(getString(R.string.pp_processing_card));
				pbProcess.setVisibility(View.VISIBLE);
				tvProgressText.setVisibility(View.VISIBLE);

				tvProgressText.setText("0%");
				pbProcess.setIndeterminate(true);

			}
		});
	}

	public void startInsertCardAnimation() {
		runOnUiThread(new Runnable() {
			public void run() {
				imgProcessing.setImageResource(R.drawable.insert_card_new);
				tvStatus.setText(getString(R.string.pp_insert_card));

				pbProcess.setProgress(0);
			}
		});
	}

	public void startInsertReaderAnimation() {
		runOnUiThread(new Runnable() {
			public void run() {
				imgProcessing.setImageResource(R.drawable.insert_reader_new);
				tvStatus.setText(getString(R.string.pp_insert_reader));

				pbProcess.setVisibility(View.INVISIBLE);
				tvProgressText.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void startSwipeCardAnimation() {
		runOnUiThread(new Runnable() {
			public void run() {
				imgProcessing.setImageDrawable(null);
				imgProcessing.setImageResource(R.drawable.swipe_card_animation);
				tvStatus.setText(getString(R.string.pp_swipe_card));

				MyAnimationRoutine animationTask = new MyAnimationRoutine();
				if (animationTimer != null) {
					animationTimer.cancel();
				}
				animationTimer = new Timer();
				animationTimer.schedule(animationTask, 250);
			}
		});
	}

	/**
	 * Reached only with isApduEncrypted false: derives the key from ksn, decrypts the card's reply
	 * and strips the padding before forwarding it. With apduLenght 0 the last two hex characters
	 * give the padding byte count; example: a reply ending in 03 loses 6 hex characters. Otherwise
	 * exactly apduLenght bytes are kept; example: 5 keeps 10 hex characters.
	 */
	private void handleApduResult(boolean success, String apdu, int apduLenght) {
		Log.i("", "apdu is " + apdu);
		try {
			if (success) {
				if (!isApduEncrypted) {
					
					String key = "";
					if (keyMode.equals(DATA_KEY)) {
						key = DUKPTServer.GetDataKey(ksn,
								"0123456789ABCDEFFEDCBA9876543210");
					} else if (keyMode.equals(DATA_KEY_VAR)) {
						key = DUKPTServer.GetDataKeyVar(ksn,
								"0123456789ABCDEFFEDCBA9876543210");
					} else {
						key = DUKPTServer.GetPinKeyVar(ksn,
								"0123456789ABCDEFFEDCBA9876543210");
					}

					if (encryptionMode.equals(CBC)) {
						apdu = TripleDES.decrypt_CBC(apdu, key);
					} else {
						apdu = TripleDES.decrypt(apdu, key);
					}

					if (apduLenght == 0) {
						int padding = Integer.parseInt(apdu.substring(apdu
								.length() - 2));

						apdu = apdu.substring(0, apdu.length() - padding * 2);
					} else {
						apdu = apdu.substring(0, apduLenght * 2);
					}
				}

				sendRPDUMessage(apdu, 0);
			} else {
				tvStatus.setText(getString(R.string.apdu_failed));
			}

		} catch (Exception e) {
			tvStatus.setText(e.getMessage());
			StackTraceElement[] elements = e.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				tvStatus.setText(elements[i].toString());
			}
		}
	}

	/**
	 * Sends a kernel APDU to the card. With isApduEncrypted false, the hex is padded to 8-byte
	 * blocks, encrypted with the derived key and sent with its unpadded byte length; with it true,
	 * the padded hex goes out with the length the kernel gave. Any exception ends the job as Card
	 * Error.
	 */
	protected void sendApdu(byte[] apdu, final int apduDataLength) {
		try {
			if (!isApduEncrypted) {
				String key = "";
				if (keyMode.equals(DATA_KEY)) {
					key = DUKPTServer.GetDataKey(ksn,
							"0123456789ABCDEFFEDCBA9876543210");
				} else if (keyMode.equals(DATA_KEY_VAR)) {
					key = DUKPTServer.GetDataKeyVar(ksn,
							"0123456789ABCDEFFEDCBA9876543210");
				} else {
					key = DUKPTServer.GetPinKeyVar(ksn,
							"0123456789ABCDEFFEDCBA9876543210");
				}

				String apduHex = TripleDES.Hex2String(apdu);
				String paddedApdu = apduHex;
				// PKCS#7 style: n bytes of value n are added, where n is 8 minus the length mod 8.
				// Example: 13 bytes gets 030303; 16 bytes gets a full block of eight 08. Otherwise
				// 00 bytes are added up to a multiple of 8, so 13 bytes gets three 00 and 16 gets
				// none.
				if (isPKCS7) {
					int padding = 8 - (paddedApdu.length() / 2) % 8;
					for (int i = 0; i < padding; i++) {
						paddedApdu += "0" + padding;
					}
				} else {
					while ((paddedApdu.length() / 2) % 8 != 0) {
						paddedApdu += "00";
					}
				}

				String encryptedPacket = null;
				if (encryptionMode.equals(CBC)) {
					encryptedPacket = TripleDES.encrypt_CBC(paddedApdu, key);
				} else {
					encryptedPacket = TripleDES.encrypt(paddedApdu, key);
				}
				// With zero padding the encrypted packet is sent only when a ksn is present.
				if (isPKCS7)
					emvSwipeController
							.sendApduWithPkcs7Padding(encryptedPacket);
				else if (ksn.length() > 0)
					emvSwipeController.sendApdu(encryptedPacket,
							apduHex.length() / 2);
			} else {
				String apduHex = TripleDES.Hex2String(apdu);
				Log.i("", "apdu sent is " + apduHex);
				String paddedApdu = apduHex;
				if (isPKCS7) {
					int padding = 8 - (paddedApdu.length() / 2) % 8;
					for (int i = 0; i < padding; i++) {
						paddedApdu += "0" + padding;
					}
				} else {
					while ((paddedApdu.length() / 2) % 8 != 0) {
						paddedApdu += "00";
					}
				}

				emvSwipeController.sendApdu(paddedApdu, apduDataLength);
			}
		} catch (Exception e) {
			StackTraceElement[] elements = e.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
			}
			close();
			strResponseMessage = "Card Error";
			MPAYApplication.getEventBus().post(new UIResponse(UIResponse.DISPLAY_FAILED_RESULT, ""));
		}
	}

	/**
	 * Sends already-encrypted bytes as hex: with PKCS7 the reader pads them, otherwise the hex and
	 * its character count go to sendApdu, and nothing is sent when ksn is empty.
	 */
	private void sendEncryptedApdu(byte[] apdu) {
		try {
			String apduHex = TripleDES.Hex2String(apdu);
			if (isPKCS7) {
				emvSwipeController.sendApduWithPkcs7Padding(apduHex);
			} else if (ksn.length() > 0) {
				emvSwipeController.sendApdu(apduHex, apduHex.length());
			}
		} catch (Exception e) {
			StackTraceElement[] elements = e.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
			}
		}
	}

	/**
	 * Sends one frame on a background thread; with no client the NullPointerException is caught
	 * and result stays false, so sendHandler only hears about a send that returned true.
	 */
	public class SendTask extends AsyncTask<byte[], Void, Boolean> {
		boolean result;

		@Override
		protected Boolean doInBackground(byte[]... params) {
			try {
				result = mTcpClient.sendMessage(params[0]);
			} catch (NullPointerException ex) {

				ex.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				sendHandler.sendEmptyMessage(0);
			}
		}

	}

	/**
	 * ArrayAdapter over arrAppSelection; ArrayAdapter keeps the list it is given, so names added
	 * later appear after notifyDataSetChanged, while appList is only a copy taken at construction.
	 * Positions serve as stable ids.
	 */
	class AppSelectionAdapter extends ArrayAdapter<String> {
		List<String> appList = new ArrayList<String>();

		public AppSelectionAdapter(Context context, int resourceId,
				List<String> objects) {
			super(context, resourceId, objects);

			for (int i = 0; i < objects.size(); i++) {
				appList.add(objects.get(i));
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * Runs on the Timer thread: reads the imgProcessing background as an AnimationDrawable and
	 * starts it on the UI thread; a view with no background does nothing.
	 */
	class MyAnimationRoutine extends TimerTask {

		@Override
		public void run() {
			AnimationDrawable frameAnimation = new AnimationDrawable();
			ImageView img = (ImageView) findViewById(R.id.imgProcessing);
			frameAnimation = (AnimationDrawable) img.getBackground();
			// Start the animation (looped playback by default).
			if (frameAnimation != null) {
				final AnimationDrawable anim = frameAnimation;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						anim.start();
					}
				});
			}
		}

	}

	/**
	 * Sends a card reply to the kernel under the RPDU; header; in encrypted mode the header also
	 * carries the data length as a short.
	 */
	public void sendRPDUMessage(String rpdu, int apduDataLength) {
		byte[] data = { 76, 0, 7, 'R', 'P', 'D', 'U', ';', 106, (byte) 130 };
		if (!isApduEncrypted) {
			sendMessage(driver.buildRequestHeader(rpdu,
					"RPDU;"));
		} else {
			sendMessage(driver.buildEncRequestHeader(rpdu,
					(short) apduDataLength, "RPDU;"));
		}
	}

	/**
	 * Builds and sends the chip transaction request. The record is filled with placeholders (trace
	 * and origin 000000) and response code 99 with text Pending, which marks it for reversal until
	 * a final status replaces the code. Tran type maps to SALE (0200/00), PREAUTH (0100) or REFUND
	 * (0200/32).
	 */
	public void buildTranMessage() {
		if (!isPinpad) {
			if (!isPinpad) {
				// With local decryption the ATR from power-on is decrypted with the data key and
				// cut to atr_length bytes.
				if (!isApduEncrypted) {
					String key = DUKPTServer.GetDataKey(ksn,
							"0123456789ABCDEFFEDCBA9876543210");
					atrString = TripleDES.decrypt_CBC(atrString, key)
							.substring(0, atr_length * 2);
					Log.i(TAG, "the atr is " + atrString
							+ " and The icc proto is "
							+ driver.GetICCproto(driver.hexDecodeTobytearray(atrString)));
					icc_proto = driver.GetICCproto(driver
							.hexDecodeTobytearray(atr));
				}
				
			} else {
				icc_proto = driver.GetICCproto(driver
						.hexDecodeTobytearray(atr));
			}

			Merchant merchantObj = new Merchant(getApplicationContext());
			Merchant merchant = merchantObj.getMerchantData().get(0);
			trans.setConfigName("ACQUIRER");
			trans.setReadMode("01");
			trans.setResponseCode("99");
			trans.setResponseMessage("Pending");
			trans.setTerminalId(merchant.getTerminalId());
			trans.setTranId("000000");
			trans.setTraceNo("000000");
			trans.setSaleDateTime(new Date());
			trans.setmTrxId(mTrxId);
			trans.setProtocol(String.valueOf(icc_proto));
			trans.setProtocol("0");
			trans.setOriginId("000000");

			int transaction_type = 0;

			if (trans.getTranType().equals("0200")
					&& trans.getSubType().equals("00")) {
				transaction_type = MessageParams.SALE;
			} else if (trans.getTranType().equals("0100")) {
				transaction_type = MessageParams.PREAUTH;
			} else if (trans.getTranType().equals("0200")
					&& trans.getSubType().equals("32")) {
				transaction_type = MessageParams.REFUND;
			}

			String requestMessage = driver.buildMessageWithFormat(trans,
					transaction_type, "", "", "", isApduEncrypted, ksn, 0,
					atrString, atr_length);

			// Sale items get the new order id: listed items are updated in place, and with an
			// empty list the single current item is added instead; a null list leaves items alone.
			if (Util.currentTranItems != null) {
				if (Util.currentTranItems.size() > 0) {
					Log.i(TAG, "insert multiple product with mtrxid " + mTrxId);
					for (SaleTranItems item : Util.currentTranItems) {
						item.setOrderId(mTrxId);
						new SaleTranItems(getApplicationContext())
						.updateTranItemsData(item);
						Log.i("Return value","Return: "+String.valueOf(new SaleTranItems(getApplicationContext())
								.updateTranItemsData(item)));
					}

				} else {
					Log.i(TAG, "insert single product");
					Util.sglCurrentTranItems.setOrderId(mTrxId);
					new SaleTranItems(getApplicationContext())
							.addSaleTranData(Util.sglCurrentTranItems);
				}

			}

			sendMessage(driver.buildRequestHeader(requestMessage,
					"MPAY;"));
		}
	}

	/**
	 * Looks for a stored record still pending (99), then one marked 88; the first found becomes
	 * tranToReverse and is reversed before anything else. A trace number of 000000 means none was
	 * assigned yet, so it is fetched from the web service first. With nothing pending, the new
	 * transaction starts with validation and progress leaves indeterminate mode at 25%.
	 */
	public void buildReversalMessage() {
		tranToReverse = new MasterTrans(getApplicationContext());

		if (tranToReverse.getMasterTransDataByResponseCode("99").size() > 0) {
			Log.i(TAG, "99 trans");

			isReversalAvailable = true;
			tranToReverse = tranToReverse.getMasterTransDataByResponseCode("99").get(
					0);
			if (tranToReverse.getTraceNo().equals("000000")) {
				Log.i(TAG, "getTraceNo");

				initGetTraceNo();

			} else {
				Log.i(TAG, "prepare reversal message");
				prepareReversalMessage(tranToReverse.getTraceNo());
			}

		} else if (tranToReverse.getMasterTransDataByResponseCode("88").size() > 0) {
			Log.i(TAG, "88 trans");
			isReversalAvailable = true;
			tranToReverse = tranToReverse
					.getMasterTransDataByResponseCode("88").get(0);
			if (tranToReverse.getTraceNo().equals("000000")) {
				Log.i(TAG, "getTraceNo");
				initGetTraceNo();
			} else {
				Log.i(TAG, "prepare reversal message");
				prepareReversalMessage(tranToReverse.getTraceNo());
			}

		} else {
			Log.i(TAG, "resend message");

			if (!isPinpad) {
				runOnUiThread(new Runnable() {
					public void run() {
						pbProcess.setIndeterminate(false);
						pbProcess.setProgress(25);
						tvProgressText.setText("25%");
					}
				});
				initValidateChecking();
			}
		}
	}

	/**
	 * Builds a void for the sale in Util.currentTranObj without a card, so the reader is dropped.
	 * The void copies the sale's card and EMV fields, takes a new tran id from the driver and
	 * keeps the sale's trace number as origin id, which is how a 00 reply finds the sale to mark
	 * VS. It is stored with code 99 before sending, so a void left unanswered is reversed later.
	 */
	public void buildVoidMessage() {
		emvSwipeController = null;
		Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

		trans.setAmount(Util.currentTranObj.getAmount());
		trans.setAmountOther(Util.currentTranObj.getAmountOther());
		trans.setCashBack(Util.currentTranObj.getCashBack());
		trans.setTerminalId(Util.currentTranObj.getTerminalId());
		trans.setMerchantId(Util.currentTranObj.getMerchantId());
		trans.setConfigName(Util.currentTranObj.getConfigName());
		trans.setCardName(Util.currentTranObj.getCardName());
		trans.setAppLabel(Util.currentTranObj.getAppLabel());
		trans.setTvr(Util.currentTranObj.getTvr());
		trans.setTsi(Util.currentTranObj.getTsi());
		trans.setIsr(Util.currentTranObj.getIsr());
		trans.setAc(Util.currentTranObj.getAc());
		trans.setAid(Util.currentTranObj.getAid());
		trans.setReadMode(Util.currentTranObj.getReadMode());
		trans.setRrn(Util.currentTranObj.getRrn());
		trans.setMaskedCardNo(Util.currentTranObj.getMaskedCardNo());
		trans.setmTrxId(mTrxId);
		trans.setBatch(Util.currentTranObj.getBatch());
		trans.setTranId(driver.getTransID() + "");
		Log.i(TAG, "id is " + trans.getTranId());

		trans.setTraceNo("000000");
		trans.setOriginId(Util.currentTranObj.getTraceNo());
		trans.setResponseCode("99");
		trans.setSaleDateTime(new Date());

		// The sale's items, found by the sale's order id, are added again under the void's mTrxId.
		Util.currentTranItems = new SaleTranItems(getApplicationContext())
				.getTranItemDataWithOrderId(Util.currentTranObj.getmTrxId());

		if (Util.currentTranItems != null) {
			
			for (SaleTranItems item : Util.currentTranItems) {
				if (item != null) {
					item.setOrderId(mTrxId);
					new SaleTranItems(getApplicationContext())
							.addSaleTranData(item);
				}
			}
		}

		String requestMessage = driver.buildMessageWithFormat(trans,
				MessageParams.VOID, "", "", "", isApduEncrypted, ksn, 0, "", 0);

		if(Util.isUrlScheme){
			trans.setReference(Util.urlSchemeRequest.getReference());
		}
		new MasterTrans(getApplication()).addMasterTransData(trans);

		sendMessage(driver.buildRequestHeader(requestMessage,
				"MPAY;"));
	}

	/**
	 * Builds and sends a magnetic-stripe request with the masked card number, the given track 2
	 * and its length. isLastApdu is set because no card exchange follows, so the next MPAY; status
	 * is handled in the after-exchange branch. The CVV sent is whatever tvCvv holds at this
	 * moment.
	 */
	public void buildTrackMessage(String encTrack, String cvv) {
		String requestMessage;
		Log.i(TAG, "build tran message with tran type " + trans.getTranType()
				+ " subtype " + trans.getSubType());

		Merchant merchantObj = new Merchant(getApplicationContext());
		Merchant merchant = merchantObj.getMerchantData().get(0);
		trans.setConfigName("ACQUIRER");
		if (fallback_counter >= 3) {
			trans.setReadMode("02");
		} else {
			trans.setReadMode("03");
		}

		trans.setResponseCode("99");
		trans.setResponseMessage("Pending");
		trans.setTranId(driver.getTransID() + "");
		trans.setTerminalId(merchant.getTerminalId());
		trans.setTraceNo("000000");
		trans.setSaleDateTime(new Date());
		trans.setmTrxId(mTrxId);
		trans.setProtocol(String.valueOf(icc_proto));
		trans.setProtocol("0");
		trans.setOriginId("000000");
		trans.setReadMode("03");

		int transaction_type = 0;

		if (trans.getTranType().equals("0200")
				&& trans.getSubType().equals("00")) {
			transaction_type = MessageParams.SALE;
		} else if (trans.getTranType().equals("0100")) {
			transaction_type = MessageParams.PREAUTH;
		} else if (trans.getTranType().equals("0200")
				&& trans.getSubType().equals("32")) {
			transaction_type = MessageParams.REFUND;
		}

		isLastApdu = true;

		requestMessage = driver.buildMessageWithFormat(trans,
				MessageParams.SALE, maskedPan, encTrack, tvCvv.getText()
						.toString(), isApduEncrypted, ksn, track2Length, "", 0);

		// Each item gets the order id and is added; if a record with the same product id then
		// exists, it is also updated.
		if (Util.currentTranItems != null) {
			for (SaleTranItems item : Util.currentTranItems) {
				if (item != null) {
					item.setOrderId(mTrxId);
					new SaleTranItems(getApplicationContext())
							.addSaleTranData(item);
					if(new SaleTranItems(getApplicationContext())
							.getCurrentTranDataWithProdId(item.getProdId())!=null){
						Log.i("Return value","Return: "+String.valueOf(new SaleTranItems(getApplicationContext())
							.updateTranItemData(item)));
					}
				}
			}
		}

		// Stored with response code 99 before sending, like a chip request, so it is picked up for
		// reversal if no final status arrives.
		new MasterTrans(getApplication()).addMasterTransData(trans);

		sendMessage(driver.buildRequestHeader(requestMessage,
				"MPAY;"));

	}

	/**
	 * Switches the screen to CVV entry for a swipe and marks the job as magnetic stripe, so the
	 * START_SOCKET_OP and downloadHandler paths send a track message.
	 */
	public void prepareTrackTran() {
		
		imgProcessing.setBackgroundResource(0);
		tvCvv.setVisibility(View.VISIBLE);
		tvCvv.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(params);
		btnSendTrack.setVisibility(View.VISIBLE);

		btnSendTrack.setGravity(Gravity.CENTER);
		tvCvv.setGravity(Gravity.CENTER);

		button.setVisibility(View.INVISIBLE);
		tvStatus.setVisibility(View.INVISIBLE);

		isMagStripTran = true;
	}

	/**
	 * Hex of the UTF-8 bytes read as one unsigned number, left-padded with zeros to at least 40
	 * digits. Example: A is byte 0x41, giving 38 zeros then 41. An encoding error returns null.
	 */
	public String toHex(String arg) {
		String hexa = null;
		try {
			hexa = String.format("%040x", new BigInteger(1,
					arg.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hexa;
	}

	/**
	 * Sends on a new thread so the caller never waits on the socket; with no client it posts
	 * CONNECTION_ERROR.
	 */
	protected void sendMessage(final byte[] message) {
		Thread sendexec = new Thread() {
			public void run() {
				try {
					mTcpClient.sendMessage(message);
				} catch (NullPointerException ex) {

					ex.printStackTrace();
					MPAYApplication.getEventBus().post(new UIResponse(UIResponse.CONNECTION_ERROR, ""));
				}
			}

		};

		sendexec.start();

	}

	/**
	 * Like sendMessage, but a missing client only prints the exception.
	 */
	private void sendAckMessage(final byte[] message) {
		Thread sendexec = new Thread() {

			public void run() {
				try {
					mTcpClient.sendMessage(message);

				} catch (NullPointerException ex) {
					ex.printStackTrace();
				}
			}
		};

		sendexec.start();

	}

	/**
	 * Decides whether a swiped track may be used. A leading service-code digit of 2 marks a chip
	 * card, which is refused with an alert and a new card check while fewer than three fallbacks
	 * have happened; a leading 1 goes to CVV entry.
	 */
	protected void checkSwipeCard(String fullTrack) {

		int length_of_svcode = 3, length_of_expiry = 4;

		if (fullTrack.length() > 1) {
			String split1[] = fullTrack.split("\\^");

			// Track 1 form: the third ^ field starts with 4 expiry digits, then 3 service-code
			// digits. Example: a field starting 2512201 gives service code 201.
			if (split1.length > 2) {

				Log.i("", "split " + split1[2]);
				String serviceCode = split1[2].substring(length_of_expiry,
						length_of_expiry + length_of_svcode);

				if (serviceCode.charAt(0) == '2') {
					if (fallback_counter < 3) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								PaymentProcessing.this);
						alert.setTitle("Message");
						alert.setMessage(MessageParams.RESTRICT_MAG_STRIP);

						alert.setNegativeButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										PaymentProcessing.this.finish();
									}
								});

						alert.show();

						emvSwipeController.checkCard();
					}
				} else if (serviceCode.charAt(0) == '2') {
					String split2[] = fullTrack.split("=");

					if (split2.length > 1) {
						split2[1].substring(length_of_expiry, length_of_svcode);

						if (serviceCode.charAt(0) == '2') {

							if (fallback_counter < 3) {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										PaymentProcessing.this);
								alert.setTitle("Message");
								alert.setMessage(MessageParams.RESTRICT_MAG_STRIP);

								alert.setNegativeButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												PaymentProcessing.this
														.finish();
											}
										});

								alert.show();

								emvSwipeController.checkCard();
							} else {
								prepareTrackTran();
							}

						} else if (serviceCode.charAt(0) == '2') {

							if (fallback_counter < 3) {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										PaymentProcessing.this);
								alert.setTitle("Message");
								alert.setMessage(MessageParams.RESTRICT_MAG_STRIP);

								alert.setNegativeButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												PaymentProcessing.this
														.finish();
											}
										});

								alert.show();

								emvSwipeController.checkCard();
							} else {

								prepareTrackTran();
							}
						}

					} else if (serviceCode.charAt(0) == '1') {
						prepareTrackTran();
					}
				} else if (serviceCode.charAt(0) == '1') {
					prepareTrackTran();
				}
			} else {

				// Track 2 form: the part after = starts with the 4 expiry digits and 3
				// service-code digits. Example: 1234567890123456=2512201 gives 201.
				String split2[] = fullTrack.split("=");

				if (split2.length > 1) {
					String serviceCode = split2[1].substring(length_of_expiry,
							length_of_expiry + length_of_svcode);

					if (serviceCode.charAt(0) == '2') {

						if (fallback_counter < 3) {

							runOnUiThread(new Runnable() {
								public void run() {

									AlertDialog.Builder alert = new AlertDialog.Builder(
											PaymentProcessing.this);
									alert.setTitle("Message");
									alert.setMessage(MessageParams.RESTRICT_MAG_STRIP);

									alert.setNegativeButton(
											"Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											});

									alert.show();

								}
							});

							emvSwipeController.checkCard();
						} else if (!isPinpad) {

							prepareTrackTran();

						}

					} else if (serviceCode.charAt(0) == '2') {

						if (fallback_counter < 3) {

							runOnUiThread(new Runnable() {
								public void run() {

									AlertDialog.Builder alert = new AlertDialog.Builder(
											PaymentProcessing.this);
									alert.setTitle("Message");
									alert.setMessage(MessageParams.RESTRICT_MAG_STRIP);

									alert.setNegativeButton(
											"Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											});

									alert.show();

								}
							});

							emvSwipeController.checkCard();
						} else {
							prepareTrackTran();

						}
					} else {
						prepareTrackTran();
					}
				}
			}

		} else {
			Log.i(TAG, "swipe failed");

		}

	}

	class SendACKMessage extends AsyncTask<byte[], Void, String> {

		@Override
		protected String doInBackground(byte[]... params) {

			mTcpClient.sendMessage(params[0]);

			return null;
		}

	}


	/**
	 * Unregisters from the bus and releases the timer and reader. If the job came from a URL
	 * scheme and was left with back or home, the caller's cancel URL is opened and isUrlScheme
	 * cleared so it is sent only once.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		MPAYApplication.getEventBus().unregister(this);
		if (animationTimer != null) {
			animationTimer.cancel();
		}
		if(Util.currentTranObj!=null){
			Log.i("","on destory with subtype "+Util.currentTranObj.getSubType());
			
		}
		if (emvSwipeController != null) {
			emvSwipeController.stopAudio();
			if (emvSwipeController != null) {
				emvSwipeController.resetEmvSwipeController();
				conHandler.sendEmptyMessage(0);
				emvSwipeController = null;
			}
		}
		
		if(Util.isUrlScheme && backClicked){
			UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
			Uri responseUri = respFormat.sendUrlResponseForCancel(Util.urlSchemeRequest.getXCancel());
			sendResponse(responseUri);
			Util.isUrlScheme = false;
		}
		
	}
	
	/**
	 * Opens the response URI with ACTION_VIEW; if no app handles it, startActivity throws and a
	 * dialog says so.
	 */
	private void sendResponse(Uri responseUri) {
		try {
			Log.i("", responseUri.toString());
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, responseUri);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(sendIntent);

		} catch (Exception e) {
			e.printStackTrace();

			AlertDialog.Builder alert = new AlertDialog.Builder(
					PaymentProcessing.this);
			alert.setTitle("Receiver Not Found");
			alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
			alert.setNegativeButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
			alert.show();
		}

	}

	/**
	 * Callbacks from the reader library. The chip flow runs through power-on, APDU, card-check and
	 * plug events; the empty methods only satisfy the interface.
	 */
	class MyEmvSwipeControllerListener implements
			EmvSwipeController.EmvSwipeControllerListener {

		public void dismissDialog() {
		}

		/**
		 * Acts only while a kernel client exists: it closes everything and asks for a card again.
		 * close() sets emvSwipeController to null, so a new controller is always made here.
		 */
		@Override
		public void onWaitingForCard() {
			if (mTcpClient != null) {
				Log.i(TAG, "waiting for card");
				close();

				if (emvSwipeController == null) {
					emvSwipeController = new EmvSwipeController(
							PaymentProcessing.this,
							new MyEmvSwipeControllerListener());
					emvSwipeController.startAudio();
				}
				emvSwipeController.checkCard();

			}
		}

		@Override
		public void onRequestSetAmount() {
		}

		/**
		 * Maps each reader prompt to a string resource and shows it; a prompt with no match clears
		 * the status line.
		 */
		@Override
		public void onRequestDisplayText(
				EmvSwipeController.DisplayText displayText) {
			String msg = "";
			if (displayText == EmvSwipeController.DisplayText.AMOUNT) {
				msg = getString(R.string.amount);
			} else if (displayText == EmvSwipeController.DisplayText.AMOUNT_OK_OR_NOT) {
				msg = getString(R.string.amount_ok);
			} else if (displayText == EmvSwipeController.DisplayText.APPROVED) {
				msg = getString(R.string.approved);
			} else if (displayText == EmvSwipeController.DisplayText.CALL_YOUR_BANK) {
				msg = getString(R.string.call_your_bank);
			} else if (displayText == EmvSwipeController.DisplayText.CANCEL_OR_ENTER) {
				msg = getString(R.string.cancel_or_enter);
			} else if (displayText == EmvSwipeController.DisplayText.CARD_ERROR) {
				msg = getString(R.string.card_error);
			} else if (displayText == EmvSwipeController.DisplayText.DECLINED) {
				msg = getString(R.string.decline);
			} else if (displayText == EmvSwipeController.DisplayText.ENTER_AMOUNT) {
				msg = getString(R.string.enter_amount);
			} else if (displayText == EmvSwipeController.DisplayText.ENTER_PIN) {
				msg = getString(R.string.enter_pin);
			} else if (displayText == EmvSwipeController.DisplayText.INCORRECT_PIN) {
				msg = getString(R.string.incorrect_pin);
			} else if (displayText == EmvSwipeController.DisplayText.INSERT_CARD) {
				msg = getString(R.string.insert_card);
			} else if (displayText == EmvSwipeController.DisplayText.NOT_ACCEPTED) {
				msg = getString(R.string.not_accepted);
			} else if (displayText == EmvSwipeController.DisplayText.PIN_OK) {
				msg = getString(R.string.pin_ok);
			} else if (displayText == EmvSwipeController.DisplayText.PLEASE_WAIT) {
				msg = getString(R.string.wait);
			} else if (displayText == EmvSwipeController.DisplayText.PROCESSING_ERROR) {
				msg = getString(R.string.processing_error);
			} else if (displayText == EmvSwipeController.DisplayText.REMOVE_CARD) {
				msg = getString(R.string.remove_card);
			} else if (displayText == EmvSwipeController.DisplayText.USE_CHIP_READER) {
				msg = getString(R.string.use_chip_reader);
			} else if (displayText == EmvSwipeController.DisplayText.USE_MAG_STRIPE) {
				msg = getString(R.string.use_mag_stripe);
			} else if (displayText == EmvSwipeController.DisplayText.TRY_AGAIN) {
				msg = getString(R.string.try_again);
			} else if (displayText == EmvSwipeController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE) {
				msg = getString(R.string.refer_payment_device);
			} else if (displayText == EmvSwipeController.DisplayText.TRANSACTION_TERMINATED) {
				msg = getString(R.string.transaction_terminated);
			} else if (displayText == EmvSwipeController.DisplayText.TRY_ANOTHER_INTERFACE) {
				msg = getString(R.string.try_another_interface);
			} else if (displayText == EmvSwipeController.DisplayText.ONLINE_REQUIRED) {
				msg = getString(R.string.online_required);
			} else if (displayText == EmvSwipeController.DisplayText.PROCESSING) {
				msg = getString(R.string.processing);
			} else if (displayText == EmvSwipeController.DisplayText.WELCOME) {
				msg = getString(R.string.welcome);
			} else if (displayText == EmvSwipeController.DisplayText.PRESENT_ONLY_ONE_CARD) {
				msg = getString(R.string.present_one_card);
			} else if (displayText == EmvSwipeController.DisplayText.CAPK_LOADING_FAILED) {
				msg = getString(R.string.capk_failed);
			} else if (displayText == EmvSwipeController.DisplayText.LAST_PIN_TRY) {
				msg = getString(R.string.last_pin_try);
			}
			tvStatus.setText(msg);
		}

		@Override
		public void onRequestClearDisplay() {
			tvStatus.setText("");
		}

		@Override
		public void onRequestAdviceProcess(String msg) {
			tvStatus.setText(getString(R.string.advice_process));
		}

		@Override
		public void onNoDeviceDetected() {
			Log.i("", "no device detected");
		}

		/**
		 * Four errors get their own text; the listed device and input errors are ignored, and
		 * anything else is only logged.
		 */
		@Override
		public void onError(EmvSwipeController.Error errorState) {
			if (errorState == EmvSwipeController.Error.CMD_NOT_AVAILABLE) {
				tvStatus.setText(getString(R.string.command_not_available));
			} else if (errorState == EmvSwipeController.Error.TIMEOUT) {
				tvStatus.setText(getString(R.string.device_no_response));
			} else if (errorState == EmvSwipeController.Error.UNKNOWN) {
				tvStatus.setText(getString(R.string.unknown_error));
			} else if (errorState == EmvSwipeController.Error.CRC_ERROR) {
				tvStatus.setText(getString(R.string.crc_error));
			} else if (errorState != EmvSwipeController.Error.DEVICE_RESET
					&& errorState != EmvSwipeController.Error.DEVICE_BUSY
					&& errorState != EmvSwipeController.Error.INPUT_OUT_OF_RANGE
					&& errorState != EmvSwipeController.Error.INPUT_INVALID_FORMAT
					&& errorState != EmvSwipeController.Error.INPUT_ZERO_VALUES
					&& errorState != EmvSwipeController.Error.INPUT_INVALID
					&& errorState != EmvSwipeController.Error.CASHBACK_NOT_SUPPORTED
					&& errorState != EmvSwipeController.Error.COMM_ERROR) {
				Log.i(TAG, "Other errors");
			}
		}

		@Override
		public void onRequestFinalConfirm() {
		}

		@Override
		public void onReturnPowerOffIccResult(boolean success) {
			Log.i(TAG, "Power off " + success);
		}

		/**
		 * Success keeps the ksn and ATR, marks the job started, drops any old client and connects
		 * to the kernel. Failure counts a fallback: below 3 the failure screen shows Power Up
		 * Failed., and at 3 the reader waits for a swipe. Example: the third failure, or one
		 * failure after two non-chip insertions, moves to swipe.
		 */
		@Override
		public void onReturnPowerOnIccResult(boolean success, String ksn,
				String atr, int atrLength) {
			if (success) {
				PaymentProcessing.this.ksn = ksn;
				atrString = atr;
				atr_length = atrLength;

				startProcessingCardAnimation();
				tvStatus.setText(getString(R.string.proc_processing_card));

				if (mTcpClient != null) {
					mTcpClient.stopClient();
					mTcpClient = null;
				}
				isTranStart = true;

				connecToKernel();

			} else {
				Log.i(TAG, "cannot power up reader");

				strResponseMessage = "Power Up Failed.";
				fallback_counter++;
				if (fallback_counter >= 3) {
					startSwipeCardAnimation();
					emvSwipeController.checkCard();
				} else {
					MPAYApplication.getEventBus().post(
							new UIResponse(UIResponse.DISPLAY_FAILED_RESULT, ""));
				}
			}
		}

		/**
		 * With local decryption the reply is decrypted in handleApduResult; otherwise it goes to
		 * the kernel with its length. A failed exchange ends the job as Card Error.
		 */
		@Override
		public void onReturnApduResult(boolean success, String apdu,
				int apduLength) {
			Log.i(TAG, "return apdu " + success + " apdu " + apdu);
			if (success) {
				if (!isApduEncrypted) {
					handleApduResult(success, apdu, apduLength);
				} else {

					sendRPDUMessage(apdu, apduLength);
				}
			} else {
				close();
				strResponseMessage = "Card Error";
				MPAYApplication.getEventBus().post(
						new UIResponse(UIResponse.DISPLAY_FAILED_RESULT, ""));
			}
		}

		@Override
		public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult result,
				Hashtable<String, String> decodeData) {
			dismissDialog();

			// ICC powers on the chip; NOT_ICC counts a fallback and waits again; a bad swipe waits
			// again.
			if (result == EmvSwipeController.CheckCardResult.NONE) {

			} else if (result == EmvSwipeController.CheckCardResult.ICC) {
				tvStatus.setText(getString(R.string.icc_card_inserted));
				emvSwipeController.powerOnIcc();
			} else if (result == EmvSwipeController.CheckCardResult.NOT_ICC) {
				tvStatus.setText(getString(R.string.card_inserted));
				fallback_counter=fallback_counter+1;
				
				emvSwipeController.checkCard();

			} else if (result == EmvSwipeController.CheckCardResult.BAD_SWIPE) {
				tvStatus.setText(getString(R.string.bad_swipe));
				emvSwipeController.checkCard();
			} else if (result == EmvSwipeController.CheckCardResult.MCR) {
				// A swipe: card data is kept in fields for the track message.
				Log.i(TAG, "card swipe");
				String formatID = decodeData.get("formatID");
				String maskedPAN = decodeData.get("maskedPAN");
				PaymentProcessing.this.maskedPan = maskedPAN;
				String expiryDate = decodeData.get("expiryDate");
				String cardHolderName = decodeData.get("cardholderName");
				trans.setCardName(cardHolderName);
				String ksn = decodeData.get("ksn");
				PaymentProcessing.this.ksn = ksn;
				String serviceCode = decodeData.get("serviceCode");
				String track1Length = decodeData.get("track1Length");
				String track2Length = decodeData.get("track2Length");
				PaymentProcessing.this.track2Length = Integer.parseInt(track2Length);
				String track3Length = decodeData.get("track3Length");
				String encTracks = decodeData.get("encTracks");
				String encTrack1 = decodeData.get("encTrack1");
				String encTrack2 = decodeData.get("encTrack2");
				PaymentProcessing.this.encTrack2 = encTrack2;
				String encTrack3 = decodeData.get("encTrack3");
				String partialTrack = decodeData.get("partialTrack");

				String content = getString(R.string.card_swiped);

				// With local decryption track 2 is decrypted with the data key, cut to
				// track2Length bytes, stripped of its first character and of everything from the
				// first f, and each d becomes =. Example: b1234567890123456d2512201f00 becomes
				// 1234567890123456=2512201.
				if (!isApduEncrypted) {
					String key = DUKPTServer.GetDataKey(ksn,
							"0123456789ABCDEFFEDCBA9876543210");
					decryptedTrack2 = TripleDES.decrypt_CBC(encTrack2, key);
					decryptedTrack2 = decryptedTrack2.substring(0,
							PaymentProcessing.this.track2Length * 2);
					decryptedTrack2 = decryptedTrack2.substring(1,
							decryptedTrack2.indexOf("f")).replace("d", "=");
				}
				// A service code starting with 2 or 6 marks a chip card: below three fallbacks the
				// user is told and the reader waits again; otherwise, and for any other code, the
				// screen moves to CVV entry.
				if (serviceCode.charAt(0) == '2'
						|| serviceCode.charAt(0) == '6') {
					if (fallback_counter < 3) {
						runOnUiThread(new Runnable() {
							public void run() {

								AlertDialog.Builder alert = new AlertDialog.Builder(
										PaymentProcessing.this);
								alert.setTitle("Message");
								alert.setMessage(MessageParams.RESTRICT_MAG_STRIP);

								alert.setNegativeButton(
										"Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										});

								alert.show();

							}
						});

						emvSwipeController.checkCard();
					} else {

						prepareTrackTran();

					}

				} else {
					prepareTrackTran();
				}

			} else if (result == EmvSwipeController.CheckCardResult.NO_RESPONSE) {
				tvStatus.setText(getString(R.string.card_no_response));
			} else if (result == EmvSwipeController.CheckCardResult.TRACK2_ONLY) {
				String formatID = decodeData.get("formatID");
				String maskedPAN = decodeData.get("maskedPAN");
				String expiryDate = decodeData.get("expiryDate");
				String cardHolderName = decodeData.get("cardholderName");
				String ksn = decodeData.get("ksn");
				String serviceCode = decodeData.get("serviceCode");
				String track1Length = decodeData.get("track1Length");
				String track2Length = decodeData.get("track2Length");
				String track3Length = decodeData.get("track3Length");
				String encTracks = decodeData.get("encTracks");
				String encTrack1 = decodeData.get("encTrack1");
				String encTrack2 = decodeData.get("encTrack2");
				String encTrack3 = decodeData.get("encTrack3");
				String partialTrack = decodeData.get("partialTrack");
				String content = getString(R.string.card_swiped_track2_only);
				content += getString(R.string.format_id) + " " + formatID + "\n";
				content += getString(R.string.masked_pan) + " " + maskedPAN + "\n";
				content += getString(R.string.expiry_date) + " " + expiryDate + "\n";
				content += getString(R.string.cardholder_name) + " " + cardHolderName + "\n";
				content += getString(R.string.ksn) + " " + ksn + "\n";
				content += getString(R.string.service_code) + " " + serviceCode + "\n";
				content += getString(R.string.track_1_length) + " " + track1Length + "\n";
				content += getString(R.string.track_2_length) + " " + track2Length + "\n";
				content += getString(R.string.track_3_length) + " " + track3Length + "\n";
				content += getString(R.string.encrypted_tracks) + " " + encTracks + "\n";
				content += getString(R.string.encrypted_track_1) + " " + encTrack1 + "\n";
				content += getString(R.string.encrypted_track_2) + " " + encTrack2 + "\n";
				content += getString(R.string.encrypted_track_3) + " " + encTrack3 + "\n";
				content += getString(R.string.partial_track) + " " + partialTrack + "\n";
			} else if (result == EmvSwipeController.CheckCardResult.NFC_TRACK2) {
				String formatID = decodeData.get("formatID");
				String maskedPAN = decodeData.get("maskedPAN");
				String expiryDate = decodeData.get("expiryDate");
				String cardHolderName = decodeData.get("cardholderName");
				String ksn = decodeData.get("ksn");
				String serviceCode = decodeData.get("serviceCode");
				String track1Length = decodeData.get("track1Length");
				String track2Length = decodeData.get("track2Length");
				String track3Length = decodeData.get("track3Length");
				String encTracks = decodeData.get("encTracks");
				String encTrack1 = decodeData.get("encTrack1");
				String encTrack2 = decodeData.get("encTrack2");
				String encTrack3 = decodeData.get("encTrack3");
				String partialTrack = decodeData.get("partialTrack");
				String content = getString(R.string.nfc_track2);
				content += getString(R.string.format_id) + " " + formatID + "\n";
				content += getString(R.string.masked_pan) + " " + maskedPAN + "\n";
				content += getString(R.string.expiry_date) + " " + expiryDate + "\n";
				content += getString(R.string.cardholder_name) + " " + cardHolderName + "\n";
				content += getString(R.string.ksn) + " " + ksn + "\n";
				content += getString(R.string.service_code) + " " + serviceCode + "\n";
				content += getString(R.string.track_1_length) + " " + track1Length + "\n";
				content += getString(R.string.track_2_length) + " " + track2Length + "\n";
				content += getString(R.string.track_3_length) + " " + track3Length + "\n";
				content += getString(R.string.encrypted_tracks) + " " + encTracks + "\n";
				content += getString(R.string.encrypted_track_1) + " " + encTrack1 + "\n";
				content += getString(R.string.encrypted_track_2) + " " + encTrack2 + "\n";
				content += getString(R.string.encrypted_track_3) + " " + encTrack3 + "\n";
				content += getString(R.string.partial_track) + " " + partialTrack + "\n";
			} else if (result == EmvSwipeController.CheckCardResult.USE_ICC_CARD) {
				tvStatus.setText(getString(R.string.use_icc_card));
			}
		}

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> decodeData) {
			String isSupportedTrack1 = decodeData.get("isSupportedTrack1") == null ? ""
					: decodeData.get("isSupportedTrack1");
			String isSupportedTrack2 = decodeData.get("isSupportedTrack2") == null ? ""
					: decodeData.get("isSupportedTrack2");
			String isSupportedTrack3 = decodeData.get("isSupportedTrack3") == null ? ""
					: decodeData.get("isSupportedTrack3");
			String bootloaderVersion = decodeData.get("bootloaderVersion") == null ? ""
					: decodeData.get("bootloaderVersion");
			String firmwareVersion = decodeData.get("firmwareVersion") == null ? ""
					: decodeData.get("firmwareVersion");
			String isUsbConnected = decodeData.get("isUsbConnected") == null ? ""
					: decodeData.get("isUsbConnected");
			String isCharging = decodeData.get("isCharging") == null ? ""
					: decodeData.get("isCharging");
			String batteryLevel = decodeData.get("batteryLevel") == null ? ""
					: decodeData.get("batteryLevel");
			String hardwareVersion = decodeData.get("hardwareVersion") == null ? ""
					: decodeData.get("hardwareVersion");
			Log.i("", "Battery Level " + batteryLevel);
			String content = "";
			content += getString(R.string.bootloader_version)
					+ bootloaderVersion + "\n";
			content += getString(R.string.firmware_version) + firmwareVersion
					+ "\n";
			content += getString(R.string.usb) + isUsbConnected + "\n";
			content += getString(R.string.charge) + isCharging + "\n";
			content += getString(R.string.battery_level) + batteryLevel + "\n";
			content += getString(R.string.hardware_version) + hardwareVersion
					+ "\n";
			content += getString(R.string.track_1_supported) + isSupportedTrack1
					+ "\n";
			content += getString(R.string.track_2_supported) + isSupportedTrack2
					+ "\n";
			content += getString(R.string.track_3_supported) + isSupportedTrack3
					+ "\n";
		}

		/**
		 * The ATR goes to the atr field used by buildTranMessage, and the EMV key serial number
		 * replaces ksn; missing keys become empty strings.
		 */
		@Override
		public void onReturnKsn(Hashtable<String, String> ksns) {
			String pinKsn = ksns.get("pinKsn") == null ? "" : ksns.get("pinKsn");
			String trackKsn = ksns.get("trackKsn") == null ? "" : ksns
					.get("trackKsn");
			String emvKsn = ksns.get("emvKsn") == null ? "" : ksns.get("emvKsn");
			String uid = ksns.get("uid") == null ? "" : ksns.get("uid");
			atr = ksns.get("atr") == null ? "" : ksns.get("atr");
			String content = "";
			content += getString(R.string.pin_ksn) + pinKsn + "\n";
			content += getString(R.string.track_ksn) + trackKsn + "\n";
			content += getString(R.string.emv_ksn) + emvKsn + "\n";
			content += getString(R.string.uid) + uid + "\n";
			content += getString(R.string.atr) + atr + "\n";

			ksn = emvKsn;
			Log.i("", "uid is " + uid);
		}

		@Override
		public void onReturnEmvCardDataResult(boolean success,
				String result) {
		}

		@Override
		public void onRequestSelectApplication(ArrayList<String> appList) {
		}

		@Override
		public void onReturnPowerOffNfcResult(boolean success) {
		}

		@Override
		public void onReturnPowerOnNfcResult(boolean success, String atr,
				int atrLength) {
		}

		@Override
		public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult result, String atr) {
		}

		@Override
		public void onReturnBatchData(String tlv) {
			String content = getString(R.string.batch_data);
			content += tlv;
		}

		@Override
		public void onReturnTransactionLog(String tlv) {
			String content = getString(R.string.transaction_log);
			content += tlv;
		}

		@Override
		public void onReturnReversalData(String tlv) {
			String content = getString(R.string.reversal_data);
			content += tlv;
		}

		@Override
		public void onReturnTransactionResult(EmvSwipeController.TransactionResult result) {
			if (result == EmvSwipeController.TransactionResult.APPROVED) {

			} else if (result == EmvSwipeController.TransactionResult.TERMINATED) {
				getString(R.string.transaction_terminated);
			} else if (result == EmvSwipeController.TransactionResult.DECLINED) {
				getString(R.string.transaction_declined);
			} else if (result == EmvSwipeController.TransactionResult.CANCEL) {
				getString(R.string.transaction_cancel);
			} else if (result == EmvSwipeController.TransactionResult.CAPK_FAIL) {
				getString(R.string.transaction_capk_fail);
			} else if (result == EmvSwipeController.TransactionResult.NOT_ICC) {
				getString(R.string.transaction_not_icc);
			} else if (result == EmvSwipeController.TransactionResult.DEVICE_ERROR) {
				getString(R.string.transaction_device_error);
			} else if (result == EmvSwipeController.TransactionResult.CARD_NOT_SUPPORTED) {
				getString(R.string.card_not_supported);
			} else if (result == EmvSwipeController.TransactionResult.MISSING_MANDATORY_DATA) {
				getString(R.string.missing_mandatory_data);
			} else if (result == EmvSwipeController.TransactionResult.INVALID_ICC_DATA) {
				getString(R.string.invalid_icc_data);
			}
		}

		/**
		 * A newly plugged reader gets a session and a chip power-on if none exists, then a card
		 * check and the insert-card prompt.
		 */
		@Override
		public void onDevicePlugged() { 
			if (emvSwipeController == null) {
				emvSwipeController = new EmvSwipeController(
						PaymentProcessing.this,
						new MyEmvSwipeControllerListener());
				emvSwipeController.startAudio();
				emvSwipeController.powerOnIcc();
			}

			emvSwipeController.checkCard();
			MPAYApplication.getEventBus().post(
					new UIResponse(UIResponse.INSERT_CARD,
							"Insert card to charge."));

		}

		/**
		 * Unplugging before power-on only prompts for the reader; unplugging during a started job
		 * closes everything and ends it as a failure.
		 */
		@Override
		public void onDeviceUnplugged() {
			Log.i("", "device unplugged");
			if (!isTranStart) {

				MPAYApplication.getEventBus().post(
						new UIResponse(UIResponse.INSERT_READER,
								"Insert reader."));
			} else {
				isTranStart = false;

				close();

				strResponseMessage = getString(R.string.device_unplugged);
				MPAYApplication.getEventBus().post(
						new UIResponse(UIResponse.DISPLAY_FAILED_RESULT, ""));
			}
		}

		@Override
		public void onRequestPinEntry() {
		}

		@Override
		public void onPowerDown() {
		}

		@Override
		public void onDeviceHere(boolean isConnected) {

		}

		@Override
		public void onReturnApduResultWithPkcs7Padding(boolean success,
				String apdu) {
		}

		@Override
		public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus status) {
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
		}

		@Override
		public void onRequestVerifyID(String tlv) {
		}

		@Override
		public void onRequestReferProcess(String pan) {
		}

		@Override
		public void onRequestCheckServerConnectivity() {
		}

		@Override
		public void onReturnEncryptPinResult(String encryptedPin, String pinKsn) {
		}

		@Override
		public void onReturnCancelCheckCardResult(boolean isSuccess) {
		}

		@Override
		public void onReturnEncryptDataResult(String encryptedData, String dataKsn) {
		}

		@Override
		public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus status, String data,
				int dataLength) {
		}

		@Override
		public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus status,
				String value) {
		}

		@Override
		public void onReturnSetConfigResult(boolean isSuccess) {
		}

		@Override
		public void onReturnTransactionResult(EmvSwipeController.TransactionResult result,
				Hashtable<String, String> data) {
		}

		/**
		 * Sends local time as 12 digits, two-digit year through seconds, as the reader asked.
		 */
		@Override
		public void onRequestTerminalTime() {
			String terminalTime = new SimpleDateFormat("yyMMddHHmmss")
					.format(Calendar.getInstance().getTime());
			emvSwipeController.sendTerminalTime(terminalTime);

			tvStatus.setText(getString(R.string.request_terminal_time) + " "
					+ terminalTime);
		}

		/**
		 * Replaces the shared alert builder and shows a low or critically low battery warning.
		 */
		@Override
		public void onBatteryLow(EmvSwipeController.BatteryStatus status) {
			alert = new AlertDialog.Builder(PaymentProcessing.this);
			if (status == EmvSwipeController.BatteryStatus.LOW) {
				alert.setMessage(getString(R.string.battery_low));
			} else if (status == EmvSwipeController.BatteryStatus.CRITICALLY_LOW) {
				alert.setMessage(getString(R.string.battery_critically_low));
			}

			alert.setNegativeButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			alert.show();
		}

		@Override
		public void onReturnAutoConfigResult(boolean isDefaultAid,
				String aidAutoSelect) {
		}

		@Override
		public void onReturnEmvCardNumber(String cardNumber) {
		}

		@Override
		public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> apdus) {
		}

		@Override
		public void onReturnViposExchangeApduResult(String apdu) {
		}

	}

}
