// Stand-in for the Newland SDK's com.newland.mtypex.transport.FileUpdater (the terminal's file transport).
package com.newland.mtypex.transport;

public interface FileUpdater {
    Object execute(Object request);
}
