// Stand-in for Ion (com.koushikdutta.ion, not served): a download of a URL to a file over HttpURLConnection on a
// background thread, with progress shown on a ProgressBar/ProgressDialog and the result handed to the callback on
// the main thread.
package com.koushikdutta.ion;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Ion {

    /**
     * The context argument is ignored here. Ion uses it when building the request.
     */
    public static Builder with(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final Handler main = new Handler(Looper.getMainLooper());
        private String url;
        private ProgressBar progressBar;
        private ProgressDialog progressDialog;
        private ProgressCallback progressCallback;

        public Builder load(String url) {
            this.url = url;
            return this;
        }

        public Builder progressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
            return this;
        }

        public Builder progressDialog(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
            return this;
        }

        public Builder progress(ProgressCallback callback) {
            this.progressCallback = callback;
            return this;
        }

        public FileFuture write(File file) {
            return new FileFuture(this, file);
        }

        void download(File file) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                final long total = conn.getContentLength();
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        report(done, total);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        }

        private void report(final long done, final long total) {
            if (progressCallback != null) {
                progressCallback.onProgress(done, total);
            }
            if (progressBar != null || progressDialog != null) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        int max = (int) Math.max(total, done);
                        if (progressBar != null) {
                            progressBar.setMax(max);
                            progressBar.setProgress((int) done);
                        }
                        if (progressDialog != null) {
                            progressDialog.setMax(max);
                            progressDialog.setProgress((int) done);
                        }
                    }
                });
            }
        }
    }

    public static class FileFuture {
        private final Builder builder;
        private final File file;

        FileFuture(Builder builder, File file) {
            this.builder = builder;
            this.file = file;
        }

        /**
         * The download thread started here can't be cancelled, and this returns only the same
         * FileFuture. In Ion, setCallback returns a Future that can be cancelled.
         */
        public FileFuture setCallback(final FutureCallback<File> callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Exception error = null;
                    try {
                        builder.download(file);
                    } catch (Exception e) {
                        error = e;
                    }
                    final Exception result = error;
                    builder.main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted(result, result == null ? file : null);
                        }
                    });
                }
            }).start();
            return this;
        }
    }
}
