// Stand-in for the Newland SDK's com.newland.mtype.conn.DeviceConnParams (connection parameters).
package com.newland.mtype.conn;

public interface DeviceConnParams {
}
