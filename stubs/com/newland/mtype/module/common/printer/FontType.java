// Stand-in for the Newland SDK's com.newland.mtype.module.common.printer.FontType.
package com.newland.mtype.module.common.printer;

public enum FontType {
}
