/*
 * Adapts an EMV level-2 kernel callback interface to a level-3 listener. Finish, error, fallback,
 * PIN and online events are passed on to the wrapped listener, and most interceptor queries and
 * hooks return constants. Amount entry, application selection and transfer confirmation are
 * handled here instead: each builds a Runnable task that shows an AlertDialog and posts it to the
 * handler held by the ContextHelper. The calling thread then blocks on that task's lock for up to
 * 30 seconds and sends the result to the EmvTransController. The blocking callbacks must therefore
 * run on a thread other than the one the handler posts to, or the dialog could not appear until
 * the wait had ended.
 */
package com.newland.me.module.emv.external;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import com.newland.me.module.emv.helper.ContextHelper;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.level2.EmvCardholderCertType;
import com.newland.mtype.module.common.emv.level2.EmvLevel2ControllerExtListener;
import com.newland.mtype.module.common.emv.level3.EmvLevel3ControllerListener;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * Holds the collaborators the dialog tasks need, along with the EC switch value and flag that the
 * kernel reads through the interceptor methods.
 */
public class EmvLevel2Listener implements EmvLevel2ControllerExtListener {

    private EmvLevel3ControllerListener listener;

    private int ecSwitch;

    private ContextHelper contextHelper;

    private Context context;

    private boolean ecSwitchEnabled;

    /**
     * Every dialog wait uses this limit of 30000 ms, or 30 s. After it passes, a dialog that is
     * still open is dismissed and the task's default result is used.
     */
    private final int timeoutMillis = 30000;

    private int transactionType;

    private DeviceLogger logger = DeviceLoggerFactory
            .getLogger(EmvLevel2Listener.class);

    public EmvLevel2Listener(EmvLevel3ControllerListener listener,
                             ContextHelper contextHelper, Context context) {
        this.listener = listener;
        this.contextHelper = contextHelper;
        this.context = context;
    }

    /**
     * Posting returns at once, so callers must then block on the task's own await method to get
     * the user's answer. The handler comes from the helper's shared instance, so that helper must
     * be initialised before any dialog event arrives.
     */
    private void runOnUiThread(Runnable runner) {
        Handler threadHandler = contextHelper.getInstance()
                .getHandler();
        if (threadHandler == null) {
            logger.debug("contextHelper should be init first!");
        }
        threadHandler.post(runner);
    }

    public EmvLevel3ControllerListener getListener() {
        return listener;
    }

    public void setListener(EmvLevel3ControllerListener listener) {
        this.listener = listener;
    }

    public int getEcSwitch() {
        return ecSwitch;
    }

    public void setEcSwitch(int ecSwitch) {
        this.ecSwitch = ecSwitch;
    }

    public ContextHelper getContextHelper() {
        return contextHelper;
    }

