/*
 * Frames commands for the reader and interprets its response frames. buildCommand produces [length
 * high, length low, command, payload, XOR checksum]. Each handleResponse overload checks the frame
 * length and gets a status and result from processResponse. It stores them on its link, publishes
 * the frame in CastlesClass.responseBuffer and clears responsePending. processResponse also serves
 * a pending PIN-entry listener and forwards device events. It merges TLVs from data responses into
 * CastlesClass's data buffer, using a BER-style parser built from readTagLength, readValueLength,
 * checkTlvFormat and findTag.
 */
package tw.com.dravarel.ctpaylibrary;

/**
 *Class for handle Tlv data
 */
public class TlvHandler {
    /**
     * Set to the command byte of 'Q', 'R', 'S' and 'T' responses. It is static, so all instances
     * share it.
     */
    protected static byte lastCommand = 0x00;

    /**
     * nBytes is an end index, not a count: bytes from nStart up to nBytes - 1 are XORed.
     */
    private byte xorChecksum(byte[] commData, int nBytes, int nStart) {
        byte nSum = 0x00;
        for (int i = nStart; i < nBytes; i++) {
            nSum ^= commData[i];
        }

        return nSum;
    }

    /**
     * Merges the TLVs in a response frame into a copy of tlvData. A TLV whose tag is already
     * present is replaced at the same offset; a new tag is appended. Returns null only when
     * tlvData is null. On any exception the data merged so far is returned.
     */
    private byte[] extractMatchingTlvs(byte[] desData, byte[] tlvData) {
        int pos, valueLength, tagLength, offset = 2;
        byte[] tlv;
        byte[] tData;
        byte[] tag;
        byte[] responseData = null;
        if (tlvData == null) {
            return null;
        } else {
            responseData = new byte[tlvData.length];
            try {
                System.arraycopy(tlvData, 0, responseData, 0, tlvData.length);
                // Drops the two length bytes and the command byte at the front and the checksum at
                // the end. A 10-byte frame yields a 6-byte body copied from index 3.
                tData = new byte[desData.length - 4];
                System.arraycopy(desData, 3, tData, 0, desData.length - 4);

                pos = 0;
                while (pos < tData.length) {
                    tagLength = readTagLength(tData, pos);
                    // A position that does not start a readable tag is skipped one byte at a time.
                    if (tagLength == 0) {
                        pos++;
                        continue;
                    }
                    offset = pos + tagLength;
                    // A tag with no room left for a length byte ends the scan.
                    if (offset >= tData.length)
                        break;
                    int[] lengthInfo = readValueLength(tData, offset);
                    valueLength = lengthInfo[1];
                    offset += lengthInfo[0];
                    // pos moves past the value before the checks below, so entries that are
                    // skipped still advance the scan.
                    pos = offset + valueLength;
                    // A length byte of 0x80 or 0x84 and above gives a zero-width length. The entry
                    // is skipped, and scanning resumes just after its tag.
                    if (lengthInfo[0] == 0)
                        continue;
                    if (valueLength == 0)
                        continue;

                    int nByte = tagLength + lengthInfo[0] + valueLength;
                    tlv = new byte[nByte];
                    // Copies the TLV back from pos. If its value runs past the body, the copy
                    // throws and the catch returns what was merged so far.
                    System.arraycopy(tData, pos - nByte, tlv, 0, nByte);
                    if (checkTlvFormat(tlv, tlv.length) != 0)
                        continue;

                    tag = new byte[tagLength];
                    System.arraycopy(tlv, 0, tag, 0, tagLength);
                    int existingOffset = findTag(responseData, tag);
                    if (existingOffset > -1) {
                        // The old entry's size comes from its own length field, and the new TLV is
                        // spliced in at the same offset. An 8-byte old entry replaced by a 9-byte
                        // one grows the buffer by 1.
                        int[] oldInfo = readValueLength(responseData, existingOffset + tagLength);
                        int oldSize = tagLength + oldInfo[0] + oldInfo[1];
                        byte[] newData = new byte[responseData.length - oldSize + nByte];
                        System.arraycopy(responseData, 0, newData, 0, existingOffset);
                        System.arraycopy(tlv, 0, newData, existingOffset, nByte);
                        System.arraycopy(responseData, existingOffset + oldSize, newData, existingOffset + nByte,
                                responseData.length - existingOffset - oldSize);
                        responseData = newData;
                    } else {
                        byte[] newData = new byte[responseData.length + nByte];
                        System.arraycopy(responseData, 0, newData, 0, responseData.length);
                        System.arraycopy(tlv, 0, newData, responseData.length, nByte);
                        responseData = newData;
                    }
                }
            } catch (Exception ex) {
                // The message is discarded, and the partial responseData is returned below.
                ex.getMessage();
            }
            return responseData;
        }
    }

