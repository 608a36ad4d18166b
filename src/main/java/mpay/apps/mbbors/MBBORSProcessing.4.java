package mpay.apps.mbbors;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import java.util.HashMap;
import mpay.apps.helper.EMV;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaysdk.core.RequestBuilder;
import mpay.apps.util.Util;

/**
 * Activity that drives a card payment through the reader. Which stage is active is tracked by the
 * boolean flags below, and checkResp routes each reader reply by those flags.
 */
public class MBBORSProcessing extends Activity implements View.OnClickListener {

    private final static String TAG = MBBORSProcessing.class.getName();
    private Button btnStartPay;
    private TextView amountTV;
    private TextView statusTV;
    private ImageView statusIV;
    private AnimationDrawable statusAD;

    /**
     * The stage flags are expected to be true one at a time. checkResp tests them in a fixed order
     * and acts only on the first one that is set, so a stale flag hides every stage tested after
     * it.
     */
    private boolean getKSN, isCardCheck, isPayAuth, isConnect, isPayStart, isPaySecGenAC,
            isCardRemove, balanceInquiry, PayFirstGenACResponse, multipleApplication, contactlessFlow,
            clearScreen, isPinSuccess,isTimeOut;
    private String appLabel, cardHolderName, track2, pan, atrString, aid, pinBlock, pbKsn, field55,
    ksn,fullKsn, maskedPan;
    private int atr_length;
    private HashMap<String, String> hashMapChipAndPin, hashMapConfirm;
    protected String strResponseMessage = "";
    private LinearLayout TranxSummary;
    private String tranType;
    private MasterTrans trans, tranToReverse;
    Context mContext;

    private boolean isPayFirstGenAC = false;

    /**
     * 1 picks the candidate whose label is "mccs"; 2 picks a candidate by the retry index.
     */
    private int appSelection = 2;
    /**
     * Counts failed power-ons and fallback replies. Once it reaches 3, the flow stops retrying the
     * card check and goes to connecToKernel.
     */
    private int fallback_counter = 0;

    /**
     * Candidate index sent when the reader asks for application selection in mode 2. Only 0 and 1
     * produce a reply.
     */
    private int retry = 0;

