/*
 * Drives an RF card reader by turning each call into a driver command, sending it through the
 * execute methods inherited from RFCardModuleBase, and unpacking the typed reply into an RFResult
 * or a byte array. Every method here treats a null reply as an error and throws
 * NullPointerException instead of returning null. The powerOn overloads here replace the base
 * ones: they send the caller's parameter object or a PowerOnByTypeCommand, and the session waits
 * three seconds longer than the card timeout given to the device.
 */
package com.newland.rfcard;

import com.newland.driver.command.rfcard.ActivateRFCardCommand;
import com.newland.driver.command.rfcard.ActivateRFCardCommand.ActivateRFCardResponse;
import com.newland.driver.command.rfcard.CardAtsCommand;
import com.newland.driver.command.rfcard.CardAtsCommand.CardAtsResponse;
import com.newland.driver.command.rfcard.AuthenCommand;
import com.newland.driver.command.rfcard.AuthenCommand.AuthenResponse;
import com.newland.driver.command.rfcard.PowerOnByTypeCommand;
import com.newland.driver.command.rfcard.PowerOnByTypeCommand.PowerOnByTypeResponse;
import com.newland.driver.command.rfcard.PowerOnCommand;
import com.newland.driver.command.rfcard.PowerOnCommand.PowerOnResponse;
import com.newland.mtype.module.common.rfcard.K21RFCardModule;
import com.newland.mtype.module.common.rfcard.RFCardParam;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFResult;
import com.newland.mtypex.DeviceSession;

import java.util.concurrent.TimeUnit;

public class K21RFCardModuleImpl extends RFCardModuleBase implements
		K21RFCardModule {

	public K21RFCardModuleImpl(DeviceSession deviceService) {
		super(deviceService);
	}

	@Override
	public RFResult activateRFCard() {
		ActivateRFCardCommand command = new ActivateRFCardCommand();
		ActivateRFCardResponse response = (ActivateRFCardResponse) execute(command);
		if (response == null) {
			throw new NullPointerException("response is null!");
		}
		// Activation yields only the uid and the ATR; the third RFResult field is passed as null.
		return new RFResult(response.getUid(), response.getAtr(), null);
	}

	@Override
	public byte[] getCardATS() {
		CardAtsCommand command = new CardAtsCommand();
		CardAtsResponse response = (CardAtsResponse) execute(command);
		if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return response.getAts();
	}

	@Override
	public byte[] m0Authen(byte[] data, long timeout, TimeUnit timeUnit) {
		AuthenResponse response = (AuthenResponse) super.execute(
				new AuthenCommand(data), timeout, timeUnit);
		// A reply whose data is null is rejected the same way as a missing reply, with the same
		// message.
		if (response != null && response.getData() != null)
			return response.getData();

		throw new NullPointerException("response is null!");
	}

	@Override
	public RFResult powerOn(RFCardParam param) {
		PowerOnCommand command = new PowerOnCommand(param);
		// toSeconds truncates, so 1500 ms becomes 1 s and the session waits 1 + 3 = 4 s, while the
		// command itself carries the unchanged param.
		int second = (int) param.getTimeUnit().toSeconds(param.getTimeout());
		PowerOnResponse response = (PowerOnResponse) super.execute(command,
				second + 3, TimeUnit.SECONDS);
		if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return new RFResult(response.getUid(), response.getAtr(),
				response.getAts(), response.getCardType(),
				response.getCardInfo());
	}

	@Override
	public RFResult powerOn(RFCardType cardType, int timeout) {
		// Delegates with a null third argument, so the call lands on the overload below.
		return this.powerOn(cardType, timeout, null);
	}

	@Override
	public RFResult powerOn(RFCardType cardType, int timeout, String arg) {
		PowerOnByTypeCommand command = new PowerOnByTypeCommand(cardType,
				timeout);
		// The device gets timeout as seconds and the host waits timeout + 3, e.g. 10 gives a 13 s
		// wait.
		PowerOnByTypeResponse response = (PowerOnByTypeResponse) super.execute(
				command, timeout + 3, TimeUnit.SECONDS);
		if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return new RFResult(response.getUid(), response.getAtr(),
				response.getAts(), response.getCardType(),
				response.getCardInfo());
	}

	@Override
	public RFResult powerOn(RFCardType[] cardTypes, int timeout,
			TimeUnit timeUnit, byte i) {
		// The timeout is converted and truncated to whole seconds before both the command and the
		// wait use it, e.g. 2 minutes gives 120 s on the device and a 123 s wait for the session.
		int second = (int) timeUnit.toSeconds(timeout);
		PowerOnByTypeCommand command = new PowerOnByTypeCommand(cardTypes,
				second, Byte.valueOf(i));
		PowerOnByTypeResponse response = (PowerOnByTypeResponse) super.execute(
				command, second + 3, TimeUnit.SECONDS);
		if (response == null) {
			throw new NullPointerException("response is null!");
		}
		return new RFResult(response.getUid(), response.getAtr(),
				response.getAts(), response.getCardType(),
				response.getCardInfo());
	}
}