    /**
     * Returns 1 unless the first byte has its low five bits all set. In that case each following
     * byte with bit 8 set adds one more. So 9F 02 gives 2, DF 81 01 gives 3, and more than 4 bytes
     * gives 0, as does null input.
     */
    private int readTagLength(byte[] tlvData, int offset) {
        if (tlvData == null)
            return 0;

        int result = 1;
        if ((tlvData[offset] & 0x1F) == 0x1F) {
            result++;
            for (int nByte = offset + 1; (tlvData[nByte] & 0x80) == 0x80; nByte++) {
                result++;
                if (result > 4)
                    return 0;
            }
        }
        return result;
    }

    /**
     * Walks desData entry by entry, like extractMatchingTlvs, and returns the start offset of the
     * first well-formed TLV whose first tlvData.length bytes equal tlvData. Otherwise it returns
     * -1. Entries with an empty value are skipped, so they are never found.
     */
    private int findTag(byte[] desData, byte[] tlvData) {
        int n1 = 0;
        int n2 = -1;
        byte[] tData;
        while (n1 < desData.length) {
            int n3 = readTagLength(desData, n1);
            if (n3 == 0) {
                n1++;
                continue;
            }
            int offset = n1 + n3;
            if (offset >= desData.length) {
                break;
            }
            int[] lengthInfo = readValueLength(desData, offset);
            int n5 = lengthInfo[1];
            offset += lengthInfo[0];
            n1 = offset + n5;
            if (lengthInfo[0] == 0)
                continue;
            if (n5 == 0)
                continue;

            int nByte = n5 + (n3 + lengthInfo[0]);
            tData = new byte[nByte];
            System.arraycopy(desData, n1 - nByte, tData, 0, nByte);
            if (checkTlvFormat(tData, tData.length) != 0)
                continue;

            boolean bFound = true;
            for (int nByte2 = 0; nByte2 < tlvData.length; nByte2++) {
                if ((tData[nByte2] & 0xFF) != (tlvData[nByte2] & 0xFF)) {
                    bFound = false;
                    break;
                }
            }
            if (bFound) {
                n2 = n1 - nByte;
                break;
            }
        }
        return n2;
    }

    /**
     * Returns {bytes used by the length field, value length}. For example, 05 gives {1, 5}, 81 C8
     * gives {2, 200} and 82 01 04 gives {3, 260}. 0x80, 0x84 and above, or null input give {0, 0}.
     */
    private int[] readValueLength(byte[] tlvData, int offset) {
        int length = 0;
        int lengthByte = 0;
        int[] result = new int[2];

        if (tlvData == null) {
            return result;
        } else {
            if ((tlvData[offset] & 0xFF) < 0x80) {
                lengthByte = 1;
                length = tlvData[offset] & 0xFF;
            } else if ((tlvData[offset] & 0xFF) == 0x81) {
                lengthByte = 2;
                length = tlvData[1 + offset] & 0xFF;
            } else if ((tlvData[offset] & 0xFF) == 0x82) {
                lengthByte = 3;
                length = ((tlvData[1 + offset] & 0xFF) << 8) + (tlvData[2 + offset] & 0xFF);
            } else if ((tlvData[offset] & 0xFF) == 0x83) {
                lengthByte = 4;
                length = ((tlvData[1 + offset] & 0xFF) << 16) +
                        ((tlvData[2 + offset] & 0xFF) << 8) +
                        (tlvData[3 + offset] & 0xFF);
            }
            result[1] = length;
            result[0] = lengthByte;
        }
        return result;
    }

