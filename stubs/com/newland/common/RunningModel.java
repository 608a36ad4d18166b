// Stand-in for the Newland SDK's com.newland.common.RunningModel (SDK debug switch).
package com.newland.common;

public class RunningModel {
    public static boolean isDebugEnabled = false;
}
