// Stand-in for AndroidAsync's FutureCallback (Ion is not served).
package com.koushikdutta.async.future;

public interface FutureCallback<T> {
    void onCompleted(Exception e, T result);
}