    /**
     * Scans the whole frame for DF 28 01 01 and DF 29 01 01. Each match XORs its second tag byte
     * into result. Only DF28 maps to 0x11 and only DF29 to 0x12. Both give 0x28 ^ 0x29 = 0x01,
     * which maps to 0x13, and neither gives 0x10.
     */
    private byte parseFlagCode(byte[] tlvBuff, int tlvLen) {
        byte result = 0x00;
        int idx = 0;
        while (idx < tlvLen) {
            if (tlvBuff[idx] == (byte) 0xDF) {
                idx++;
                switch (tlvBuff[idx]) {
                    case (byte) 0x28:
                        if (tlvBuff[++idx] == 0x01) {
                            if (tlvBuff[++idx] == 0x01)
                                result ^= 0x28;
                        }
                        break;
                    case (byte) 0x29:
                        if (tlvBuff[++idx] == 0x01) {
                            if (tlvBuff[++idx] == 0x01)
                                result ^= 0x29;
                        }
                        break;
                }
            }
            idx++;
        }

        switch (result) {
            case 0x28:
                return 0x11;
            case 0x29:
                return 0x12;
            case 0x01:
                return 0x13;
        }
        return 0x10;
    }

    /**
     * Returns 0 when bytes 0 to nData parse as back-to-back TLVs ending exactly at nData,
     * otherwise 1. For 9F 02 01 05 with nData 4, the walk ends at 4 and returns 0.
     */
    protected int checkTlvFormat(byte[] tlvData, int nData) {
        int n1 = 0;
        int n2 = 1;
        int n3 = 0;
        int n4 = 0;
        while (n1 < nData) {
            n4 = readTagLength(tlvData, n1);
            if (n4 == 0) {
                return n2;
            }
            n3 = n1 + n4;
            int[] lengthInfo = readValueLength(tlvData, n3);
            if (lengthInfo[0] == 0) {
                return n2;
            }
            n1 = n3 + lengthInfo[0] + lengthInfo[1];
        }

        if (n1 == nData)
            n2 = 0;
        return n2;
    }

    /**
     * nDatabyte must equal the frame size minus its two length bytes. The code is bytes 2 and 3 as
     * big-endian 16 bits, which are the command byte and the first data byte. responsePending is
     * cleared only after the status, result and buffer are set.
     */
    protected void handleResponse(int nDatabyte, int nSize, byte[] npResponseBuff, BluetoothLink bLink) {
        int nRet = 0;
        byte nStatus = 0;

        if (nDatabyte != nSize - 2) {
            nRet = ErrorClass.ErrorCode.ERR_RECEIVER_COMMAND.ordinal();
            bLink.setResult(nRet);
            CastlesClass.responsePending = false;
        } else {
            int n1 = (((npResponseBuff[2] & 0xFF) << 8) | (npResponseBuff[3] & 0xFF)) & 0xFFFF;
            int respArray[] = processResponse(nDatabyte, n1, npResponseBuff[2], npResponseBuff, nSize);
            if (respArray != null) {
                nStatus = (byte) (respArray[0] & 0xFF);
                nRet = respArray[1];
            } else {
                nStatus = 0x00;
                nRet = 0xFFFF;
            }
            bLink.setStatus(nStatus);
            bLink.setResult(nRet);
            CastlesClass.responseBuffer = npResponseBuff;
            CastlesClass.responsePending = false;
        }

    }

    /**
     * The same handling as the Bluetooth overload, applied to the USB link's status and result
     * code.
     */
    protected void handleResponse(int nDatabyte, int nSize, byte[] npResponseBuff, UsbConnector uLink) {
        int nRet = 0;
        byte nStatus = 0;
        if (nDatabyte != nSize - 2) {
            nRet = ErrorClass.ErrorCode.ERR_RECEIVER_COMMAND.ordinal();
            uLink.setResultCode(nRet);
            CastlesClass.responsePending = false;
        } else {
            int n1 = (((npResponseBuff[2] & 0xFF) << 8) | (npResponseBuff[3] & 0xFF)) & 0xFFFF;
            int respArray[] = processResponse(nDatabyte, n1, npResponseBuff[2], npResponseBuff, nSize);
            if (respArray != null) {
                nStatus = (byte) (respArray[0] & 0xFF);
                nRet = respArray[1];
            } else {
                nStatus = 0x00;
                nRet = 0xFFFF;
            }
            uLink.setStatus(nStatus);
            uLink.setResultCode(nRet);
            CastlesClass.responseBuffer = npResponseBuff;
            CastlesClass.responsePending = false;
        }
    }

