// Stand-in for the WizarPOS demo framework's action dispatcher, which runs device actions such as
// "RFCardAction/open" (the contactless reader, a device that can't be had here). No RF reader is
// attached, so a submitted action does nothing and no card is ever reported.
package com.meltatia.mvc.base;

import android.content.Context;

import com.meltatia.apidemo.function.ActionCallbackImpl;
import com.meltatia.apidemo.manager.ActionContainerImpl;

import java.util.Map;

public class ActionManager {

    private static ActionContainerImpl container;

    public static void initActionContainer(ActionContainerImpl actionContainer) {
        container = actionContainer;
    }

    public static void doSubmit(String action, Context context, Map<String, Object> param, ActionCallbackImpl callback) {
    }
}
