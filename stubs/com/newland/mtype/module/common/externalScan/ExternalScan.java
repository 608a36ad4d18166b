// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalScan.ExternalScan (a terminal module).
package com.newland.mtype.module.common.externalScan;

public interface ExternalScan {}
