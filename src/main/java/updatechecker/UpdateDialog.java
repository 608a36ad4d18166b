/*
 * Builds a dialog that cannot be cancelled and whose only button starts a background thread. That
 * thread saves the APK to update.apk, in the external cache or in the internal cache when there is
 * no external one. It broadcasts progress as bytes arrive and, on success, starts the installer
 * with a content URI. Any exception, including one thrown for a non-200 reply, is caught inside
 * download and ends in the failure broadcast rather than escaping the thread.
 */
package updatechecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The forced update: a dialog with no way past it but "Update", which downloads the APK and
 * hands it to the package installer (through the FileProvider "<package>.updates", paths in
 * res/xml/update_paths.xml). Progress goes out as the broadcast "MyDownloadService" with
 * the String extra "progress": the percent done, or "XX" when the download fails.
 */
public class UpdateDialog {

    public static final String ACTION_PROGRESS = "MyDownloadService";

    public static void showDialogWithoutByPassButton(final Activity activity, String message, final String apkUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Update Available");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The network and file work run on a new thread because they block. The progress
                // broadcasts are the only report back to the screens.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        download(activity, apkUrl);
                    }
                }).start();
            }
        });
        builder.show();
    }

    private static void download(Activity activity, String apkUrl) {
        // The file name is fixed, so each download overwrites the one before it.
        File apk = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(), "update.apk");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            }
            // getContentLength returns -1 when the server sends no length. In that case the
            // percent stays 0 until the final "100".
            long total = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // Example: with 4,000,000 bytes in total and 1,000,000 done, this gives 25. A
                    // broadcast goes out only when the whole-number percent changes, so there is
                    // one message per step rather than one per buffer.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress(activity, String.valueOf(percent));
                    }
                }
            } finally {
                conn.disconnect();
            }
            progress(activity, "100");
            Intent install = new Intent(Intent.ACTION_VIEW);
            // The file is handed over as a FileProvider content URI, and the flags below grant the
            // installer read permission on it.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception e) {
            e.printStackTrace();
            progress(activity, "XX");
        }
    }

    private static void progress(Activity activity, String value) {
        Intent intent = new Intent(ACTION_PROGRESS).setPackage(activity.getPackageName());
        intent.putExtra("progress", value);
        activity.sendBroadcast(intent);
    }
}
