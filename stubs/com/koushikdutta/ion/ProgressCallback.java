// Stand-in for Ion's ProgressCallback (Ion is not served).
package com.koushikdutta.ion;

public interface ProgressCallback {
    void onProgress(long downloaded, long total);
}
