/*
 * Checks Amazon Device Messaging registration through DeviceMessagingHelper on both paths: when
 * ADM has no id yet and when it already holds one. The first path waits for the stored
 * last-registration time. It then compares the id ADM reports with the helper's saved id and type
 * and with the registerDeviceToken request the test server received.
 */
package net.elnolor.replica.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.amazon.device.messaging.ADM;

import contentserver.ContentServer;

import net.elnolor.AppTest;
import net.elnolor.replica.DeviceMessagingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADMHandlerTest extends AppTest {

    /**
     * Returns the first registerDeviceToken request received, or null.
     */
    private ContentServer.Request tokenRequest() {
        for (ContentServer.Request request : server.getReceived()) {
            if ("registerDeviceToken".equals(request.methodName)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void admRegistrationIsSavedThroughTheHandlerAndSentToTheServer() throws Exception {
        final Application app = app();
        startServer();
        // Not registered yet: ADM's registration broadcast reaches ADMHandler.Receiver, which starts
        // ADMHandler; its onRegistered saves the id and sends it to the server.
        DeviceMessagingHelper.registerDMAsync(app);
        // Polls the stored time of the last successful registration; 0 is the default read when it
        // was never saved.
        runUntil(() -> app.getSharedPreferences("iReplica_prefs", 0).getLong("LAST_SUCCESSFUL_REG_DEV_TOKEN", 0) != 0, 10000);
        String id = new ADM(app).getRegistrationId();
        assertNotNull(id);
        assertEquals(id, DeviceMessagingHelper.getRegistrationId(app));
        assertEquals(DeviceMessagingHelper.DM_TYPE_ADM, DeviceMessagingHelper.getDMType(app));
        assertEquals(id, tokenRequest().params.get("token"));
        assertEquals(USER_ID, tokenRequest().params.get("id"));

        // Already registered: the id ADM holds is saved at once, with no new registration.
        DeviceMessagingHelper.removeRegistrationId(app);
        DeviceMessagingHelper.registerDMAsync(app);
        runUntil(() -> DeviceMessagingHelper.getRegistrationId(app) != null, 10000);
        assertEquals(id, DeviceMessagingHelper.getRegistrationId(app));
    }
}
