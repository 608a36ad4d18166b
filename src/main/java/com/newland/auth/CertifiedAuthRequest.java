/*
 * Builds the certified authentication command under command code F1 03. It carries a one-byte mode
 * and up to 256 bytes of authentication data. Only the symmetric mode is accepted. The nested
 * response class sets out a reply of output data followed by up to 24 bytes of additional data.
 */
package com.newland.auth;

import com.newland.device.instruction.codec.ByteArrayFieldCodec;
import com.newland.device.instruction.codec.ByteFieldCodec;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandEntity;
import com.newland.mtypex.protocol.CommandResponse;
import com.newland.mtypex.protocol.InstructionField;
import com.newland.mtypex.protocol.ResponseEntity;

@CommandEntity(commandCode = {(byte) 0xf1, (byte) 0x03}, responseClass = CertifiedAuthRequest.CertifiedAuthResponse.class)
public class CertifiedAuthRequest extends AbstractCommand {
    @InstructionField(description = "认证模式",index = 0,maxLength = 1,fixedLength = 1,codec = ByteFieldCodec.class)
    private byte authType;
    @InstructionField(description = "认证数据", index = 1, maxLength = 256, codec = ByteArrayFieldCodec.class)
    private byte[] authData;


    // SYMMETRIC sets the mode byte to 0x01 and keeps the caller's array by reference. ASYMMETRIC
    // and any other constant throw DeviceInvokeException, and a null model throws
    // NullPointerException from the switch, so no instance is built in those cases.
    public CertifiedAuthRequest(CertifiedModel model, byte[] authData) {
        switch (model){
            case SYMMETRIC:
                this.authType = 0x01;
                this.authData = authData;
                break;
            case ASYMMETRIC:
                throw new DeviceInvokeException("not support asymmetric mode yet!" + model);
            default:
                throw new DeviceInvokeException("illegal argument!" + model);
        }
    }

    // Both arrays are filled from the device reply, and the getters return them without copying.
    @ResponseEntity
    public static class CertifiedAuthResponse extends CommandResponse{
        /**
         * 认证输出数据
         */
        @InstructionField(description = "认证输出数据", index = 0, maxLength = 256, codec = ByteArrayFieldCodec.class)
        private byte[] authData;

        /**
         * 附加数据
         */
        @InstructionField(description = "附加数据", index = 1, maxLength = 24, codec = ByteArrayFieldCodec.class)
        private byte[] additionalData;


        public byte[] getAuthData() {
            return authData;
        }

        public byte[] getAdditionalData() {
            return additionalData;
        }
    }
}
