package mpay.apps.mbbors;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.HashMap;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.kernel.KernelDriver;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaysdk.core.MessageParams;
import mpay.apps.mpaysdk.core.RequestBuilder;
import mpay.apps.socket.TCPClient;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;

public class MBBORSProcessing extends Activity implements View.OnClickListener
{
	/**
	 * Holds the host-supplied failure text shown by the failure screens. When the bank gives no
	 * status info, it falls back to the MPAY-INFO entry.
	 */
	private static final String TAG = MBBORSProcessing.class.getName();

	protected String strResponseMessage = "";


	private boolean isCardCheck;
	private boolean isPayStart;
	private boolean PayFirstGenACResponse;
	private boolean isPayAuth;
	private boolean isVoid;
	private boolean balanceInquiry;


	private boolean isConnect;
	private boolean isCardRemove;
	private LinearLayout TranxSummary;

	private ImageView statusIV;
	private AnimationDrawable statusAD;
	private TextView statusTV, amountTV;
	private Button btnStartPay;

	private String hexAmount;
	private boolean isReversalMade;
	private boolean isVoidMade;


	protected KernelDriver driver;
	private String xacAmountString;
	private String ksn;
	private boolean isApduEncrypted;
	private TCPClient mTcpClient;

	private String tranType;
	private int configRetries = 0;
	private String configIP;
	private String configPort;
	private HashMap<String, String> hashMapConfirm;

	private int reversal_counter;
	private MasterTrans tranToReverse;
	private MasterTrans trans;
	/**
	 * Defaults to 2. A validate reply whose optInOut is neither empty, "In" nor "Out" leaves this
	 * value unchanged.
	 */
	private int appSelection = 2;

	private double mpayAmountOther;
	private double mpayCashBack;
	private String keyslot = "59";

	/**
	 * Runs on a worker thread because it makes a network call. If no validate URL is configured,
	 * nothing happens and the transaction never begins.
	 */
	private void initValidateChecking() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String urlString = new CustomUrl(getApplicationContext())
						.getWebServiceUrl(CustomUrl.customUrlLinkName.validateConnectURL);
				Log.i(TAG, "URL is " + urlString);

				boolean Cond = (urlString != null) && (urlString.length() > 0);

				if (Cond) {
					// Assumes at least one merchant row is stored; it reads only the first one.
					Merchant md = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);
					String ANDROID_ID = Settings.System.getString(getContentResolver(), "android_id");

					HashMap<String, String> result = WebServiceManager.validateRequest(
							ANDROID_ID, ksn, Util.gpsCoordinates, urlString, md.getTerminalId(), tranType);

					boolean validateResult = Boolean.valueOf(result.get("validateCheck"));
					String valueCheck = result.get("errorDesc");

					String optFlow = result.get("optInOut");
					Log.i(TAG, "optFlow: " + optFlow);
					// A missing optInOut is treated like an empty one, so the checks below never
					// see null.
					if (optFlow == null)
						optFlow = "";

