// Stand-in for the WizarPOS demo framework's action callback (vendor code that can't be had here):
// it carries the Handler that the device actions would post their messages to.
package com.meltatia.apidemo.function;

import android.os.Handler;

public class ActionCallbackImpl {

    private final Handler handler;

    public ActionCallbackImpl(Handler handler) {
        this.handler = handler;
    }
}
