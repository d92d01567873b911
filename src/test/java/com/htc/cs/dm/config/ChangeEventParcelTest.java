/*
 * Checks that config and authorization change events survive the trip into an Intent, out to a
 * Parcel and back again. They must keep their broadcast action, their concrete subclass and every
 * field.
 */
package com.htc.cs.dm.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeEventParcelTest {

    /**
     * Does what delivery across processes does to an Intent. The position is rewound to 0 so
     * createFromParcel reads from the first byte, and the Parcel is recycled once read. The extras
     * class loader is set so the ChangeEvent extra can be unmarshalled when getParcelableExtra
     * first reads it.
     */
    private static Intent roundTrip(ChangeEvent event) {
        Parcel parcel = Parcel.obtain();
        new Intent(event.getBroadcastAction()).putExtra(ConfigManager.EXTRA_CHANGE_EVENT, event).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        intent.setExtrasClassLoader(ChangeEvent.class.getClassLoader());
        return intent;
    }

    @Test
    public void changeEventsComeBackAsTheirOwnKind() {
        Intent configIntent = roundTrip(ConfigChangeEvent.createUpdateEvent("app", "id-2", "{\"a\":1}", "hash"));
        assertEquals(ConfigManager.ACTION_CONFIG_CHANGE, configIntent.getAction());
        ConfigChangeEvent config = configIntent.getParcelableExtra(ConfigManager.EXTRA_CHANGE_EVENT);
        assertEquals("app", config.appID);
        assertEquals(ChangeEvent.Action.UPDATE, config.action);
        assertEquals("id-2", config.configID);
        assertEquals("{\"a\":1}", config.configJson);
        assertEquals("hash", config.configHash);

        // A remove event is built from the app ID alone, so its authorization code is UNDEFINED
        // and its data JSON is null.
        Intent authorizationIntent = roundTrip(AuthorizationChangeEvent.createRemoveEvent("app"));
        assertEquals(ConfigManager.ACTION_AUTHORIZATION_CHANGE, authorizationIntent.getAction());
        AuthorizationChangeEvent authorization = authorizationIntent.getParcelableExtra(ConfigManager.EXTRA_CHANGE_EVENT);
        assertEquals(ChangeEvent.Action.REMOVE, authorization.action);
        assertEquals(ConfigManager.AuthorizationCode.UNDEFINED, authorization.authorizationCode);
        assertNull(authorization.authorizationDataJson);
    }
}
