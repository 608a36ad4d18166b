/*
 * Wraps the Newland device SDK behind one shared instance. connectDevice picks connection
 * parameters for the running firmware, initialises the static DeviceManager with the K21 driver
 * and connects. After that, each getter looks up one hardware module from that manager's Device.
 * The context, the manager and the singleton are static, so every caller shares one connection and
 * the context passed most recently. The module getters and getDevice need a completed
 * connectDevice, because they dereference deviceManager with no null check, and disconnectDevice
 * clears it on a background thread. SDKVersion and getProperties are static and read system
 * properties by reflection, with no connection needed.
 */
package mpay.apps.util;

import android.content.Context;
import android.newland.os.NlBuild;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.newland.common.RunningModel;
import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.K21CardReader;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.externalGuestDisplay.ExternalGuestDisplay;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalScan.ExternalScan;
import com.newland.mtype.module.common.externalrfcard.ExternalRFCard;
import com.newland.mtype.module.common.externalsignature.ExternalSignature;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.light.IndicatorLight;
import com.newland.mtype.module.common.pin.K21Pininput;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.rfcard.K21RFCardModule;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.BarcodeScannerManager;
import com.newland.mtype.module.common.security.K21SecurityModule;
import com.newland.mtype.module.common.serialport.SerialModule;
import com.newland.mtype.module.common.sm.SmModule;
import com.newland.mtype.module.common.storage.Storage;
import com.newland.mtype.module.common.swiper.K21Swiper;
import com.newland.mtypex.nseries.NSConnV100ConnParams;
import com.newland.mtypex.nseries3.NS3ConnParams;

import java.lang.reflect.Method;

public class NewLandDevice {
    private static final String TAG = "NewLandDevice";
    /**
     * Static, so it is shared by all callers and replaced on each getInstance call. It is used for
     * the toasts and passed to deviceManager.init.
     */
    private static Context context = null;// 上下文
    private static NewLandDevice newlandDevice = null;

    /**
     * Driver class name handed to DeviceManager.init in connectDevice.
     */
    private static final String K21_DRIVER_NAME = "com.newland.me.K21Driver";
    /**
     * Static; set by connectDevice and set back to null by the disconnect thread. Every module
     * getter reads it.
     */
    private static DeviceManager deviceManager = null;
    /**
     * Assigned by initConnParams during connectDevice; null until the first connect.
     */
    private DeviceConnParams deviceConnParams = null;

