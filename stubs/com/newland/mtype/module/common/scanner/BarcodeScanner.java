// Stand-in for the Newland SDK's com.newland.mtype.module.common.scanner.BarcodeScanner (a terminal module).
package com.newland.mtype.module.common.scanner;

public interface BarcodeScanner {}
