// Stand-in for the Newland SDK's com.newland.mtype.module.common.scanner.ScannerListener.
package com.newland.mtype.module.common.scanner;

public interface ScannerListener {
    void onResponse(String[] codes);
    void onFinish();
}
