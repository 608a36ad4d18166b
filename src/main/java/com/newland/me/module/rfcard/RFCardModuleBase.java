/*
 * Default contactless-card module in which each public operation wraps one device command object
 * and hands it to the inherited execute on the DeviceSession. Each call is a single exchange. The
 * order between calls (power on, authenticate, read or write blocks, power off) is left to the
 * caller and the device. Methods that return data unwrap the typed response and turn a null
 * response into a NullPointerException, while void methods only send. call adds a GET RESPONSE
 * exchange when the card answers with status bytes 61 xx. isRfcardExist maps any exception to
 * false.
 */
package com.newland.me.module.rfcard;

import com.newland.me.command.rfcard.AuthenticateByExtendKeyCommand;
import com.newland.me.command.rfcard.AuthenticateByLoadedKeyCommand;
import com.newland.me.command.rfcard.ChooseCardCommand;
import com.newland.me.command.rfcard.DecrementOperationCommand;
import com.newland.me.command.rfcard.DetectCardCommand;
import com.newland.me.command.rfcard.IncrementOperationCommand;
import com.newland.me.command.rfcard.LoadKeyCommand;
import com.newland.me.command.rfcard.PowerOffCommand;
import com.newland.me.command.rfcard.PowerOnCommand;
import com.newland.me.command.rfcard.PreventConflictCommand;
import com.newland.me.command.rfcard.ReadDataBlockCommand;
import com.newland.me.command.rfcard.SearchCardCommand;
import com.newland.me.command.rfcard.StoreKeyCommand;
import com.newland.me.command.rfcard.TransmitCommand;
import com.newland.me.command.rfcard.WriteDataBlockCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.rfcard.RFCardModule;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtype.module.common.rfcard.RFResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.DeviceSession;

import java.util.concurrent.TimeUnit;

/**
 * 非接触卡模块的默认实现
 */
public class RFCardModuleBase extends AbstractModule implements RFCardModule {