					if (validateResult) {
						// The validate call can succeed and still return an error description. In
						// that case APDUs are sent unencrypted.
						if (valueCheck != null && valueCheck.length() > 0) {
							Log.i("PinpadProcessing", "validate true, but error desc not empty " + result.get("errorDesc"));
							isApduEncrypted = false;
						} else {
							Log.i("PinpadProcessing", "error desc is empty");
							isApduEncrypted = true;
						}

						// opt-in / opt-out decides the application selection
						if (optFlow.length() == 0) {
							if (Util.isDemo)
								appSelection = 1;
							else
								transactionFailed("Invalid Configuration Setting");
						} else if (optFlow.equalsIgnoreCase("In"))
							appSelection = 1;
						else if (optFlow.equalsIgnoreCase("Out"))
							appSelection = 2;

						beginTransaction();
					} else {
						String strResponseMessage;
						if (result.get("errorDesc") != null)
							strResponseMessage = result.get("errorDesc");
						else
							strResponseMessage = "MPay Host Error";

						transactionFailed(strResponseMessage);
					}
				}
			}
		});

		t.start();
	}

	private void cardChecking() {
		isCardCheck = true;

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				statusTV.setText("Insert Card");
				startInsertCardAnimation();
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {
				VngCmd cmd;

				cmd = new VngCmd();
				// The amount text is sent as one run of hex digits followed by a space. For
				// example, "1.00" becomes "312e3030 ".
				cmd.AddData(Utility.hex2Byte("44 50 30 1A " + String.format("%x ", new BigInteger(1,
						xacAmountString.getBytes())) + "1C 49 4e 53 45 52 54 20 43 41 52 44"));
				// Both commands run in order on the same thread, each with a 3000 ms timeout, so
				// the second is sent only after the first exchange returns.
				exchangeVngCmd(cmd, 3000);

				cmd.Clear();
				cmd.AddData(Utility.hex2Byte("41 52 1e 00 04 00 01 00 3C"));
				exchangeVngCmd(cmd, 3000);
			}
		}).start();
	}

	private void payStart() {
		isPayStart = true;

		new Thread(new Runnable() {

			@Override
			public void run() {

				VngCmd req;
				req = new VngCmd();
				// The 9F 03 value carries the cashback when it is positive, otherwise
				// mpayAmountOther. Subtype "32" takes precedence over cashback when choosing the
				// 9C byte.
				req.AddData(Utility.hex2Byte(
						"59 4D 1E 00 27 51 43 00 00 00 21 9F 02 06 " + hexAmount + "9F 03 06" +
								((mpayCashBack > 0) ? Utility.double2Hex(mpayCashBack) : Utility.double2Hex(mpayAmountOther)) + "9C 01 " + (trans.getSubType().equalsIgnoreCase("32")? "20":((mpayCashBack > 0) ?"09":"00")) +" DF 46 02 00 "+  ((mpayCashBack > 0) ?"08":"02")+" DF 41 04 4F 50 5F 20"
				));
				exchangeVngCmd(req, 3000);
			}
		}).start();
	}

	private void PayAuth() {
		isPayAuth = true;

		new Thread(new Runnable() {

			@Override
			public void run() {

				VngCmd req;

				Log.i(TAG, "KM5 - Sync DUKPT KSN");
				req = new VngCmd();
				req.Clear();
				// keyslot is spliced in as hex text, so it must already be a single hex byte such
				// as "59".
				req.AddData(Utility.hex2Byte("4B 4D 35 " + keyslot + " " +
						"30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30"));
				exchangeVngCmd(req, 3000);

				Log.i(TAG, "payauth");
				// The same command object is reused, so it must be cleared before each new
				// payload.
				req.Clear();
				req.AddData(Utility.hex2Byte("59 4D 1E 00 06 52 43 00 00 00 00"));
				exchangeVngCmd(req, 3000);

			}
		}).start();

	}

	private void connecToKernel() {
		Log.i(TAG, "connectokernel");
		if (configIP == null || configPort == null || configIP.isEmpty() || configPort.isEmpty()) {
			// Post-increment means calls seen with counters 0, 1 and 2 request a new config. The
			// fourth call without a config fails the transaction.
			if (configRetries++ >= 3) {
				Log.i(TAG, "Config Request Retries Exceeded.");
				transactionFailed("CONFIG RETRIES EXCEEDED");
			} else {
				Log.i(TAG, "No Config. Requesting New Config. " + configRetries);
				IONConfigIPPortRequest();
			}
		} else {
			Log.i(TAG, "Config Setup Complete. IP = " + configIP + ", Port = " + configPort);

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// run() is called directly, so the client runs on this worker thread rather
					// than on one of its own.
					mTcpClient = new TCPClient(
							new TCPClient.OnMessageReceived() {
								@Override
								public void messageReceived(String message, byte[] temp) {
									Log.i(TAG, "gateway message: " + message);

									// Drops the first three characters of every gateway message. A
									// message shorter than three characters throws
									// StringIndexOutOfBoundsException.
									String s = message.substring(3);
									// Branch order matters: a reversal marker wins over any
									// pending flag. After that, the first set flag in this chain
									// claims the message. Each flag is cleared before its reply is
									// handled, so a later message falls through to the next
									// branch.
									if (s.equals("reversal")) {
										Log.i(TAG, "call reversal - bypass");
										buildReversalMessage();
									} else if (isReversalMade) {
										Log.i(TAG, "Reversal response");

										driver = new KernelDriver(getApplicationContext());
										tranToReverse = driver.parseMessage(s, MessageParams.MPAY, 0, tranToReverse);

										isReversalMade = false;

										// A "00" reversal reply is stored locally as "RR", so "RR"
										// marks a completed reversal in the master table.
										if (tranToReverse.getResponseCode().equals("00")) {
											tranToReverse.setResponseCode("RR");
											new MasterTrans(getApplicationContext()).updateMasterTransData(tranToReverse);
											hashMapConfirm = ParseConfirmMessage(tranToReverse);
											RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);

											requestBuilder.setPosEntryMode("emvconfirm");
											requestBuilder.isAPDUEncrypted(true);
											String DE62MSG = requestBuilder.buildMessage();
											byte[] requestMessage = requestBuilder.buildEncRequestHeader(DE62MSG, (short) DE62MSG.length(), "");
											sendMessage(requestMessage);

											// In background reversal mode there is no screen to
											// update. The flag is reset so only this one reversal
											// is handled that way.
											if (!Util.isBackgroudReversalMode) {
												if (!isConnect && !isVoid)
													ProcessSuccess();
												else
													MBBORSProcessing.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															new Handler().postDelayed(new Runnable() {

																@Override
																public void run() {

																	close();
																	connecToKernel();
																}
															}, 3000);
														}
													});

											} else Util.isBackgroudReversalMode = false;
										} else if (tranToReverse.getResponseCode().equals("RR")) {
											new MasterTrans(getApplicationContext()).updateMasterTransData(tranToReverse);

											hashMapConfirm = ParseConfirmMessage(tranToReverse);
											RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
											requestBuilder.setPosEntryMode("emvconfirm");

											String DE62MSG = requestBuilder.buildMessage();
											byte[] requestMessage = requestBuilder.buildEncRequestHeader(DE62MSG, (short) DE62MSG.length(), "");
											sendMessage(requestMessage);

											if (!Util.isBackgroudReversalMode) {
												if (!isConnect && !isVoid)
													ProcessSuccess();
												else
													MBBORSProcessing.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															new Handler().postDelayed(new Runnable() {

																@Override
																public void run() {
																	close();
																	connecToKernel();
																}
															}, 3000);
														}
													});
											} else Util.isBackgroudReversalMode = false;

										} else {
											hashMapConfirm = ParseConfirmMessage(tranToReverse);
											RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
											requestBuilder.setPosEntryMode("emvconfirm");

											String DE62MSG = requestBuilder.buildMessage();
											byte[] requestMessage = requestBuilder.buildEncRequestHeader(DE62MSG, (short) DE62MSG.length(), "");
											sendMessage(requestMessage);

											// After more than 3 attempts the reversal is given up
											// and recorded as "RR" anyway, so it is not retried
											// again.
											if (reversal_counter > 3) {
												tranToReverse.setResponseCode("RR");
												new MasterTrans(getApplicationContext()).updateMasterTransData(tranToReverse);
												if (!Util.isBackgroudReversalMode) {
													if (!isConnect && !isVoid)
														ProcessSuccess();
													else
														MBBORSProcessing.this.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																new Handler().postDelayed(new Runnable() {

																	@Override
																	public void run() {
																		close();
																		connecToKernel();
																	}
																}, 3000);
															}
														});
												} else Util.isBackgroudReversalMode = false;
											} else if (!Util.isBackgroudReversalMode) {
												MBBORSProcessing.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														new Handler().postDelayed(new Runnable() {

															@Override
															public void run() {
																close();
																connecToKernel();
															}
														}, 3000);
													}
												});
											} else prepareReversalMessage(tranToReverse.getTraceNo());
										}
									} else if (balanceInquiry) {
										balanceInquiry = false;

										driver = new KernelDriver(getApplicationContext());
										trans = driver.parseMessage(s, MessageParams.MPAY, 0, trans);

										if (trans.getResponseCode().equals("00")) {
											new Thread(new Runnable() {

												@Override
												public void run() {
													// View changes must run on the UI thread. Here only
													// the UI work is handed off, and the device commands
													// below continue on the socket thread.
													MBBORSProcessing.this.runOnUiThread(new Thread(new Runnable() {

														@Override
														public void run() {
															statusTV.setBackgroundResource(0);
															statusTV.setVisibility(View.GONE);
															setupTranxSummary();

															statusAD.stop();
															amountTV.setBackgroundResource(0);
															amountTV.setVisibility(View.GONE);
															statusIV.setVisibility(View.GONE);

															btnStartPay.setText("CONTINUE");
															btnStartPay.setVisibility(View.VISIBLE);

															TranxSummary.setVisibility(View.VISIBLE);
														}
													}));
												}
											}).start();

											VngCmd rsp = new VngCmd();
											rsp.AddData(Utility.hex2Byte(
													"59 4D 1E 00 06 55 43 00 00 00 " +
															"00"));
											exchangeVngCmd(rsp, 3000);
											rsp.Clear();
											rsp.AddData(Utility.hex2Byte(
													"44 50 30 1a 43 68 65 63 6b 65 64 1c 52 65 6d 6f 76 65 20 43 61 72 64 0d 0a"));
											exchangeVngCmd(rsp, 3000);
											// Set before QM01 is sent.
											isCardRemove = true;
											exchangeVngCmd(new VngCmd("QM01"), 3000);
										} else {
											strResponseMessage = (trans.getBankStatusInfo() != null) ? trans.getBankStatusInfo() : Util.hashData.get("MPAY-INFO");

											TranFailed();
										}
									} else if(PayFirstGenACResponse){
										PayFirstGenACResponse = false;

										driver = new KernelDriver(getApplicationContext());
										trans = driver.parseMessage(s, MessageParams.MPAY, 0, trans);

										PaySecGenAC();
									}else if (isVoidMade) {
										Log.i(TAG, "Void response");

										driver = new KernelDriver(getApplicationContext());
										trans = driver.parseMessage(s, MessageParams.MPAY, 0, trans);

										isVoidMade = false;

										// "VS" is accepted as a successful void, the same as "00".
										if (trans.getResponseCode().equals("00") || trans.getResponseCode().equals("VS")) {
											// The original sale is found by origin id, app label
											// and merchant id and marked "VS". Both rows are then
											// updated.
											MasterTrans saleTran=new MasterTrans(getApplicationContext()).getMasterTransWithSpecialParam(trans.getOriginId(),trans.getAppLabel(),trans.getMerchantId());
											saleTran.setResponseCode("VS");
											new MasterTrans(getApplicationContext()).updateMasterTransData(saleTran);
											new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

											hashMapConfirm = ParseConfirmMessage(trans);
											RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
											requestBuilder.setPosEntryMode("mbborsconfirm");
											ProcessSuccess();

											String DE62MSG = requestBuilder.buildMessage();
											byte[] requestMessage = requestBuilder.buildEncRequestHeader(DE62MSG, (short) DE62MSG.length(), "");
											sendMessage(requestMessage);

											Util.transToUpload = trans;
											MBBORSProcessing.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													new Handler().postDelayed(new Runnable() {
														@Override
														public void run() {
														}
													}, 1500);
												}
											});

										} else {
											new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

											strResponseMessage = (trans.getBankStatusInfo() != null) ? trans.getBankStatusInfo() : Util.hashData.get("MPAY-INFO");
											if (trans.getResponseCode().equals("VV"))
												strResponseMessage = "RECORD SETTLED / NOT FOUND";

											ProcessFailed();

											hashMapConfirm = ParseConfirmMessage(trans);
											RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
											requestBuilder.setPosEntryMode("emvconfirm");
											requestBuilder.isAPDUEncrypted(true);

											String DE62MSG = requestBuilder.buildMessage();
											byte[] requestMessage = requestBuilder.buildEncRequestHeader(DE62MSG, (short) DE62MSG.length(), "");
											sendMessage(requestMessage);

											Util.transToUpload = trans;
											MBBORSProcessing.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													new Handler().postDelayed(new Runnable() {
														@Override
														public void run() {
														}
													}, 1500);
												}
											});
										}
									}
								}
							},
							configIP,
							configPort,
							getApplicationContext()
					);

					mTcpClient.run();
				}
			});

			thread.start();
		}
	}


}
