// Stand-in for the Newland SDK's com.newland.mtype.module.common.printer.FontSettingScope.
package com.newland.mtype.module.common.printer;

public enum FontSettingScope {
}
