/*
 * Provides device security services: authentication, device identification, device info, CSN
 * setting, key sound, random bytes and the terminal's TUSN. Most methods first ask
 * DeviceSupportChecker.isSupported(); when it is true they send a command over the DeviceSession
 * through execute, and when it is false most of them return null or do nothing. getSecurityRandom
 * and getPosTusn instead fall back to NDK system calls; getPosTusn also consults NlBuild and
 * getDeviceInfo, and getDeviceInfo returns the info of an empty DeviceInfoResponse. The key and
 * device-info update methods and serverIdentify have empty bodies.
 */
package com.newland.security;

import android.newland.os.NlBuild;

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
import com.newland.auth.KeySoundCommand;
import com.newland.auth.SecurityRandomCommand;
import com.newland.auth.SecurityRandomCommand.SecurityRandomResponse;
import com.newland.auth.SetCsnCommand;
import com.newland.auth.TusnCommand;
import com.newland.auth.TusnCommand.TusnResponse;
import com.newland.driver.command.common.confirm.ConfirmIm81Command;
import com.newland.driver.support.DeviceSupportChecker;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationResult.ResultCode;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.module.common.security.K21SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;
import com.newland.ndk.NdkApiManager;
import com.newland.ndk.enums.EM_SYS_HWINFO;

import java.io.File;
import java.security.SecureRandom;
import java.util.Arrays;

public class K21SecurityModuleImpl extends AbstractDeviceModule implements K21SecurityModule {

	/**
	 * Shared by all instances; only getPosTusn writes to it.
	 */
	private static DeviceLogger logger = DeviceLoggerFactory
	.getLogger(K21SecurityModuleImpl.class);
	
