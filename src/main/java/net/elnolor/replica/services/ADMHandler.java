/*
 * Receives Amazon Device Messaging callbacks. The nested Receiver routes the platform's broadcasts
 * to this handler, and incoming messages go to DeviceMessagingHelper. A new registration id is
 * stored and then reported through RSSManager. Registration errors and unregistration are only
 * logged.
 */
package net.elnolor.replica.services;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import net.elnolor.replica.DeviceMessagingHelper;
import net.elnolor.replica.RSSManager;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADMHandler extends ADMMessageHandlerBase {

	private Logger logger = LoggerFactory.getLogger(S.log.dmHelper);

	/**
	 * Nested so its constructor can name the enclosing handler as the class that processes its
	 * intents.
	 */
	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
			super(ADMHandler.class);
		}
	}

	public ADMHandler() {
		super(ADMHandler.class.getSimpleName());
	}

	@Override
	protected void onMessage(final Intent intent) {
		DeviceMessagingHelper.onMessage(this, intent);
	}

	@Override
	protected void onRegistrationError(final String errorId) {
		logger.warn("onRegistrationError " + errorId);
	}

	@Override
	protected void onRegistered(final String newRegistrationId) {
		logger.info("onRegistered");
		DeviceMessagingHelper.saveRegistrationId(this, newRegistrationId, "0");
		logger.info("App is registered in ADM regId is " + newRegistrationId);
		// send registration info to the server
		RSSManager.getInstance(this).registerDeviceToken(null,
				"ADM registration");
	}

	@Override
	protected void onUnregistered(final String deregisteredRegistrationId) {
		logger.info("onUnregistered");
	}
}
