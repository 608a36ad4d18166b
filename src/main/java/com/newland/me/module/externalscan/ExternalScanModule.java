/*
 * Drives an external scan device over a serial link with an ASCII frame protocol: angle-bracketed
 * fields holding a four-digit length, a command, a tag count, a two-digit serial number, optional
 * data and a two-hex-digit XOR checksum. Setter methods queue KEY=value tags in a shared buffer
 * that sendParam or startScan sends as one SET frame, while setDevParam, getDevParam, setDevComm
 * for the scan device and stopScan each send their own frame at once. Each command round trip runs
 * buildCommand, sendAndReceive, unpackResponse and then checkResponse, opening and closing the
 * port with the stored baud rate and bit string. startScan sends its setup, then a background
 * thread reads frames until stopScan clears the scanning flag, so commands and the scan loop share
 * one port and stopScan joins the thread before it sends.
 */
package com.newland.me.module.externalscan;

import android.content.Context;

import com.newland.me.module.serial.SerialModuleImpl;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalScan.BaudrateType;
import com.newland.mtype.module.common.externalScan.DataBitType;
import com.newland.mtype.module.common.externalScan.ExternalScan;
import com.newland.mtype.module.common.externalScan.OddEvenCheckType;
import com.newland.mtype.module.common.externalScan.ScanDevColorLight;
import com.newland.mtype.module.common.externalScan.ScanDevErrorCode;
import com.newland.mtype.module.common.externalScan.ScanDevParam;
import com.newland.mtype.module.common.externalScan.ScanResultListener;
import com.newland.mtype.module.common.externalScan.StopBitType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 扫描头操作
 */
public class ExternalScanModule extends AbstractDeviceModule implements ExternalScan {

