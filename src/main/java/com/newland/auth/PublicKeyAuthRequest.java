/*
 * Builds the public-key authentication command under command code F1 05, made of four one-byte
 * fields: mode, public key index, requested random length and main key index. Unlike AuthRequest,
 * the constructor takes the mode as a raw byte and checks nothing. The nested response holds a
 * two-byte result code, variable-length result data and a fixed eight-byte check value, in that
 * index order.
 */
package com.newland.auth;

import com.newland.device.instruction.codec.ByteArrayFieldCodec;
import com.newland.device.instruction.codec.ByteFieldCodec;
import com.newland.device.instruction.codec.IntFieldCodec;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtypex.codec.EnumMappingCodec;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandEntity;
import com.newland.mtypex.protocol.CommandResponse;
import com.newland.mtypex.protocol.InstructionField;
import com.newland.mtypex.protocol.ResponseEntity;

@CommandEntity(commandCode = {(byte) 0xF1, (byte) 0x05}, responseClass = PublicKeyAuthRequest.PublicKeyAuthResponse.class)
public class PublicKeyAuthRequest extends AbstractCommand {
    /**
     * 认证模式，默认为0x02
     */
    @InstructionField(description = "认证模式", index = 0, maxLength = 1, fixedLength = 1, codec = ByteFieldCodec.class)
    private byte authType = 0x02;

    /**
     * 公钥索引
     */
    @InstructionField(description = "公钥索引", index = 1, maxLength = 1, fixedLength = 1, codec = IntFieldCodec.class)
    private int pubKeyIndex;

    /**
     * 生成的随机数长度
     */
    @InstructionField(description = "生成的随机数长度", index = 2, maxLength = 1, fixedLength = 1, codec = IntFieldCodec.class)
    private int randomLength;

    /**
     * 主密钥索引
     */
    @InstructionField(description = "主密钥索引", index = 3, maxLength = 1, fixedLength = 1, codec = IntFieldCodec.class)
    private int mainKeyIndex;

    // The only constructor overwrites the 0x02 field initializer with the caller's authType, so
    // that default is never the value sent. All four values are stored without checks, and each
    // fills one byte of the frame.
    public PublicKeyAuthRequest(byte authType, int pubKeyIndex, int randomLength, int mainKeyIndex) {
        this.authType = authType;
        this.pubKeyIndex = pubKeyIndex;
        this.randomLength = randomLength;
        this.mainKeyIndex = mainKeyIndex;
    }

    // Fields are decoded from the reply in index order, with checkValue declared as exactly eight
    // bytes. All three getters return the decoded values directly, and the arrays are not copied.
    @ResponseEntity
    public static class PublicKeyAuthResponse extends CommandResponse {
        /**
         * 认证结果码
         */
        @InstructionField(description = "认证结果", index = 0, maxLength = 2, fixedLength = 2, codec = PublicKeyResultCodeMapping.class)
        private AuthenticationResult.ResultCode resultCode;

        /**
         * 认证数据
         */
        @InstructionField(description = "认证数据", index = 1, maxLength = 256, codec = ByteArrayFieldCodec.class)
        private byte[] resultData;

        /**
         * check value
         */
        @InstructionField(description = "checkValue", index = 2, maxLength = 8, fixedLength = 8, codec = ByteArrayFieldCodec.class)
        private byte[] checkValue;

        public AuthenticationResult.ResultCode getResultCode() {
            return resultCode;
        }

        public byte[] getResultData() {
            return resultData;
        }

        public byte[] getCheckValue() {
            return checkValue;
        }
    }

    // Gives EnumMappingCodec the same six two-byte ASCII entries as AuthRequest.ResultCodeMapping.
    // Both commands therefore decode result codes the same way only while the two tables stay
    // identical.
    public static class PublicKeyResultCodeMapping extends EnumMappingCodec {

        public PublicKeyResultCodeMapping() {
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
