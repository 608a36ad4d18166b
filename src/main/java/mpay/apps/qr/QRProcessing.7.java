package mpay.apps.qr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.util.ArrayList;
import mpay.apps.mpaybalance.MpayProcessing;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.pinpad.PinPadProcessing;
import mpay.apps.scanner.WizarPosScanner;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;

/**
 * Obtains a QR code from the WizarPOS built-in scanner, the ZXing camera scanner or manual entry,
 * then routes it. Codes containing an MPay keyword go to MpayProcessing. Profile "10" codes go to
 * PinPadProcessing for a stored transaction. Everything else goes to the ION requests, or to the
 * offline demo.
 */
public class QRProcessing extends Activity {

    private static final String TAG = QRProcessing.class.getName();

    // Handles which scanner was used
    private boolean isBypassWizarPos = false;
    private boolean isMPayProcessing = false;

    // Request Params
    private String scanResult = null;
    private String paymentProfileID = null;

    private boolean isQRIDRequired = false;
    private boolean isRetrieveOrigin = false;
    private boolean isCancelTran = false;
    private boolean isRefundTran = false;
    private boolean isMPAYVoucher = false;

    private MasterTrans currentTransaction;
    private ProgressDialog mProgressDialog;

    /**
     * Used only on the profile "10" path to build Util.gpsCoordinates.
     */
    private double lat;
    private double lng;