    public void setContextHelper(ContextHelper contextHelper) {
        this.contextHelper = contextHelper;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setEcSwitchEnabled(boolean ecSwitchEnabled) {
        this.ecSwitchEnabled = ecSwitchEnabled;
    }

    /**
     * Reports the flag set by setEcSwitchEnabled, which is false until it is set.
     */
    @Override
    public boolean isEcSwitchInterceptor() {
        return ecSwitchEnabled;
    }

    /**
     * This interceptor query and the four below it return false, and the matching hooks (incTsc,
     * accTypeSelect, cardHolderCertConfirm, languageSelect, lcdMsg) return the constants 0, false
     * or an empty array.
     */
    @Override
    public boolean isAccountTypeSelectInterceptor() {
        return false;
    }

    @Override
    public boolean isTransferSequenceGenerateInterceptor() {
        return false;
    }

    @Override
    public boolean isCardHolderCertConfirmInterceptor() {
        return false;
    }

    @Override
    public boolean isLanguageselectInterceptor() {
        return false;
    }

    @Override
    public boolean isLCDMsgInterceptor() {
        return false;
    }

    /**
     * Returns the stored value, 0 by default, whatever ecSwitchEnabled holds.
     */
    @Override
    public int ecSwitch() {
        logger.debug("----ecSwitch-----" + ecSwitch);
        return ecSwitch;
    }

    @Override
    public int incTsc() {
        return 0;
    }

    @Override
    public int accTypeSelect() {
        return 0;
    }

    @Override
    public boolean cardHolderCertConfirm(EmvCardholderCertType certType, String certNo) {
        return false;
    }

    @Override
    public byte[] languageSelect(byte[] languages, int length) {
        return new byte[0];
    }

    @Override
    public int lcdMsg(String title, String message, boolean confirm, int timeout) {
        return 0;
    }

    @Override
    public void onEmvFinished(boolean isSuccess, EmvTransInfo transInfo) throws Exception {
        logger.debug("-------------level3 onEmvFinished--------------");
        listener.onEmvFinished(isSuccess, transInfo);
    }

    @Override
    public void onError(EmvTransController controller, Exception error) {
        logger.error("-------------level3 onError--------------");
        error.printStackTrace();
        try {
            listener.onEmvFinished(false, null);
        } catch (Exception e) {
            error.printStackTrace();
        }
    }

    @Override
    public void onFallback(EmvTransInfo transInfo) throws Exception {
        logger.error("-------------level3 onFallback--------------");
        listener.onEmvFinished(false, transInfo);
    }

    @Override
    public void onRequestAmountEntry(EmvTransController controller, EmvTransInfo transInfo) {
        logger.debug("-------------level3 onRequestAmountEntry--------------");
        AmountInputTask amountInputTask = new AmountInputTask();
        runOnUiThread(amountInputTask);
        String input = amountInputTask.awaitInput();
        logger.debug("input amount:" + input);
        // Cancel, the 30 s timeout, an input error and an empty field all leave "-1" or "" here,
        // and each is reported to the controller as a null amount. Any other text is parsed as a
        // BigDecimal, so "12.50" is sent as 12.50; text that does not parse is sent as a null amount.
        if (input != null && !"-1".equals(input) && !"".equals(input)) {
            BigDecimal amount = null;
            try {
                amount = new BigDecimal(input);
            } catch (NumberFormatException e) {
                logger.error("invalid amount input!", e);
            }
            controller.sendAmtInputResult(amount);
        } else {
            controller.sendAmtInputResult(null);
        }
    }

    @Override
    public void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo) throws Exception {
        logger.debug("-------------level3 onRequestOnline--------------");
        // Stored in a field, but it is read only within this method.
        transactionType = transInfo.getTransactionType();

        // Only contactless opens can trigger a PIN request before going online; other card types
        // go straight to the final onRequestOnline call.
        if (transInfo.getOpenCardType() == ModuleType.COMMON_RFCARDREADER) {
            // 非接联机请求输入pin码
            if (transactionType != 49 && transactionType != 50 && transactionType != 51) {
                logger.debug("context.getKernelId()=" + transInfo.getKernelId());
                // Transaction types 49, 50 and 51 skip the PIN prompt. Kernel id 7 always prompts.
                // Any other kernel prompts only when getCvm() equals 0x20, so kernel 3 with a CVM
                // of 0x1F sends no PIN request.
                if (transInfo.getKernelId() == 7) {
                    logger.debug("UNIONPAY card input pin");
                    listener.onRequestPinEntry(controller, transInfo);
                } else if (transInfo.getCvm() == 0x20) {
                    logger.debug("International Card input pin");
                    listener.onRequestPinEntry(controller, transInfo);
                }
            }
        }
        // Reached on every path. Where a PIN request was made, it always comes before this online
        // request.
        listener.onRequestOnline(controller, transInfo);
    }

    @Override
    public void onRequestPinEntry(EmvTransController controller, EmvTransInfo transInfo) throws Exception {
        logger.debug("-------------level3 onRequestPinEntry--------------");
        listener.onRequestPinEntry(controller, transInfo);
    }

