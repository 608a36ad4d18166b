// Stand-in for the Newland SDK's com.newland.mtype.module.common.printer.PaperSize.
package com.newland.mtype.module.common.printer;

public enum PaperSize {
}
