// Stand-in for the Newland SDK's com.newland.mtype.module.common.security.K21SecurityModule (a terminal module).
package com.newland.mtype.module.common.security;

public interface K21SecurityModule extends SecurityModule {
    String getPosTusn();
    void turnOnKeySound();
    void turnoffKeySound();
    void confirmForIM81();
}