    /**
     * The same handling as the Bluetooth overload, applied to the Wi-Fi link's status and result
     * code.
     */
    protected void handleResponse(int nDatabyte, int nSize, byte[] npResponseBuff, WifiConnector wLink) {
        int nRet = 0;
        byte nStatus = 0;
        if (nDatabyte != nSize - 2) {
            nRet = ErrorClass.ErrorCode.ERR_RECEIVER_COMMAND.ordinal();
            wLink.setResultCode(nRet);
            CastlesClass.responsePending = false;
        } else {
            int n1 = (((npResponseBuff[2] & 0xFF) << 8) | (npResponseBuff[3] & 0xFF)) & 0xFFFF;
            int respArray[] = processResponse(nDatabyte, n1, npResponseBuff[2], npResponseBuff, nSize);
            if (respArray != null) {
                nStatus = (byte) (respArray[0] & 0xFF);
                nRet = respArray[1];
            } else {
                nStatus = 0x00;
                nRet = 0xFFFF;
            }
            wLink.setStatus(nStatus);
            wLink.setResultCode(nRet);
            CastlesClass.responseBuffer = npResponseBuff;
            CastlesClass.responsePending = false;
        }
    }

    /**
     * The length field counts the command, payload and checksum bytes, so it is nTagSize + 2. The
     * XOR covers index 2 to the checksum slot, which is still 0. cancelPaymentCmd (0x65, size 0)
     * becomes 00 02 65 65. A null payload leaves zeros, and a failed copy returns null.
     */
    protected byte[] buildCommand(byte nCommand, int nTagSize, byte[] npDatabuff) {
        byte[] npTemp = new byte[nTagSize + 4];
        npTemp[0] = (byte) (((nTagSize + 2) >> 8) & 0xFF);
        npTemp[1] = (byte) ((nTagSize + 2) & 0xFF);
        npTemp[2] = nCommand;
        if (npDatabuff != null) {
            try {
                System.arraycopy(npDatabuff, 0, npTemp, 3, nTagSize);
            } catch (Exception ex) {
                ex.getMessage();
                return null;
            }
        }
        int n = 3 + nTagSize;
        npTemp[n] = xorChecksum(npTemp, n + 1, 2);
        return npTemp;
    }

