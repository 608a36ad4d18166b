/*
 * Implements the generic security module by sending one device command per supported call through
 * the inherited session and converting the typed response. It covers random bytes, device info,
 * asymmetric data, authentication and CSN setting in the same way as the K21 module, but has no
 * key-sound or IM81 calls. Its device identification returns only the identify data. The update
 * methods and server identification throw UnsupportedOperationException, and no state is kept
 * beyond the session.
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
import com.newland.me.command.security.SetCsnCmd;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;

public class SecurityModuleImpl extends AbstractDeviceModule implements SecurityModule {

	public SecurityModuleImpl(DeviceSession deviceSession) {
		super(deviceSession);
	}

	@Override
	public boolean isStandardModule() {
		// Standard module of type COMMON_SECURITY with no extended type name, so getExModuleType
		// returns null.
		return true;
	}

	@Override
    public String getExModuleType() {
        return null;
    }

    @Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_SECURITY;
	}

	@Override
	public byte[] getSecurityRandom() {
		// The response is cast to RandomResponse, and its random bytes are the result.
		return ((GetSecurityRandomCmd.RandomResponse) sendCommand(
				new GetSecurityRandomCmd())).getRandom();
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return ((GetDeviceInfoCmd.DeviceInfoResponse) sendCommand(new GetDeviceInfoCmd())).getDeviceInfo();
	}

	@Override
	public void updateDeviceInfo(byte[] arg0) {
		throw new UnsupportedOperationException("not support this method yet!");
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
		// The fixed first argument 2 goes with the caller's random length and key indexes.
		AsymmetricData data = (AsymmetricData) sendCommand(
				new GenerateAsymmetricDataCmd((byte) 2, randomLength,
						pinKeyIndex, trackKeyIndex));
		// A response keeps its code, auth data and extra data. A null response yields a FAILED
		// result built with null auth data.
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
		// Only the result code and auth data are kept; a null response maps to FAILED.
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
		// Returns the identify data as a hex string, or null when there is no response or no
		// identify data. Any extra data in the response is not used here, so bytes 0x01 0x23 give
		// "0123".
		String result = null;
		if (data != null) {
			if (data.getIdentifyData() != null) {
				result = ISOUtils.hexString(data.getIdentifyData());
			}
		}
		return result;
	}

	@Override
	public void updateIdentifySecurity(CertifiedModel arg0, byte[] arg1) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public void setCSN(String csnNo) {
		// The CSN string is sent with the fixed byte 0x04, and the response is ignored.
		sendCommand(new SetCsnCmd((byte) 0x04,csnNo));
	}

	@Override
	public DeviceInfo getDeviceInfoByAudio() {
		// The request carries a one-byte parameter array holding 0.
		return ((GetDeviceInfoByAudioCmd.DeviceInfoResponse) sendCommand(
				new GetDeviceInfoByAudioCmd(new byte[] { 0 }))).getDeviceInfo();
	}

}