    @Override
    public void onRequestSelectApplication(EmvTransController controller, EmvTransInfo transInfo)
            throws Exception {
        logger.debug("-------------level3 onRequestSelectApplication--------------");
        // Builds one hex string per AID, in the map's iteration order; bytes {0x01, 0x02} become
        // "0102". A null AID becomes "", which shows a blank row, and confirming that row leaves
        // the selection null.
        final Map aidSelectMap = transInfo.getAidSelectMap();
        final String[] tmpAidArr = new String[aidSelectMap.size()];
        int cnt = 0;
        for (Map.Entry entry : (Set<Map.Entry>) aidSelectMap.entrySet()) {
            byte[] aid = ((EmvTransInfo.AIDSelect) entry.getValue())
                    .getAid();
            tmpAidArr[cnt++] = (aid == null ? "" : ISOUtils.hexString(aid));
        }
        DialogStrings dialogStrings = new DialogStrings();
        AidSelectTask aidSelectTask = new AidSelectTask(dialogStrings.getAidSelectTitle(),
                tmpAidArr);
        runOnUiThread(aidSelectTask);
        // The controller receives the chosen AID bytes rather than a list index. It receives null
        // on cancel, timeout, a blank row or a build error.
        controller.selectApplication(aidSelectTask.awaitSelection());
    }