    /**
     * Called again from every retry prompt. A non-null scanResult skips scanning and goes straight
     * to processing.
     */
    private void startScanningCode() {
        //A result is already available, process it
        if (this.scanResult != null) {

            //Retrieving the origin transaction
            if (this.isRetrieveOrigin) {
                // The flag is cleared before use, so only one scan is taken as the origin.
                // setOriginId needs currentTransaction to be set beforehand for cancel and refund.
                this.isRetrieveOrigin = false;
                if (isCancelTran || isRefundTran) {
                    currentTransaction.setOriginId(this.scanResult);
                }
            }

            //If its a demo, bypass
            if (Util.isDemo) {
                // Demo mode skips startContactingQRProcess and all ION requests.
                QROfflineDemo();
            } else {

                //Starting the contacting QR Process
                startContactingQRProcess();

                // With isQRIDRequired set, the payment profile is fetched first, and cancel or
                // validate is not sent from here.
                if (this.isQRIDRequired) {
                    IONGetPaymentProfile();
                } else {
                    // If its a cancel transaction
                    if (isCancelTran)
                        IONCancelRequest();
                    else
                        IONValidateRequest();
                }
            }
            //Using the WizarPOS built-in scanner
        } else if (Util.isWizarPOSTerminal && !isBypassWizarPos) {
            //Calling the wizar pos scanner
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // The progress dialog is dismissed first and the scanner opens 100 ms later. The scan
            // result comes back synchronously from getQRScanResult.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Bring up the popup window
                    WizarPosScanner.ScanObject scanObject;
                    //Display MPAYVoucher text for MPAYVoucher process
                    if (isMPAYVoucher) {
                        scanObject = Util.wizarScanner.getQRScanResult("Scan MPayVoucher QR to Redeem");
                    } else {
                        scanObject = Util.wizarScanner.getQRScanResult("Scan QR Code Within the Frame");
                    }

                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                    }
                    // The text is stored in the field because the no-argument overload reads it
                    // from there.
                    if (scanObject.getScanResult() == WizarPosScanner.ScanStatusCode.SUCCESS) {
                        scanResult = scanObject.getTextResult();
                        scanResultProcessing();
                    } else if (scanObject.getScanResult() == WizarPosScanner.ScanStatusCode.DENIED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                                alert.setCancelable(true);
                                alert.setMessage("Do you want to cancel the scan?");
                                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // finish() only schedules closing, so clearAndExit still
                                        // runs after it.
                                        finish();
                                        clearAndExit();
                                        Log.i(TAG, "onClick: jalan sini kah 2");
                                    }
                                });
                                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.i(TAG, "onClick: jalan sini kah 3");
                                        startScanningCode();
                                    }
                                });
                                alert.show();
                            }
                        });
                    } else if (scanObject.getScanResult() == WizarPosScanner.ScanStatusCode.UNKNOWN) {
                        Log.i(TAG, "Bypassing WZ Scanner");
                        // From now on startScanningCode skips the WizarPOS branch and opens ZXing,
                        // because scanResult is still null here. The flag is never cleared in this
                        // class.
                        isBypassWizarPos = true;
                        startScanningCode();
                    } else if (scanObject.getScanResult() == WizarPosScanner.ScanStatusCode.ERROR) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                                // Not cancelable, so the user must choose either to retry or to
                                // close.
                                alert.setCancelable(false);
                                alert.setMessage("Error occurred while scanning. Do you want to try again?");
                                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startScanningCode();
                                    }
                                });
                                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                alert.show();
                            }
                        });
                    }

                }
            }, 100);
        } else {
            //Using ZXing scanner
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            integrator.setPrompt("Scan QR Here");
            integrator.setCameraId(0); // Set default to rear camera
            integrator.setBeepEnabled(false);
            integrator.setOrientationLocked(true);
            // The result arrives in onActivityResult.
            integrator.initiateScan();
        }
    }

    /**
     * Manual entry path. An empty entry gives "" rather than null, so it is processed as a code
     * and never reaches the "Scan cancelled" prompt.
     */
    public void barCodeScanner() {
        //Bring up the popup window
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Input QR Code");

        //Input box
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        //Click positive button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scanResult = input.getText().toString();
                scanResultProcessing(scanResult);
            }
        });

        //Click negative button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Dismiss the dialog
                dialog.cancel();
                // Cancel closes the activity directly without offering a rescan.
                finish();
            }
        });

        //Show the dialog
        builder.show();
    }

    public void scanResultProcessing(String scanResult) {
        if (scanResult != null) {
            Log.i(TAG, "WZ Scan Data: " + scanResult);
            // Matches are case-sensitive substrings found anywhere in the text, and they are
            // checked before any ';' split.
            if (scanResult.contains("mpay888") || scanResult.contains("MPay") || scanResult.contains("KA$H") || scanResult.contains("Drawer")) {
                Intent intent = new Intent(QRProcessing.this, MpayProcessing.class);
                intent.putExtra("qrScanResult", scanResult);
                isMPayProcessing = true;
                startActivity(intent);
                finish();
            }
            else {
                // Retrieving data
                String[] splitData = scanResult.split(";");
                if (splitData.length == 2) {
                    isQRIDRequired = false;
                    paymentProfileID = splitData[0];
                    // This assigns the parameter, which hides the field, so the field still holds
                    // the unsplit text. Only the local copy is reduced to the payload, and that
                    // local copy is what reaches the trace lookup and setOriginId below.
                    scanResult = splitData[1];
                }
                // Written this way so that a null paymentProfileID simply fails the match.
                if ("10".equals(paymentProfileID)) {
                    Log.i(TAG, "MPAY profile: " + paymentProfileID);
                    // Only the first matching trace number is used. If none match, nothing more
                    // happens on this path: no dialog is shown and the activity stays open.
                    ArrayList<MasterTrans> transList = new MasterTrans(getApplicationContext()).getTransactionWithTraceNo(scanResult);
                    //If there are tran in db, extract the data
                    if (transList.size() > 0) {
                        currentTransaction = transList.get(0);

                        //Setting global variables
                        Util.currentTranObj = currentTransaction;
                        Util.isMpayBalance = true;
                        Util.isMPBuyerVoid = true;

                        Intent intent = new Intent(QRProcessing.this, PinPadProcessing.class);
                        // The original tran type must be read into the extra before the next line
                        // overwrites it with "0200"; swapping the two lines would send "0200" as
                        // tranMode.
                        intent.putExtra("tranMode", Util.currentTranObj.getTranType());
                        Util.currentTranObj.setTranType("0200");
                        Util.currentTranObj.setTraceNo(scanResult);
                        Log.i("", "subtype is trans detail " + Util.currentTranObj.getSubType() + " traceno " + Util.currentTranObj.getTraceNo() + " tran type " + Util.currentTranObj.getTranType());

                        //Map subtype 00 to 02 and 32 to 42
                        if (Util.currentTranObj.getSubType().equals("00") || Util.currentTranObj.getSubType().equals("32")) {
                            Util.currentTranObj.setSubType(Util.currentTranObj.getSubType().replace(" ", "").equals("00") ? "02"
                                    : Util.currentTranObj.getSubType().replace(" ", "").equals("32") ? "42" : "NS");
                        }

                        String latitude = Double.toString(lat);
                        String longitude = Double.toString(lng);

                        //Full coordinates
                        Util.gpsCoordinates = String.format("%s,%s", latitude, longitude);

                        startActivity(intent);
                        finish();
                    }
                } else {

                    //Retrieving the origin transaction
                    if (this.isRetrieveOrigin) {
                        this.isRetrieveOrigin = false;
                        if (isCancelTran || isRefundTran) {
                            currentTransaction.setOriginId(scanResult);
                        }
                    }

                    //If its a demo, bypass
                    if (Util.isDemo) {
                        QROfflineDemo();
                    } else {

                        //Starting the contacting QR Process
                        startContactingQRProcess();

                        if (this.isQRIDRequired) {
                            IONGetPaymentProfile();
                        } else {
                            // If its a cancel transaction
                            if (isCancelTran)
                                IONCancelRequest();
                            else
                                IONValidateRequest();
                        }
                    }
                }
            }
        } else {
            //Scan cancelled
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                    alert.setMessage("Scan cancelled. Do you want to try again?");
                    alert.setCancelable(true);
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startScanningCode();
                        }
                    });
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alert.show();
                }
            });
        }
    }

    /**
     * Same routing as the String overload but on the field, which the WizarPOS path fills before
     * calling.
     */
    public void scanResultProcessing() {
        if (scanResult != null) {
            Log.i(TAG, "WZ Scan Data: " + scanResult);
            if (scanResult.contains("mpay888") || scanResult.contains("MPay") || scanResult.contains("KA$H") || scanResult.contains("Drawer")) {
                Intent intent = new Intent(QRProcessing.this, MpayProcessing.class);
                intent.putExtra("qrScanResult", scanResult);
                isMPayProcessing = true;
                startActivity(intent);
                finish();
            }
            else {
                // Retrieving data
                String[] splitData = scanResult.split(";");
                if (splitData.length == 2) {
                    isQRIDRequired = false;
                    paymentProfileID = splitData[0];
                    // Unlike the String overload, this writes the field itself, so later reads of
                    // this.scanResult here and in the request calls see only the payload part.
                    scanResult = splitData[1];
                }
                if ("10".equals(paymentProfileID)) {
                    Log.i(TAG, "MPAY profile: " + paymentProfileID);
                    ArrayList<MasterTrans> transList = new MasterTrans(getApplicationContext()).getTransactionWithTraceNo(scanResult);
                    //If there are tran in db, extract the data
                    if (transList.size() > 0) {
                        currentTransaction = transList.get(0);

                        //Setting global variables
                        Util.currentTranObj = currentTransaction;
                        Util.isMpayBalance = true;
                        Util.isMPBuyerVoid = true;

                        Intent intent = new Intent(QRProcessing.this, PinPadProcessing.class);
                        intent.putExtra("tranMode", Util.currentTranObj.getTranType());
                        Util.currentTranObj.setTranType("0200");
                        Util.currentTranObj.setTraceNo(scanResult);
                        Log.i("", "subtype is trans detail " + Util.currentTranObj.getSubType() + " traceno " + Util.currentTranObj.getTraceNo() + " tran type " + Util.currentTranObj.getTranType());

                        //Map subtype 00 to 02 and 32 to 42
                        if (Util.currentTranObj.getSubType().equals("00") || Util.currentTranObj.getSubType().equals("32")) {
                            Util.currentTranObj.setSubType(Util.currentTranObj.getSubType().replace(" ", "").equals("00") ? "02"
                                    : Util.currentTranObj.getSubType().replace(" ", "").equals("32") ? "42" : "NS");
                        }

                        String latitude = Double.toString(lat);
                        String longitude = Double.toString(lng);

                        //Full coordinates
                        Util.gpsCoordinates = String.format("%s,%s", latitude, longitude);

                        startActivity(intent);
                        finish();
                    }
                } else {

                    //Retrieving the origin transaction
                    if (this.isRetrieveOrigin) {
                        this.isRetrieveOrigin = false;
                        if (isCancelTran || isRefundTran) {
                            currentTransaction.setOriginId(this.scanResult);
                        }
                    }

                    //If its a demo, bypass
                    if (Util.isDemo) {
                        QROfflineDemo();
                    } else {

                        //Starting the contacting QR Process
                        startContactingQRProcess();

                        if (this.isQRIDRequired) {
                            IONGetPaymentProfile();
                        } else {
                            // If its a cancel transaction
                            if (isCancelTran)
                                IONCancelRequest();
                            else
                                IONValidateRequest();
                        }
                    }
                }
            }
        } else {
            //Scan cancelled
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                    alert.setMessage("Scan cancelled. Do you want to try again?");
                    alert.setCancelable(true);
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startScanningCode();
                        }
                    });
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alert.show();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult");
        //Processing using scanner result
        IntentResult result = IntentIntegrator
                .parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for any request code that is not the integrator's, so
        // any other result arriving here also shows the scan error prompt.
        if (result != null) {
            scanResult = result.getContents();
            // A null content means the user left the ZXing scanner without reading a code.
            if (scanResult != null) {
                Log.i(TAG, "Camera Scan Data: " + scanResult);
                // This list has no "Drawer", so such codes take the split path here, and there is
                // no profile "10" branch: every other code goes straight to origin capture and
                // validation.
                if (scanResult.contains("mpay888") || scanResult.contains("MPay") || scanResult.contains("KA$H")) {
                    Intent mIntent = new Intent(QRProcessing.this, MpayProcessing.class);
                    isMPayProcessing = true;
                    mIntent.putExtra("qrScanResult", scanResult);
                    startActivity(mIntent);
                    finish();
                } else {
                    // Retrieving data
                    String[] splitData = scanResult.split(";");
                    if (splitData.length == 2) {
                        isQRIDRequired = false;
                        paymentProfileID = splitData[0];
                        scanResult = splitData[1];
                    }

                    //Retrieving the origin transaction
                    if (this.isRetrieveOrigin) {
                        this.isRetrieveOrigin = false;
                        if (isCancelTran || isRefundTran) {
                            currentTransaction.setOriginId(this.scanResult);
                        }
                    }


                    //If its a demo, bypass
                    if (Util.isDemo) {
                        QROfflineDemo();
                    } else {

                        //Starting the contacting QR Process
                        startContactingQRProcess();

                        if (this.isQRIDRequired) {
                            IONGetPaymentProfile();
                        } else {
                            // If its a cancel transaction
                            if (isCancelTran)
                                IONCancelRequest();
                            else
                                IONValidateRequest();
                        }
                    }
                }
            } else {
                //Scan cancelled
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                        alert.setCancelable(true);
                        alert.setMessage("Scan cancelled. Do you want to try again?");
                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startScanningCode();
                            }
                        });
                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Sending url response
                                if (Util.isUrlScheme) {
                                    // The URL scheme caller gets PAYMENT_FAILED at its failure
                                    // URL. The scheme flag is then cleared and wasUrlScheme set
                                    // before the whole task is closed.
                                    UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
                                    Uri responseUri = respFormat.sendUrlResponseForPayment(currentTransaction,
                                            ResponseCode.ResponseCodeType.PAYMENT_FAILED,
                                            Util.urlSchemeRequest.getXFailure());
                                    sendResponse(responseUri);
                                    Util.isUrlScheme = false;
                                    Util.wasUrlScheme = true;
                                    finishAffinity();
                                }
                                finish();
                            }
                        });

                        alert.show();
                    }
                });

            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                    alert.setCancelable(false);
                    alert.setMessage("Error occurred while scanning. Do you want to try again?");
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startScanningCode();
                        }
                    });
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alert.show();
                }
            });
        }
    }
}