    /**
     * Private, so instances come only from getInstance. The context goes into the static field,
     * not into the instance.
     */
    private NewLandDevice(Context context) {
        NewLandDevice.context = context;
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static NewLandDevice getInstance(Context context) {
        if (newlandDevice == null) {
            synchronized (NewLandDevice.class) {
                if (newlandDevice == null) {
                    newlandDevice = new NewLandDevice(context);
                }
            }
        }
        // Runs on every call, so the latest caller's context replaces the earlier one even though
        // the instance is reused.
        NewLandDevice.context = context;
        return newlandDevice;
    }

    /**
     * 连接设备
     *
     * @return
     */
    public boolean connectDevice() {
        // Any exception from the manager lookup, init or connect is printed and swallowed. The
        // caller learns the outcome only from the boolean returned by isDeviceAlive.
        try {
            deviceManager = ConnUtils.getDeviceManager();// 获取连接管理类
            // Must run before init, because init takes the deviceConnParams that this call
            // assigns.
            initConnParams();// 初始化连接参数
            // 因sdk2.0与sdk3.0连接参数略不同，这里做了处理，其他应用可直接操作connParams
            deviceManager.init(context, K21_DRIVER_NAME, deviceConnParams,
                    new DeviceEventListener<ConnectionCloseEvent>() {
                        @Override
                        public void onEvent(
                                ConnectionCloseEvent uSDKConnectionCloseEvent,
                                Handler handler) {
                            // Success and failure are checked separately, and each produces its
                            // own log line and long toast using the static context.
                            if (uSDKConnectionCloseEvent.isSuccess()) {
                                Log.e(TAG, "Device connected");
                                Toast.makeText(context,
                                        "Connected",
                                        Toast.LENGTH_LONG).show();
                            }

                            if (uSDKConnectionCloseEvent.isFailed()) {
                                Log.e(TAG, "Device connect failed");
                                Toast.makeText(
                                        context,
                                        "Connect FAILED",
                                        Toast.LENGTH_LONG).show();
                            }

                        }

                        @Override
                        public Handler getUIHandler() {
                            // Gives the SDK no UI handler.
                            return null;
                        }
                    });
            deviceManager.connect();
            // Reached only if connect returns without throwing.
            RunningModel.isDebugEnabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDeviceAlive();
    }

    /**
     * 断开设备
     *
     * @return
     */
    public boolean disconnectDevice() {
        // The disconnect runs on a new thread so the caller is not blocked. Errors there are
        // printed and swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (deviceManager != null) {
                        deviceManager.disconnect();
                        // Once cleared, the module getters find no manager until connectDevice
                        // runs again.
                        deviceManager = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
        // Reads the state right after starting the thread, before the disconnect has necessarily
        // run, so it can still report true.
        return isDeviceAlive();
    }

    /**
     * 判断设备是否在线
     *
     * @return
     */
    public boolean isDeviceAlive() {
        // The disconnect thread may clear the field at any time, so it is read once.
        DeviceManager manager = deviceManager;
        // True only if a manager exists and its Device reports alive. A missing manager yields
        // false instead of an exception.
        if (manager != null && manager.getDevice().isAlive()) {
            return true;
        }
        return false;
    }

    /**
     * 初始化连接参数(2.0/3.0)
     */
    private void initConnParams() {
        // Firmware version string, compared only on the N900 and N910 branches.
        String current_driver_version = NlBuild.VERSION.NL_FIRMWARE;// 固件版本号
        // SDKVersion is evaluated again for each comparison, so the system properties can be read
        // twice.
        if ("SDK2.0".equals(SDKVersion())) {
            deviceConnParams = new NSConnV100ConnParams();
        } else if ("SDK3.0".equals(SDKVersion())) {
            deviceConnParams = new NS3ConnParams();
        } else {
            // When no SDK property is recognised, the choice falls back to hardware id, model and
            // firmware.
            if ("SA1".equals(NlBuild.VERSION.NL_HARDWARE_ID)
                    && Build.MODEL.equals("N900")) {
                // An N900 with hardware id SA1 gets V100 parameters without any firmware check.
                deviceConnParams = new NSConnV100ConnParams();
            } else if (Build.MODEL.equals("N900")) {
                // A firmware in this list gets NS3 parameters; any other N900 firmware gets V100.
                // Example: "V2.1.03" is listed, so it gets NS3ConnParams, while an unlisted
                // "V2.1.04" falls into this branch and gets NSConnV100ConnParams.
                if (!current_driver_version.equals("V2.0.28")
                        && !current_driver_version.equals("V2.1.03")
                        && !current_driver_version.equals("V2.1.05")
                        && !current_driver_version.equals("V2.1.09")
                        && !current_driver_version.equals("V2.1.18")
                        && !current_driver_version.equals("V2.1.27")
                        && !current_driver_version.equals("V2.1.37")
                        && !current_driver_version.equals("V2.1.49")
                        && !current_driver_version.equals("V2.1.53")
                        && !current_driver_version.equals("V2.1.58")
                        && !current_driver_version.equals("V2.1.62")
                        && !current_driver_version.equals("V2.0.16")
                        && !current_driver_version.equals("V2.1.17")
                        && !current_driver_version.equals("V2.1.21")
                        && !current_driver_version.equals("V2.1.23")
                        && !current_driver_version.equals("V2.1.24")
                        && !current_driver_version.equals("V2.1.29")
                        && !current_driver_version.equals("V2.1.31")
                        && !current_driver_version.equals("V2.1.32")
                        && !current_driver_version.equals("V2.1.40")
                        && !current_driver_version.equals("V2.1.41")
                        && !current_driver_version.equals("V2.1.44")
                        && !current_driver_version.equals("V2.0.45")
                        && !current_driver_version.equals("V2.1.46")
                        && !current_driver_version.equals("V2.1.48")
                        && !current_driver_version.equals("V2.1.51")
                        && !current_driver_version.equals("V2.1.55")
                        && !current_driver_version.equals("V2.1.56")
                        && !current_driver_version.equals("V2.1.60")) {
                    deviceConnParams = new NSConnV100ConnParams();

                } else {
                    deviceConnParams = new NS3ConnParams();

                }
            } else if (Build.MODEL.equals("N910")) {
                // Same rule as for the N900, but with the N910's own list. Example: "V2.3.00" is
                // listed and gets NS3ConnParams; any unlisted version gets NSConnV100ConnParams.
                if (!current_driver_version.equals("V2.0.28")
                        && !current_driver_version.equals("V2.1.03")
                        && !current_driver_version.equals("V2.1.05")
                        && !current_driver_version.equals("V2.1.09")
                        && !current_driver_version.equals("V2.1.18")
                        && !current_driver_version.equals("V2.1.27")
                        && !current_driver_version.equals("V2.1.35")
                        && !current_driver_version.equals("V2.1.40")

                        && !current_driver_version.equals("V2.1.52")
                        && !current_driver_version.equals("V2.1.54")
                        && !current_driver_version.equals("V2.1.64")

                        && !current_driver_version.equals("V2.0.16")
                        && !current_driver_version.equals("V2.1.13")
                        && !current_driver_version.equals("V2.1.21")
                        && !current_driver_version.equals("V2.1.23")
                        && !current_driver_version.equals("V2.1.24")
                        && !current_driver_version.equals("V2.1.29")
                        && !current_driver_version.equals("V2.1.30")
                        && !current_driver_version.equals("V2.1.32")
                        && !current_driver_version.equals("V2.1.43")
                        && !current_driver_version.equals("V2.0.33")
                        && !current_driver_version.equals("V2.1.44")
                        && !current_driver_version.equals("V2.0.45")
                        && !current_driver_version.equals("V2.1.37")
                        && !current_driver_version.equals("V2.0.36")
                        && !current_driver_version.equals("V2.1.66")
                        && !current_driver_version.equals("V2.1.67")
                        && !current_driver_version.equals("V2.1.68")
                        && !current_driver_version.equals("V2.1.71")
                        && !current_driver_version.equals("V2.1.72")
                        && !current_driver_version.equals("V2.3.00")
                        && !current_driver_version.equals("V2.1.57")
                        && !current_driver_version.equals("V2.1.26")) {
                    deviceConnParams = new NSConnV100ConnParams();

                } else {
                    deviceConnParams = new NS3ConnParams();

                }
            } else {
                // Any other model gets NS3 parameters whatever its firmware.
                deviceConnParams = new NS3ConnParams();
            }
        }

    }

    /**
     * 获取磁条卡模块
     *
     * @return
     */
    public K21CardReader getCardReaderModuleType() {
        // Each getter asks the current Device for one module and casts it. Before connectDevice,
        // or after the disconnect thread clears the manager, the call throws NullPointerException.
        K21CardReader cardReader = (K21CardReader) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_CARDREADER);
        return cardReader;
    }

    /**
     * 获取EMV模块
     *
     * @return
     */
    public EmvModule getEmvModuleType() {
        // Fetched by string name through getExModule rather than by ModuleType.
        EmvModule emvModule = (EmvModule) deviceManager
                .getDevice().getExModule("EMV_INNERLEVEL2");
        return emvModule;
    }

    /**
     * 获取IC模块
     *
     * @return
     */
    public ICCardModule getICCardModule() {
        ICCardModule iCCardModule = (ICCardModule) deviceManager
                .getDevice().getStandardModule(ModuleType.COMMON_ICCARDREADER);
        return iCCardModule;
    }

    /**
     * 获取指示灯模块
     *
     * @return
     */
    public IndicatorLight getIndicatorLight() {
        IndicatorLight indicatorLight = (IndicatorLight) deviceManager
                .getDevice().getStandardModule(ModuleType.COMMON_INDICATOR_LIGHT);
        return indicatorLight;
    }

    /**
     * 获取密码键盘模块
     *
     * @return
     */
    public K21Pininput getK21Pininput() {
        K21Pininput k21Pininput = (K21Pininput) deviceManager
                .getDevice().getStandardModule(ModuleType.COMMON_PININPUT);
        return k21Pininput;
    }


    /**
     * 获取打印模块
     *
     * @return
     */
    public Printer getPrinter() {
        Printer printer = (Printer) deviceManager.getDevice()
                .getStandardModule(ModuleType.COMMON_PRINTER);
        // init runs on every request, so each caller gets a printer on which init has just been
        // called.
        printer.init();
        return printer;
    }

    /**
     * 获取非接模块
     *
     * @return
     */
    public K21RFCardModule getRFCardModule() {
        K21RFCardModule rFCardModule = (K21RFCardModule) deviceManager
                .getDevice().getStandardModule(ModuleType.COMMON_RFCARDREADER);
        return rFCardModule;
    }

    /**
     * 获取扫码模块
     *
     * @return
     */
    public BarcodeScanner getBarcodeScanner() {
        // Gets the scanner manager first, then returns its default scanner.
        BarcodeScannerManager barcodeScannerManager = (BarcodeScannerManager) deviceManager
                .getDevice().getStandardModule(
                        ModuleType.COMMON_BARCODESCANNER);
        BarcodeScanner scanner = barcodeScannerManager.getDefault();
        return scanner;

    }

    /**
     * 获取security模块
     *
     * @return
     */
    public K21SecurityModule getSecurityModule() {
        K21SecurityModule securityModule = (K21SecurityModule) deviceManager
                .getDevice().getStandardModule(ModuleType.COMMON_SECURITY);
        return securityModule;
    }

    /**
     * 获取存储记录区模块
     *
     * @return
     */
    public Storage getStorage() {
        Storage storage = (Storage) deviceManager
                .getDevice().getStandardModule(ModuleType.COMMON_STORAGE);
        return storage;
    }

    /**
     * 获取刷卡器
     *
     * @return
     */
    public K21Swiper getK21Swiper() {
        K21Swiper k21Swiper = (K21Swiper) deviceManager
                .getDevice().getStandardModule(ModuleType.COMMON_SWIPER);
        return k21Swiper;
    }

    /**
     * 获取设备
     *
     * @return
     */
    public Device getDevice() {
        return deviceManager.getDevice();
    }

    /**
     * 获取外接串口
     *
     * @return
     */
    public SerialModule getUsbSerial() {
        // Looked up by name through getExModule, like the other external modules below.
        SerialModule k21Serial = (SerialModule) deviceManager
                .getDevice().getExModule("USB_SERIAL");
        return k21Serial;
    }

    /**
     * 获取SmModule
     *
     * @return
     */
    public SmModule getSmModule() {
        SmModule smModule = (SmModule) deviceManager
                .getDevice().getStandardModule(ModuleType.COMMON_SM);
        return smModule;
    }

    /**
     * 获取终端型号
     *
     * @return
     */
    public String getModel() {
        // Reads only the Android build model, so it works without a connection.
        String model = Build.MODEL;
        return model;
    }

    /**
     * 获取外接密码键盘
     *
     * @return
     */
    public ExternalPinInput getExternalPinInput() {
        return (ExternalPinInput) deviceManager
                .getDevice().getStandardModule(
                        ModuleType.EXTERNAL_PININPUT);
    }

    /**
     * 获取外接非接
     *
     * @return
     */
    public ExternalRFCard getExternalRfCard() {
        // The name passed to getExModule picks the module, and the result is cast to the declared
        // type.
        return (ExternalRFCard) deviceManager
                .getDevice().getExModule("RFCARD");
    }

    /**
     * 获取外接签名
     *
     * @return
     */
    public ExternalSignature getExternalSignature() {
        return (ExternalSignature) deviceManager
                .getDevice().getExModule("SIGNATURE");
    }

    /**
     * 获取外接扫码
     *
     * @return
     */
    public ExternalScan getExternalScan() {
        return (ExternalScan) deviceManager
                .getDevice().getExModule("EXTERNAL_SCAN");
    }

    /**
     * 获取扩展显示模块
     *
     * @return
     */
    public ExternalGuestDisplay getExternalGuestDisplay() {
        return (ExternalGuestDisplay) deviceManager
                .getDevice().getExModule("GUEST_DISPLAY");
    }

    /**
     * 获取连接参数
     *
     * @return
     */
    public DeviceConnParams getDeviceConnParams() {
        // Null until connectDevice has run initConnParams; afterwards it holds the parameters from
        // the latest connect.
        return deviceConnParams;
    }

    /**
     * 获取sdk版本 sdk2.0、sdk3.0
     *
     * @return
     */
    public static String SDKVersion() {
        // This starting value is overwritten straight away by the first property read.
        String sdkVersion = "unknown";
        //1. 先看是不是ro.build.newland_sdk有没有值
        sdkVersion = getProperties("ro.build.newland_sdk");

        // "unknown" is the default that getProperties returns when the read fails or the lookup
        // gives back its default, so this checks whether the SDK property gave a value.
        if ("unknown".equals(sdkVersion)) {
            sdkVersion = getProperties("ro.build.customer_id");

            // Three listed customer ids map to "SDK2.0" and any other readable id to "SDK3.0".
            // Example: newland_sdk gives "unknown" and customer_id gives "SDK_2.0", so the result
            // is "SDK2.0". If both reads give "unknown", "unknown" is returned.
            if (!"unknown".equals(sdkVersion)) {
                if ("ChinaUms".equals(sdkVersion) || "SDK_2.0".equals(sdkVersion) || "AliQianNiu".equals(sdkVersion))
                    sdkVersion = "SDK2.0";
                else
                    sdkVersion = "SDK3.0";
            }
        }

        // Any ro.build.newland_sdk value other than "unknown" comes back unchanged, so
        // initConnParams matches it only if it is exactly "SDK2.0" or "SDK3.0".
        return sdkVersion;
    }

    /**
     * Reads an Android system property through reflection on the SystemProperties class, passing
     * "unknown" as the default.
     */
    private static String getProperties(String key) {
        String defaultValue = "unknown";
        String value = defaultValue;

        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", new Class[]{String.class, String.class});
            // get is a static method, so the receiver passed to invoke is ignored.
            String result = (String) getMethod.invoke(systemProperties, new Object[]{key, defaultValue});
            value = result;
        } catch (Exception e) {
            // Any reflection failure is printed, and the value stays "unknown".
            e.printStackTrace();
        }

        return value;
    }

}
