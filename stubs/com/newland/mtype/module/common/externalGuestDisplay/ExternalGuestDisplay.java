// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalGuestDisplay.ExternalGuestDisplay (a terminal module).
package com.newland.mtype.module.common.externalGuestDisplay;

public interface ExternalGuestDisplay {}
