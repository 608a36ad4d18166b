/*
 * Builds the authentication command sent to the device under command code F1 04 and describes the
 * reply it expects. The constructor turns the caller's authentication type and data mode into
 * one-byte codes and stores the other arguments as given. The annotated fields then set each
 * value's position, length limit and codec in the outgoing frame. The nested response class sets
 * out the reply layout: a two-byte result code, decoded through the nested mapping codec, followed
 * by variable-length result data.
 */
package com.newland.auth;

import com.newland.device.instruction.codec.ByteArrayFieldCodec;
import com.newland.device.instruction.codec.ByteFieldCodec;
import com.newland.device.instruction.codec.IntFieldCodec;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtypex.codec.EnumMappingCodec;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandEntity;
import com.newland.mtypex.protocol.CommandResponse;
import com.newland.mtypex.protocol.InstructionField;
import com.newland.mtypex.protocol.ResponseEntity;

/**
 * 认证指令
 */
@CommandEntity(commandCode = {(byte) 0xf1, (byte) 0x04}, responseClass = AuthRequest.AuthResponse.class)
public class AuthRequest extends AbstractCommand {
    /**
     * 认证类型 1.MAKE_DATA   2.CHECK_DATA
     */
    @InstructionField(description = "认证类型", index = 0, maxLength = 1, fixedLength = 1, codec = ByteFieldCodec.class)
    private byte authType;

    /**
     * 数据模式   1.ECB_TDES   2.PUBLIC_KEY   3.PRIVATE_KEY
     */
    @InstructionField(description = "数据模式", index = 1, maxLength = 1, fixedLength = 1, codec = ByteFieldCodec.class)
    private byte authDataMode;

    /**
     * 返回数据长度
     */
    @InstructionField(description = "返回数据长度", index = 2, maxLength = 1, fixedLength = 1, codec = IntFieldCodec.class)
    private int returnDataLen;

    /**
     * 密钥索引
     */
    @InstructionField(description = "密钥索引", index = 3, maxLength = 1, fixedLength = 1, codec = IntFieldCodec.class)
    private int keyIndex;

    /**
     * 工作密钥
     */
    @InstructionField(description = "工作密钥", index = 4, maxLength = 32, codec = ByteArrayFieldCodec.class)
    private byte[] workKey;

    /**
     * 认证数据
     */
    @InstructionField(description = "认证数据", index = 5, maxLength = 256, codec = ByteArrayFieldCodec.class)
    private byte[] authData;

    /**
     * 随机数
     */
    @InstructionField(description = "随机数", index = 6, maxLength = 256, codec = ByteArrayFieldCodec.class)
    private byte[] randomNum;


    // Both enums are translated before anything else is stored, so an unsupported type or mode
    // throws DeviceInvokeException. A null type or mode throws NullPointerException from the
    // switch itself. For example, CHECK_DATA with PUBLIC_KEY gives authType 0x02 and authDataMode
    // 0x02.
    public AuthRequest(AuthenticationType type, AuthDataMode mode, int returnDataLen,
                       int keyIndex, byte[] workKey, byte[] authData, byte[] randomNum) {
        switch (type) {
            case MAKE_DATA:
                this.authType = (byte) 0x01;
                break;
            case CHECK_DATA:
                this.authType = (byte) 0x02;
                break;
            default:
                throw new DeviceInvokeException("illegal argument!" + type);
        }

        switch (mode) {
            case ECB_TDES:
                this.authDataMode = (byte) 0x01;
                break;
            case PUBLIC_KEY:
                this.authDataMode = (byte) 0x02;
                break;
            case PRIVATE_KEY:
                this.authDataMode = (byte) 0x03;
                break;
            default:
                throw new DeviceInvokeException("illegal argument!" + type);
        }

        // The length and key index are copied without checks, although each takes a single byte in
        // the frame. The three arrays are kept by reference, not copied, so changes the caller
        // makes to them before encoding reach the command.
        this.returnDataLen = returnDataLen;
        this.keyIndex = keyIndex;
        this.workKey = workKey;
        this.authData = authData;
        this.randomNum = randomNum;
    }


    // These fields are filled from the device reply, not set by callers. Each getter returns the
    // decoded value directly, and resultData is returned without a copy.
    @ResponseEntity
    public static class AuthResponse extends CommandResponse {
        /**
         * 认证结果码
         */
        @InstructionField(description = "认证结果", index = 0, maxLength = 2, fixedLength = 2, codec = ResultCodeMapping.class)
        private AuthenticationResult.ResultCode resultCode;

        /**
         * 认证数据
         */
        @InstructionField(description = "认证数据", index = 1, maxLength = 256, codec = ByteArrayFieldCodec.class)
        private byte[] resultData;

        public AuthenticationResult.ResultCode getResultCode() {
            return resultCode;
        }

        public byte[] getResultData() {
            return resultData;
        }
    }

    // Passes the result-code enum class and six two-byte ASCII entries to EnumMappingCodec, which
    // turns the two result bytes of the reply into a ResultCode constant. PublicKeyAuthRequest
    // repeats the same table, so any change here must be made in both places.
    public static class ResultCodeMapping extends EnumMappingCodec {

        public ResultCodeMapping() {
            super(AuthenticationResult.ResultCode.class, new byte[][]{
                    {'0', '0'},
                    {'0', '2'},
                    {'4', '1'},
                    {'4', '3'},
                    {'4', '5'},
                    {'4', '7'},
            });
        }

    }
}
