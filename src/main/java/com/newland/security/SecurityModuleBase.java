/*
 * Provides the generic security module operations by sending each request as a command over the
 * DeviceSession through AbstractDeviceModule.execute, with no device-support check. The
 * authentication methods wrap the reply in an AuthenticationResult and map a null reply to
 * ResultCode.FAILED, while getDeviceInfo, getSecurityRandom and getDeviceInfoByAudio cast and read
 * the reply directly. The update methods and serverIdentify have empty bodies, and getExModuleType
 * returns null.
 */
package com.newland.security;

import com.newland.auth.AuthRequest;
import com.newland.auth.AuthRequest.AuthResponse;
import com.newland.auth.CertifiedAuthRequest;
import com.newland.auth.CertifiedAuthRequest.CertifiedAuthResponse;
import com.newland.auth.PublicKeyAuthRequest;
import com.newland.auth.PublicKeyAuthRequest.PublicKeyAuthResponse;
import com.newland.auth.DeviceInfoByAudioCommand;
import com.newland.auth.DeviceInfoByAudioCommand.DeviceInfoByAudioResponse;
import com.newland.auth.DeviceInfoCommand;
import com.newland.auth.DeviceInfoCommand.DeviceInfoResponse;
import com.newland.auth.SecurityRandomCommand;
import com.newland.auth.SecurityRandomCommand.SecurityRandomResponse;
import com.newland.auth.SetCsnCommand;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationResult.ResultCode;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;

public class SecurityModuleBase extends AbstractDeviceModule implements SecurityModule {

	public SecurityModuleBase(DeviceSession session) {
		super(session);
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
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public void updateTrackPublicKey(byte[] trackSecurityKey) {
	}

	@Override
	public void updatePinPublicKey(byte[] pinSecurityKey) {
	}

	@Override
	public void updateDeviceInfo(byte[] deviceInfo) {
	}

	@Override
	public void updateIdentifySecurity(CertifiedModel model,
			byte[] securityData) {
	}

	/**
	 * The first request byte is fixed at 0x02 and the other three arguments pass straight through.
	 * A null reply gives ResultCode.FAILED with null data, while a real reply keeps its code, data
	 * and check value.
	 */
	@Override
	public AuthenticationResult generateAsymmetricData(int dataType, int randomType,
			int exLen) {
		PublicKeyAuthResponse response = (PublicKeyAuthResponse) execute(new PublicKeyAuthRequest((byte)0x02, dataType, randomType, exLen));
		AuthenticationResult result;
		if (response != null) {
			result = new AuthenticationResult(response.getResultCode(),
					response.getResultData(), response.getCheckValue());
		} else {
			result = new AuthenticationResult(ResultCode.FAILED, null);
		}
		return result;
	}

	@Override
	public AuthenticationResult bidirectionalAuthentication(
			AuthenticationType authType, AuthDataMode adm, int csnCategory,int dataRsaType,
			byte[] random, byte[] RSA_fk, byte[] RSA_dk) {
		// The seven arguments go unchanged into one AuthRequest; the result holds only the code
		// and the data, with no check value.
		AuthResponse response = (AuthResponse) execute(new AuthRequest(authType, adm,
				csnCategory,dataRsaType, random, RSA_fk, RSA_dk));
		AuthenticationResult result;
		if (response != null) {
			result = new AuthenticationResult(response.getResultCode(),
					response.getResultData());
		} else {
			result = new AuthenticationResult(ResultCode.FAILED, null);
		}
		return result;
	}

	@Override
	public String deviceIdentify(CertifiedModel model,
			byte[] data) {
		CertifiedAuthResponse response = (CertifiedAuthResponse) execute(new CertifiedAuthRequest(
				model, data));
		// Only the auth data is used, as hex text, e.g. {0x12, 0x34} gives "1234"; a null reply or
		// null auth data returns null.
		String deviceInfo = null;
		if (response != null) {
			byte[] data1 = response.getAuthData();
			if (data1 != null) {
				deviceInfo = (ISOUtils.hexString(data1));
			}
		}
		return deviceInfo;
	}

	@Override
	public void serverIdentify(CertifiedModel model,
			byte[] data) {
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		// Unlike in the authentication methods, a null reply here is not mapped to a result, and
		// it throws NullPointerException on the next line.
		DeviceInfoResponse response = (DeviceInfoResponse) execute(new DeviceInfoCommand());
		return response.getDeviceInfo();
	}

	@Override
	public void setCSN(String data) {
		// The CSN is sent with the fixed leading byte 0x04.
		execute(new SetCsnCommand((byte) 0x04, data));
	}

	@Override
	public byte[] getSecurityRandom() {
		// A null reply throws NullPointerException from the chained call; otherwise the device's
		// random bytes are returned.
		return ((SecurityRandomResponse)execute(new SecurityRandomCommand())).getRandom();
	}

	@Override
	public DeviceInfo getDeviceInfoByAudio() {
		// The request always carries the single byte 0x00, and a null reply throws on the next
		// line.
		DeviceInfoByAudioResponse response = (DeviceInfoByAudioResponse) execute(new DeviceInfoByAudioCommand(new byte[]{0x00}));
		return response.getDeviceInfo();
	}
}