    @Override
    public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo transInfo)
            throws Exception {
        logger.debug("-------------level3 onRequestTransferConfirm--------------");
        TransferConfirmTask transferConfirmTask = new TransferConfirmTask(transInfo);
        runOnUiThread(transferConfirmTask);

        // The result is true only if the accept button was pressed before the 30 s ran out.
        // Reject, timeout and interruption all send false.
        if (transferConfirmTask.awaitConfirmation(timeoutMillis)) {
            controller.transferConfirm(true);
        } else {
            controller.transferConfirm(false);
        }
    }

    /**
     * A one-shot task: run() shows the dialog on the handler thread, and awaitInput() is called
     * from the kernel thread. The input starts as "-1", so a timeout or build error with no click
     * returns "-1".
     */
    class AmountInputTask implements Runnable {
        private AlertDialog dialog;

        private Object lock = new Object();

        private String input = "-1";

        DialogStrings strings = new DialogStrings();

        private void notifyWaiter() {
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * A notify from either button or from onInputError ends the wait early. Otherwise it
         * returns after 30 s. The dismissal afterwards closes a dialog still showing after a
         * timeout; after a click it repeats the button's own dismiss.
         */
        String awaitInput() {
            synchronized (lock) {
                try {
                    lock.wait(timeoutMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (dialog != null) {
                dialog.dismiss();
            }
            return input;
        }

        /**
         * The waiter is woken in finally, so a failure while logging still stops the caller from
         * waiting out the full timeout.
         */
        void onInputError(Throwable e) {
            try {
                logger.error("failed to do amount input!", e);
            } finally {
                notifyWaiter();
            }
        }

        @Override
        public void run() {
            try {
                // Built inside run(), so the view and dialog are created on the thread of the
                // helper's handler, not on the blocked kernel thread.
                final EditText editText = new EditText(context);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                builder.setTitle(strings.getAmountInputTitle())
                        .setView(editText)
                        .setPositiveButton(strings.getConfirmText(),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        String text = editText.getText()
                                                .toString();
                                        try {
                                            // The text is assigned before notify. Because the
                                            // waiter takes the same lock again before returning,
                                            // it sees this value when it wakes.
                                            input = text;
                                        } finally {
                                            synchronized (lock) {
                                                lock.notify();
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                                })
                        .setNegativeButton(strings.getCancelText(),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        try {
                                            // Cancel restores "-1", which onRequestAmountEntry
                                            // reports to the controller as a null amount.
                                            input = "-1";
                                        } finally {
                                            synchronized (lock) {
                                                lock.notify();
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                                }).setCancelable(false);
                // Because setCancelable(false) is set, the back key or a touch outside cannot
                // close the dialog. Only the two buttons, or the waiter's dismissal after a
                // timeout, end it.
                dialog = builder.show();
            } catch (Exception e) {
                onInputError(e);
            }
        }

    }

    /**
     * Same handshake as AmountInputTask, but the result is AID bytes rebuilt from the hex label
     * the user confirms.
     */
    class AidSelectTask implements Runnable {
        private AlertDialog dialog;

        private Object lock = new Object();

        private String title;

        private String[] items;

        /**
         * Volatile and null until the confirm button is pressed on a non-blank row. Cancel,
         * timeout and errors leave it null.
         */
        volatile byte[] selectedAid = null;

        /**
         * Starts at 0 to match the item checked at first in setSingleChoiceItems(items, 0, ...).
         * Confirming without tapping a row selects the first AID.
         */
        volatile int selectedIndex = 0;

        DialogStrings strings = new DialogStrings();

        private EmvTransInfo transInfo;

        public AidSelectTask(String title, String[] items) {
            this.title = title;
            this.items = items;
            this.transInfo = transInfo;
        }

        private void notifyWaiter() {
            synchronized (lock) {
                lock.notify();
            }
        }

        void onSelectError(Throwable e) {
            try {
                logger.error("failed to do aid selected!", e);
            } finally {
                notifyWaiter();
            }
        }

        /**
         * Waits up to 30 s for confirm, cancel or onSelectError, then dismisses any dialog still
         * open and returns whatever selectedAid holds at that moment.
         */
        byte[] awaitSelection() {
            synchronized (lock) {
                try {
                    lock.wait(timeoutMillis);
                } catch (InterruptedException e) {
                    // do nothing...
                }
            }
            logger.debug("----notify------selectedAid"
                    + (selectedAid == null ? null : ISOUtils.hexString(selectedAid)));
            if (dialog != null) {
                dialog.dismiss();
            }
            return selectedAid;
        }

        @Override
        public void run() {
            try {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                        context);
                builder.setTitle(title).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        logger.debug("----------whichButton=" + ":" + selectedIndex);
                        // Tapping a row only records its index; nothing is sent until the confirm
                        // button is pressed.
                        selectedIndex = whichButton;
                    }
                }).setPositiveButton(strings.getConfirmText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Turns the chosen hex label back into bytes, so "0102" becomes {0x01,
                        // 0x02}. A blank label leaves selectedAid as it was, which is null.
                        if (items[selectedIndex] != null && !"".equals(items[selectedIndex])) {
                            logger.debug("----------items[whichButton]" + items[selectedIndex]);
                            selectedAid = ISOUtils.hex2byte(items[selectedIndex]);
                        }
                        synchronized (lock) {
                            lock.notify();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(strings.getCancelText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel clears the selection, so the controller receives null.
                        selectedAid = null;
                        synchronized (lock) {
                            lock.notify();
                        }
                        dialog.dismiss();
                    }
                }).setCancelable(false);
                dialog = builder.show();
            } catch (Exception e) {
                onSelectError(e);
            }
        }

    }

    /**
     * Shows the card number with accept and reject buttons, and hands the choice back through the
     * volatile confirmed flag.
     */
    private class TransferConfirmTask implements Runnable {

        private AlertDialog dialog;

        private Object lock = new Object();

        /**
         * Stays false unless the accept button is pressed, so a timeout counts as a rejection.
         */
        volatile boolean confirmed = false;

        private DialogStrings strings = new DialogStrings();

        private EmvTransInfo transInfo;

        public TransferConfirmTask(EmvTransInfo transInfo) {
            this.transInfo = transInfo;
        }

        /**
         * The timeout is passed in by the caller, which supplies the outer 30000 ms value.
         */
        public boolean awaitConfirmation(int timeoutMillis) {
            synchronized (lock) {
                try {
                    lock.wait(timeoutMillis);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
            if (dialog != null) {
                dialog.dismiss();
            }
            return confirmed;
        }

        @Override
        public void run() {
            // This run() has no try/catch. An exception while building the dialog leaves run(),
            // and the waiter then ends only by timeout and returns false.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
            // The string concatenation turns a null card number into the text "null" rather than
            // throwing.
            builder.setTitle(strings.getTransferConfirmTitle()).setMessage("" + transInfo.getCardNo())
                    .setNegativeButton(strings.getTransferRejectText(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                confirmed = false;
                            } finally {
                                synchronized (lock) {
                                    lock.notify();
                                }
                                dialog.dismiss();
                            }
                        }
                    }).setPositiveButton(strings.getTransferAcceptText(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Set before notify, under the finally block, so the waiter sees
                                // true when it wakes.
                                confirmed = true;
                            } finally {
                                synchronized (lock) {
                                    lock.notify();
                                }
                                dialog.dismiss();
                            }
                        }
                    }).setCancelable(false);
            dialog = builder.show();
        }

    }
}
