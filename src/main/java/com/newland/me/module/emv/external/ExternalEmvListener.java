/*
 * Connects an external contactless card reader to the EMV kernel's callbacks and passes
 * transaction results, PIN entry and online requests on to a level-3 listener. Power and APDU
 * callbacks for slot 1 go to the held rfCard. Other slots get false or no reply. Amount entry,
 * application choice and transfer confirmation each post an Android AlertDialog to the helper's
 * Handler. The calling thread then blocks on that dialog's lock until a button notifies it or
 * timeoutMillis passes. Five of the seven interceptor flags return false, the external-reader flag
 * returns true, and the EC switch flag returns the value set by setEcSwitchInterceptor.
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
import com.newland.mtype.module.common.emv.level2.EmvExtCardReaderListener;
import com.newland.mtype.module.common.emv.level3.EmvLevel3ControllerListener;
import com.newland.mtype.module.common.externalrfcard.ExternalRFCard;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.Map;

public class ExternalEmvListener implements EmvExtCardReaderListener{
	/**
	 * Receives the finish, PIN-entry and online-request calls forwarded from the kernel callbacks
	 * below.
	 */
	private EmvLevel3ControllerListener level3Listener;

	/**
	 * Supplies the Handler that postToHandler queues dialogs on.
	 */
	private ContextHelper contextHelper;

	/**
	 * Used to build every dialog and the amount EditText.
	 */
	private Context context;

	/**
	 * Reader used for slot 1 power on, power off and APDU exchange; setRfCard can replace it.
	 */
	private ExternalRFCard rfCard;
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalEmvListener.class);

	public ExternalEmvListener(
			EmvLevel3ControllerListener level3Listener,ContextHelper contextHelper, Context context, ExternalRFCard rfCard) { 
		this.level3Listener = level3Listener;
		this.contextHelper = contextHelper;
		this.context = context;
		this.rfCard = rfCard;
	}

	
	/**
	 * Only queues the runnable and returns at once, so each caller then blocks in the dialog's own
	 * wait method until the dialog reports back.
	 */
	private void postToHandler(Runnable callback) {

        Handler handler;
        handler = contextHelper.getHelper().getHandler();
        if (handler == null) {
            logger.debug("contextHelper should be init first!"
            );
        }
        handler.post(callback);
    }
	
	public ExternalRFCard getRfCard() {
		return rfCard;
	}

	/**
	 * The stored mode is returned by both getEcSwitchMode and ecSwitch.
	 */
	public void setEcSwitchMode(int mode) {
		this.ecSwitchMode = mode;
		
	}

	public void setRfCard(ExternalRFCard rfCard) {
		this.rfCard = rfCard;
	}
	public void setEcSwitchInterceptor(boolean isIntercep){
		this.ecSwitchInterceptor = isIntercep;
	}
	private int ecSwitchMode;
	
	private boolean ecSwitchInterceptor;
	
	public int accTypeSelect() {
		return 0;
	}

	public int getEcSwitchMode() {
		return ecSwitchMode;
	}

	public boolean cardHolderCertConfirm(EmvCardholderCertType certType,
			String content) {
		return false;
	}

	/**
	 * Returns the mode from setEcSwitchMode, or 0 if it was never set, because that is the int
	 * field default.
	 */
	public int ecSwitch() {
		return ecSwitchMode;
	}

	public int incTsc() {
		return 0;
	}

	public boolean isAccountTypeSelectInterceptor() {
		return false;
	}

	public boolean isCardHolderCertConfirmInterceptor() {
		return false;
	}

	public boolean isEcSwitchInterceptor() {
		return ecSwitchInterceptor;
	}

	public boolean isExtCardReaderInterceptor() {
		return true;
	}

	public boolean isLCDMsgInterceptor() {
		
		return false;
	}

	public boolean isLanguageselectInterceptor() {
		return false;
	}

	public boolean isTransferSequenceGenerateInterceptor() {
		return false;
	}

	public byte[] languageSelect(byte[] arg0, int arg1) {
		return new byte[0];
	}

	public int lcdMsg(String arg0, String arg1, boolean arg2, int arg3) {
		return 0;
		
	}

	public void onEmvFinished(boolean arg0, EmvTransInfo arg1) throws Exception {
		logger.debug("------external-------level3 onEmvFinished--------------");
		level3Listener.onEmvFinished(arg0, arg1);
	}

	/**
	 * Reports the error to level 3 as an unsuccessful finish with no transaction info. A failure
	 * in that call is printed, not rethrown, because this method declares no checked exception.
	 */
	public void onError(EmvTransController arg0, Exception arg1) {
		logger.error("-----external--------level3 onError--------------");
		arg1.printStackTrace();
		try {
			level3Listener.onEmvFinished(false,null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * A fallback is reported as an unsuccessful finish, but the transaction info is kept.
	 */
	public void onFallback(EmvTransInfo arg0) throws  Exception{
		logger.error("------external-------level3 onFallback--------------");
		level3Listener.onEmvFinished(false,arg0);
		
	}

	/**
	 * Blocks the kernel's thread for up to timeoutMillis while the amount dialog is shown on the
	 * handler thread.
	 */
	public void onRequestAmountEntry(final EmvTransController controller, EmvTransInfo arg1) {
		logger.debug("------external-------level3 onRequestAmountEntry--------------");
		AmountInputDialog amountInputDialog = new AmountInputDialog();
		postToHandler(amountInputDialog);
		final String amountInput = amountInputDialog.waitForInput();
		logger.debug("input amount:" + amountInput);
		// "-1" is the dialog's initial and cancel value, so a timeout with no button press also
		// sends a null amount, the same as an empty field.
		if(amountInput == null || "-1".equals(amountInput) || "".equals(amountInput)){
			controller.sendAmtInputResult(null);
		}else {
			// Text such as "12.50" becomes the BigDecimal 12.50. Text that is not a decimal number
			// sends a null amount.
			BigDecimal amount = null;
			try {
				amount = new BigDecimal(amountInput);
			} catch (NumberFormatException e) {
				logger.error("invalid amount input!", e);
			}
			controller.sendAmtInputResult(amount);
		}
	}

	/**
	 * Only slot 1 is answered. For any other slot sendIccResult is never called. A null reader
	 * response is passed on as null.
	 */
	public void onRequestIccComm(EmvTransController controller, int slot,
			byte[] apdu) {
		byte[] rsp = null;
		if(slot == 1){
			rsp = rfCard.communicate(apdu);
			logger.debug("------apdu:" + (apdu == null?null:ISOUtils.hexString(apdu)));
			logger.debug("------rsp:" + (rsp == null?null:ISOUtils.hexString(rsp)));
			controller.sendIccResult(rsp);
			
		}
		
	}

	/**
	 * For a contactless card whose transaction type is not 49, 50 or 51, PIN entry is requested
	 * first when the kernel id is 7 or the CVM is 0x20. The online request is always forwarded
	 * afterwards. For example, kernel 2 with CVM 0x20 asks for PIN and then goes online, while
	 * type 49 only goes online.
	 */
	public void onRequestOnline(EmvTransController controller,
			EmvTransInfo transInfo) throws Exception {
		logger.debug("------external-------level3 onRequestOnline--------------");
		// Stored in a field, but it is only read within this method.
		transactionType = transInfo.getTransactionType();
		if(transInfo.getOpenCardType() == ModuleType.COMMON_RFCARDREADER && transactionType != 49
				&& transactionType != 50 && transactionType != 51){
			logger.debug("context.getKernelId()=" + transInfo.getKernelId());
			if(transInfo.getKernelId() == 7){
				logger.debug("UNIONPAY card input pin");
				level3Listener.onRequestPinEntry(controller, transInfo);
			}else if(transInfo.getCvm() == 0x20){
				logger.debug("International Card input pin");
				level3Listener.onRequestPinEntry(controller, transInfo);
			}
		}
		level3Listener.onRequestOnline(controller, transInfo);		
	}

	public void onRequestPinEntry(EmvTransController controller,
			EmvTransInfo transInfo) throws Exception {
		logger.debug("------external-------level3 onRequestPinEntry--------------");
		level3Listener.onRequestPinEntry(controller, transInfo);
	}

	/**
	 * Slot 1 returns the reader's power-off result. Every other slot returns false without
	 * touching the reader.
	 */
	public boolean onRequestPowerOff(int arg0) {
		boolean isSucess = false;
		if(arg0 == 1){
			isSucess = rfCard.powerOff();
			logger.debug("---poweroff --isSucess:" + isSucess);
			return isSucess;
		}
		return false;
	}

	/**
	 * Slot 1 powers the reader on with the fixed two-byte argument and returns its result. Other
	 * slots return false.
	 */
	public boolean onRequestPowerOn(int arg0) {
		boolean isSucess = false;
		if(arg0 == 1){
			isSucess = rfCard.powerOn(new byte[]{(byte)0x00, (byte)0x30});
			logger.debug("-------external-onRequestPowerOn------isSucess:" + isSucess);
			return isSucess;
		}
		return false;
	}

	/**
	 * Lists the AIDs as hex strings in the map's iteration order, and sends the kernel the chosen
	 * AID bytes. The result is null on cancel, timeout, dialog failure or an entry with no AID.
	 */
	public void onRequestSelectApplication(EmvTransController controller,
			EmvTransInfo transInfo) throws Exception {
		logger.debug("------external-------level3 onRequestSelectApplication--------------");
	
				Map<?, ?> aidSelectMap = transInfo.getAidSelectMap();
				String [] aidList = new String[aidSelectMap.size()];
				int index=0;
				for(Map.Entry<?, ?> entry:aidSelectMap.entrySet()){
					byte[] aidByte=((EmvTransInfo.AIDSelect) entry.getValue()).getAid();
					// A null AID becomes "", which the confirm button treats as nothing chosen.
					aidList[index]= aidByte ==null ? "" :ISOUtils.hexString(aidByte);
					index++;
				}
				DialogStrings dialogStrings = new DialogStrings();
				AidSelectDialog aidSelectDialog=new AidSelectDialog(dialogStrings.getAidSelectTitle(), aidList);
				postToHandler(aidSelectDialog);
				byte [] selectRsp=aidSelectDialog.waitForSelection();
				controller.selectApplication(selectRsp);
	}

	public void onRequestTransferConfirm(final EmvTransController controller, 
			final EmvTransInfo transInfo) throws Exception {
		logger.debug("------external-------level3 onRequestTransferConfirm--------------");
		TransferConfirmDialog transferConfirmDialog = new TransferConfirmDialog(transInfo);
		postToHandler(transferConfirmDialog);
		// Returns false when no button is pressed within timeoutMillis, because confirmed starts
		// false.
		boolean transferResult = transferConfirmDialog.waitForConfirm(timeoutMillis);
	    if(transferResult){
	    	controller.transferConfirm( true);
	    }else {
	    	controller.transferConfirm( false);
	    }
       
	}
	
	/**
	 * 数字输入框对话框
	 * 
	 */
	class AmountInputDialog implements Runnable {
		/**
		 * Set on the handler thread once shown. The waiter dismisses it if it is non-null, which
		 * closes a dialog left open after a timeout.
		 */
		private AlertDialog dialog;
		/**
		 * The waiting thread and both button handlers synchronize on this object to hand over the
		 * result.
		 */
		private Object lock = new Object();
		/**
		 * "-1" means nothing was entered. It is what the waiter gets on timeout, on cancel or when
		 * building the dialog fails.
		 */
		private String inputValue = "-1";
		DialogStrings dialogStrings = new DialogStrings();

		private void notifyWaiter() {
			synchronized (lock) {
				lock.notify();
			}
		}

		/**
		 * Waits at most timeoutMillis. An interrupt is printed and the current inputValue is still
		 * returned.
		 */
		String waitForInput() {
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
			return inputValue;
		}

		/**
		 * Wakes the waiter at once so it returns "-1" instead of sleeping through the whole
		 * timeout.
		 */
		void onFailure(Throwable e) {
			try {
				logger.error("failed to do amount input!", e);
			} finally {
				notifyWaiter();
			}
		}

		/**
		 * Must run on the handler's thread. Because the dialog is not cancelable, only its two
		 * buttons close it.
		 */
		public void run() {
			
			try {
				final EditText editText = new EditText(context);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(dialogStrings.getAmountTitle())
						.setView(editText)
						.setPositiveButton(dialogStrings.getConfirmText(),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										final String value = editText
												.getText().toString();
										try {
											// Stores the raw text. Parsing and validation happen
											// in onRequestAmountEntry.
											inputValue = value;
										} finally {
											synchronized (lock) {
												lock.notify();
											}
											dialog.dismiss();
										}
									}
								})
						.setNegativeButton(dialogStrings.getCancelText(),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {
											inputValue = "-1";
										} finally {
											synchronized (lock) {
												lock.notify();
											}
											dialog.dismiss();
										}
									}
								}).setCancelable(false);
				dialog = builder.show();
				
			} catch (Exception e) {
				onFailure(e);
			}
		}

	}
	/**
	 * Single-choice AID picker that hands the chosen AID bytes to a thread blocked in
	 * waitForSelection.
	 */
	class AidSelectDialog implements Runnable{
		
		private String title;
		private String[] aidList;
		private EmvTransInfo aidTransInfo;
		private AlertDialog dialog;
		private Object lock = new Object();
        /**
         * Written on the UI thread and read by the waiting thread, hence volatile.
         */
        volatile byte[] selectedAid=null;
		/**
		 * Starts at 0 to match the initially checked item, so confirming without tapping an item
		 * picks the first AID.
		 */
		volatile int selectedIndex=0;
		private DialogStrings dialogStrings = new DialogStrings();
		public AidSelectDialog(String title, String[] aidList) {
			this.title=title;
			this.aidList=aidList;
			this.aidTransInfo=aidTransInfo;
		}
		private void notifyWaiter() {
			synchronized (lock) {
				lock.notify();
			}
		}
		void onFailure(Throwable e) {
			try {
				logger.error("failed to do aid selected!", e);
			} finally {
				notifyWaiter();
			}
		}
		/**
		 * Waits at most timeoutMillis. An interrupt is ignored and whatever selectedAid holds is
		 * returned.
		 */
		byte[] waitForSelection() {	
			
			synchronized (lock) {
				try {
					lock.wait(timeoutMillis);
				} catch (InterruptedException e) {}					
			}
			logger.debug("----notify------selectedAid" + (selectedAid == null ? null :ISOUtils.hexString(selectedAid)));
			if (dialog != null) {
				dialog.dismiss();
			}
			return selectedAid;
		}
		
		public void run() {
			try {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(title).setSingleChoiceItems(aidList, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								logger.debug("----------whichButton=:" + selectedIndex);
								selectedIndex = which;
							}
						}).setPositiveButton(dialogStrings.getConfirmText(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// An empty entry leaves selectedAid null, but the waiter is still
								// notified.
								if (aidList[selectedIndex] != null && !"".equals(aidList[selectedIndex])) {
									logger.debug("----------items[whichButton]" + aidList[selectedIndex]);
									// Converts the hex text back to bytes; for example, "A000"
									// becomes 0xA0 0x00.
									selectedAid = ISOUtils.hex2byte(aidList[selectedIndex]);
								}
								synchronized (lock) {
									lock.notify();
								}

								dialog.dismiss();
							}
						}).setNegativeButton(dialogStrings.getCancelText(),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancel clears any earlier choice, so the kernel receives null.
								selectedAid = null;
								synchronized (lock) {
									lock.notify();
								}
								dialog.dismiss();
							}
						}).setCancelable(false);
				dialog = builder.show();
			} catch (Exception e) {
				onFailure(e);
			}

		}
		
	}
	private int transactionType;
	/**
	 * A 30-second limit shared by all three dialogs.
	 */
	private final int timeoutMillis = 30000;


	/**
	 * Yes/no dialog showing the card number; its answer is handed to a thread blocked in
	 * waitForConfirm.
	 */
	private class TransferConfirmDialog implements Runnable {
		private AlertDialog dialog;
		private EmvTransInfo transInfo;
		private Object lock = new Object();
		volatile boolean confirmed = false;
		private DialogStrings dialogStrings = new DialogStrings();

		public TransferConfirmDialog(EmvTransInfo transInfo) {
			this.transInfo = transInfo;
		}

		/**
		 * Waits up to timeOut milliseconds, then dismisses any open dialog and returns the last
		 * button's choice, or false if no button was pressed.
		 */
		public boolean waitForConfirm(int timeOut) {
			synchronized (lock) {
				try {
					lock.wait(timeOut);
				} catch (InterruptedException e) {
				}
			}
			if (dialog != null) {
				dialog.dismiss();
			}
			return confirmed;
		}

		public void run() {
			// 创建消息提示窗口
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Appending "" turns a null card number into the text "null".
			builder.setTitle(dialogStrings.getTransferConfirmTitle())
					.setMessage(transInfo.getCardNo() + "")
					.setNegativeButton(dialogStrings.getTransferCancelText(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										confirmed = false;
									} finally {
										synchronized (lock) {
											lock.notify();
										}
										dialog.dismiss();
									}
								}
							})
					.setPositiveButton(dialogStrings.getTransferConfirmText(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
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
