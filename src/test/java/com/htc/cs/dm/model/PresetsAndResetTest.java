/*
 * Checks the edit-session rules of FactoryPresets and how BackgroundController resets treat them.
 * Setters and save need a session, a second startEdit is refused, abortEdit drops the edit and
 * save keeps it. A reset with no type keeps the saved presets, while a HARD reset restores the
 * factory base URI.
 */
package com.htc.cs.dm.model;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.htc.cs.dm.controller.BackgroundController;
import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.exception.EditSessionInProgressException;
import com.htc.cs.util.model.exception.NoEditSessionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresetsAndResetTest {

    /**
     * The factory value of the service base URI, which abortEdit and a HARD reset must both leave
     * in place.
     */
    private static final String FACTORY_BASE_URI = "https://dm.vendor.example";

    @Test
    public void editSessionsAndResetTypes() {
        FactoryPresets presets = FactoryPresets.get(app());
        try {
            presets.setServiceBaseUri("http://127.0.0.1:1");
            fail("expected NoEditSessionException");
        } catch (NoEditSessionException expected) {
        }
        try {
            presets.save(null, null);
            fail("expected NoEditSessionException");
        } catch (NoEditSessionException expected) {
        }

        presets.startEdit();
        presets.setServiceBaseUri("http://127.0.0.1:1");
        try {
            presets.startEdit();
            fail("expected EditSessionInProgressException");
        } catch (EditSessionInProgressException expected) {
        }
        presets.abortEdit();
        assertEquals(FACTORY_BASE_URI, presets.getServiceBaseUri());

        presets.startEdit();
        presets.setServiceBaseUri("http://127.0.0.1:2");
        presets.save(null, null);
        // The bootstrap manifest URI is the saved base URI with a path appended; {platform} stays
        // unexpanded in the result.
        assertEquals("http://127.0.0.1:2/{platform}/devices/manifest", presets.buildConfiguredBootstrapDeviceManifestResourceUri());

        // A NORMAL reset keeps the presets; a HARD one restores the factory values.
        BackgroundController.get(app()).reset(Bundle.EMPTY);
        assertEquals("http://127.0.0.1:2", presets.getServiceBaseUri());
        Bundle hard = new Bundle();
        // reset_type is read as the ordinal of Model.ResetType, so HARD is passed as its position
        // in that enum.
        hard.putInt("reset_type", Model.ResetType.HARD.ordinal());
        BackgroundController.get(app()).reset(hard);
        assertEquals(FACTORY_BASE_URI, presets.getServiceBaseUri());
    }
}
