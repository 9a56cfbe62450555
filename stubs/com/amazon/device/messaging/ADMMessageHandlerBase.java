package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (com.amazon.device.messaging), which
 * no registry serves: an IntentService that turns each ADM intent into a call of its subclass, on
 * its worker thread. The stand-in ADM never unregisters, so onUnregistered is not called.
 */
public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            String id = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
            if (id != null) {
                onRegistered(id);
            } else {
                onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
            }
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);
}
