// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalrfcard.ExternalRFCard (a terminal module).
package com.newland.mtype.module.common.externalrfcard;

public interface ExternalRFCard {}
