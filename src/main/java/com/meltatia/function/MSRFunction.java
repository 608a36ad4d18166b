/*
 * Drives a magnetic stripe reader through MSRInterface. startCardReading opens the device once,
 * then starts a background thread that waits up to waitTimeout for a swipe, reads the tracks that
 * report no error into an MSRTrackData and reports the result through the MSRCallBack. The static
 * isStarted and readThread fields are shared by every call. A newer call interrupts and replaces
 * the earlier thread, and each thread checks that it is still readThread before reporting or
 * stopping. stopMSRReading cancels the wait, interrupts the thread and closes the device.
 */
package com.meltatia.function;

import android.util.Log;

import com.meltatia.datatype.MSRTrackData;
import com.meltatia.jniinterface.MSRInterface;

public class MSRFunction {
	
	private final static String TAG = MSRFunction.class.getSimpleName();
	
	private static MSRCallBack msrCallBack;
	private static Thread readThread;
	
	private static boolean isStarted = false;
	
	private static void startMSR() {
		
		// isStarted is set only after open() returns a non-negative result, so a failed open is
		// retried on the next call.
		if (isStarted) {
			Log.i(TAG, "MSR already started");
			return;
		}
		
		try {
			
			int result = MSRInterface.open();
			if (result < 0) {
				Log.i(TAG, "startMSR Failed: " + result);
				return;
			}
			
			isStarted = true;
			Log.i(TAG, "startMSR Success");
			
		} catch (Exception e) {
			
			Log.i(TAG, "startMSR Exception:");
			e.printStackTrace();
			
			return;
		}
	}
	
	public static void startCardReading(int waitTimeout,MSRCallBack callback) {
		
		startMSR();
		// When opening fails, any previous read thread is still cancelled and interrupted, and no
		// callback is made.
		if(!isStarted){
			stopMSRReading();
			return;
		}
		
		if (readThread != null) {
			try {
				readThread.interrupt();
			} catch (Exception e) {
			}
		}
		
		readThread = new Thread (new Runnable() {
			public void run() {
				MSRTrackData trackData = new MSRTrackData();
				try {
					MSRInterface.waitForSwipe(waitTimeout);
					// A newer startCardReading call replaces readThread, so a stale thread exits
					// here without calling back.
					if (readThread != Thread.currentThread() || Thread.currentThread().isInterrupted())
						return;
					
					if (MSRInterface.eventID == MSRInterface.MSR_CARD_EVENT_FOUND_CARD) {
						
						Log.i(TAG, "startCardReading: MSR_CARD_EVENT_FOUND_CARD");
						
						int result;
						for (int i = 0; i < MSRInterface.TRACK_COUNT; i++) {
							result = MSRInterface.getTrackError(i);
							// A negative error code skips this track, leaving its field in
							// MSRTrackData as constructed.
							if (result >= 0) {
								
								result = MSRInterface.getTrackDataLength(i);
								// A negative length stops reading the remaining tracks, but the
								// callback still reports success with the tracks already read.
								if (result < 0) {
									break;
								}
								
								byte []arryTrackData = new byte[result];
								MSRInterface.getTrackData(i, arryTrackData, arryTrackData.length);
								byte[] finalTrackData = arryTrackData;
								if (i == 0) {
									trackData.setTrack1(new String(finalTrackData));
								} else if (i == 1) {
									trackData.setTrack2(new String(finalTrackData));
								} else if (i == 2) {
									trackData.setTrack3(new String(finalTrackData));
								}
								
								if(result < 0){
									break;
								}
							}
						}
						callback.onCompleted(true, trackData);
						
						
					} else if (MSRInterface.eventID == -1) {
						
						Log.i(TAG, "startCardReading: EVENT_NONE");
						callback.onCompleted(false,null);
						
					} else {
						
						/*
						 * shouldn't reach here
						 */
						
						Log.i(TAG, "startCardReading: Unexpected action");
						callback.onCompleted(false,null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (readThread != Thread.currentThread())
						return;
					callback.onCompleted(false,null);
				}
				// Only the current thread closes the device, so a stale thread cannot shut down
				// the reader a newer call is using.
				if (readThread == Thread.currentThread())
					stopMSRReading();
			}
		});
		
		readThread.start();	
	}
	
	public static void stopMSRReading() {
		
		try {
			MSRInterface.cancelWait();
		} catch (Exception e) {
		}
		
		try {
			if (readThread != null) {
				readThread.interrupt();
			}
		} catch (Exception e) {
		}
		
		try {
			
			if(isStarted){
				int result = MSRInterface.close();
				if (result < 0) {
					Log.i(TAG, "stopMSR Failed: " + result);
				} else {
					isStarted = false;
					Log.i(TAG, "stopMSR Success");
				}
			} else {
				Log.i(TAG, "MSR already stopped");
			}
			
		} catch (Exception e) {
			
			Log.i(TAG, "stopMSR Exception:");
			e.printStackTrace();
		}
		// Cleared even when close() fails or throws, so the next start calls open() again.
		isStarted = false;
	}
}
