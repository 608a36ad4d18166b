// Stand-in for the WizarPOS demo framework's action container (vendor code that can't be had here):
// it would register the device actions that ActionManager runs; there are none here.
package com.meltatia.apidemo.manager;

import android.content.Context;

public class ActionContainerImpl {

    public ActionContainerImpl(Context context, String model) {
    }

    public ActionContainerImpl(Context context, String model, String functionList) {
    }
}
