/*
 * Keeps one certificate file, mpay.crt, in the app's private file storage and records it in the
 * Certificate table. checkIfCertPresent reports whether the file can be opened.
 * saveCertificateToDirectory removes any old file, replaces every table row with one record for
 * the file, then writes the bytes.
 */
package mpay.apps.security;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;

import mpay.apps.mpaypro.entity.Certificate;

public class mpayCertificate {

    /**
     * Static, so every instance shares the context last passed to the Context constructor; the
     * no-argument constructor relies on such an instance having been created earlier.
     */
    private static Context mContext;
    private static String filePath="mpay.crt";

    public mpayCertificate(){

    }

    public mpayCertificate(Context context){
        mContext=context;
    }

    public boolean checkIfCertPresent() {
        boolean result = false;
        try {
            FileInputStream fis = mContext.openFileInput(filePath);
            fis.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true only if the table update, the file write and the close all finish; any
     * Throwable is printed and yields false.
     */
    public boolean saveCertificateToDirectory(byte[] certificateData) {
        boolean result = false;
        if (checkIfCertPresent()) {
            mContext.deleteFile(filePath);
        }
        try {
            Certificate certificate = new Certificate(mContext);
            certificate.setCertName(filePath);
            certificate.setCertUrl(filePath);
            certificate.setLastDownDateTime(new Date());
            new Certificate(mContext).deleteAllCertificateData();
            new Certificate(mContext).addCertData(certificate);
            FileOutputStream fileOutputStream = mContext.openFileOutput(filePath, Context.MODE_PRIVATE);
            try {
                fileOutputStream.write(certificateData);
            } finally {
                fileOutputStream.close();
            }
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }
}
