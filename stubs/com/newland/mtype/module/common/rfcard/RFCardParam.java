// Stand-in for the Newland SDK's com.newland.mtype.module.common.rfcard.RFCardParam.
package com.newland.mtype.module.common.rfcard;

import java.util.concurrent.TimeUnit;

public class RFCardParam {
    private final long timeout;
    private final TimeUnit timeUnit;

    public RFCardParam(long timeout, TimeUnit timeUnit) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    public long getTimeout() { return timeout; }

    public TimeUnit getTimeUnit() { return timeUnit; }
}