	private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalScanModule.class.getSimpleName());

	/**
	 * Passed to serial reads of the middle and tail of a frame as their timeout argument;
	 * sendAndReceive also uses it as the limit on header read attempts, and runScanLoop subtracts
	 * it from its budget after each incomplete frame.
	 */
	private final int readTimeout = 3; // 默认读超时时间

	private final String openTag = "<"; // 扫码枪数据结构中开始标记

	private final String closeTag = ">"; // 扫码枪数据结构中结束标记

	private final String emptyTag = ""; // 扫码枪数据结构中空标记

	private final String lenKey = "LEN"; // 扫码枪数据结构中长度标记

	private final String cmdKey = "CMD"; // 扫码枪数据结构中报文命令类型标记

	private final String tagNumKey = "TAGNUM"; // 扫码枪数据结构中TAG数量标记

	private final String serialKey = "SERIAL"; // 扫码枪数据结构中报文流水号标记

	private final String dataKey = "DATA"; // 扫码枪数据结构中数据标记

	private final String emptyValue = ""; // 扫码枪数据结构中默认无数据标记

	private final String emptyPrefix = ""; // 扫码枪数据结构中前缀后缀的默认无数据标记

	private final String ackCodeKey = "ACKCODE"; // 扫码枪数据结构中应答码标记

	private final String setCommand = "SET"; // 扫码枪数据结构中写参数命令标记

	private final String getCommand = "GET"; // 扫码枪数据结构中读参数命令标记

	private final String dataTagKey = "DATA"; // 扫码枪数据结构中读参数返回数据的标记

	private final int resultFailed = 1; // 调用结果失败

	private final int resultStopped = 2; // 扫描任务停止

	private final int resultTimeout = 3; // 调用结果超时

	private final String successCode = "00"; // 扫码枪应答成功返回码

	/**
	 * Static, so every instance shares one counter; it starts at -1 so the first frame carries 00,
	 * and it wraps to 0 after 99.
	 */
	private static int serialCounter = -1; // 扫码枪命令器流水号

	/**
	 * Used by every open in runScanLoop and sendAndReceive; only setDevComm with isScanDev false
	 * changes it or commBits.
	 */
	private int baudRate = 9600; // 当前波特率

	private String commBits = ""; // 当前串口参数 dataBit + checkBit + stopBit

	private final String emptyPlaceholder = ""; // 扫码枪字段默认无数据标记

	/**
	 * Filled by the setters and read by sendParam and startScan; sending does not empty it, only
	 * clearParamBuffer does.
	 */
	private List<String> tags = new ArrayList<String>(); // 写配置缓冲区

	private Thread scanThread = null; // 扫描线程

	private Context context;

	/**
	 * Refilled by each response that passes its checksum; getDevParam returns this same object, so
	 * its contents change when the next response is parsed.
	 */
	private HashMap<String, String> responseParams = new HashMap<String, String>(); // 返回所有参数存放结构

	/**
	 * Set true by startScan before the scan thread starts and false by stopScan; both loops in
	 * runScanLoop test it.
	 */
	private boolean scanning = false; // 扫描是否在进行中

	private SerialModuleImpl serialPort;

	// / 构造函数 ///////////////////////////////////////////////////////////

	public ExternalScanModule(DeviceSession session) {
		// With this constructor serialPort stays null; only the two-argument constructor creates
		// the port.
		super(session);
	}

	/**
	 * 外置扫描模块
	 * @param session
	 * @param context
	 */
	public ExternalScanModule(DeviceSession session, Context context) {
		super(session);
		this.context = context;
		serialPort = new SerialModuleImpl(session, context);
		// Selects port type 0 before any open.
		serialPort.selectSerialPortType(0);
	}

	/**
	 * 执行扫码操作
	 * @param timeOut
	 * @param listener
	 * @return
	 */
	private int runScanLoop(int timeOut, ScanResultListener listener) {
		// Returns resultFailed on bad arguments, open or config failure, or any exception;
		// resultTimeout after calling onTimeOut; resultStopped once scanning is cleared. Each
		// complete frame is reported to the listener and the loop goes on to the next one.
		try {
			if (timeOut <= 0 || listener == null) {
				logger.debug("processGetCode timeOut=" + timeOut + " listener=" + listener);
				return resultFailed;
			}

			if (serialPort.open() < 0) {
				logger.debug("processGetCode open serial failed.");
				return resultFailed;
			}

			if (serialPort.setconfig(baudRate, 0, commBits.getBytes()) != 0) {
				logger.debug("processGetCode config serial failed.");
				return resultFailed;
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Counts header read attempts over the whole scan and is never reset after a frame, so
			// timeOut is a total attempt budget, not idle time per barcode. With timeOut 30, the
			// 31st attempt raises the count to 31 and fires onTimeOut.
			int currentTime = 0;

			readLoop: while (scanning) {
				bos.reset();

				headLoop: while (scanning) {
					byte[] head = new byte[5];

					int readLen = serialPort.read(head, head.length, 1);

					// The check comes after the read, so the data from the over-budget attempt is
					// dropped.
					if ((++currentTime) > timeOut) {
						logger.debug("processGetCode read timeout");
						listener.onTimeOut(); // 通知达到超时
						return resultTimeout;
					}

					// A short header read simply retries; bos still holds nothing for this frame.
					if (readLen != head.length) {
						continue;
					}

					// Only a header equal to the expected start pattern is kept; any other five
					// bytes are dropped and the next five are read.
					if (!Arrays.equals(head, new byte[] {})) {
						continue;
					}

					try {
						bos.write(head);
						break headLoop;
					} catch (IOException e) {
						logger.error("processGetCode bos write head excetion", e);
						return resultFailed;
					}
				}

				// A stop can arrive while waiting for a header; leaving here ends with
				// resultStopped.
				if (!scanning) {
					break readLoop;
				}

				// The 23 bytes hold the LEN digits at offsets 1 to 4 and the tag count digits at
				// offsets 12 and 13.
				byte[] middle = new byte[23];
				if (serialPort.read(middle, middle.length, readTimeout) != middle.length) {
					logger.debug("processGetCode read middle lenth error.");
					// A short read drops the partial frame, since bos is reset at the top of
					// readLoop, and also takes readTimeout off the remaining budget.
					timeOut = timeOut - readTimeout;
					continue readLoop;
				}

				try {
					bos.write(middle);
				} catch (IOException e) {
					logger.error("processGetCode bos write middle excetion", e);
					return resultFailed;
				}

				byte[] dataLenStr = new byte[4];
				byte[] tagLenStr = new byte[2];

				System.arraycopy(middle, 1, dataLenStr, 0, dataLenStr.length);
				// The LEN digits are parsed as decimal; non-digits throw, the outer catch returns
				// resultFailed and the scan ends.
				int len = Integer.valueOf(new String(dataLenStr));

				logger.debug("dataLenStr:" + new String(dataLenStr) + " len:" + len);

				System.arraycopy(middle, 12, tagLenStr, 0, tagLenStr.length);
				int tagLen = Integer.valueOf(new String(tagLenStr));

				logger.debug("tagLenStr:" + new String(tagLenStr) + " tagNum=" + tagLen);

				// The tail is len + 2 * tagLen bytes. Example: LEN 0009 with tag count 00 gives
				// needReadLen 0 and a 9-byte tail; LEN 0020 with count 01 gives 13 and a 22-byte
				// tail.
				int needReadLen = len + tagLen * 2 - 9;
				logger.debug(">>>needReadLen=" + needReadLen);

				byte[] tail = new byte[9 + needReadLen];

				int offset = 0;

				// 按每次最多1024字节分段读取剩余数据
				while (offset < tail.length) {
					byte[] temp;
					int needLen;
					// Reads in chunks of at most 1024 bytes; a 2500-byte tail is read as 1024,
					// 1024 and 452.
					if (tail.length - offset >= 1024) {
						needLen = 1024;
						temp = new byte[needLen];
					} else {
						needLen = tail.length - offset;
						temp = new byte[needLen];
					}

					if (serialPort.read(temp, temp.length, readTimeout) != temp.length) {
						logger.debug("processGetCode read tail lenth error.");
						timeOut = timeOut - readTimeout;
						continue readLoop;
					}
					try {
						bos.write(temp);
						// Adding 1024 after a shorter last chunk still ends the loop, because that
						// chunk was the whole remainder.
						offset += 1024;
					} catch (IOException e) {
						logger.error("processGetCode bos write excetion", e);
						return resultFailed;
					}
				}

				byte[] resp = bos.toByteArray();

				if (null == resp) {
					logger.debug("processGetCode resp byte is null.");
					return resultFailed;
				}

				logger.debug("processGetCode Response data=" + new String(resp, "") + " response:" + ISOUtils.hexString(resp));

				// 解析响应数据
				HashMap<String, String> map = unpackResponse(resp);

				String data = responseParams.get(dataKey);

				// Success needs ack code 00, a DATA entry consistent with the parsed count, and
				// data that is not emptyValue; any other frame gives GENERAL_ERROR and the loop
				// waits for the next frame.
				if (checkResponse(map, true) && (data != null) && !data.equals(emptyValue)) {
					listener.onSuccess(data.getBytes("")); // 通知用户扫描到条码
				} else {
					listener.onError(ScanDevErrorCode.GENERAL_ERROR, emptyValue); // 通知用户发生错误
				}
			}

			// 用户停止扫描
			return resultStopped;
		} catch (Exception e) {
			e.printStackTrace();
			return resultFailed;
		} finally {
			logger.debug("processGetCode serialOper close.");
			// Runs on every return path, stop and timeout included, so the SET frame that stopScan
			// sends can reopen the port.
			serialPort.close();
		}
	}

	private String getMapValue(HashMap<String, String> map, String key) {
		// A null map yields null instead of throwing, so checkResponse treats a failed parse as a
		// failed reply.
		return (map == null ? null : map.get(key));
	}

	private HashMap<String, String> unpackResponse(byte[] data) {
		// Returns null on checksum mismatch, null input or any parse exception. The received
		// checksum is the two hex characters at length-3 and length-2, so a frame ending in <3A>
		// gives 0x3A, compared with computeChecksum over the same bytes.
		try {
			logger.debug(">>>unpack data=" + (data != null ? ISOUtils.hexString(data) : "null"));
			byte[] lrc = new byte[2];

			System.arraycopy(data, data.length - 3, lrc, 0, lrc.length);
			String tempLrc = computeChecksum(data);

			int lrcNum = Integer.valueOf(new String(lrc), 16);
			int tempLrcNum = tempLrc != null ? Integer.valueOf(tempLrc, 16) : 0;
			logger.debug(lrcNum + " " + tempLrcNum);

			if (lrcNum == tempLrcNum) {
				String dataStr = new String(data, "");
				// Splitting on "><" leaves the first field with its leading bracket, removed by
				// substring(1), and the last with its trailing bracket. Fields 1 to 5 are LEN,
				// CMD, TAGNUM, SERIAL and ACKCODE.
				String[] sa = dataStr.split("><");

				HashMap<String, String> map = new HashMap<String, String>();
				map.put(emptyTag, sa[0].substring(1));
				map.put(lenKey, sa[1]);
				map.put(cmdKey, sa[2]);
				map.put(tagNumKey, sa[3]);
				map.put(serialKey, sa[4]);
				map.put(ackCodeKey, sa[5]);

				// Cleared only after the checksum passes, so a frame that fails it leaves the
				// previous parameters in place.
				responseParams.clear();
				// A LEN above 9 means key=value fields follow, from index 6 up to the third-last
				// field; the last two fields are the trailer. The value kept is the text after the
				// first '=' and before any second one, and a field with no '=' throws, which the
				// catch turns into a null result.
				if (Integer.valueOf(sa[1]) > 9) {// 表明返回的数据包中带有其他数据
					for (int i = 6; i < sa.length - 2; i++) {
						String temp = sa[i];
						String[] keyVal = temp.trim().split("=");
						responseParams.put(keyVal[0], keyVal[1]);
					}
				}

				// Stores how many pairs were parsed; checkResponse compares this count with
				// whether responseParams holds a DATA entry.
				map.put(dataKey, responseParams.size() + "");
				map.put(emptyTag, sa[sa.length - 2]);
				map.put(emptyTag, sa[sa.length - 1].substring(0, sa[sa.length - 1].length() - 1));

				for (String key : map.keySet()) {
					logger.debug(key + "=" + map.get(key));
				}
				return map;
			} else {
				logger.debug(">>>unpack lrc check error.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void logTags() {
		for (int i = 0; i < tags.size(); i++) {
			logger.debug(">>>tag=" + tags.get(i));
		}
	}

	/**
	 * ArrayList.add always returns true, so each setter returns true once its own checks pass.
	 */
	private boolean addTag(String tag) {
		return tags.add(tag);
	}

	/**
	 * A failure anywhere in the chain becomes null, which checkResponse maps to false, so callers
	 * only see a boolean.
	 */
	private boolean sendCommand(String cmd, String[] param, int readTimeout) {
		byte[] buf = buildCommand(cmd, param);
		byte[] resp = sendAndReceive(buf, readTimeout);
		HashMap<String, String> map = unpackResponse(resp);

		return checkResponse(map, false);
	}

	/**
	 * With isDataTag, a positive DATA count needs a DATA entry in responseParams, and a null map
	 * throws here and is caught as false. In both modes success needs ACKCODE 00.
	 */
	private boolean checkResponse(HashMap<String, String> map, boolean isDataTag) {
		try {
			if (isDataTag) {
				int dataTagCount = Integer.valueOf(map.get(dataTagKey));
				String data = responseParams.get(dataTagKey);
				logger.debug("TAG_DATA=" + data);

				if (dataTagCount > 0 && data == null) {
					return false;
				}
			}

			String ackCode = getMapValue(map, ackCodeKey);
			if (ackCode != null && ackCode.equals(successCode)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 按照扫描枪报文结构组包
	 * @param cmd
	 * @param param
	 * @return
	 */
	private byte[] buildCommand(String cmd, String[] param) {
		// On an exception the method returns whatever buf holds at that point, and that buffer is
		// still sent.
		byte[] buf = new byte[] {};
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(emptyTag, ""); // 报文头
			map.put(cmdKey, openTag + cmd + closeTag); // 报文命令
			map.put(tagNumKey, "<00>"); // TAG数量

			// The serial number cycles 0 to 99 and is padded to two digits, so 7 is sent as <07>.
			serialCounter++;
			if (serialCounter >= 100) {
				serialCounter = 0;
			}
			String serialStr = String.valueOf(serialCounter);
			map.put(serialKey, openTag + (serialStr.length() == 1 ? "0" + serialStr : serialStr) + closeTag); // 流水号

			String dataValue = "";
			int paramCount;
			int len;

			if (param != null) {
				paramCount = param.length;
				// len is 7 fixed bytes plus the raw bytes of each parameter, brackets not counted.
				// Each parameter is prepended, so {"A=1","B=2"} is sent as <B=2><A=1>.
				len = 7; // 不含数据值的长度
				for (int i = 0; i < param.length; i++) {
					dataValue = openTag + param[i] + closeTag + dataValue;
					len = len + param[i].getBytes("").length;
				}
			} else {
				paramCount = 0;
				len = 7;
			}

			map.put(dataKey, dataValue);
			map.put(emptyTag, ""); // CHECKSUM

			String lenString = String.valueOf(len);

			// Pads to four digits, so 15 becomes 0015; lengths of 10000 or more are left as they
			// are.
			if (lenString.length() == 1) {
				lenString = "000" + lenString;
			} else if (lenString.length() == 2) {
				lenString = "00" + lenString;
			} else if (lenString.length() == 3) {
				lenString = "0" + lenString;
			}

			map.put(lenKey, openTag + lenString + closeTag); // LEN

			// The size adds len, the length field, and two bracket bytes for each of seven fixed
			// fields and for each parameter.
			buf = new byte[len + emptyTag.length() + lenString.length() + emptyTag.length() + 2 + (paramCount + 7) * 2]; // 根据不同命令参数个数初始化字节缓冲区大小

			// Offsets are fixed: LEN at 5, CMD at 11, TAGNUM at 16, SERIAL at 20, DATA at 24. This
			// fits a bracketed four-digit length (5 to 10), a three-letter command such as <SET>
			// (11 to 15), <00> (16 to 19) and a two-digit serial (20 to 23).
			System.arraycopy(map.get(emptyTag).getBytes(), 0, buf, 0, map.get(emptyTag).getBytes().length);
			System.arraycopy(map.get(lenKey).getBytes(), 0, buf, 5, map.get(lenKey).getBytes().length); // LEN
			// 将要发送的具体内容分段进行数组拷贝
			System.arraycopy(map.get(cmdKey).getBytes(), 0, buf, 11, map.get(cmdKey).getBytes().length); // 参数命令
			System.arraycopy(map.get(tagNumKey).getBytes(), 0, buf, 16, map.get(tagNumKey).getBytes().length); // TAG总数
			System.arraycopy(map.get(serialKey).getBytes(), 0, buf, 20, map.get(serialKey).getBytes().length); // 流水号
			System.arraycopy(map.get(dataKey).getBytes(""), 0, buf, 24, map.get(dataKey).getBytes("").length); // DATA
			System.arraycopy(map.get(emptyTag).getBytes(), 0, buf, 24 + map.get(dataKey).getBytes("").length, map.get(emptyTag).getBytes().length);
			// The checksum is taken once all other fields are in place, then written five bytes
			// past the end of DATA.
			String check = computeChecksum(buf);
			map.put(emptyTag, openTag + check + closeTag);
			System.arraycopy(map.get(emptyTag).getBytes(), 0, buf, 24 + map.get(dataKey).getBytes("").length + 5, map.get(emptyTag).getBytes().length);

			logger.debug(">>>send:" + new String(buf, "") + " len:" + buf.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf;
	}

	/**
	 * Returns the whole reply frame or null on any failure; a header timeout throws
	 * ProcessTimeoutException, which the outer catch turns into null.
	 */
	private byte[] sendAndReceive(byte[] buf, int readTimeout) {
		try {
			if (serialPort.open() < 0) {
				logger.debug("open serial failed.");
				return null;
			}

			if (serialPort.setconfig(baudRate, 0, commBits.getBytes()) != 0) {
				logger.debug("config serial failed.");
				return null;
			}

			// Stale bytes in the input buffer would otherwise be parsed as the start of the reply.
			if (!serialPort.clearInputBuffer(new byte[] { 0 })) {
				logger.debug("clearInputBuffer failed.");
				return null;
			}

			int writeResult = serialPort.write(buf, buf.length, 0);

			if (writeResult < 0) {
				logger.debug("write serial failed.");
				return null;
			}

			int currentTime = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// 读数据

			while (true) {
				byte[] head = new byte[5];

				int readLen = serialPort.read(head, head.length, 1);

				// Here the attempt limit is the readTimeout argument, not a scan timeout.
				if ((++currentTime) > readTimeout) {
					logger.debug("read timeout");
					// 报文读超时
					throw new ProcessTimeoutException("读串口数据超时");
				}

				if (readLen != head.length) {
					continue;
				}

				if (!Arrays.equals(head, new byte[] {})) {
					continue;
				}

				try {
					bos.write(head);
					break;
				} catch (IOException e) {
					logger.error("bos write head excetion", e);
					return null;
				}
			}

			// 把中间一段数据都读取出来
			byte[] middle = new byte[23];

			if (serialPort.read(middle, middle.length, readTimeout) != middle.length) {
				logger.debug("read middle lenth error.");
				return null;
			}

			try {
				bos.write(middle);
			} catch (IOException e) {
				logger.error("bos write middle excetion", e);
				return null;
			}

			byte[] dataLenStr = new byte[4];
			byte[] tagLenStr = new byte[2];
			System.arraycopy(middle, 1, dataLenStr, 0, dataLenStr.length);
			int len = Integer.valueOf(new String(dataLenStr));
			logger.debug("dataLenStr:" + new String(dataLenStr) + " len:" + len);

			System.arraycopy(middle, 12, tagLenStr, 0, tagLenStr.length);
			int tagLen = Integer.valueOf(new String(tagLenStr));
			logger.debug("tagLenStr:" + new String(tagLenStr) + " tagNum=" + tagLen);

			// Same tail size as in runScanLoop: len + 2 * tagLen bytes.
			int needReadLen = len + tagLen * 2 - 9;
			logger.debug(">>>needReadLen=" + needReadLen);

			byte[] tail = new byte[9 + needReadLen];

			int offset = 0;

			// 按每次最多1024字节分段读取剩余数据
			while (offset < tail.length) {
				byte[] temp;
				int needLen;
				if (tail.length - offset >= 1024) {
					needLen = 1024;
					temp = new byte[needLen];
				} else {
					needLen = tail.length - offset;
					temp = new byte[needLen];
				}

				if (serialPort.read(temp, temp.length, readTimeout) != temp.length) {
					logger.debug("read tail lenth error.");
					return null;
				}
				try {
					bos.write(temp);
					offset += 1024;
				} catch (IOException e) {
					logger.error("bos write excetion", e);
					return null;
				}
			}

			byte[] resp = bos.toByteArray();

			if (null == resp) {
				logger.debug("resp byte is null.");
				return null;
			}

			logger.debug(">>>Response data=" + new String(resp, "") + " response:" + ISOUtils.hexString(resp));
			return resp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			logger.debug("serialOper close.");
			serialPort.close();
		}
	}

	/**
	 * 报文校验计算
	 * @param data
	 * @return
	 */
	private String computeChecksum(byte[] data) {
		// XORs bytes 0 through length-5, leaving out the trailing four bytes that hold the
		// bracketed checksum. A 6-byte array uses only data[0] ^ data[1]. Null gives 00, and fewer
		// than two bytes throws and is caught, so 00 is returned.
		String lrc = null;
		try {
			lrc = "00";
			if (data == null) {
				return lrc;
			}
			byte lrc_byte = (byte) (data[0] ^ data[1]);
			for (int i = 2; i < data.length - 4; i++) {
				lrc_byte = (byte) (lrc_byte ^ data[i]);
			}
			lrc = ISOUtils.hexString(new byte[] { lrc_byte });
			// Pads a single hex digit to two characters so both sides compare as two-character
			// fields.
			if (lrc.length() == 1)
				lrc = "0" + lrc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.debug(lrc + "");
		return lrc;
	}

	@Override
	public String getExModuleType() {
		return "EXTERNAL_SCAN";
	}

	@Override
	public ModuleType getStandardModuleType() {
		return null;
	}

	@Override
	public boolean isStandardModule() {
		return false;
	}

	/********************** 接口方法 **********************************/

	@Override
	public boolean clearParamBuffer() {
		tags.clear();
		return true;
	}

	@Override
	public Map<String, String> getDevParam(ScanDevParam[] devParam) {
		// Entries that match none of the listed constants stay null in params. On success the
		// shared responseParams object is returned, otherwise null.
		if (devParam == null) {
			return null;
		} else {
			String[] params = new String[devParam.length];
			for (int i = 0; i < devParam.length; i++) {
				if (ScanDevParam.SN == devParam[i]) {
					params[i] = emptyTag;

				} else if (ScanDevParam.PN == devParam[i]) {
					params[i] = emptyTag;

				} else if (ScanDevParam.CSN == devParam[i]) {
					params[i] = emptyTag;

				} else if (ScanDevParam.PID == devParam[i]) {
					params[i] = "PID";

				} else if (ScanDevParam.VID == devParam[i]) {
					params[i] = emptyTag;

				} else if (ScanDevParam.APP == devParam[i]) {
					params[i] = "APP";

				} else if (ScanDevParam.MASTER == devParam[i]) {
					params[i] = "MASTER";

				} else if (ScanDevParam.BOOT == devParam[i]) {
					params[i] = "BOOT";
				}
			}
			if (sendCommand(getCommand, params, readTimeout)) {
				return responseParams;
			}
		}
		return null;
	}

	@Override
	public boolean playVoice(byte[] voice) {
		// Accepts at most 100 bytes and queues VOICE= plus the four-digit byte count and the text,
		// so 12 bytes give VOICE=0012 followed by the text.
		if (voice != null && voice.length <= 100) {
			try {
				String len = String.valueOf(voice.length);

				if (len.length() == 1) {
					len = "000" + len;
				} else if (len.length() == 2) {
					len = "00" + len;
				} else if (len.length() == 3) {
					len = "0" + len;
				}

				return addTag("VOICE=" + len + new String(voice, ""));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean sendParam() {
		// Sends the whole queue as one SET frame, rejecting an empty queue or more than 9000 bytes
		// of tag text without sending; the queue is kept after sending.
		try {
			logTags();

			if (tags.size() <= 0) {
				return false;
			}

			String[] tag = new String[tags.size()];

			int totalLength = 0;
			for (int i = 0; i < tags.size(); i++) {
				tag[i] = tags.get(i);
				totalLength += tag[i].getBytes("").length;
			}

			if (totalLength > 9000) {
				logger.debug(">>>sendParam发送数据太大 " + totalLength);
				return false;
			}

			return sendCommand(setCommand, tag, readTimeout);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean setAMount(String amount) {
		// Accepts 1 to 7 characters that are either OFF or parse as a float, so 12.50 is queued
		// and abc is refused.
		if (amount != null && amount.length() <= 7 && !amount.equals(emptyTag)) {
			if (!amount.equals("OFF")) {
				try {
					Float.valueOf(amount);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			return addTag("AMOUNT=" + amount);
		}
		return false;
	}

	@Override
	public boolean setBacklight(boolean on) {
		// Only queues a tag; nothing is sent until sendParam or startScan.
		return (addTag(on ? emptyTag + "" : emptyTag + "OFF"));
	}

	@Override
	public boolean setColorLight(ScanDevColorLight color, boolean on) {
		// A null color returns false; any other color is only queued.
		if (color == null) {
			return false;
		}

		String value = emptyTag;

		if (color == ScanDevColorLight.RED) {
			value = emptyTag + "";
		} else if (color == ScanDevColorLight.YELLOW) {
			value = emptyTag + "";
		} else if (color == ScanDevColorLight.BLUE) {
			value = emptyTag + "";
		} else if (color == ScanDevColorLight.GREEN) {
			value = emptyTag + "";
		}
		if (value.equals(emptyTag)) {
			return false;
		}
		return addTag(on ? "" + value : "" + value);
	}

	@Override
	public boolean setDevComm(boolean isScanDev, BaudrateType baudrate, DataBitType dataBit, OddEvenCheckType oddEvenCheck, StopBitType stopBit) {
		// An unmatched baud rate leaves 9600. With isScanDev false this only stores the host
		// settings used by later opens and returns true without sending; with true it sends a COMM
		// frame at once over the current host settings.
		int baud = 9600;
		switch (baudrate) {
		case BPS115200:
			baud = 115200;
			break;
		case BPS19200:
			baud = 19200;
			break;
		case BPS1200:
			baud = 1200;
			break;
		case BPS2400:
			baud = 2400;
			break;
		case BPS300:
			baud = 300;
			break;
		case BPS38400:
			baud = 38400;
			break;
		case BPS4800:
			baud = 4800;
			break;
		case BPS57600:
			baud = 57600;
			break;
		case BPS7200:
			baud = 7200;
			break;
		case BPS9600:
			baud = 9600;
			break;
		default:
			break;
		}

		String dataBiteString = "8";
		switch (dataBit) {
		case DATA_BIT_5:
			dataBiteString = "5";
			break;
		case DATA_BIT_6:
			dataBiteString = "6";
			break;
		case DATA_BIT_7:
			dataBiteString = "7";
			break;
		case DATA_BIT_8:
			dataBiteString = "8";
			break;
		default:
			break;
		}
		String oddEvenCheckString = emptyPlaceholder;
		switch (oddEvenCheck) {
		case EVEN:
			oddEvenCheckString = emptyPlaceholder;
			break;
		case NO_CHECK:
			oddEvenCheckString = emptyPlaceholder;
			break;
		case ODD:
			oddEvenCheckString = emptyPlaceholder;
			break;
		default:
			break;
		}
		String stopBitString = "1";
		switch (stopBit) {
		case STOP_BIT_ONE:
			stopBitString = "1";
			break;
		case STOP_BIT_TWO:
			stopBitString = "2";
			break;
		default:
			break;
		}

		if (!isScanDev) {
			this.baudRate = baud;
			// This bit string is passed to setconfig on every open.
			this.commBits = dataBiteString + oddEvenCheckString + stopBitString + "NN";
		}

		String config = baud + "," + dataBiteString + "," + oddEvenCheckString + "," + stopBitString;
		// The length is the character count of config, padded to four digits.
		String len = String.valueOf(config.length());

		if (len.length() == 1) {
			len = "000" + len;
		} else if (len.length() == 2) {
			len = "00" + len;
		} else if (len.length() == 3) {
			len = "0" + len;
		}

		config = "COMM=" + len + config;

		if (isScanDev) {
			logger.debug("set scan dev comm:" + config + " bitString=" + commBits);
			return sendCommand(setCommand, new String[] { config }, readTimeout);
		} else {
			logger.debug("set main dev comm:" + baudRate + " bitString=" + commBits);
			return true;
		}
	}

	@Override
	public boolean setDevParam(ScanDevParam param, byte[] value) {
		// SN must be exactly 12 bytes and PN exactly 15; CSN must be 1 to 24 bytes and gets a
		// four-digit length, so 9 bytes give 0009. Any other parameter returns false, and the
		// value is sent at once without using the queue.
		if (param == null || value == null) {
			return false;
		}
		try {
			String valueString = new String(value, "");
			if (param == ScanDevParam.SN) {
				if (value.length == 12) {
					valueString = "" + valueString;
				} else {
					return false;
				}
			} else if (param == ScanDevParam.PN) {
				if (value.length == 15) {
					valueString = "" + valueString;
				} else {
					return false;
				}
			} else if (param == ScanDevParam.CSN) {
				if (value.length <= 0 || value.length > 24) {
					return false;
				}

				String len = String.valueOf(value.length);

				// With CSN limited to 24 bytes, only one- and two-digit counts can occur.
				if (len.length() == 1) {
					len = "000" + len;
				} else if (len.length() == 2) {
					len = "00" + len;
				}
				valueString = "" + len + valueString;
			} else {
				return false;
			}
			return sendCommand(setCommand, new String[] { valueString }, readTimeout);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean setEnter(boolean on) {
		return addTag(on ? "ENTER=" + emptyTag + "" : "ENTER=" + "OFF");
	}

	@Override
	public boolean setPrefix(byte[] prefix) {
		// Accepts at most 40 bytes; text equal to emptyPrefix queues the bare key with no length.
		if (prefix != null && prefix.length <= 40) {
			try {
				String len = String.valueOf(prefix.length);

				if (len.length() == 1) {
					len = "000" + len;
				} else if (len.length() == 2) {
					len = "00" + len;
				} else if (len.length() == 3) {
					len = "0" + len;
				}

				String value = new String(prefix, "");
				String tag = "PREFIX=" + len + value;
				return addTag(value.equals(emptyPrefix) ? "PREFIX=" : tag);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean setSuccessTip(byte[] okPromt) {
		// Same rule as playVoice: at most 100 bytes, queued as PROMPT= with a four-digit count.
		if (okPromt != null && okPromt.length <= 100) {
			try {
				String len = String.valueOf(okPromt.length);

				if (len.length() == 1) {
					len = "000" + len;
				} else if (len.length() == 2) {
					len = "00" + len;
				} else if (len.length() == 3) {
					len = "0" + len;
				}

				return addTag("PROMPT=" + len + new String(okPromt, ""));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean setSuffix(byte[] suffix) {
		if (suffix != null && suffix.length <= 40) {
			try {
				String len = String.valueOf(suffix.length);

				if (len.length() == 1) {
					len = "000" + len;
				} else if (len.length() == 2) {
					len = "00" + len;
				} else if (len.length() == 3) {
					len = "0" + len;
				}

				String value = new String(suffix, "");
				String tag = "SUFFIX=" + len + value;

				return addTag(value.equals(emptyPrefix) ? "SUFFIX=" : tag);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean setVolume(int volume) {
		// Volume must be 0 to 6 inclusive.
		if (volume < 0 || volume > 6) {
			return false;
		} else {
			return addTag("VOLUME=" + volume);
		}
	}

	@Override
	public boolean startScan(byte[] success, byte[] error, String amount, int intervalTime, final int timeOut, final ScanResultListener listener) {
		// Refuses while a scan is running, then rebuilds the queue from scratch for the setup SET
		// frame.
		try {
			if (scanning) {
				logger.debug("");
				return false;
			}
			clearParamBuffer();
			addTag("SWITCH=ON");
			addTag("PACK=ON");
			// playVoice refuses null or over-long input, so a fallback tag is queued instead.
			if (!playVoice(success)) {
				playVoice("".getBytes(""));
			}

			// The error bytes are queued as the PROMPT tag.
			if (!setSuccessTip(error)) {
				setSuccessTip("".getBytes(""));
			}

			// An interval outside 100 to 9999 becomes 1000, so 50 is sent as INTERVAL=1000.
			if (intervalTime < 100 || intervalTime > 9999) {
				intervalTime = 1000;
			}

			addTag("INTERVAL=" + intervalTime);

			// An amount that setAMount refuses is replaced by AMOUNT=OFF.
			if (!setAMount(amount)) {
				setAMount("OFF");
			}

			String[] tag = new String[tags.size()];
			for (int i = 0; i < tags.size(); i++) {
				tag[i] = tags.get(i);
			}

			// scanning is set before the thread starts so the loop's first test passes.
			if (sendCommand(setCommand, tag, readTimeout)) {
				scanning = true;
				scanThread = new Thread(new Runnable() {
					@Override
					public void run() {
						int result = runScanLoop(timeOut, listener);
						// Cleared before stopScan so that stopScan does not join this same thread,
						// which would wait out the whole join timeout.
						scanThread = null;
						// A failure stops the device and reports FATAL_ERROR; a timeout only stops
						// it, since onTimeOut was already called; a normal stop needs nothing,
						// because stopScan came from the caller.
						if (result == resultFailed && listener != null) {
							stopScan(true);
							listener.onError(ScanDevErrorCode.FATAL_ERROR, emptyValue); // 通知用户发生错误
						} else if (result == resultTimeout) {
							stopScan(true);
						}
					}
				});
				scanThread.start();
				return true;
			} else {
				// If the setup frame fails, a stop frame is sent and FATAL_ERROR is reported
				// before returning false.
				scanning = false;
				if (listener != null) {
					stopScan(true);
					listener.onError(ScanDevErrorCode.FATAL_ERROR, emptyValue); // 通知用户发生错误
				}
				return false;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean stopScan(boolean playVoice) {
		try {
			List<String> cmds = new ArrayList<String>();

			// With playVoice true, AMOUNT=OFF goes before SWITCH=OFF in the list.
			if (playVoice) {
				cmds.add("AMOUNT=OFF");
			}

			cmds.add("SWITCH=OFF");

			String[] cmd = new String[cmds.size()];

			for (int i = 0; i < cmds.size(); i++) {
				cmd[i] = cmds.get(i);
			}

			// Clearing the flag lets the scan loop exit, and the join of up to 3000 ms waits for
			// its finally block to close the port before this SET frame opens it again.
			scanning = false;

			if (scanThread != null) {
				scanThread.join(3000);
			}

			return sendCommand(setCommand, cmd, readTimeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