    /**
     * Handles one reply from the reader. A reply that does not parse as an EMV package is read as
     * plain text by the flag chain in the first branch. An EMV package is routed by isPayStart,
     * isPayAuth, isPayFirstGenAC and isPaySecGenAC, in that order.
     */
    private void checkResp(byte[] emvByte) {
        VngCmd rsp = new VngCmd();
        rsp.AddData(emvByte);
        // A null result means the bytes are a plain text reply, not an EMV package.
        EMV emvData = EMV.TryToParseEmvPkg(rsp.buffer, rsp.cmdSize);
        if (emvData == null) {
            if (contactlessFlow) {
                // Cleared before parsing, so a later reply in this stage is not taken as a
                // contactless interrupt again.
                contactlessFlow = false;
                // ParseString reads forward from the current position. Each call consumes its
                // characters, so the order of the calls below follows the reply layout.
                String entryMode = rsp.ParseString(4);
                if (entryMode.equalsIgnoreCase("QM12")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Contactless Interupt")
                            .setMessage("Change to Contact Transaction?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    promptInsertCard();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialogBuilder.show();
                }
            } else if (isCardRemove) {
                String removeCardStatus = rsp.ParseString(3);
                if (removeCardStatus.equalsIgnoreCase("QM1")) {
                    Log.i(TAG, "Checking Card position");
                    String cardPosition = rsp.ParseString(1);
                    if (cardPosition.equalsIgnoreCase("0")) {

                        Log.i(TAG, "Card Pull out");
                        // Unregistered before the screen is cleared, so no further reader events
                        // reach this activity after the card is out.
                        EventBus.getDefault().unregister(this);
                        isCardRemove = false;
                        clearScreen = true;
                        clearScreen();

                    }
                }
            } else if (getKSN) {
                getKSN = false;
                Log.i(TAG, "getKSN");
                // A reply starting with KM40 carries the KSN in the rest of the text. Any other
                // prefix fails the transaction.
                if (rsp.ParseString(4).equalsIgnoreCase("KM40")) {
                    isConnect = true;
                    fullKsn = rsp.ParseString();
                    ksn = getKSN(fullKsn);
                    initValidateChecking();
                } else {
                    strResponseMessage = "retrieve KSN failed";
                    TransactionFailed();
                }
            } else if (isCardCheck) {
                String checkStatus = rsp.ParseString(3);
                if (checkStatus.equalsIgnoreCase("QSD")) {
                    // A "0" after QSD means the card powered on. Anything else is handled as a
                    // failed power-on.
                    if (rsp.ParseString(1).equals("0")) {
                        isCardCheck = false;
                        // runOnUiThread only calls run(), so the Thread object here serves as a
                        // Runnable and no extra thread starts.
                        runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                startProcessingCardAnimation();
                                statusTV.setText("Processing");
                            }
                        }));
                        rsp.ParseString(1);// skipped byte
                        // The two digits are re-read as hex. For example, a ParseValue result of
                        // 12 becomes "12", which parses to 0x12 = 18 ATR bytes.
                        atr_length = Integer.parseInt(Integer.toString(rsp.ParseValue(2)), 16);
                        atrString = getATR(Utility.byte2hex(rsp.ParseBytes(atr_length)));
                        payStart();
                    } else {
                        Log.i(TAG, "Poweron failed");
                        fallback_counter++;
                        fallback_counter++;
                        // Below the limit, the card check is retried after 500 ms. Thread.sleep
                        // pauses whichever thread delivered this reply.
                        if (fallback_counter >= 3) {
                            startContactBankAnimation();
                            connecToKernel();
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cardChecking();
                        }
                    }
                } else if (checkStatus.equals("81.")) {
                    isCardCheck = false;
                    transactionFailed("Invalid Method. Swipe Detected");
                } else if (checkStatus.contains("QR")) {
                    isCardCheck = false;
                    transactionFailed("Invalid Method. Contactless Detected");
                } else if (checkStatus.equals("AR1")) {
                    isCardCheck = false;
                    transactionFailed("Time Out");
                } else if (checkStatus.contains("AR")) {
                    // The whole reply is turned into hex with spaces removed, and everything from
                    // character 10 on is compared. For a 6-byte reply that is the last byte, e.g.
                    // "01". Longer replies match none of the three codes, and then no failure is
                    // raised.
                    String status = Utility.byte2hex(emvByte).replaceAll("\\s+", "").substring(10);
                    if (status.equals("01")) {
                        transactionFailed(null);
                    }
                    if (status.equals("02")) {
                        transactionFailed("Time Out");
                    }

                    if (status.equals("03")) {
                        transactionFailed("Terminated");

                    }

                } else {
                    transactionFailed("Invalid Response");
                }
            } else if (isPayAuth) {
                Log.i(TAG, "pin entry response");

                String pinEntryResponse = rsp.ParseString(4);
                // The success reply carries, in order, a 2-character PIN length, a 16-character
                // PIN block and a 20-character KSN.
                if (pinEntryResponse.equals("EP10")) {
                    Log.i(TAG, "Pin entry success");
                    String pinLength = rsp.ParseString(2);
                    // This local hides the pinBlock field, so the field is not set on this path.
                    String pinBlock = rsp.ParseString(16);
                    pbKsn = rsp.ParseString(20);

                    VngCmd rspEpp = new VngCmd();
                    Log.i(TAG, "pinLength: " + pinLength);
                    if (!pinLength.equals("00")) {
                        isPinSuccess = true;
                        trans.setHasData(true);
                        // The PIN block read above is appended to the fixed reply frame.
                        rspEpp.AddData(Utility.hex2Byte("59 4D 1E 00 11 18 52 00 00 00 0B DF 43 08" + pinBlock));
                        exchangeVngCmd(rspEpp, 3000);
                    }
                    // pin length 00: PIN was bypassed
                    else {
                        isPinSuccess = false;
                        trans.setHasData(false);
                        rspEpp.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 03 00 00"));
                        exchangeVngCmd(rspEpp, 3000);
                    }
                } else if (pinEntryResponse.equals("EP11")) {
                    // Invalid parameter, user cancel and timeout all answer the reader with the
                    // same frame.
                    Log.i(TAG, "Invalid parameter on EP command");
                    VngCmd rspPinEntry = new VngCmd();
                    rspPinEntry.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 02 00 00"));
                    exchangeVngCmd(rspPinEntry, 3000);
                } else if (pinEntryResponse.equals("EP12")) {
                    Log.i(TAG, "Pin entry cancelled by user");
                    VngCmd rspPinEntry = new VngCmd();
                    rspPinEntry.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 02 00 00"));
                    exchangeVngCmd(rspPinEntry, 3000);
                } else if (pinEntryResponse.equals("EP13")) {
                    Log.i(TAG, "Pin entry timeout");
                    VngCmd rspPinEntry = new VngCmd();
                    rspPinEntry.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 02 00 00"));
                    exchangeVngCmd(rspPinEntry, 3000);
                } else if (pinEntryResponse.equals("EP0E")) {
                    // Any other EP code leaves the flow waiting and sends nothing.
                    transactionFailed("PIN BY PASS IS NOT ALLOWED");
                }

            }
        } else if (isPayStart) {
            if (emvData != null) {
                // The reader is asking which application to use when the card has more than one.
                if (emvData.cmdID == 0x14){
                    Log.i(TAG,"CB_SELECTAPP");
                    multipleApplication = true;
                    Utility.byte2hex(emvData.tlv.ToByteArray());
                    HashMap<String, String> appSelectionList = new HashMap<String, String>();

                    // appSelection == 2 selects the candidate application by index
                    if (appSelection == 1){
                        if (emvData.P2 == 0x01){
                            boolean isMCCS = false;
                            for (int i=0 ; i<appSelectionList.size() ; i++) {
                                if (!isMCCS) {
                                    if (appSelectionList.get("c" + (i + 1)).equalsIgnoreCase("mccs")) {
                                        isMCCS = true;
                                        // The loop index is written as two decimal digits into the
                                        // hex frame. For example, i = 3 gives "03".
                                        final String candidateIndexHex = String.format("%02d", i);
                                        new Thread(new Runnable() {
                                            public void run() {
                                                VngCmd rsp = new VngCmd();
                                                // Replies to the reader are sent from a new thread,
                                                // not from the thread delivering this response.
                                                rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 " + candidateIndexHex +" 00 00"));
                                                exchangeVngCmd(rsp, 3000);
                                            }
                                        }).start();
                                    }
                                }
                            }
                            if (!isMCCS) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        VngCmd rsp = new VngCmd();
                                        rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 00 00 00"));
                                        exchangeVngCmd(rsp, 3000);
                                    }
                                }).start();
                            }
                        } else {
                            isPayStart = false;
                            strResponseMessage = "Card Blocked";
                            TransactionFailed();
                        }
                    } else if (appSelection == 2){
                        // Only retry values 0 and 1 send a selection. Any other value leaves the
                        // reader's request unanswered.
                        if (retry == 0) {
                            new Thread(new Runnable() {
                                public void run() {
                                    VngCmd rsp = new VngCmd();
                                    rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 00 00 00"));
                                    exchangeVngCmd(rsp, 3000);
                                }
                            }).start();
                        }else if (retry == 1){
                            new Thread(new Runnable() {
                                public void run() {
                                    VngCmd rsp = new VngCmd();
                                    rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 01 00 00"));
                                    exchangeVngCmd(rsp, 3000);
                                }
                            }).start();
                        }
                    }

                }
                else if (emvData.cmdID == 0x16){
                    new Thread(new Runnable() {
                        public void run() {
                            VngCmd rsp = new VngCmd();
                            rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 16 52 00 01 00 00"));
                            exchangeVngCmd(rsp, 3000);
                        }
                    }).start();
                }
                else if (emvData.cmdID == 0x51 && emvData.P1 == 0x00 && emvData.P2 == 0x00){
                    isPayStart = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusTV.setText("Processing");
                        }
                    });

                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());

                    aid = getAID(tlv);
                    appLabel = getAppLabel(tlv);
                    cardHolderName = getCardHolderName(tlv);
                    trans.setCardName(cardHolderName);
                    trans.setAid(aid);
                    trans.setAppLabel(appLabel);
                    // The check matches "e0" anywhere in the hex text. Track 2 and the PAN are
                    // extracted only when it is found.
                    if (tlv.contains("e0")) {
                        track2 = GetTrack2(tlv);
                        pan = getPanNumber(tlv);
                        Log.i(TAG, "Encrypted track2: " + track2);
                        Log.i(TAG, "Encrypted pan: " + pan);
                    }
                    PayAuth();
                } else if (emvData.cmdID == 0x51 && emvData.P1 == 0xFFFFFFF5 && emvData.P2 == 0x05){
                    isPayStart = false;
                    transactionFailed("Card Blocked");
                } else if (emvData.cmdID == 0x51 && emvData.P1 == 0xFFFFFFF5 && emvData.P2 == 0x03){

                    isPayStart = false;
                    transactionFailed("Not Accepted");
                } else if (emvData.cmdID == 0x51 && emvData.P1 == 0xFFFFFFF5 && emvData.P2 == 0x06){
                    isPayStart = false;
                    fallback_counter++;
                    if (fallback_counter >= 3){
                        startContactBankAnimation();
                        connecToKernel();
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cardChecking();
                    }
                } else if (emvData.P1 != 0x00 && emvData.P2 != 0x00){
                    isPayStart = false;
                    transactionFailed(null);
                }
            }
        } else if (isPayAuth) {

            Log.i(TAG, "PayAuth Call");
            if (emvData != null) {
                // The reader is prompting for the PIN. Only the status text changes.
                if (emvData.cmdID == 0x13 && emvData.P1 == 0x09) {
                    Log.i(TAG, "PIN Entry Call");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusTV.setText("Enter PIN");
                        }
                    });

                } else if (emvData.cmdID == 0x18) {
                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    maskedPan = getMaskedPan(tlv);
                    Log.i(TAG, "masked pan: " + maskedPan);
                        if (emvData.P1 == 0x01){
                            new Thread(new Runnable() {
                                public void run() {
                                    VngCmd rsp = new VngCmd();
                                    rsp.AddData(Utility.hex2Byte("45 50 31 59 30 30 34 31 32 32 35 35 46 46 46 46 46 46 46 46 46 46 46 46 46 46 46 46"));
                                    exchangeVngCmd(rsp, 3000);
                                }
                            }).start();
                        } else if (emvData.P1 == 0x02 || emvData.P1 == 0x03){
                            new Thread(new Runnable() {
                                public void run() {
                                    VngCmd rsp = new VngCmd();
                                    rsp.AddData(Utility.hex2Byte("45 50 34 30 34 31 32 32 35 35"));
                                    exchangeVngCmd(rsp, 3000);
                                }
                            }).start();
                        }

                } else if (emvData.cmdID == 0x13 && emvData.P1 == 0x0D && emvData.P2 == 0x00) {
                    Log.i(TAG, "PIN OK");
                    isPinSuccess = true;
                    trans.setHasData(true);
                        new Thread(new Runnable() {
                            public void run() {
                                VngCmd rsp = new VngCmd();
                                rsp.AddData(Utility.hex2Byte("44 50 30 1A 50 49 4e 20 4f 4b"));
                                exchangeVngCmd(rsp, 3000);
                            }
                        }).start();


                } else if (emvData.cmdID == 0x13 && emvData.P1 == 0x0A && emvData.P2 == 0x00) {
                    Log.i(TAG, "PIN INCORRECT");
                        new Thread(new Runnable() {
                            public void run() {
                                VngCmd rsp = new VngCmd();
                                rsp.AddData(Utility.hex2Byte("44 50 30 1A 49 4e 43 4f 52 52 45 43 54 20 50 49 4E"));
                                exchangeVngCmd(rsp, 3000);

                            }
                        }).start();
                } else if (emvData.cmdID == 0x52 && emvData.P1 == 0x00 && emvData.P2 == 0x00) {
                    isPayAuth = false;
                    Log.i(TAG, "Payauth Success");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusTV.setText("Processing");
                        }
                    });
                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    pinBlock = tlv.replaceAll("\\s+", "");
                    //check if pinblock available
                    if (pinBlock.contains("df43")) {
                        Log.i(TAG, "pinblock df43 present");
                        isPinSuccess = true;
                        trans.setHasData(true);
                        pbKsn = pinBlock.substring(22);
                        pinBlock = pinBlock.substring(6, 22);

                    }
                    // The flow connects to the kernel whether or not a PIN block was present.
                    startContactBankAnimation();
                    connecToKernel();
                } else if (emvData.P1 != 0x00 && emvData.P2 != 0x00) {
                    // failed after pin entry
                    if (emvData.P1 == 0xF5 && emvData.P2 == 0x03) {
                        Log.i(TAG, "PayAuth Timeout");
                        TransactionTimeout();
                    } else {
                        Log.i(TAG, "PayAuth Failed");
                        TransactionFailed();
                    }
                }
            }
        } else if (isPayFirstGenAC) {
            if (emvData != null) {
                // The reader asks for confirmation, and it is always accepted.
                if (emvData.cmdID == 0x15) {
                    // Accepted, Sent EMV Confirm
                    new Thread(new Runnable() {
                        public void run() {
                            VngCmd rsp = new VngCmd();

                            rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 15 52 00 01 00 00"));
                            exchangeVngCmd(rsp, 3000);
                        }
                    }).start();

                } else if (emvData.cmdID == 0x53 && emvData.P1 == 0x00 && emvData.P2 != 0x01) {
                    // Online Authorization
                    isPayFirstGenAC = false;

                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    field55 = tlv;
                    hashMapChipAndPin = ParseChipAndPinMessage(field55);

                    RequestBuilder requestBuilder = new RequestBuilder(hashMapChipAndPin);

                    // A payment is saved to the database before the request goes out, and it arms
                    // the timeout below. Any other type is sent as a balance inquiry with a
                    // different entry mode.
                    if(tranType.equalsIgnoreCase("mbbors")){
                        MasterTrans masterTrans = new MasterTrans(getApplication());
                        masterTrans.addMasterTransData(trans);
                        PayFirstGenACResponse = true;
                        requestBuilder.setPosEntryMode("101");
                    } else {
                        balanceInquiry = true;
                        requestBuilder.setPosEntryMode("100");
                    }

                    requestBuilder.isAPDUEncrypted(true);
                    // Reader type code depends on the terminal model flag.
                    if(Util.isMP200)
                        requestBuilder.setReaderType("02");
                    else
                        requestBuilder.setReaderType("01");

                    String msg = requestBuilder.buildMessage();
                    Log.i(TAG, "Request Message: " + convertHexToString(msg));

                    // The message length is cast to short, so it must stay at or below 32767
                    // characters.
                    byte[] header = requestBuilder.buildEncRequestHeader(msg, (short) msg.length(), "");
                    sendMessage(header);

                    // new Handler() needs a Looper, so the handler is created on the UI thread and
                    // the delayed check runs there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After 120000 ms (2 minutes), a payment whose flag was not
                                    // cleared by a host reply is treated as unable to go online,
                                    // with response code 99.
                                    if (PayFirstGenACResponse == true) {
                                        trans.setResponseCode("99");
                                        strResponseMessage = "Unable to go online";
                                        new Thread(new Runnable() {
                                            public void run() {
                                                // Both flags are set before the command goes out, so
                                                // the reader's reply is routed to the second-gen AC
                                                // branch and shown as a timeout.
                                                isPaySecGenAC = true;
                                                isTimeOut = true;
                                                VngCmd rsp = new VngCmd();
                                                rsp.AddData(Utility.hex2Byte("59 4D 1E 00 13 54 43 00 00 00 0D DF 41 06 9B 95 9F 26 9F 5B 8A 02 5A 33 "));
                                                exchangeVngCmd(rsp, 3000);
                                            }
                                        }).start();
                                        // MCCS transactions are reversed at once in the background
                                        // after a timeout.
                                        if (trans.getAppLabel().toLowerCase().contains("mccs")) {
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    Log.e("PINPAD", "IMMEDIATE REVERSAL BECAUSE TIME OUT");
                                                    Util.isBackgroudReversalMode = true;
                                                    tranToReverse = trans;
                                                    mContext = getApplicationContext();
                                                    prepareReversalMessage(tranToReverse.getTraceNo());
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            }, 120000);
                        }
                    });

                } else if (emvData.cmdID == 0x53 && emvData.P1 == 0x00 && emvData.P2 == 0x01) {
                    Log.i(TAG, "Offline Decline");
                    isPayFirstGenAC = false;

                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    field55 = tlv;
                    hashMapChipAndPin = ParseChipAndPinMessage(field55);

                    strResponseMessage = "Offline Decline";
                    trans.setResponseCode("51");
                    trans.setResponseMessage("Offline Decline");
                    Log.i(TAG, "New database added");
                    MasterTrans masterTrans = new MasterTrans(getApplication());
                    masterTrans.addMasterTransData(trans);
                    TransactionFailed();
                } else if (emvData.P1 != 0x00) {
                    Log.i(TAG, "PayFirstGenAC Failed");
                    isPayFirstGenAC = false;
                    TransactionFailed();
                }
            }
        } else if (isPaySecGenAC) {
            if (emvData != null) {
                // P2 of 0 or -56 (0xffffffc8) is success. The database is updated before the
                // confirm message is built from the transaction.
                if (emvData.cmdID == 0x54 && (emvData.P2 == 0x00 || emvData.P2 == 0xffffffc8)) {
                    // send EMV confirm
                    isPaySecGenAC = false;

                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    FinalizePaySecGenAcData(tlv);

                    Log.i(TAG, "PaySecGenAC Success, update database");
                    MasterTrans masterTrans = new MasterTrans(getApplicationContext());
                    masterTrans.updateMasterTransData(trans);

                    /*
                    * Build emv confirm request message
                    * */

                    hashMapConfirm = ParseConfirmMessage(trans);

                    RequestBuilder reqBuilder = new RequestBuilder(hashMapConfirm);
                    // The success confirm uses a different entry mode from the failure confirm
                    // below.
                    reqBuilder.setPosEntryMode("mbborsconfirm");
                    reqBuilder.isAPDUEncrypted(true);

                    String reqmsg = reqBuilder.buildMessage();
                    Log.i(TAG, "Request Message: " + convertHexToString(reqmsg));

                    byte[] confirmHeader = reqBuilder.buildEncRequestHeader(reqmsg, (short) reqmsg.length(), "");
                    sendMessage(confirmHeader);

                    // Set after the confirm is sent, so the uploaded record includes the finalised
                    // second-gen AC data.
                    Util.transToUpload = trans;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                }
                            }, 1500);
                        }
                    });

                    // The reader commands run in sequence on this background thread while the
                    // summary screen is drawn on the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            runOnUiThread(new Thread(new Runnable() {
                                public void run() {
                                    // Hide Item here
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

                            VngCmd rspCardRemove = new VngCmd();
                            rspCardRemove.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));   //move card animation
                            exchangeVngCmd(rspCardRemove, 3000);

                            rspCardRemove.Clear();
                            rspCardRemove.AddData(Utility.hex2Byte("44 50 30 1A 41 70 70 72 6f 76 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64")); //change screen to "please remove card"
                            exchangeVngCmd(rspCardRemove, 3000);

                            // Set before QM01 is sent, so the plain text reply is handled by the
                            // card removal branch, which clears the screen once the card is out.
                            isCardRemove = true;
                            exchangeVngCmd(new VngCmd("QM01"), 3000);

                        }
                    }).start();
                } else if (emvData.cmdID == 0x54 && (emvData.P2 == 0x01 || emvData.P2 == 0xffffffc9)) {
                    Log.i(TAG, "PaySecGenAC Failed");
                    isPaySecGenAC = false;

                    // Only an approved bank status is rewritten to DECLINED FINAL with code 51.
                    // Other statuses are kept.
                    if (trans.getBankStatusInfo() != null){
                        if (trans.getBankStatusInfo().equalsIgnoreCase("approved")){
                            trans.setResponseCode("51");
                            trans.setResponseMessage("DECLINED FINAL");
                            trans.setBankStatusInfo("DECLINED FINAL");
                        }
                    }

                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    FinalizePaySecGenAcData(tlv);

                    MasterTrans masterTrans = new MasterTrans(getApplicationContext());
                    masterTrans.updateMasterTransData(trans);

                    // On the timeout path, no confirm is sent and no reversal is started here,
                    // because the timeout handler already started any reversal.
                    if(!isTimeOut){
                        hashMapConfirm = ParseConfirmMessage(trans);

                        // Convert from hash map to hex message.
                        RequestBuilder reqBuilder = new RequestBuilder(hashMapConfirm);
                        reqBuilder.setPosEntryMode("emvconfirm");
                        reqBuilder.isAPDUEncrypted(true);

                        String reqmsg = reqBuilder.buildMessage();

                        byte[] confirmHeader = reqBuilder.buildEncRequestHeader(reqmsg, (short) reqmsg.length(), "");
                        sendMessage(confirmHeader);

                        Util.transToUpload = trans;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 1500);
                            }
                        });

                        // An empty message is filled from the bank status, or from the response
                        // message when there is no bank status.
                        if (strResponseMessage.equalsIgnoreCase("")){
                            strResponseMessage = (trans.getBankStatusInfo() != null)? trans.getBankStatusInfo(): trans.getResponseMessage();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A declined MCCS transaction is reversed in the
                                        // background 1500 ms after the confirm is sent.
                                        if (trans.getAppLabel().toLowerCase().contains("mccs")) {
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    Log.e("PINPAD", "IMMEDIATE REVERSAL BECAUSE DECLINED FINAL");
                                                    Util.isBackgroudReversalMode = true;
                                                    tranToReverse = trans;
                                                    mContext = getApplicationContext();
                                                    prepareReversalMessage(tranToReverse.getTraceNo());
                                                }
                                            }).start();
                                        }
                                    }
                                }, 1500);
                            }
                        });
                    }

                    new Thread(new Runnable() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusAD != null) {
                                        statusAD.stop();
                                    }
                                    amountTV.setBackgroundResource(0);
                                    amountTV.setVisibility(View.GONE);

                                    statusIV.setVisibility(View.VISIBLE);
                                    statusIV.setImageResource(R.drawable.ico_payment_declined);

                                    btnStartPay.setText("BACK TO POS");
                                    btnStartPay.setVisibility(View.VISIBLE);


                                    // Both timeout flags are reset here, so the next transaction
                                    // does not start in the timeout state.
                                    if (isTimeOut == true){
                                        statusTV.setText("TIME OUT");
                                        isTimeOut = false;
                                        PayFirstGenACResponse = false;
                                    } else{
                                        if (strResponseMessage != "" && strResponseMessage != null){
                                            statusTV.setText(strResponseMessage);
                                        } else {
                                            statusTV.setText("PAYMENT DECLINED");
                                        }
                                    }
                                }
                            });

                            VngCmd rspCardRemove = new VngCmd();
                            rspCardRemove.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));   //move card animation
                            exchangeVngCmd(rspCardRemove, 3000);

                            rspCardRemove.Clear();
                            // card removal pop-up display
                            rspCardRemove.AddData(Utility.hex2Byte("44 50 30 1A 46 61 69 6c 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64"));
                            exchangeVngCmd(rspCardRemove, 3000);

                            isCardRemove = true;
                            exchangeVngCmd(new VngCmd("QM01"), 3000);

                        }
                    }).start();
                } else if (emvData.cmdID == 0x17) {
                    new Thread(new Runnable() {
                        public void run() {
                            VngCmd rsp = new VngCmd();
                            rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 17 52 00 01 00 00"));
                            exchangeVngCmd(rsp, 3000);
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusAD != null) {
                                        statusAD.stop();
                                    }

                                    amountTV.setBackgroundResource(0);
                                    amountTV.setVisibility(View.GONE);

                                    statusIV.setVisibility(View.VISIBLE);
                                    statusIV.setImageResource(R.drawable.ico_payment_declined);

                                    btnStartPay.setText("BACK TO POS");
                                    btnStartPay.setVisibility(View.VISIBLE);

                                    if (strResponseMessage != "" && strResponseMessage != null){
                                        statusTV.setText(strResponseMessage);
                                    } else {
                                        statusTV.setText("PAYMENT DECLINED");
                                    }
                                }
                            });

                            VngCmd rspCardRemove = new VngCmd();
                            rspCardRemove.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));   //move card animation
                            exchangeVngCmd(rspCardRemove, 3000);

                            rspCardRemove.Clear();
                            // card removal pop-up display
                            rspCardRemove.AddData(Utility.hex2Byte("44 50 30 1A 46 61 69 6c 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64"));
                            exchangeVngCmd(rspCardRemove, 3000);

                            isCardRemove = true;
                            exchangeVngCmd(new VngCmd("QM01"), 3000);
                        }
                    }).start();
                }
            }
        }
    }
}
