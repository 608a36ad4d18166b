/*
 * Implements the generic RF card operations by wrapping each request in a driver command and
 * sending it over the DeviceSession passed to the constructor, through the execute methods of
 * AbstractDeviceModule. Operations with no result (authentication, key load and store, block
 * writes, value increment and decrement, power off) discard whatever execute returns. Query
 * operations cast the reply to its response type and throw NullPointerException when it is null.
 * call adds one follow-up exchange through transmitApdu when the card answers with a two-byte 61XX
 * reply, and subclasses may replace the powerOn overloads.
 */
package com.newland.rfcard;

import com.newland.driver.command.rfcard.AuthenticateByExtendKeyCommand;
import com.newland.driver.command.rfcard.AuthenticateByLoadedKeyCommand;
import com.newland.driver.command.rfcard.CallCommand;
import com.newland.driver.command.rfcard.CallCommand.CallResponse;
import com.newland.driver.command.rfcard.ChooseCardCommand;
import com.newland.driver.command.rfcard.DecrementCommand;
import com.newland.driver.command.rfcard.DetectCardCommand;
import com.newland.driver.command.rfcard.IncrementCommand;
import com.newland.driver.command.rfcard.LoadKeyCommand;
import com.newland.driver.command.rfcard.PowerOffCommand;
import com.newland.driver.command.rfcard.PowerOnCommand;
import com.newland.driver.command.rfcard.PowerOnCommand.PowerOnResponse;
import com.newland.driver.command.rfcard.PreventConflictCommand;
import com.newland.driver.command.rfcard.PreventConflictCommand.PreventConflictResponse;
import com.newland.driver.command.rfcard.ReadDataBlockCommand;
import com.newland.driver.command.rfcard.ReadDataBlockCommand.ReadDataBlockResponse;
import com.newland.driver.command.rfcard.SearchCardCommand;
import com.newland.driver.command.rfcard.SearchCardCommand.SearchCardResponse;
import com.newland.driver.command.rfcard.StoreKeyCommand;
import com.newland.driver.command.rfcard.WriteDataBlockCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.rfcard.RFCardModule;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtype.module.common.rfcard.RFResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;

import java.util.concurrent.TimeUnit;

public class RFCardModuleBase extends AbstractDeviceModule implements RFCardModule {
	public RFCardModuleBase(DeviceSession txn) {
		super(txn);
	}

	@Override
	public void authenticateByExtendKey(RFKeyMode keyMode, byte[] sector,
			int sectorNo, byte[] key) {
		super.execute(new AuthenticateByExtendKeyCommand(keyMode, sector, sectorNo,
				key));
	}

	@Override
	public void authenticateByLoadedKey(RFKeyMode keyMode, byte[] sector,
			int sectorNo) {
		super.execute(new AuthenticateByLoadedKeyCommand(keyMode, sector, sectorNo));
	}

	/**
	 * Sends cmd with the caller's timeout; a null reply and a reply with null data both throw
	 * NullPointerException.
	 */
	@Override
	public byte[] call(byte[] cmd, long timeout, TimeUnit timeUnit) {
		CallCommand command = new CallCommand(cmd);
		CallResponse response = (CallResponse) super
				.execute(command, timeout, timeUnit);
		if (response == null || response.getData() == null) {
			throw new NullPointerException("response is null!");
		}
		// frameHead is the hex text of the whole reply, so startsWith("61") tests the first byte.
		// For a reply {0x61, 0x1C}, the second byte 0x1C is sent on through transmitApdu and that
		// answer is returned instead.
		String frameHead = ISOUtils.hexString(response.getData());
		if (response.getData().length == 2 && frameHead.startsWith("61")) {// 处理61XX多余返回
			byte[] temp = new byte[] { response.getData()[1] };
			return transmitApdu(temp);
		}
		return response.getData();
	}
	
