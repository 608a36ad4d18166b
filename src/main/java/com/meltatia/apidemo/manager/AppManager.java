/*
 * Application subclass that, at process start, sets the static model string and registers an
 * action container built with it.
 */
package com.meltatia.apidemo.manager;

import android.app.Application;

import com.meltatia.mvc.base.ActionManager;

public class AppManager extends Application {
	
    public static String model = "";

    @Override
    public void onCreate() {
        super.onCreate();
        model = "WIZARPOS";
        ActionManager.initActionContainer(new ActionContainerImpl(this,model));
    }

}
