// Stand-in for the Newland SDK's com.newland.mtypex.message.DeviceMessage (a message from the terminal).
package com.newland.mtypex.message;

public interface DeviceMessage {

}
