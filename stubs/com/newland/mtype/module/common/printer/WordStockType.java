// Stand-in for the Newland SDK's com.newland.mtype.module.common.printer.WordStockType.
package com.newland.mtype.module.common.printer;

public enum WordStockType {
}
