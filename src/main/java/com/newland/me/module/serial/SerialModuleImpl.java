/*
 * Exposes one serial-port interface over three backends and routes every call by the current port
 * type. RS232 goes to the uart3 system service, USB to the analog serial service, and PINPAD to
 * the NDK serial port on COM2. The context constructor picks an initial type from the device model
 * and Android release, then fetches both system services and the NDK manager; selectSerialPortType
 * can change the type later. Callers open and configure before reading or writing, and finish with
 * close. On PINPAD, open does nothing and setconfig is what opens the NDK port, so setconfig must
 * run first there.
 */
package com.newland.me.module.serial;

import android.content.Context;
import android.newland.AnalogSerialManager;
import android.newland.NLUART3Manager;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;
import com.newland.ndk.NdkApiManager;
import com.newland.ndk.h.EM_PORT_NUM;

public class SerialModuleImpl extends AbstractDeviceModule implements com.newland.mtype.module.common.serialport.SerialModule {
	private DeviceLogger logger = DeviceLoggerFactory
			.getLogger(SerialModuleImpl.class);

	private enum PortType {
		RS232,USB,PINPAD
	}

	private AnalogSerialManager analogSerialManager;
	private NLUART3Manager uart3Manager;
	private NdkApiManager ndkApiManager;
	private PortType portType;
	/**
	 * When true, RS232 is opened with open(62) instead of open(). Only selectSerialPortType sets
	 * it, and only on CPOS models.
	 */
	private boolean legacyPortMode = false;

	public SerialModuleImpl(DeviceSession deviceSession) {
		super(deviceSession);
	}
	
	public SerialModuleImpl(DeviceSession deviceSession,Context context) {
		super(deviceSession);
		// The port type is resolved before the services are fetched. Switch statements later fall
		// to their defaults only if this type is unset.
		portType = resolvePortType();

		analogSerialManager = (AnalogSerialManager) context
				.getSystemService("AnalogSerial_service");

		uart3Manager = (NLUART3Manager) context
				.getSystemService("uart3_service");

		ndkApiManager = NdkApiManager.getNdkApiManager();
		
	}

	@Override
	public boolean isStandardModule() {
		return false;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return null;
	}

	@Override
	public String getExModuleType() {
        // Reports the extended module name "USB_SERIAL" regardless of the port type actually
        // chosen.
        return "USB_SERIAL";
	}

	@Override
	public void selectSerialPortType(int type) {
		// 0 selects RS232 and, on CPOS, turns legacyPortMode on. 1 selects USB. 2 selects PINPAD,
		// except on CPOS where it selects RS232 with legacyPortMode off. Case 1, and cases 0 and 2
		// on other models, leave legacyPortMode as it was. Any other value throws
		// DeviceRTException with code 10000.
		switch (type) {
		case 0:
			portType = PortType.RS232;
			if(isCposDevice()){
				portType = PortType.RS232;
				legacyPortMode = true;
			}
			break;
		case 1:
			portType = PortType.USB;
			break;
		case 2:
			portType = PortType.PINPAD;
			if (isCposDevice()){
				portType = PortType.RS232;
				legacyPortMode = false;
			}				
			break;
		default:
			throw new DeviceRTException(10000, "非法的串口类型参数");
		}
	}

	@Override
	public boolean clearInputBuffer(byte[] buf) {
		boolean result = false;
		logger.debug("clearInputBuffer..");
		// Stays -1, and so returns false, if no case matches. Only a backend return of exactly 0
		// counts as success.
		int ifConfigResult = -1;
		switch (portType) {
		case RS232:
			// RS232 and USB pass buf to ioctl with the command code 21515. PINPAD ignores buf and
			// clears the COM2 buffer through the NDK.
			ifConfigResult = uart3Manager.ioctl(21515, buf);
			break;
		case PINPAD:
			ifConfigResult = ndkApiManager.getSerialPort().NDK_PortClrBuf(
					EM_PORT_NUM.PORT_NUM_COM2);
			break;
		case USB:
			ifConfigResult = analogSerialManager.ioctl(21515, buf);
			break;
		}
		if (ifConfigResult == 0) {
			result = true;
		}
		return result;
	}

	@Override
	public int close() {
		// Returns the backend's close code unchanged.
		int result = 0;
		logger.debug("close..");
		switch (portType) {
		case RS232:
			result = uart3Manager.close();
			break;
		// PINPAD closes the NDK port that setconfig opened.
		case PINPAD:
			result = ndkApiManager.getSerialPort().NDK_PortClose(
					EM_PORT_NUM.PORT_NUM_COM2);
			break;
		case USB:
			result = analogSerialManager.close();
			break;
		}
		logger.debug("close:" + result);
		return result;
	}

