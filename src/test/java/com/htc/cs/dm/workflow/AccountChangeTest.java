/*
 * Checks that adding an account binds it on a local test server and in the session state, and that
 * removing it unbinds both. Boot is broadcast first so the device is known before any account
 * change arrives. Each identity broadcast must finish its work before the assertions that follow
 * it.
 */
package com.htc.cs.dm.workflow;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.model.SessionStateModel;

import dmserver.DMServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountChangeTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    @SuppressWarnings("deprecation")
    public void accountAddedBindsItAndRemovedUnbindsIt() throws Exception {
        DMServer server = AndroidHost.startServer(temp.newFile().toPath());
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The server is queried with the serial stripped of every colon, the form the binding is
        // expected to carry.
        String deviceUser = Build.SERIAL.replace(":", "");
        SessionStateModel session = SessionStateModel.get(app());

        AccountManager accounts = AccountManager.get(app());
        Account account = new Account("someone", "com.htc.cs");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "default", "key-1");
        AndroidHost.broadcast(new Intent("com.htc.cs.identity.ADD_ACCOUNT_COMPLETED"));
        assertTrue(server.isAccountBound(deviceUser));
        assertTrue(session.isAccountBound());

        // Accounts are removed before the broadcast so the handler finds none left.
        shadowOf(accounts).removeAllAccounts();
        AndroidHost.broadcast(new Intent("com.htc.cs.identity.REMOVE_ACCOUNT_COMPLETED"));
        assertFalse(server.isAccountBound(deviceUser));
        assertFalse(session.isAccountBound());
        server.stop();
    }
}
