// Stand-in for the Newland SDK's com.newland.mtype.module.common.printer.Printer (a terminal module).
package com.newland.mtype.module.common.printer;

public interface Printer {
    void init();
}