    /**
     * Reads the first nLen bytes of tlvData as a list of bare tags and appends each one's full TLV
     * from respData in the requested order. Tags that are not found are skipped. The result is
     * null when respData is null, nothing matches, or an exception occurs.
     */
    protected byte[] collectTlvs(int nLen, byte[] tlvData, byte[] respData) {
        int nOff, nTagLen, nValue;
        byte[] responseTag = new byte[2];
        byte[] responseTlv = null;
        nOff = 0;
        if (respData != null) {
            try {
                while (nOff < nLen) {
                    nTagLen = readTagLength(tlvData, nOff);
                    if (nTagLen == 0) {
                        nOff++;
                        continue;
                    }
                    if (responseTag.length != nTagLen) {
                        responseTag = new byte[nTagLen];
                    }
                    System.arraycopy(tlvData, nOff, responseTag, 0, nTagLen);
                    nOff = nOff + nTagLen;
                    int nFind = findTag(respData, responseTag);
                    if (nFind > -1) {
                        nValue = readValueLength(respData, nFind + nTagLen)[1];
                        int nL = readValueLength(respData, nFind + nTagLen)[0];
                        if (nL == 0)
                            continue;

                        byte[] tempBuff = new byte[nTagLen + nL + nValue];
                        System.arraycopy(respData, nFind, tempBuff, 0, (nTagLen + nL + nValue));
                        if (responseTlv == null) {
                            responseTlv = tempBuff;
                        } else {
                            byte[] newBuff = new byte[responseTlv.length + tempBuff.length];
                            System.arraycopy(responseTlv, 0, newBuff, 0, responseTlv.length);
                            System.arraycopy(tempBuff, 0, newBuff, responseTlv.length, tempBuff.length);
                            responseTlv = newBuff;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.getMessage();
                responseTlv = null;
            }
        }
        return responseTlv;
    }

    /**
     * Returns {status, ErrorCode ordinal}. nDatabyte 0x03 is a code-only reply: two code bytes
     * plus the checksum. Longer replies are data responses keyed by the command byte.
     */
    protected int[] processResponse(int nDatabyte, int pRet, byte nCmd, byte[] npResponseBuff, int nSize) {
        int nRet = ErrorClass.ErrorCode.SUCCESS.ordinal();
        byte nStatus = 0x20;
        PinEntryNotification pinNotifier = CastlesClass.getPinEntryNotification();
        // A registered PIN listener gets the next response of any kind and is then cleared. The
        // 8-byte KSN starts at offset 4 and the 10-byte PIN block follows it, but only when
        // nDatabyte is at least 0x15. Otherwise both are null.
        if (pinNotifier != null) {
            byte[] pinKsn = null;
            byte[] pinBlock = null;
            if (nDatabyte >= 0x15) {
                pinKsn = new byte[8];
                pinBlock = new byte[10];
                int nOff = 4;
                System.arraycopy(npResponseBuff, nOff, pinKsn, 0, pinKsn.length);
                nOff += pinKsn.length;
                System.arraycopy(npResponseBuff, nOff, pinBlock, 0, pinBlock.length);
                nOff += pinBlock.length;
            }
            pinNotifier.ctpPinEntryResponse((short) pRet, pinKsn, pinBlock);
            CastlesClass.setPinEntryNotification(null);
        }

        if (nDatabyte == 0x03) {
            switch (pRet) {
                // 0x0000 gives status 0x10. A002, B001 and F003 keep 0x20 with SUCCESS. The D1/D2
                // codes go to notifyDeviceEvent. F004 gives WAIT_DEVICE_RESET with status 0x00.
                // Any other code gives ERR_DEVICE_CODE with status 0x20.
                case 0x0000:
                    nStatus = 0x10;
                    break;
                case 0xA002:
                case 0xB001:
                case 0xF003:
                    break;
                case 0xD106:
                case 0xD201:
                case 0xD202:
                case 0xD203:
                    CastlesClass.notifyDeviceEvent(pRet);
                    nStatus = 0x00;
                    break;
                case 0xF004:
                    nRet = ErrorClass.ErrorCode.WAIT_DEVICE_RESET.ordinal();
                    nStatus = 0x00;
                    break;
                default:
                    nRet = ErrorClass.ErrorCode.ERR_DEVICE_CODE.ordinal();
                    break;
            }
        } else {
            switch (nCmd) {
                case 'B':
                case 'D':
                    nStatus = parseFlagCode(npResponseBuff, nSize);
                    break;
                case 'C':
                case 'E':
                    nStatus = 0x20;
                    break;
                case 'F':
                    nStatus = 0x40;
                    break;
                case 'Q':
                case 'R':
                case 'S':
                case 'T':
                    nStatus = 0x30;
                    lastCommand = nCmd;
                    break;
                case 'U':
                    nStatus = 0x50;
                    break;
                default:
                    nStatus = 0x00;
                    break;
            }

            // Merges this frame's TLVs into the shared data buffer. When that buffer is null, the
            // merge returns null and the buffer stays unchanged.
            byte[] tlvDataBuff = TlvHandler.this.extractMatchingTlvs(npResponseBuff, CastlesClass.getDataBuffer());
            if (tlvDataBuff != null) {
                CastlesClass.setDataBuffer(tlvDataBuff);
            }
        }

        int[] res = new int[2];
        res[0] = nStatus;
        res[1] = nRet;
        return res;
    }
}
