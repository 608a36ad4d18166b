// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalPin.ExternalPinInput (a terminal module).
package com.newland.mtype.module.common.externalPin;

public interface ExternalPinInput {}