	public K21SecurityModuleImpl(DeviceSession session) {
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
	public void updateDeviceInfo(byte[] deviceInfo) throws UnsupportedOperationException {
	}

	@Override
	public void updateIdentifySecurity(CertifiedModel model,
			byte[] securityVec) throws UnsupportedOperationException {
	}

	@Override
	public AuthenticationResult generateAsymmetricData(int dataType, int rsaType,
			int extraDataLength) {
		// Without device support the result is null rather than a FAILED result, so callers meet
		// two kinds of failure; a null reply from the device gives ResultCode.FAILED with no data.
		if(!DeviceSupportChecker.isSupported()){
			return null;
		}
		PublicKeyAuthResponse response = (PublicKeyAuthResponse) execute(new PublicKeyAuthRequest((byte)0x02, dataType, rsaType, extraDataLength));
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
			AuthenticationType atype, AuthDataMode adm, int dataType,
			int rsaType, byte[] random, byte[] keyInfo, byte[] authIns) {
		if(!DeviceSupportChecker.isSupported()){
			return null;
		}
		AuthResponse response = (AuthResponse) execute(new AuthRequest(atype, adm,
				dataType, rsaType, random, keyInfo, authIns));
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
	public String deviceIdentify(CertifiedModel certifiedModel, byte[] csnData) {
		if(!DeviceSupportChecker.isSupported()){
			return null;
		}
		CertifiedAuthResponse response = (CertifiedAuthResponse) execute(new CertifiedAuthRequest(
				certifiedModel, csnData));
		String deviceInfo = null;
		// Auth data becomes hex text, and additional data is appended after '|' only when auth
		// data was present, e.g. {0x01, 0x23} and {0x45} give "0123|45". A null reply or null auth
		// data yields null, and the additional data is then ignored.
		if (response != null) {
			byte[] data = response.getAuthData();
			if (data != null) {
				deviceInfo = (ISOUtils.hexString(data));
			}
			data = response.getAdditionalData();
			if(deviceInfo != null && data != null){
				deviceInfo = deviceInfo.concat("|").concat(ISOUtils.hexString(data));
			}
		}
		return deviceInfo;
	}

	@Override
	public void serverIdentify(CertifiedModel certifiedModel, byte[] csnData) {
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		// Without device support no command is sent; the info of a freshly built
		// DeviceInfoResponse is returned.
		if(!DeviceSupportChecker.isSupported()){
			return new DeviceInfoResponse().getDeviceInfo();
		}
		// The reply is not null-checked, so a null reply throws NullPointerException on the next
		// line.
		DeviceInfoResponse response = (DeviceInfoResponse) execute(new DeviceInfoCommand());
		return response.getDeviceInfo();
	}

	@Override
	public void setCSN(String csn) {
		if(!DeviceSupportChecker.isSupported()){
			return;
		}
		execute(new SetCsnCommand((byte) 0x04, csn));
	}

	@Override
	public byte[] getSecurityRandom() {
		// Without device support, eight random bytes come from the NDK; if that call returns
		// non-zero or leaves all eight bytes zero, the buffer is refilled from SecureRandom, and
		// the 8-byte array is returned either way.
		if(!DeviceSupportChecker.isSupported()){
			byte[] random = new byte[8];
			int ans = NdkApiManager.getNdkApiManager().getSecN().NDK_SecGetRandom(8, random);
			if(ans != 0 || Arrays.equals(random, new byte[]{0,0,0,0,0,0,0,0})){
				new SecureRandom().nextBytes(random);
			}
			return random;
		}
		return ((SecurityRandomResponse)execute(new SecurityRandomCommand())).getRandom();
	}

	@Override
	public void turnOnKeySound() {
		if(!DeviceSupportChecker.isSupported()){
			return;
		}
		execute(KeySoundCommand.turnOn());
	}

	@Override
	public void turnoffKeySound() {
		if(!DeviceSupportChecker.isSupported()){
			return;
		}
		execute(KeySoundCommand.turnOff());
	}

	@Override
	public DeviceInfo getDeviceInfoByAudio() {
		if(!DeviceSupportChecker.isSupported()){
			return null;
		}
		DeviceInfoByAudioResponse response = (DeviceInfoByAudioResponse) execute(new DeviceInfoByAudioCommand(new byte[]{0x00}));
		return response.getDeviceInfo();
	}

	/**
	 * Reduces every path to an answer code: "00" returns the fetched TUSN, while "01", "02" and
	 * "03" stand for NDK results -19, -20 and any other non-zero value. Without support, an
	 * NlBuild.TUSN at least eight characters long that starts with "00000304" is returned at once,
	 * and no NDK call is made.
	 */
	@Override
	public String getPosTusn() {
		boolean supported = DeviceSupportChecker.isSupported();
		byte[] buf = new byte[128];
		String answerCode = "";
		TusnResponse response = null;
		if(supported){
			response = (TusnResponse) execute(new TusnCommand());
			answerCode = response.getResultCode();
		}else{
			if(NlBuild.TUSN != null && NlBuild.TUSN.length() >= 8 && NlBuild.TUSN.substring(0,8).equals("00000304")){
				String tusn = NlBuild.TUSN; 
				logger.debug(">>>tusn=" + tusn);
				return tusn;
			}
			else
			{
				int ans = NdkApiManager.getNdkApiManager().getSysN().NDK_SysGetPosInfo(EM_SYS_HWINFO.SYS_HWINFO_GET_POS_TUSN, new int[1], buf);
				if (ans == 0) {
					answerCode = "00";
				} else if(ans == -19){
					answerCode = "01";
				} else if(ans == -20){
					answerCode = "02";
				} else {
					answerCode = "03";
				}
			}
		}
		
		String result = "";
		// On any code but "00" the result falls back to the SN from getDeviceInfo: "00000304" + SN
		// by default, the bare SN for "02", and the bare SN for "01" or "03" when the factory flag
		// file is absent. E.g. code "01", SN "N100" and no flag file give "N100"; with the file
		// present they give "00000304N100".
		if (!"00".equals(answerCode)) {
			logger.info("---->tusn answer code:" + answerCode);
			String sn = getDeviceInfo().getSN();
			result = "00000304" + sn;
			if ("01".equals(answerCode)) {
				//文件名
				File file = new File("/newland/factory/flag_sn_20");
				if (!file.exists()) {
					result = sn;
				}
			} else if ("02".equals(answerCode)) {
				result = sn;
			} else if ("03".equals(answerCode)){
				logger.debug("-------->NDK版本低于1.0.08");
				//文件名
				File file = new File("/newland/factory/flag_sn_20");
				if (!file.exists()) {
					result = sn;
				}
			}
		} else {
			// A supported device returns the TUSN from its reply; otherwise the 128-byte NDK
			// buffer is decoded with the default charset, and trim() strips any trailing NUL
			// bytes, since they fall below the space character.
			if(supported){
				return response.getTusn();
			}
			return new String(buf).trim();
		}
		return result;
	
	}

	@Override
	public void confirmForIM81() {
		// Like the other void commands, it is skipped without a word when the device is
		// unsupported.
		if(!DeviceSupportChecker.isSupported()){
			return;
		}
		execute(new ConfirmIm81Command());
	}

}