	@Override
	public String getVersion() {
		// PINPAD has no version query, so it keeps "UNKNOWN".
		String result = "UNKNOWN";
		switch (portType) {
		case RS232:
			result = uart3Manager.getVersion();
			break;
		case PINPAD:
			break;
		case USB:
			result = analogSerialManager.getVersion();
			break;
		}
		return result;
	}

	@Override
	public int ioctl(int cmd, byte[] arg) {
		// Commands are passed through unchanged to the RS232 and USB services; PINPAD throws
		// instead of returning a code.
		int result = 0;
		switch (portType) {
		case RS232:
			result = uart3Manager.ioctl(cmd, arg);
			break;
		case PINPAD:
			throw new UnsupportedOperationException("不支持该方法");
		case USB:
			result = analogSerialManager.ioctl(cmd, arg);
			break;
		}
		return result;
	}

	@Override
	public boolean isBufferEmpty(boolean in) {
		// Returns true only when the backend call returns 0. For RS232 and USB, in=true sends
		// argument byte 0 and in=false sends byte 1 with ioctl 0x541B. PINPAD ignores in and asks
		// whether COM2 transmission is over.
		boolean result = true;
		int intRet = -1;
		switch (portType) {
		case RS232:
			if (in) {
				intRet = uart3Manager.ioctl(0x541B, new byte[] { 0 });
			} else {
				intRet = uart3Manager.ioctl(0x541B, new byte[] { 1 });
			}
			break;
		case PINPAD:
			intRet = ndkApiManager.getSerialPort().NDK_PortTxSendOver(
					EM_PORT_NUM.PORT_NUM_COM2);
			break;
		case USB:
			if (in) {
				intRet = analogSerialManager.ioctl(0x541B, new byte[] { 0 });
			} else {
				intRet = analogSerialManager.ioctl(0x541B, new byte[] { 1 });
			}
			break;
		}
		if (intRet != 0) {
			result = false;
		}
		return result;
	}

	@Override
	public int open() {
		// PINPAD returns 0 without opening anything, because setconfig opens the NDK port.
		int result = 0;
		logger.debug("open-portType:" + portType);
		switch (portType) {
		case RS232:
			if(legacyPortMode){
				result = uart3Manager.open(62);
			}else{
				result = uart3Manager.open();
			}	
			break;
		case PINPAD:
			break;
		case USB:
			result = analogSerialManager.open();
			break;
		}
		return result;
	}

	@Override
	public int read(byte[] buf, int len, int timeout) {
		logger.debug("read start..." + portType);

		// RS232 and USB return the service's own count. PINPAD returns the length the NDK reports.
		int result = 0;
		switch (portType) {
		case RS232:
			result = uart3Manager.read(buf, len, timeout);
			break;
		case PINPAD:
			int[] pnReadLen = new int[1];
			// len is passed as the read length and timeout is scaled to NDK units, so 3 becomes
			// 3000. Any nonzero NDK return yields 0 bytes read.
			int ndkRet = ndkApiManager.getSerialPort().NDK_PortRead(
					EM_PORT_NUM.PORT_NUM_COM2, len, buf, timeout * 1000,
					pnReadLen);
			if (ndkRet != 0) {
				return result;
			} else {
				result = pnReadLen[0];
			}
			break;
		case USB:
			result = analogSerialManager.read(buf, len, timeout);
			break;
		}
		// The whole buffer is hex-logged, including bytes past the count read.
		logger.debug("read end...:"
				+ result
				+ " "
				+ (buf == null ? null : ISOUtils
						.hexString(buf)));
		return result;
	}

