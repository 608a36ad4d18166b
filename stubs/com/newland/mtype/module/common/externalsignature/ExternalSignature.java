// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalsignature.ExternalSignature (a terminal module).
package com.newland.mtype.module.common.externalsignature;

public interface ExternalSignature {}
