// Stand-in for the Newland SDK's com.newland.mtype.module.common.printer.PrinterResult.
package com.newland.mtype.module.common.printer;

public enum PrinterResult {
    SUCCESS, GENERAL_ERROR, DATA_ERROR, BUSY, OUTOF_PAPER, HEAT_LIMITED, DESTROYED, PPSERR
}
