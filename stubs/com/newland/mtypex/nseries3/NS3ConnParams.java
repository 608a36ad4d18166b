// Stand-in for the Newland SDK's com.newland.mtypex.nseries3.NS3ConnParams (SDK 3.0 connection parameters).
package com.newland.mtypex.nseries3;

import com.newland.mtype.conn.DeviceConnParams;

public class NS3ConnParams implements DeviceConnParams {
}
