/*
 * Runs one camera scan session on a Handler. The constructor starts the camera preview, a
 * countdown that ticks each second, and the first frame request, which goes to a
 * ScanResultHandler. In single-shot mode, a decoded string arriving as MSG_RESULT is reported at
 * once and the session ends. In continuous mode codes are queued and another frame is requested
 * until the countdown expires. quit flushes queued codes to the listener, releases the engine,
 * camera and timer, clears pending messages, and hides the shared surface view. It then calls
 * onFinish and stops a non-main looper. state decides which steps run, and DONE makes further quit
 * calls do nothing.
 */
package com.newland.me.module.scanner2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.scanner.ScannerListener;
import com.nlscan.SDL.SoftEngine;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class ScanDecodeHandler extends Handler {

	private static DeviceLogger logger = DeviceLoggerFactory.getLogger(ScanDecodeHandler.class);
	private ScannerListener listener = null;
	private ScanResultHandler request;
	private SoftEngine engine;
	private Timer timer;
	private TimerTask timerTask;
	private long remainingSeconds;
	private ScanState state;
	/**
	 * Set only by a single-shot result, which stops the timer from posting a timeout; in
	 * continuous mode it stays false, so the countdown always ends the session.
	 */
	private boolean decoded;
	private boolean singleShot = true;

	/**
	 * 是否已经主动关闭
	 */
	private boolean stopped = false;

	/**
	 * Holds continuous-mode codes until a timeout or quit drains them to the listener in one call.
	 */
	private LinkedBlockingQueue<String> pendingCodes = new LinkedBlockingQueue<>();

	public ScanDecodeHandler(SoftEngine engine, ScannerListener listener, long remainingSeconds, boolean singleShot) {
		this.singleShot = singleShot;
		this.engine = engine;
		this.remainingSeconds = remainingSeconds;
		this.listener = listener;
		this.timer = new Timer();
		this.decoded = false;
		// Starting at SUCCESS lets the guard in startPreview pass, so the first frame request is
		// made.
		this.state = ScanState.SUCCESS;
		this.request = new ScanResultHandler(this.engine, singleShot);
		CameraManager.getInstance().startPreview();// 启动相机
		startCountdown();
		startPreview();
	}

	/**
	 * 开始扫描倒计时
	 */
	private void startCountdown() {
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so a timeout posts quit() to this handler's looper,
				// the main one when a view shows the scan. The first tick fires at once, so a
				// start value of 5 reaches 0 on the tick at about 4 s.
				remainingSeconds--;
				if (remainingSeconds <= 0 && !decoded) {
					state = ScanState.Timeout;
					post(new Runnable() {
						@Override
						public void run() {
							quit();
						}
					});
				}
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * 开始预览
	 */
	private void startPreview() {
		// Acts only from SUCCESS, so MSG_START during an active preview does nothing.
		if (state == ScanState.SUCCESS) {
			state = ScanState.PREVIEW;
			CameraManager.getInstance().requestPreviewFrame(request, 1);
		}
	}

	public void quit() {
		 logger.debug("quitSynchronously --state--" + state);
		 // A second call, such as the timer's posted quit after a single-shot result, returns here
		 // without touching the released engine or camera.
		 if (state == ScanState.DONE) {
			 return;
		 }
		 stopped = true;
		// Single-shot codes are already delivered in MSG_RESULT, so only continuous or timed-out
		// sessions flush the queue.
		if ((state == ScanState.CONTINUE_MODE || state == ScanState.Timeout) && !pendingCodes.isEmpty()) {
			ArrayList<String> resultList = new ArrayList<>();
			int count = pendingCodes.drainTo(resultList);
			String[] resultOutput = resultList.toArray(new String[count]);
			listener.onResponse(resultOutput);
		}
		if (engine != null) {
			engine.StopDecode();
			engine.Deinit();
			engine = null;
		}
		CameraManager.getInstance().stopPreview();
		CameraManager.getInstance().closeDriver();
		this.removeMessages(MessageCodes.MSG_RESULT);
		this.removeMessages(MessageCodes.MSG_RETRY);
		this.removeMessages(MessageCodes.MSG_CANCEL);
		this.removeMessages(MessageCodes.MSG_FRAME);
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		state = ScanState.DONE;
		ScanCameraController.setDecoder(null);
		if (ScanCameraController.surfaceView != null) {
			ScanCameraController.surfaceView.setVisibility(View.GONE);
		}
		listener.onFinish();
		// A headless scan started off the main thread loops on that thread until the scan ends.
		if (getLooper() != Looper.getMainLooper()) {
			getLooper().quitSafely();
		}
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {

		case MessageCodes.MSG_START:
			startPreview();
			break;

		case MessageCodes.MSG_RESULT:
			if (singleShot) {
				decoded = true;
				state = ScanState.SUCCESS;
				String[] data = {(String) message.obj};
				listener.onResponse(data);
				quit();
			} else {
				if (!stopped) {
					try {
						state = ScanState.CONTINUE_MODE;
						pendingCodes.put((String) message.obj);
						engine.StopDecode();
						Thread.sleep(10);
						// The timer thread may set Timeout during the 10 ms sleep; then queued
						// codes are delivered here instead of requesting another frame, and the
						// later quit finds the queue empty.
						if (state != ScanState.Timeout) {
							CameraManager.getInstance().requestPreviewFrame(request, 1);
						} else if (!pendingCodes.isEmpty()) {
							ArrayList<String> resultList = new ArrayList<>();
							int count = pendingCodes.drainTo(resultList);
							String[] resultOutput = resultList.toArray(new String[count]);
							listener.onResponse(resultOutput);
						}
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
			break;

		case MessageCodes.MSG_FRAME:
			if (state == ScanState.PREVIEW) {
				CameraManager.getInstance().requestAutoFocus(this, MessageCodes.MSG_FRAME);
			}
			break;

		case MessageCodes.MSG_RETRY:
			// After a failed decode a new frame is requested unless the countdown has expired.
			if (state != ScanState.Timeout) {
				if (singleShot) {
					state = ScanState.PREVIEW;
				} else {
					state = ScanState.CONTINUE_MODE;
				}

				try {
					Thread.sleep(10);
					CameraManager.getInstance().requestPreviewFrame(request, 1);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			break;

		case MessageCodes.MSG_CANCEL:
			break;
		}
	}

	public static class MessageCodes {
		public static final int MSG_FRAME = 0x0000;

		public static final int MSG_CANCEL = 0x0001;
		public static final int MSG_RETRY = 0x0002;
		public static final int MSG_RESULT = 0x0003;
		public static final int MSG_START = 0x0004;
		public static final int MSG_EXTRA = 0x0005;
	}

	private enum ScanState {
		PREVIEW, SUCCESS, DONE, Timeout, CONTINUE_MODE
	}
}
