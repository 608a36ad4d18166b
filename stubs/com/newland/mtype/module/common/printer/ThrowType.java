// Stand-in for the Newland SDK's com.newland.mtype.module.common.printer.ThrowType.
package com.newland.mtype.module.common.printer;

public enum ThrowType {
}
