// Stand-in for the Newland SDK's com.newland.mtypex.protocol.CommandResponse (base of a command's answer; the stand-in device answers a command with its nested CommandResponse class).
package com.newland.mtypex.protocol;

import com.newland.mtypex.message.DeviceMessage;

public class CommandResponse implements DeviceMessage {
}
