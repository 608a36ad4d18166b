/*
 * Adapts the generic contactless-card module for a K21 device. Card activation goes through
 * ActivateRFCardCommand. The single-type and multi-type power-on calls are rebuilt on
 * ExtendedPowerOnCommand rather than the base class's PowerOnCommand. All other operations are
 * inherited from RFCardModuleBase. Each command is sent through the inherited execute on the
 * shared DeviceSession, and a null response is raised as a NullPointerException.
 */
package com.newland.me.module.rfcard;

import com.newland.me.command.rfcard.ActivateRFCardCommand;
import com.newland.me.command.rfcard.ExtendedPowerOnCommand;
import com.newland.mtype.module.common.rfcard.K21RFCardModule;
import com.newland.mtype.module.common.rfcard.RFCardParam;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFResult;
import com.newland.mtypex.DeviceSession;

import java.util.concurrent.TimeUnit;

/**
 * 满足k21要求的非接触卡模块
 */

public class K21RFCardModuleImpl extends RFCardModuleBase implements K21RFCardModule {

    public K21RFCardModuleImpl(DeviceSession deviceSession) {
        super(deviceSession);
    }

    /**
     * 激活非接卡
     *
     * @return rF结果
     */
    @Override
    public RFResult activateRFCard() {
        // Activation relies on the default wait of execute, unlike the power-on calls, which pass
        // their own wait.
        ActivateRFCardCommand.ActivateRFCardResponse detectResponse = execute(new ActivateRFCardCommand());
        if (detectResponse == null) {
            throw new NullPointerException("response is null!");
        }
        // The activation response supplies only type and serial number, so the card-info field of
        // the result is null.
        return new RFResult(detectResponse.getCardType(), detectResponse.getCardSerialNo(), null);
    }

    @Override
    public byte[] getCardATS() {
        return null;
    }

    @Override
    public RFResult powerOn(RFCardParam param) {
        return null;
    }

    @Override
    public byte[] m0Authen(byte[] mifareBlockIndex, long timeout, TimeUnit timeUnit) {
        return null;
    }

    @Override
    public RFResult powerOn(RFCardType cardType, int timeout) {
        // Delegates to the three-argument override in this class, so the two-argument form also
        // takes the extended path.
        return powerOn(cardType, timeout, null);
    }

    @Override
    public RFResult powerOn(RFCardType cardType, int timeout, String cardOptCode) {
        // The command is built from card type and timeout alone. The session waits timeout + 3
        // seconds, e.g. timeout 10 gives a 13-second wait.
        ExtendedPowerOnCommand.ExtendedPowerOnResponse response = super.execute(new ExtendedPowerOnCommand(cardType, timeout),
                timeout + 3, TimeUnit.SECONDS);
        if (response == null) {
            throw new NullPointerException("response is null!");
        }
        return new RFResult(response.getCardType(), response.getCardSerialNo(), response.getCardInfo());

    }

    @Override
    public RFResult powerOn(RFCardType[] cardTypes, int timeout, TimeUnit timeUtil, byte controlCode) {

        // toSeconds truncates, e.g. 2500 ms becomes 2 seconds with a 5-second wait, and anything
        // under one second becomes 0. The control code travels with the command.
        int timeoutInSeconds = (int) timeUtil.toSeconds(timeout);
        ExtendedPowerOnCommand.ExtendedPowerOnResponse response = super
                .execute(new ExtendedPowerOnCommand(cardTypes, timeoutInSeconds, controlCode), timeoutInSeconds + 3, TimeUnit.SECONDS);
        if (response == null) {
            throw new NullPointerException("response is null!");
        }
        return new RFResult(response.getCardType(), response.getCardSerialNo(), response.getCardInfo());
    }

}
