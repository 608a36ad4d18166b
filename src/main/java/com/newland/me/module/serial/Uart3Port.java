/*
 * Wraps the uart3 system service in a lazily created, process-wide single instance. The first
 * getInstance call's context fetches the service; contexts passed later are ignored.
 * openWithConfig opens and configures the port. writeData and readData then move bytes, flushInput
 * drains pending input, and closePort releases the port. The instance itself keeps no state
 * besides the service handle and a logger.
 */
package com.newland.me.module.serial;

import android.content.Context;
import android.newland.NLUART3Manager;

import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.ISOUtils;

public class Uart3Port {

	/**
	 * volatile together with the double check in getInstance lets callers skip the lock once the
	 * instance exists.
	 */
	private static volatile Uart3Port instance = null;
	private NLUART3Manager uart3Manager = null;
	private DeviceLogger logger = DeviceLoggerFactory
			.getLogger(Uart3Port.class);

	private Uart3Port(Context context) {
		uart3Manager = (NLUART3Manager) context
				.getSystemService("uart3_service");

	}

	public static Uart3Port getInstance(Context context) {
		if (instance == null) {
			synchronized (Uart3Port.class) {
				if (instance == null) {
					instance = new Uart3Port(context);
				}
			}
		}
		return instance;
	}

	public int openWithConfig(int arg0, byte[] arg1) {
		int result = 0;
		result = uart3Manager.open();
		logger.debug("open:" + result);
		// A negative open result is returned as is. Otherwise the setconfig result, with flags 0,
		// is returned, and the port is closed again when it is nonzero.
		if (result >= 0) {
			result = uart3Manager.setconfig(arg0, 0, arg1);
			logger.debug("setconfig:" + result);
			if (result != 0) {
				int closeResult = uart3Manager.close();
				logger.debug("close:" + closeResult);
			}
		}
		return result;
	}

	public int writeData(byte[] arg0, int arg1) {
		logger.debug("write start...");
		// The whole array is written; arg1 is the write timeout.
		int result = uart3Manager.write(arg0, arg0.length, arg1);
		logger.debug("write end...:" + result);
		return result;
	}

	public int readData(byte[] arg0, int arg1, int arg2) {
		logger.debug("read start...");
		// arg1 is the read length and arg2 the timeout; the full buffer is hex-logged.
		int result = uart3Manager.read(arg0, arg1, arg2);
		logger.debug("read end...:"
				+ result
				+ " "
				+ ISOUtils.hexString(arg0));
		return result;
	}

	public void flushInput() {
		logger.debug("tciflush start...");
		if (!uart3Manager.isValid()) {
			logger.debug("is not valid");
		} else {
			byte[] buf = new byte[1024];
			int resultLen;
			// Reads with timeout 0 in 1024-byte chunks. It stops at the first read that returns
			// fewer than 1024, including 0 or a negative code.
			do {
				resultLen = uart3Manager.read(buf,
						buf.length, 0);
				logger.debug("tciflush read:"
						+ resultLen);
			} while (resultLen == buf.length);
			logger.debug("tciflush end...");
		}
	}

	public void closePort() {
		int result = uart3Manager.close();
		logger.debug("close:" + result);
	}
}
