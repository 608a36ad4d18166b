// Stand-in for the Newland SDK's com.newland.device.instruction.codec.ByteFieldCodec (a command field codec).
package com.newland.device.instruction.codec;

public class ByteFieldCodec {
}
