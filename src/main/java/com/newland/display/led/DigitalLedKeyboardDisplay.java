/*
 * Drives an external guest display made of a digital LED panel and a keypad. One-shot calls show
 * numbers or text, set brightness or key tone, or turn the panel off. startKeyboardInput runs a
 * background thread that reads key bytes from the driver and passes them to a listener. The
 * session state (reader thread, running flag, locks and the external-call flag) is static, so only
 * one keyboard session runs per process even across instances. The driver, timeout timer and key
 * filter belong to the instance. Display and keyboard calls serialize on keyToneLock, and
 * stopKeyboardInput, also invoked by the timeout task and on read errors, ends the session and
 * closes the driver.
 */
package com.newland.display.led;

import android.content.Context;

import com.newland.core.instruction.guestdisplay.BrightnessCommand;
import com.newland.core.instruction.guestdisplay.DisplayDataCommand;
import com.newland.core.instruction.guestdisplay.TurnOffCommand;
import com.newland.core.instruction.guestdisplay.VersionCommand;
import com.newland.core.util.FileUtils;
import com.newland.core.util.StreamFileWriter;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalGuestDisplay.DigitalLedKeyboardListener;
import com.newland.mtype.module.common.externalGuestDisplay.ExternalGuestDisplay;
import com.newland.mtype.module.common.externalGuestDisplay.KeyBoardCode;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.DeviceSession;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitalLedKeyboardDisplay extends AbstractModule implements
        ExternalGuestDisplay {
    /**
     * Serializes display updates, key tone changes and keyboard start and stop with each other;
     * startKeyboardInput and stopKeyboardInput hold it even while waiting on the reader thread.
     */
    private static Object keyToneLock;
    /**
     * The running key reader, stored before it starts and cleared when it exits, on read errors or
     * by stopKeyboardInput; while it is non-null a new start has to wait for it to go away.
     */
    private static Thread keyCodeThread;
    /**
     * Loop condition of the key reader, read and written only under runningLock; clearing it ends
     * the loop at its next check, not in the middle of a read.
     */
    private static boolean keyboardRunning;
    private static Object validKeysLock;
    /**
     * Raised by setKeyTone and the keyboard show methods whenever the caller is not the key reader
     * thread; no code here clears it.
     */
    public static boolean externalToneCall;
    private static Object runningLock;
    private Context context;
    private Timer timeoutTimer;
    private LedDisplayDriver driver;
    private DeviceLogger logger;
    /**
     * Whole-string check for showDigitalLed: at most five digits before a decimal point and two
     * after, so "12345.67" passes and "123456.7" fails; with no point the first alternative lets
     * up to seven digits through.
     */
    private Pattern digitsPattern;
    /**
     * Digits with at most one point that is not leading: "12.5" and "12." pass, ".5" and "1.2.3"
     * fail.
     */
    private Pattern numberPattern;
    private Pattern chineseCharPattern;
    /**
     * Finds runs of CJK ideographs (U+4E00 to U+9FA5) or runs of digits, dots and a literal '|',
     * since '|' inside a character class is not alternation.
     */
    private Pattern mixedTextPattern;
    private int bitmapMode;
    /**
     * Name of the current key reader thread, or this placeholder when none runs; callers compare
     * their own thread name with it to tell whether they are running on the reader.
     */
    private String keyCodeThreadName;
    /**
     * Keys the listener is told about; isCallbackKey checks each decoded key against it under
     * validKeysLock.
     */
    private KeyBoardCode[] validKeys;

    static {
        DigitalLedKeyboardDisplay.keyToneLock = new Object();
        DigitalLedKeyboardDisplay.keyCodeThread = null;
        DigitalLedKeyboardDisplay.keyboardRunning = false;
        DigitalLedKeyboardDisplay.validKeysLock = new Object();
        DigitalLedKeyboardDisplay.externalToneCall = false;
        DigitalLedKeyboardDisplay.runningLock = new Object();
    }

    public DigitalLedKeyboardDisplay(final DeviceSession deviceSession, final Context context) {
        super(deviceSession);
        this.logger = DeviceLoggerFactory.getLogger(DigitalLedKeyboardDisplay.class.getSimpleName());
        this.digitsPattern = Pattern.compile("([0-9]{1,5}\\.?[0-9]{1,2})|([0-9]{1,6})|([0-9]{1,5}\\.?)");
        this.numberPattern = Pattern.compile("(([0-9]+\\.?[0-9]+)|([0-9]+\\.?)|([0-9]+))");
        this.chineseCharPattern = Pattern.compile("[\\u4e00-\\u9fa5]+");
        this.mixedTextPattern = Pattern.compile("[\\u4e00-\\u9fa5]+|[\\.|\\d]+");
        this.bitmapMode = 0;
        this.keyCodeThreadName = "keyCodeThreadName";
        this.validKeys = new KeyBoardCode[]{KeyBoardCode.KEY_NUM, KeyBoardCode.KEY_DOT, KeyBoardCode.KEY_OK, KeyBoardCode.KEY_BACKSPACE, KeyBoardCode.KEY_CANCEL, KeyBoardCode.KEY_INVALID, KeyBoardCode.KEY_FUN1, KeyBoardCode.KEY_FUN2, KeyBoardCode.KEY_FUN3, KeyBoardCode.KEY_FUN4};
        // The context also supplies the bitmap font asset that showKeyboardMsg draws with.
        this.context = context;
        this.driver = new LedDisplayDriver(context);
    }

    private void setKeyboardRunning(final boolean keyboardRunning) {
        synchronized (DigitalLedKeyboardDisplay.runningLock) {
            DigitalLedKeyboardDisplay.keyboardRunning = keyboardRunning;
        }
    }

    public static boolean isKeyboardRunning() {
        synchronized (DigitalLedKeyboardDisplay.runningLock) {
            return DigitalLedKeyboardDisplay.keyboardRunning;
        }
    }

    /**
     * Rejects a negative timeout (in seconds) or a disabled driver without side effects, otherwise
     * marks the session running and arms the timeout. A timeout of 30 schedules the task at 30000
     * ms; 0 means no timeout and cancels any timer left from an earlier session.
     */
    private boolean beginKeyboardInput(final int n, final DigitalLedKeyboardListener digitalLedKeyboardListener) {
        boolean b = false;
        try {
            if (n < 0) {
                this.logger.debug(">>>StartKeyboardInput timeoutSec=" + n);
            } else if (!this.driver.isEnabled()) {
                this.logger.debug(">>>StartKeyboardInput disEnabled.");
            } else {
                setKeyboardRunning(true);
                if (n > 0) {
                    (this.timeoutTimer = new Timer()).schedule(new TimerTask() {
                        @Override
                        public void run() {
                            DigitalLedKeyboardDisplay.this.logger.debug(">>>stopKeyboardInputForDigitalLed timeOut." + Thread.currentThread().getName());
                            // Runs on the timer thread, not the reader, so the stop joins the
                            // reader before onTimeOut is called.
                            DigitalLedKeyboardDisplay.this.stopKeyboardInput();
                            digitalLedKeyboardListener.onTimeOut();
                        }
                    }, n * 1000);
                } else if (this.timeoutTimer != null) {
                    this.timeoutTimer.cancel();
                    this.timeoutTimer = null;
                }
                this.bitmapMode = 0;
                b = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }

    /**
     * Linear search of validKeys; keys not listed are logged and dropped. Any exception during the
     * check resets the filter to the default full key set and drops the key.
     */
    private boolean isCallbackKey(final KeyBoardCode keyBoardCode) {
        synchronized (DigitalLedKeyboardDisplay.validKeysLock) {
            try {
                for (int i = 0; i < this.validKeys.length; ++i) {
                    if (this.validKeys[i].equals(keyBoardCode)) {
                        return true;
                    }
                }
                this.logger.debug(">>>No callback required. " + keyBoardCode.toString());
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                this.validKeys = new KeyBoardCode[]{KeyBoardCode.KEY_NUM, KeyBoardCode.KEY_DOT, KeyBoardCode.KEY_OK, KeyBoardCode.KEY_BACKSPACE, KeyBoardCode.KEY_CANCEL, KeyBoardCode.KEY_INVALID, KeyBoardCode.KEY_FUN1, KeyBoardCode.KEY_FUN2, KeyBoardCode.KEY_FUN3, KeyBoardCode.KEY_FUN4};
                return false;
            }
        }
    }

    /**
     * Sends the bytes as given, with none of the pattern checks of showDigitalLed; any exception
     * gives false.
     */
    private boolean sendRawCommand(final byte[] array) {
        try {
            return ((DisplayDataCommand.DisplayDataResult) this.execute(new DisplayDataCommand(array))).isSuccess();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null instead of throwing when the version command fails.
     */
    @Override
    public String getDigitalLedVersion() {
        try {
            return ((VersionCommand.VersionResult) this.execute(new VersionCommand())).getVersion();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reports this module as the non-standard type GUEST_DISPLAY, with no standard ModuleType.
     */
    @Override
    public String getExModuleType() {
        return "GUEST_DISPLAY";
    }

    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        // Reports true during a keyboard session without asking the driver, and defers to
        // driver.isEnabled() otherwise.
        try {
            if (isKeyboardRunning()) {
                return true;
            }
            return this.driver.isEnabled();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public boolean setDigitalLedBrightness(final int n) {
        try {
            // Accepts levels 0 to 7 only; any other value returns false without sending a command.
            if (n < 0 || n > 7) {
                return false;
            }
            return ((BrightnessCommand.BrightnessResult) this.execute(new BrightnessCommand((byte) n))).isSuccess();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void setKeyTone(final boolean bEnabled) {
        try {
            // A caller other than the key reader marks the call as external before it waits for
            // keyToneLock.
            if (!this.keyCodeThreadName.equals(Thread.currentThread().getName())) {
                DigitalLedKeyboardDisplay.externalToneCall = true;
            }
            synchronized (DigitalLedKeyboardDisplay.keyToneLock) {
                this.driver.setKeyTone(bEnabled);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean setScanLed(final boolean b) {
        // Returns false when the sysfs node is absent; otherwise writes "1" or "0" and returns the
        // result of that write.
        return FileUtils.exists("/sys/class/scan_ctrl/scan_status_led") && (b ? StreamFileWriter.write("/sys/class/scan_ctrl/scan_status_led", "1") : StreamFileWriter.write("/sys/class/scan_ctrl/scan_status_led", "0"));
    }

    @Override
    public void setValidKeys(final KeyBoardCode[] array) {
        // Runs once, since the loop ends at the final return. A null array keeps the current
        // filter, and an array with any null element is rejected whole because instanceof is false
        // for null. Otherwise the caller's array itself is kept, not a copy, so later changes to
        // it alter the filter.
        while (true) {
            synchronized (DigitalLedKeyboardDisplay.validKeysLock) {
                try {
                    if (array != null) {
                        for (int i = 0; i < array.length; ++i) {
                            if (!(array[i] instanceof KeyBoardCode)) {
                                return;
                            }
                        }
                        this.validKeys = array;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.validKeys = new KeyBoardCode[]{KeyBoardCode.KEY_NUM, KeyBoardCode.KEY_DOT, KeyBoardCode.KEY_OK, KeyBoardCode.KEY_BACKSPACE, KeyBoardCode.KEY_CANCEL, KeyBoardCode.KEY_INVALID, KeyBoardCode.KEY_FUN1, KeyBoardCode.KEY_FUN2, KeyBoardCode.KEY_FUN3, KeyBoardCode.KEY_FUN4};
                }
            }
            return;
        }
    }

    @Override
    public boolean showDigitalLed(final String s) {
        try {
            this.logger.debug("showValue=" + s);
            // A null string makes matcher throw, which the catch turns into false; the string is
            // sent as bytes in the platform default charset.
            if (!this.digitsPattern.matcher(s).matches()) {
                this.logger.debug("showValue is valid 1");
                return false;
            }
            return ((DisplayDataCommand.DisplayDataResult) this.execute(new DisplayDataCommand(s.getBytes()))).isSuccess();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean showKeyboardMsg(final String s) {
        try {
            // Checked outside keyToneLock, so the flag is raised even while another call holds the
            // lock.
            final boolean b = this.keyCodeThreadName.equals(Thread.currentThread().getName());
            if (!b) {
                DigitalLedKeyboardDisplay.externalToneCall = true;
            }
            this.logger.debug(">>>showKeyboardMsg msg pre " + b);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        synchronized (DigitalLedKeyboardDisplay.keyToneLock) {
            try {
                this.logger.debug(">>>showKeyboardMsg msg...=" + s);
                if (s == null) {
                    return false;
                }
                // An empty string clears the panel and counts as success, while more than ten
                // characters are rejected.
                if (s.equals("")) {
                    this.driver.clear();
                    return true;
                }
                if (s.length() > 10) {
                    return false;
                }
                boolean b2 = false;
                // Each run found must be a valid number if it starts with a digit or point, or all
                // ideographs otherwise, so a run starting with '|' fails. Characters in neither
                // class, such as Latin letters or spaces, are never found and so never checked,
                // but at least one run must exist: "总计12.50" passes with runs "总计" and "12.50",
                // and "AB" fails.
                final Matcher matcher = this.mixedTextPattern.matcher(s);
                while (matcher.find()) {
                    final String group = matcher.group();
                    this.logger.debug("showKeyboardMsg str=" + group);
                    final char char1 = group.charAt(0);
                    if ((char1 < '0' || char1 > '9') && char1 != '.') {
                        if (!this.chineseCharPattern.matcher(group).matches()) {
                            this.logger.debug("showKeyboardMsg is valid2");
                            return false;
                        }
                    } else if (!this.numberPattern.matcher(group).matches()) {
                        this.logger.debug("showKeyboardMsg is valid1");
                        return false;
                    }
                    b2 = true;
                }
                if (!b2) {
                    this.logger.debug("showKeyboardMsg is valid3");
                    return false;
                }
                this.bitmapMode = 1;
                // The whole original string is drawn with the bitmap font opened from the app's
                // assets.
                this.driver.showMessage(s, context.getResources().getAssets().open("BmpFonts.DZK"));
                return true;
            } catch (Exception ex2) {
                ex2.printStackTrace();
                return false;
            }
        }
    }

    @Override
    public boolean showKeyboardNumber(final String s) {
        try {
            final boolean b = this.keyCodeThreadName.equals(Thread.currentThread().getName());
            if (!b) {
                DigitalLedKeyboardDisplay.externalToneCall = true;
            }
            this.logger.debug(">>>showKeyboardNumber msg pre " + b);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        synchronized (DigitalLedKeyboardDisplay.keyToneLock) {
            try {
                this.logger.debug(">>>showKeyboardNumber num...=" + s);
                if (s == null) {
                    return false;
                }
                if (s.equals("")) {
                    this.driver.clear();
                    return true;
                }
                if (s.length() > 10) {
                    return false;
                }
                // The whole string must be one number: "88.8" passes and "8.8.8" fails.
                if (!this.numberPattern.matcher(s).matches()) {
                    this.logger.debug("showKeyboardNumber is valid1");
                    return false;
                }
                this.driver.showNumber(s);
                return true;
            } catch (Exception ex2) {
                ex2.printStackTrace();
                return false;
            }
        }
    }

    @Override
    public boolean startKeyboardInput(final int i, final DigitalLedKeyboardListener digitalLedKeyboardListener) {
        // Holds keyToneLock for the whole start, including the wait for an earlier reader, so
        // display calls and stops block meanwhile. Returns true only when a new reader thread is
        // started. A running session, a null listener, a rejected timeout or an earlier reader
        // that does not exit all give false.
        synchronized (DigitalLedKeyboardDisplay.keyToneLock) {
            if (isKeyboardRunning()) {
                this.logger.debug(">>>StartKeyboardInput already start.");
            } else if (digitalLedKeyboardListener == null) {
                this.logger.debug(">>>StartKeyboardInput error. listener=" + digitalLedKeyboardListener);
            } else {
                final boolean beginKeyboardInput = this.beginKeyboardInput(i, digitalLedKeyboardListener);
                if (!beginKeyboardInput) {
                    this.logger.debug(">>>StartKeyboardInput error. " + beginKeyboardInput);
                } else {
                    // Every start restores the default full key filter, dropping any filter set
                    // before.
                    this.setValidKeys(new KeyBoardCode[]{KeyBoardCode.KEY_NUM, KeyBoardCode.KEY_DOT, KeyBoardCode.KEY_OK, KeyBoardCode.KEY_BACKSPACE, KeyBoardCode.KEY_CANCEL, KeyBoardCode.KEY_INVALID, KeyBoardCode.KEY_FUN1, KeyBoardCode.KEY_FUN2, KeyBoardCode.KEY_FUN3, KeyBoardCode.KEY_FUN4});
                    // Waits at most 13 × 50 ms = 650 ms for an earlier reader to clear
                    // keyCodeThread. The running flag is cleared each round because
                    // beginKeyboardInput has just set it, and a set flag would keep the old reader
                    // looping.
                    for (int n = 0; DigitalLedKeyboardDisplay.keyCodeThread != null && n < 13; ++n) {
                        this.logger.debug("KeyCodeThreadExitWait......waitCount=" + n + " currentThreadName=" + Thread.currentThread().getName() + " keyCodeThread=" + DigitalLedKeyboardDisplay.keyCodeThread);
                        try {
                            this.setKeyboardRunning(false);
                            Thread.sleep(50L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The old reader is still registered, so the timer just armed is cancelled and
                    // the start fails with the running flag left false.
                    if (DigitalLedKeyboardDisplay.keyCodeThread != null) {
                        this.logger.debug(">>>KeyboardThreadRuning Already Open ......");
                        if (this.timeoutTimer != null) {
                            this.timeoutTimer.cancel();
                            this.timeoutTimer = null;
                        }
                    } else {
                        this.setKeyboardRunning(true);
                        // Stored before start, so the reader can recognize itself in keyCodeThread
                        // when it exits.
                        DigitalLedKeyboardDisplay.keyCodeThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(5L);
                                    // Publishing the name lets stopKeyboardInput and the show
                                    // methods recognize calls made from listener callbacks on this
                                    // thread.
                                    DigitalLedKeyboardDisplay.this.keyCodeThreadName = Thread.currentThread().getName();
                                    DigitalLedKeyboardDisplay.this.logger.debug(">>>keyCodeThreadName=" + DigitalLedKeyboardDisplay.this.keyCodeThreadName);
                                    DigitalLedKeyboardDisplay.this.driver.open();
                                    // onStart is skipped if a stop arrived while the driver was
                                    // opening.
                                    if (isKeyboardRunning()) {
                                        digitalLedKeyboardListener.onStart();
                                    }
                                    while (isKeyboardRunning()) {
                                        final byte[] keyBuffer = new byte[1];
                                        final int readResult = DigitalLedKeyboardDisplay.this.driver.readKey(keyBuffer);
                                        // -1 and -2 are communication errors, -3 pauses key reading
                                        if (readResult != -1) {
                                            if (readResult != -2) {
                                                if (readResult == 0) {
                                                    // A zero result with a zero byte means no key was
                                                    // read, so the loop polls again.
                                                    if (keyBuffer[0] == 0) {
                                                        continue;
                                                    }
                                                }
                                                // A -3 result pauses reading for 20 ms; any other
                                                // result not handled above dispatches the byte in
                                                // keyBuffer.
                                                if (readResult == -3) {
                                                    DigitalLedKeyboardDisplay.this.logger.debug(">>>Pause get key code.");
                                                    Thread.sleep(20L);
                                                } else {
                                                    DigitalLedKeyboardDisplay.this.logger.debug(">>>Input keyCode=" + keyBuffer[0]);

                                                    // Bytes outside 42 to 63 are control keys: 10 is
                                                    // backspace, 13 OK, 27 cancel, and 1, 9, 2 and 3 are
                                                    // FUN1 to FUN4; anything else is KEY_INVALID. Inside
                                                    // that range, 46 ('.') is KEY_DOT and every other
                                                    // byte is treated as a number key.
                                                    if (keyBuffer[0] <= 41 || keyBuffer[0] >= 64) {
                                                        if (keyBuffer[0] == 10) {
                                                            if (DigitalLedKeyboardDisplay.this.isCallbackKey(KeyBoardCode.KEY_BACKSPACE)) {
                                                                digitalLedKeyboardListener.onKeyInput(KeyBoardCode.KEY_BACKSPACE, "");
                                                            }
                                                        } else if (keyBuffer[0] == 13) {
                                                            if (DigitalLedKeyboardDisplay.this.isCallbackKey(KeyBoardCode.KEY_OK)) {
                                                                digitalLedKeyboardListener.onKeyInput(KeyBoardCode.KEY_OK, "");
                                                            }
                                                        } else if (keyBuffer[0] == 27) {
                                                            if (DigitalLedKeyboardDisplay.this.isCallbackKey(KeyBoardCode.KEY_CANCEL)) {
                                                                digitalLedKeyboardListener.onKeyInput(KeyBoardCode.KEY_CANCEL, "");
                                                            }
                                                        } else if (keyBuffer[0] == 1) {
                                                            if (DigitalLedKeyboardDisplay.this.isCallbackKey(KeyBoardCode.KEY_FUN1)) {
                                                                digitalLedKeyboardListener.onKeyInput(KeyBoardCode.KEY_FUN1, "");
                                                            }
                                                        } else if (keyBuffer[0] == 9) {
                                                            if (DigitalLedKeyboardDisplay.this.isCallbackKey(KeyBoardCode.KEY_FUN2)) {
                                                                digitalLedKeyboardListener.onKeyInput(KeyBoardCode.KEY_FUN2, "");
                                                            }
                                                        } else if (keyBuffer[0] == 2) {
                                                            if (DigitalLedKeyboardDisplay.this.isCallbackKey(KeyBoardCode.KEY_FUN3)) {
                                                                digitalLedKeyboardListener.onKeyInput(KeyBoardCode.KEY_FUN3, "");
                                                            }
                                                        } else if (keyBuffer[0] == 3) {
                                                            if (DigitalLedKeyboardDisplay.this.isCallbackKey(KeyBoardCode.KEY_FUN4)) {
                                                                digitalLedKeyboardListener.onKeyInput(KeyBoardCode.KEY_FUN4, "");
                                                            }
                                                        } else if (DigitalLedKeyboardDisplay.this.isCallbackKey(KeyBoardCode.KEY_INVALID)) {
                                                            digitalLedKeyboardListener.onKeyInput(KeyBoardCode.KEY_INVALID, "");
                                                        }
                                                    } else if (keyBuffer[0] == 46) {
                                                        if (DigitalLedKeyboardDisplay.this.isCallbackKey(KeyBoardCode.KEY_DOT)) {
                                                            digitalLedKeyboardListener.onKeyInput(KeyBoardCode.KEY_DOT, ".");
                                                        }
                                                    } else if (DigitalLedKeyboardDisplay.this.isCallbackKey(KeyBoardCode.KEY_NUM)) {
                                                        // The byte is parsed as a one-character string, so
                                                        // 55 ('7') gives "7". A non-digit byte such as 42
                                                        // ('*') makes Integer.valueOf throw, which ends the
                                                        // reader through the outer catch with onError.
                                                        digitalLedKeyboardListener.onKeyInput(KeyBoardCode.KEY_NUM, "" + Integer.valueOf(new String(keyBuffer)));
                                                    }
                                                }
                                                continue;
                                            }
                                        }
                                        DigitalLedKeyboardDisplay.this.logger.debug(">>>comm error!!!");
                                        // Cleared before stopKeyboardInput and onError, so a
                                        // listener that restarts input from onError does not wait
                                        // on this exiting thread.
                                        DigitalLedKeyboardDisplay.keyCodeThread = null;
                                        DigitalLedKeyboardDisplay.this.stopKeyboardInput();
                                        digitalLedKeyboardListener.onError();
                                        break;
                                    }
                                    // Runs after a normal exit and after the comm-error break, unless a
                                    // start from onError has already put a new key thread in place. It
                                    // lets later callers count as external and lets a new start go ahead.
                                    if (DigitalLedKeyboardDisplay.keyCodeThread == null || DigitalLedKeyboardDisplay.keyCodeThread == Thread.currentThread()) {
                                        DigitalLedKeyboardDisplay.this.keyCodeThreadName = "keyCodeThreadName";
                                        DigitalLedKeyboardDisplay.keyCodeThread = null;
                                    }
                                    DigitalLedKeyboardDisplay.this.logger.debug(">>>Exit KeyCodeThread!!!");
                                } catch (Exception e) {
                                    // Any exception, including one from driver.open or from a
                                    // listener callback, stops the session and reports onError.
                                    e.printStackTrace();
                                    DigitalLedKeyboardDisplay.keyCodeThread = null;
                                    DigitalLedKeyboardDisplay.this.stopKeyboardInput();
                                    digitalLedKeyboardListener.onError();
                                }
                            }
                        });
                        DigitalLedKeyboardDisplay.keyCodeThread.start();
                        return true;
                    }

                }
            }
            return false;
        }
    }

    @Override
    public boolean stopKeyboardInput() {
        // Always returns true, even when a step throws. Clearing the running flag first lets the
        // reader leave its loop at its next check.
        synchronized (DigitalLedKeyboardDisplay.keyToneLock) {
            try {
                this.setKeyboardRunning(false);
                final boolean b = this.keyCodeThreadName.equals(Thread.currentThread().getName());
                this.logger.debug(">>>stopKeyboard  keyCodeThread=" + DigitalLedKeyboardDisplay.keyCodeThread + " KeyboardRuning=" + DigitalLedKeyboardDisplay.keyboardRunning + " mTimer=" + this.timeoutTimer);
                this.logger.debug("currentThreadName=" + Thread.currentThread().getName() + " keyCodeThreadName=" + this.keyCodeThreadName + " isSameThread=" + b);
                // Skipped on the reader thread itself, for example a stop from a listener callback
                // or on a read error, where joining would only stall for the whole timeout. The
                // join holds keyToneLock, so a reader blocked on that lock in a display call
                // cannot finish until the 2 s run out. keyCodeThread is cleared even if the join
                // timed out.
                if (DigitalLedKeyboardDisplay.keyCodeThread != null && !b) {
                    this.logger.debug(">>>keyCodeThread.join");
                    DigitalLedKeyboardDisplay.keyCodeThread.join(2000L);
                    DigitalLedKeyboardDisplay.keyCodeThread = null;
                }
                if (this.timeoutTimer != null) {
                    this.timeoutTimer.cancel();
                    this.timeoutTimer = null;
                }
                // Closes the driver that the reader thread opened; the next start opens it again.
                this.driver.close();
                this.logger.debug(">>>stopKeyboard keyCodeThread=" + DigitalLedKeyboardDisplay.keyCodeThread);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return true;
            }
        }
    }

    @Override
    public boolean turnOffDigitalLed() {
        try {
            return ((TurnOffCommand.TurnOffResult) this.execute(new TurnOffCommand())).isSuccess();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