	@Override
	public int setconfig(int baud, int flags, byte[] attr) {
		int result = 0;
		logger.debug("setconfig-portType:" + portType);
		switch (portType) {
		case RS232:
			result = uart3Manager.setconfig(baud, flags, attr);
			break;
		case PINPAD:
			// PINPAD attributes are baud, then every character of attr separated by commas. For
			// example, 115200 with "8N1" gives "115200,8,N,1". flags is not used on this path.
			String baudPrefix = baud + ",";
			// The attribute bytes are decoded with the platform default charset.
			String pszAttrRaw = new String(attr);
			StringBuilder pszAttrBuilder = new StringBuilder(pszAttrRaw);
			//在每个字符之间插入逗号
			for (int i = pszAttrBuilder.length(); i >= 2; i--) {
				pszAttrBuilder.insert(i - 1, ",");
			}
			String frameBits = pszAttrBuilder.toString();
			logger.debug("pszAttr:" + baudPrefix + frameBits);
			// Opening the NDK port here is what makes PINPAD usable; the result is the NDK return
			// code.
			result = ndkApiManager.getSerialPort().NDK_PortOpen(
					EM_PORT_NUM.PORT_NUM_COM2,
					(baudPrefix + frameBits).getBytes());
			break;
		case USB:
			result = analogSerialManager.setconfig(baud, flags, attr);
			break;
		}
		return result;
	}

	@Override
	public int write(byte[] buf, int len, int timeout) {
		int result = 0;
		logger.debug("write start..." + portType);
		// The whole buffer is hex-logged, not just the first len bytes.
		logger.debug("write start.data:.."
				+ ISOUtils.hexString(buf));
		switch (portType) {
		case RS232:
			// RS232 and USB pass len and timeout through and return the service's count.
			result = uart3Manager.write(buf, len, timeout);
			break;
		case PINPAD:
			// len is the length handed to the NDK and timeout is unused. On success len is reported
			// as the count written; otherwise 0 is reported.
			int ret = ndkApiManager.getSerialPort().NDK_PortWrite(
					EM_PORT_NUM.PORT_NUM_COM2, len, buf);
			if (ret != 0) {
				return result;
			}
			result = len;
			break;
		case USB:
			result = analogSerialManager.write(buf, len, timeout);
			break;
		}
		logger.debug("write end...:" + result);
		return result;
	}

	/**
	 * IM81 below release 5.1.1 and N850, F7, CPOS X5 and CPOS X3 use RS232; every other model uses
	 * USB. A release with fewer than three dotted parts, such as "5.1", counts as low. Otherwise
	 * the first three parts are compared as numbers against 5.1.1; if a part is not numeric they
	 * are joined and compared as text against "511".
	 */
	private PortType resolvePortType() {
		//低于V5.1.1.并且是IM81 使用RS232串口
        boolean lowVersionIM81 = false;
		String versionNumberString = android.os.Build.VERSION.RELEASE;
		// The release is split on literal dots, so "5.1.1" yields three parts and "7.1" yields
		// two.
		String[] versionArray = versionNumberString.split("\\.");
		if( versionArray == null || versionArray.length<3){
			lowVersionIM81=true;   
		}else{
			StringBuilder buf = new StringBuilder();
			buf.append(versionArray[0]).append(versionArray[1]).append(versionArray[2]);
			// Holds the first three parts joined, for example "511" from "5.1.1". It is used only
			// when a part fails to parse.
			String debugString = buf.substring(0);
			//比较结果为负数表示低于5.1.1
			try {
				int major = Integer.parseInt(versionArray[0]);
				int minor = Integer.parseInt(versionArray[1]);
				int patch = Integer.parseInt(versionArray[2]);
				// Example: 5.0.9 is low because minor < 1; 4.9.9 is low because major < 5; 5.1.1
				// and 6.0.0 are not low.
				lowVersionIM81 = major < 5 || (major == 5 && (minor < 1 || (minor == 1 && patch < 1)));
			} catch (NumberFormatException e) {
				// The comparison is text-based. "5.1.1a" gives "511a", which sorts after "511" and
				// so is not low.
				lowVersionIM81 = debugString.compareToIgnoreCase("511") < 0 ; 
			}
		}
		//获取当前型号
		String model = android.os.Build.MODEL.trim().toString();
		if(model.equalsIgnoreCase("IM81") && lowVersionIM81 ){
			return PortType.RS232;
		}else if(model.equalsIgnoreCase("N850") || model.equalsIgnoreCase("F7")||model.equalsIgnoreCase("CPOS X5")||model.equalsIgnoreCase("CPOS X3")){
			//N850/F7/CPOS 使用RS232串口
			return PortType.RS232;
		}else{
			//其他
			return PortType.USB;
		}
	}
	
	
	private boolean isCposDevice(){
		// Matches the raw model exactly, case-sensitive and untrimmed, unlike resolvePortType.
		if (android.os.Build.MODEL.equals("CPOS X5")|| android.os.Build.MODEL.equals("CPOS X3")){
			return true;	
		}
		return false;
			
	}
	
}
