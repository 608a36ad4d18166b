/*
 * Callback receiving a swipe's outcome: a success flag plus track data, or null.
 */
package com.meltatia.function;

import com.meltatia.datatype.MSRTrackData;

public interface MSRCallBack {
	
	public void onCompleted(boolean result, MSRTrackData trackData);
}
