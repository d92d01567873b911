/*
 * Keeps the server's record of the device's HTC account binding in step with the device. It
 * compares whether an account exists locally with the session's bound flag, then sends either a
 * create (PUT) or delete binding request to the session's binding resource URI. After the request
 * it records the new state in the session. isUpdatePending tests the same conditions without
 * needing an edit session, and update requires one to be open.
 */
package com.htc.cs.dm.controller;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.accnt.HtcAccountAdapter;
import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.dm.model.SessionStateModel;
import com.htc.cs.dm.rest.resource.HtcAccountBindingClientResourceController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class controls the HTC account binding of the device.
 */
class HtcAccountController {

    private static final Logger LOGGER = LoggerFactory.getLogger(HtcAccountController.class);

    // the singleton...
    private static HtcAccountController sInstance = null;

    // injected dependencies...
    private Context appContext;
    private HtcAccountAdapter accntAdapter;

    /**
     * Gets an instance of this class.
     */
    static HtcAccountController get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        synchronized (HtcAccountController.class) {
            if (sInstance == null) {
                sInstance = new HtcAccountController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private HtcAccountController(Context context) {
        this.appContext = context.getApplicationContext();
        // Unlike appContext, the adapter is given the context exactly as passed in.
        this.accntAdapter = HtcAccountAdapter.get(context);
    }

    /**
     * Decision table when a resource URI is present: account exists and not bound leads to a bind;
     * no account but bound leads to an unbind; any other combination needs no request.
     */
    void update(SessionStateModel sessionState) throws DMClientException {
        LOGGER.info("*** Updating HTC account binding...");
        sessionState.requireEditSession();

        String accountBindingResourceUri = sessionState.getAccountBindingResourceUri();
        // With no URI there is nowhere to send a request, so the bound flag is left unchanged even
        // if it disagrees with the account state.
        if (TextUtils.isEmpty(accountBindingResourceUri)) {
            LOGGER.info(
                    "No account binding resource URI available...skipping account bind/unbind request.");

        } else if ((accntAdapter.accountExists() && !sessionState.isAccountBound())) {
            // Account bind request...
            LOGGER.info("*** Attempting to bind account to device via authenticated binding request...");
            doCreateBinding(sessionState, accountBindingResourceUri);
            // The flag is set only after putBinding returns; if it throws DMClientException the
            // session stays unbound and the next update tries again.
            sessionState.bindAccount();

        } else if ((!accntAdapter.accountExists() && sessionState.isAccountBound())) {
            // Account unbind request...
            LOGGER.info("*** Attempting to unbind account from device via un-authenticated device binding request...");
            doDeleteBinding(sessionState, accountBindingResourceUri);
            // As with binding, the flag is cleared only after the delete request returns without
            // an exception.
            sessionState.unbindAccount();

        } else {
            // Nothing to change...
            LOGGER.info("HTC account binding is up to date.");
        }
    }

    /**
     * This repeats update's conditions: it is true exactly when update would send a bind or unbind
     * request, so the two must be changed together.
     */
    public boolean isUpdatePending() {
        // The session is taken from SessionStateModel.get rather than passed in, so callers need
        // no edit session.
        SessionStateModel sessionState = SessionStateModel.get(appContext);

        String accountBindingResourceUri = sessionState.getAccountBindingResourceUri();
        return (!TextUtils.isEmpty(accountBindingResourceUri) &&
                ((accntAdapter.accountExists() && !sessionState.isAccountBound())
                ||
                (!accntAdapter.accountExists() && sessionState.isAccountBound())));
    }

    private void doCreateBinding(SessionStateModel sessionState, String resourceUri)
            throws DMClientException {

        // Bind...
        HtcAccountBindingClientResourceController accntClientRscCtrlr =
                HtcAccountBindingClientResourceController.create(appContext, resourceUri);
        accntClientRscCtrlr.putBinding(sessionState);
    }

    private void doDeleteBinding(SessionStateModel sessionState, String resourceUri)
            throws DMClientException {

        // Unbind...
        HtcAccountBindingClientResourceController accntClientRscCtrlr =
                HtcAccountBindingClientResourceController.create(appContext, resourceUri);
        accntClientRscCtrlr.deleteBinding(sessionState);
    }
}
