// Stand-in for the Newland SDK's com.newland.mtypex.AbstractModule (base of the terminal modules).
package com.newland.mtypex;

import com.newland.mtype.ModuleType;

import java.util.concurrent.TimeUnit;

public abstract class AbstractModule {
    private final DeviceSession session;

    public AbstractModule(DeviceSession session) {
        this.session = session;
    }

    @SuppressWarnings("unchecked")
    protected <T> T execute(Object command) {
        return (T) session.execute(command, 0, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    protected <T> T execute(Object command, long timeout, TimeUnit unit) {
        return (T) session.execute(command, timeout, unit);
    }

    public abstract String getExModuleType();

    public abstract ModuleType getStandardModuleType();

    public abstract boolean isStandardModule();
}
