// Stand-in for the Newland SDK's com.newland.ndk.h.EM_PORT_NUM.
package com.newland.ndk.h;

public enum EM_PORT_NUM {
    PORT_NUM_COM1, PORT_NUM_COM2
}
