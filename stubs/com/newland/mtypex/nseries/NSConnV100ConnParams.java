// Stand-in for the Newland SDK's com.newland.mtypex.nseries.NSConnV100ConnParams (SDK 2.0 connection parameters).
package com.newland.mtypex.nseries;

import com.newland.mtype.conn.DeviceConnParams;

public class NSConnV100ConnParams implements DeviceConnParams {
}
