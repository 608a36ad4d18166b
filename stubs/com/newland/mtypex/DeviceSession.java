// Stand-in for the Newland SDK's com.newland.mtypex.DeviceSession (the link that modules send their commands through).
package com.newland.mtypex;

public interface DeviceSession {
    /** Sends one command (or message) to the terminal and returns its answer. */
    Object execute(Object command, long timeout, java.util.concurrent.TimeUnit unit);
}
