// Stand-in for the Newland SDK's com.newland.mtype.module.common.storage.Storage (a terminal module).
package com.newland.mtype.module.common.storage;

public interface Storage {}
