// Stand-in for the Newland SDK's com.newland.mtype.ProcessTimeoutException.
package com.newland.mtype;

public class ProcessTimeoutException extends RuntimeException {
    public ProcessTimeoutException(String message) {
        super(message);
    }
}
