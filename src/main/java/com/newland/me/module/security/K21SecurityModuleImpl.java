/*
 * Implements the K21 security module by turning each supported call into one device command, sent
 * through the session inherited from AbstractDeviceModule, and unpacking the typed response.
 * Random bytes, device info, asymmetric data, two-way authentication, device identification, key
 * sound, IM81 confirmation and CSN setting each go out as a single command. The key updates,
 * identify-security update, device-info update and server identification throw
 * UnsupportedOperationException, and the TUSN, module-info and extended-type getters return null.
 * No state is held beyond the session, so calls need no particular order.
 */
package com.newland.me.module.security;

import com.newland.me.command.security.AuthenticationCmd;
import com.newland.me.command.security.AuthenticationCmd.AuthenticationData;
import com.newland.me.command.security.DeviceIdentifyCmd;
import com.newland.me.command.security.DeviceIdentifyCmd.DeviceIdentifyData;
import com.newland.me.command.security.GenerateAsymmetricDataCmd;
import com.newland.me.command.security.GenerateAsymmetricDataCmd.AsymmetricData;
import com.newland.me.command.security.GetDeviceInfoByAudioCmd;
import com.newland.me.command.security.GetDeviceInfoCmd;
import com.newland.me.command.security.GetSecurityRandomCmd;
import com.newland.me.command.security.KeySoundCmd;
import com.newland.me.command.security.SetCsnCmd;
import com.newland.me.command.device.confirm.ConfirmIm81Cmd;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.module.common.security.K21SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;

/**
 * Reports itself as a standard module of type COMMON_SECURITY.
 */
public class K21SecurityModuleImpl extends AbstractDeviceModule implements K21SecurityModule {

	public K21SecurityModuleImpl(DeviceSession deviceSession) {
		super(deviceSession);
	}


    @Override
    public String getPosTusn() {
        // No command is sent; callers always get null.
        return null;
    }

    @Override
	public boolean isStandardModule() {
		return true;
	}

	public String getModuleInfo() {
		return null;
	}

	@Override
	public void updateDeviceInfo(byte[] arg0) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public byte[] getSecurityRandom() {
		// The response is cast to RandomResponse, and its random bytes are returned as the result.
		return ((GetSecurityRandomCmd.RandomResponse) sendCommand(
				new GetSecurityRandomCmd())).getRandom();
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return ((GetDeviceInfoCmd.DeviceInfoResponse) sendCommand(new GetDeviceInfoCmd())).getDeviceInfo();
	}

	@Override
	public DeviceInfo getDeviceInfoByAudio() {

		// The request is built with a one-byte parameter array holding 0, and the device info is
		// taken from the audio variant's response type.
		return ((GetDeviceInfoByAudioCmd.DeviceInfoResponse) sendCommand(
				new GetDeviceInfoByAudioCmd(new byte[] { 0 }))).getDeviceInfo();

	}

	@Override
	public void updateTrackPublicKey(byte[] arg0) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public void updatePinPublicKey(byte[] arg0) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public void serverIdentify(CertifiedModel arg0, byte[] arg1) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public AuthenticationResult generateAsymmetricData(int randomLength,
			int pinKeyIndex, int trackKeyIndex) {
		// The first command argument is fixed at 2; the caller's random length and PIN and track
		// key indexes are passed through unchanged.
		AsymmetricData data = (AsymmetricData) sendCommand(
				new GenerateAsymmetricDataCmd((byte) 2, randomLength,
						pinKeyIndex, trackKeyIndex));
		// A response becomes a result with its code, auth data and extra data. A null response
		// becomes a FAILED result built with null auth data.
		if (data != null) {
			return new AuthenticationResult(data.getResultCode(), data.getAuthData(), data.getExtraData());
		} else {
			return new AuthenticationResult(AuthenticationResult.ResultCode.FAILED, null);
		}
	}

	@Override
	public AuthenticationResult bidirectionalAuthentication(
			AuthenticationType authenticationType, AuthDataMode authDataMode,
			int pinKeyIndex, int trackKeyIndex, byte[] plainData1,
			byte[] plainData2, byte[] enveDatas) {
		AuthenticationData data = (AuthenticationData) sendCommand(
				new AuthenticationCmd(authenticationType, authDataMode,
						pinKeyIndex, trackKeyIndex, plainData1, plainData2,
						enveDatas));
		// Unlike generateAsymmetricData, any extra data is not carried into this result; a null
		// response again maps to FAILED.
		if (data != null) {
			return new AuthenticationResult(data.getResultCode(), data.getAuthData());
		} else {
			return new AuthenticationResult(AuthenticationResult.ResultCode.FAILED, null);
		}
	}

	@Override
	public String deviceIdentify(CertifiedModel arg0, byte[] arg1) {
		DeviceIdentifyData data = (DeviceIdentifyData) sendCommand(
				new DeviceIdentifyCmd(arg0, arg1));
		// The result stays null when there is no response or no identify data. Extra data is
		// appended only after identify data, so extra data alone still yields null. Example:
		// identify bytes 0x01 0x23 and extra byte 0x45 give "0123|45".
		String result = null;
		if (data != null) {
			if (data.getIdentifyData() != null) {
				result = ISOUtils.hexString(data.getIdentifyData());
			}
			if (result != null && data.getExtraData() != null) {
				result = result.concat("|")
						.concat(ISOUtils.hexString(data.getExtraData()));
			}
		}
		return result;
	}

	@Override
	public void updateIdentifySecurity(CertifiedModel arg0, byte[] arg1)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public void turnOnKeySound() {
		// Key sound on and off use the command's factory methods rather than a constructor, and
		// the response is ignored.
		sendCommand(KeySoundCmd
				.turnOnCommand());

	}

	@Override
	public void turnoffKeySound() {
		sendCommand(KeySoundCmd
				.turnOffCommand());

	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_SECURITY;
	}

	@Override
	public void confirmForIM81() {
		sendCommand(new ConfirmIm81Cmd());

	}


	@Override
	public void setCSN(String csnNo) {
		// The CSN string is passed together with the fixed byte 0x04; any response is ignored.
		sendCommand(new SetCsnCmd((byte) 0x04,csnNo));
	}


    @Override
    public String getExModuleType() {
        return null;
    }
}