	public RFCardModuleBase(DeviceSession deviceSession) {
		super(deviceSession);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModuleType getStandardModuleType() {
		// Reported as the standard reader type, consistent with getExModuleType returning null and
		// isStandardModule returning true.
		return ModuleType.COMMON_RFCARDREADER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExModuleType() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isStandardModule() {
		return true;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public RFResult powerOn(RFCardType cardType,int timeout) {
		// Dynamic dispatch applies here, so on a subclass that overrides the three-argument form,
		// the override runs.
		return powerOn(cardType,timeout,null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RFResult powerOn(RFCardType cardType, int timeout, String cardOptCode) {
		// The device is given the timeout, and the session waits three seconds longer, e.g.
		// timeout 30 gives a 33-second wait.
		PowerOnCommand.PowerOnResponse response = super.execute(new PowerOnCommand(cardType,timeout,cardOptCode),timeout + 3, TimeUnit.SECONDS);
        if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return new RFResult(response.getCardType(),response.getCardSerialNo(),response.getCardInfo());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RFResult powerOn(RFCardType[] cardTypes,int timeout,TimeUnit timeUtil) {
		// Truncating conversion, e.g. 1500 ms becomes 1 second and a 4-second wait. Values below
		// one second become 0.
		int timeoutInSeconds = (int)timeUtil.toSeconds(timeout);
		PowerOnCommand.PowerOnResponse response = super.execute(new PowerOnCommand(cardTypes,timeoutInSeconds),timeoutInSeconds + 3,TimeUnit.SECONDS);
		if(response == null) {
			throw new NullPointerException("response is null!");
		}
		return new RFResult(response.getCardType(),response.getCardSerialNo(),response.getCardInfo());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void chooseCard(byte[] uid) {
		super.execute(new ChooseCardCommand(uid));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] readDataBlock(int blockIndex) {
		ReadDataBlockCommand.ReadDataBlockResponse response = super.execute(new ReadDataBlockCommand(blockIndex));
        if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return response.getBlockData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeDataBlock(int blockIndex, byte[] data) {
		super.execute(new WriteDataBlockCommand(blockIndex,data));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void incrementOperation(int blockIndex, byte[] value) {
		super.execute(new IncrementOperationCommand(blockIndex,value));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void decrementOperation(int blockIndex, byte[] value) {
		super.execute(new DecrementOperationCommand(blockIndex,value));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] call(byte[] send, long timeout, TimeUnit timeUnit) {
		// Unlike powerOn, the caller's timeout is used exactly, with no three-second margin.
		TransmitCommand.TransmitResponse response = super.execute(new TransmitCommand(send),timeout,timeUnit);
		if(response != null){
			byte[] responseData = response.getResponseData();
			if (null!=responseData) {
				// The reply is checked as a hex string, so "61" means the first byte is 0x61, the
				// ISO 7816 status for more response data available.
				String responseString = ISOUtils.hexString(responseData);
				//只有在得到的结果长度为2,而且以61开头的情况下,表示卡片的数据还未传输完成,需要继续用“00c00000”请求数据
				if (responseString.startsWith("61") && responseData.length == 2) {
					// The second status byte is the length still waiting. For example, a reply of
					// 61 10 sends 00 C0 00 00 10 to request 16 bytes, and the card's answer to
					// that is returned as is.
					return sendGetResponse(new byte[]{responseData[1]});
				}else {
					return responseData;
				}
			}
			
		}
		// Reached when either the response or its data is null.
		throw new NullPointerException("response is null!");
	}

	/**
	 * <p>
	 * 用“00c00000”加上响应长度向卡片请求剩余的数据
	 * 
	 * @param Lc
	 *            :响应的长度
	 * @return 返回的数据
	 */
	public byte[] sendGetResponse(byte[] Lc) {
		// The four-byte GET RESPONSE header is followed by Lc, giving a five-byte packet for a
		// one-byte Lc.
		byte[] getResponse = ISOUtils.hex2byte("00C00000");
		byte[] getDatapacket = new byte[getResponse.length + Lc.length];
		System.arraycopy(getResponse, 0, getDatapacket, 0, getResponse.length);
		System.arraycopy(Lc, 0, getDatapacket, getResponse.length, Lc.length);
		// Uses the default wait of execute, not the timeout given to call.
		TransmitCommand.TransmitResponse response = super.execute(new TransmitCommand(getDatapacket));

        if (response == null) {
            throw new NullPointerException("response is null!");
        }
		return response.getResponseData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void authenticateByExtendKey(RFKeyMode keyMode, byte[] key,int keyLen, byte[] passwd) {
		super.execute(new AuthenticateByExtendKeyCommand(keyMode, key, keyLen, passwd));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void authenticateByLoadedKey(RFKeyMode type,byte[] key,int keyLen) {
		super.execute(new AuthenticateByLoadedKeyCommand(type, key, keyLen));
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public RFResult searchCard(RFCardType cardType, int timeout) {
		SearchCardCommand.SearchCardResponse response = super.execute(new SearchCardCommand(cardType,timeout),timeout + 3,TimeUnit.SECONDS);
        if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return new RFResult(response.getCardType(),response.getCardSerialNo(),response.getCardInfo());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void powerOff(int dealy) {
		// The delay value is passed to the command unchanged.
		super.execute(new PowerOffCommand(dealy));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void storeKey(RFKeyMode keyMode, int keyLength, byte[] data) {
		super.execute(new StoreKeyCommand(keyMode,keyLength,data));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadKey(RFKeyMode keyMode, int keyIndex) {
		super.execute(new LoadKeyCommand(keyMode,keyIndex));
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] preventConflict() {
		PreventConflictCommand.PreventConflictResponse response = super.execute(new PreventConflictCommand());
        if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return response.getResponseData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRfcardExist() {
		// Presence is inferred only from DetectCardCommand completing. Any exception from execute,
		// whatever its cause, leaves this false.
		boolean exist = false;
		try {
			super.execute(new DetectCardCommand());
			exist = true;
		} catch (Exception e) {}
		return exist;
	}
    


}
