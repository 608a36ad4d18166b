// Stand-in for the Newland SDK's com.newland.mtypex.codec.EnumMappingCodec (field codec between enum constants and byte codes).
package com.newland.mtypex.codec;

@SuppressWarnings("rawtypes")
public class EnumMappingCodec {
    public EnumMappingCodec(Class<? extends Enum> enumClass, byte[][] codes) {
    }
}
