/*
 * Wraps a bound barcode scan service for QR scanning. startWizarScannerService asks AidlController
 * to bind, and the service and its connection arrive through the serviceConnected callback, which
 * stores them in fields the other methods share. Each scan call builds scan parameters, calls
 * scanBarcode, and maps the outcome to a ScanObject status with optional text. Until the callback
 * has stored a service, scans return OFFLINE. stopWizarScannerService unbinds and clears both
 * fields, so use runs start, callback, scans, then stop.
 */
package mpay.apps.scanner;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.meltatia.scanserver.aidl.IScanService;
import com.meltatia.scanserver.aidl.ScanParameter;
import com.meltatia.scanserver.aidl.ScanResult;

public class WizarPosScanner implements IAIDLListener {

    /**
     * Set together by serviceConnected and cleared together by stopWizarScannerService; every
     * method treats a null scanService as not connected.
     */
    private IScanService scanService;
    private ServiceConnection scanConn;
    private Context mContext;

    /**
     * OFFLINE means no service, SUCCESS comes with text, DENIED means a missing result or text,
     * and ERROR means a remote failure. UNKNOWN is only the ScanObject default; neither scan
     * method returns it.
     */
    public enum ScanStatusCode {
        OFFLINE,
        SUCCESS,
        DENIED,
        ERROR,
        UNKNOWN
    }

    /**
     * Non-static inner class, so each ScanObject belongs to a WizarPosScanner; its package-private
     * constructor keeps creation inside this package.
     */
    public class ScanObject {
        private String textResult;
        private ScanStatusCode scanResult;

        /**
         * Starts as UNKNOWN with no text until a scan method fills it.
         */
        ScanObject () {
            setTextResult(null);
            setScanResult(ScanStatusCode.UNKNOWN);
        }

        public String getTextResult() {
            return textResult;
        }

        public void setTextResult(String textResult) {
            this.textResult = textResult;
        }

        public ScanStatusCode getScanResult() {
            return scanResult;
        }

        public void setScanResult(ScanStatusCode scanResult) {
            this.scanResult = scanResult;
        }
    }

    public WizarPosScanner(Context context){
        mContext = context;
    }

    /**
     * Only requests the binding; the service cannot be used until serviceConnected stores it.
     */
    public void startWizarScannerService(){
        Log.i("AIDL Scan", "Starting Service");
        AidlController.getInstance().startScanService(mContext, this);
    }

    /**
     * Does nothing if no service was stored, so repeated calls unbind only once; afterwards scans
     * report OFFLINE until the service is bound again.
     */
    public void stopWizarScannerService() {
        if(scanService != null){
            Log.i("AIDL Scan", "Stopping Service");
            mContext.unbindService(scanConn);
            scanService = null;
            scanConn = null;

        }
    }
    /**
     * Scans without tip text. Example: with a bound service, a result whose text is null gives
     * DENIED with null text, and a RemoteException gives ERROR after printing the stack trace.
     */
    public ScanObject getQRScanResult() {
        ScanObject scanObject = new ScanObject();
        if(scanService != null) {
            // Turns on the indicator light and limits scanning to a 300 by 300 section, with the
            // tip text margin at 100.
            ScanParameter scanParameter = new ScanParameter();
            scanParameter.set("indicator_light_state", true);
            scanParameter.set("enable_scan_section", true);
            scanParameter.set("scan_section_width", 300);
            scanParameter.set("scan_section_height", 300);
            scanParameter.set("scan_tip_textMargin", 100);
            try {
                ScanResult scanResult = scanService.scanBarcode(scanParameter);

                if (scanResult != null && scanResult.getText() != null) {

                    scanObject.setTextResult(scanResult.getText());
                    scanObject.setScanResult(ScanStatusCode.SUCCESS);
                }else {
                    scanObject.setScanResult(ScanStatusCode.DENIED);
                }
            } catch (RemoteException e) {
                scanObject.setScanResult(ScanStatusCode.ERROR);
                e.printStackTrace();
            }
        }else{
            scanObject.setScanResult(ScanStatusCode.OFFLINE);
        }
        return scanObject;
    }
    /**
     * Same flow and status mapping as the version without arguments, plus scan_tip_text set to the
     * given string.
     */
    public ScanObject getQRScanResult(String scanTextDisplay) {
        ScanObject scanObject = new ScanObject();
        if(scanService != null) {
            ScanParameter parameter = new ScanParameter();
            parameter.set("indicator_light_state", true);
            parameter.set("enable_scan_section", true);
            parameter.set("scan_section_width", 300);
            parameter.set("scan_section_height", 300);
            parameter.set("scan_tip_text", scanTextDisplay);
            parameter.set("scan_tip_textMargin", 100);
            try {
                ScanResult scanResult = scanService.scanBarcode(parameter);

                if (scanResult != null && scanResult.getText() != null) {

                    scanObject.setTextResult(scanResult.getText());
                    scanObject.setScanResult(ScanStatusCode.SUCCESS);
                }else {
                    scanObject.setScanResult(ScanStatusCode.DENIED);
                }
            } catch (RemoteException e) {
                scanObject.setScanResult(ScanStatusCode.ERROR);
                e.printStackTrace();
            }
        }else{
            scanObject.setScanResult(ScanStatusCode.OFFLINE);
        }
        return scanObject;
    }
    /**
     * Anything other than an IScanService is only logged, leaving the earlier service and
     * connection fields untouched.
     */
    @Override
    public void serviceConnected(Object service, ServiceConnection conn) {
        if(service instanceof IScanService){
            Log.i("AIDL Scan", "Service Connected");
            scanService = (IScanService) service;
            scanConn = conn;
        }else{
            Log.i("AIDL Scan", "Unable to Start Service");
        }

    }

}
