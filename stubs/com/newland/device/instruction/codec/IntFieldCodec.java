// Stand-in for the Newland SDK's com.newland.device.instruction.codec.IntFieldCodec (a command field codec).
package com.newland.device.instruction.codec;

public class IntFieldCodec {
}
