// Stand-in for the Newland SDK's com.newland.mtype.module.common.rfcard.RFCardParam.
package com.newland.mtype.module.common.rfcard;

import java.util.concurrent.TimeUnit;

public class RFCardParam {
    private long timeout;
    private TimeUnit timeUnit;

    public long getTimeout() { return timeout; }

    public TimeUnit getTimeUnit() { return timeUnit; }
}