	/**
	 * Builds one frame from the fixed four-byte header followed by cmd and sends it with the
	 * default execute timeout. For cmd {0x1C} the frame is 00 C0 00 00 1C. The reply data is
	 * returned as it is, with no further 61XX check, and only a null reply throws.
	 */
	public byte[] transmitApdu(byte[] cmd) {
		//组合数据域
		byte[] pcmData = ISOUtils.hex2byte("00C00000");
		byte[] output = new byte[pcmData.length + cmd.length];
		System.arraycopy(pcmData, 0, output, 0, pcmData.length);
		System.arraycopy(cmd, 0, output, pcmData.length, cmd.length);
		CallResponse response = (CallResponse) super.execute(new CallCommand(output));
		if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return response.getData();
	}

	@Override
	public void chooseCard(byte[] data) {
		super.execute(new ChooseCardCommand(data));
	}

	@Override
	public void decrementOperation(int sno, byte[] value) {
		super.execute(new DecrementCommand(sno, value));
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_RFCARDREADER;
	}

	@Override
	public void incrementOperation(int sno, byte[] value) {
		super.execute(new IncrementCommand(sno, value));
	}

	/**
	 * Any exception from sending DetectCardCommand, whatever its cause, is reported as false; only
	 * a normal return counts as a card being present.
	 */
	@Override
	public boolean isRfcardExist() {
		try {
			execute(new DetectCardCommand());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public void loadKey(RFKeyMode keyMode, int sectorNo) {
		super.execute(new LoadKeyCommand(keyMode, sectorNo));
	}

	@Override
	public void powerOff(int timeout) {
		super.execute(new PowerOffCommand(timeout));
	}

	/**
	 * Calls through this, so a subclass that overrides the three-argument powerOn receives the
	 * call.
	 */
	@Override
	public RFResult powerOn(RFCardType cardType, int timeout) {
		return this.powerOn(cardType, timeout, null);
	}

	@Override
	public RFResult powerOn(RFCardType cardType, int timeout, String arg) {
		PowerOnCommand command = new PowerOnCommand(cardType, timeout, arg);
		// The session waits three seconds beyond the timeout sent to the reader, e.g. a timeout of
		// 5 gives an 8 s wait.
		PowerOnResponse response = (PowerOnResponse) super.execute(command,
				timeout + 3, TimeUnit.SECONDS);
		if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return new RFResult(response.getUid(), response.getAtr(),
				response.getAts(), response.getCardType(),
				response.getCardInfo());
	}

	@Override
	public RFResult powerOn(RFCardType[] cardType, int second, TimeUnit timeUnit) {
		// The second argument is a count in timeUnit, truncated to whole seconds, e.g. 2500 with
		// MILLISECONDS gives 2 on the device and a 5 s wait.
		int timeout = (int) timeUnit.toSeconds(second);
		PowerOnCommand command = new PowerOnCommand(cardType, timeout);
		PowerOnResponse response = (PowerOnResponse) super.execute(command,
				timeout + 3, TimeUnit.SECONDS);
		if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return new RFResult(response.getUid(), response.getAtr(),
				response.getAts(), response.getCardType(),
				response.getCardInfo());
	}

	@Override
	public byte[] preventConflict() {
		PreventConflictCommand command = new PreventConflictCommand();
		PreventConflictResponse response = (PreventConflictResponse) super
				.execute(command);
		if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return response.getData();
	}

	@Override
	public byte[] readDataBlock(int sno) {
		ReadDataBlockCommand command = new ReadDataBlockCommand(sno);
		ReadDataBlockResponse response = (ReadDataBlockResponse) super
				.execute(command);
		if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return response.getData();
	}

	/**
	 * The reply yields only uid, ATR and card type; the wait is again timeout + 3 seconds.
	 */
	@Override
	public RFResult searchCard(RFCardType cardType, int timeout) {
		SearchCardCommand command = new SearchCardCommand(cardType, timeout);
		SearchCardResponse response = (SearchCardResponse) super.execute(command,
				timeout + 3, TimeUnit.SECONDS);
		if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return new RFResult(response.getUid(), response.getAtr(),
				response.getCardType());
	}

	@Override
	public void storeKey(RFKeyMode keyMode, int sectorNo, byte[] key) {
		super.execute(new StoreKeyCommand(keyMode, sectorNo, key));
	}

	@Override
	public void writeDataBlock(int sno, byte[] data) {
		super.execute(new WriteDataBlockCommand(sno, data));
	}
}
