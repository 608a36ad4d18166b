// Stand-in for the Newland SDK's com.newland.mtype.module.common.printer.PrintContext.
package com.newland.mtype.module.common.printer;

public class PrintContext {
    public static PrintContext defaultContext() {
        return new PrintContext();
    }
}
