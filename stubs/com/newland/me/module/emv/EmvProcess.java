// Stand-in for the Newland SDK's com.newland.me.module.emv.EmvProcess.
package com.newland.me.module.emv;

public enum EmvProcess {
}
