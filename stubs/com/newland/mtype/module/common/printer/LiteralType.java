// Stand-in for the Newland SDK's com.newland.mtype.module.common.printer.LiteralType.
package com.newland.mtype.module.common.printer;

public enum LiteralType {
}
