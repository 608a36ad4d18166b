// Stand-in for the Newland SDK's com.newland.mtype.Device (the terminal's module host).
package com.newland.mtype;

public interface Device {
    boolean isAlive();

    Object getStandardModule(ModuleType type);

    Object getExModule(String name);
}
