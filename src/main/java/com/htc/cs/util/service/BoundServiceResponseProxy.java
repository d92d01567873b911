package com.htc.cs.util.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy for a bound service response object. Provides a way for the calling
 * app to monitor the state of the remote service's response binder. This proxy
 * handles any errors which can occur if the remote binder is no longer valid.
 * In addition, this proxy unlinks from the remote binder once a response has
 * been sent.
 */
public class BoundServiceResponseProxy implements IBinder.DeathRecipient {

	/**
	 * Cleared after the first response or when the remote binder dies, so at most one response
	 * ever reaches the caller.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BoundServiceResponseProxy.class);
	private IServiceResponse responder;

    /**
     * @param responder
     *            the internal remote binder which is used to notify the caller
     *            of the result of this service operation
     */
	public BoundServiceResponseProxy(IServiceResponse responder) {
		this.responder = responder;
		listenForResponderBinderDeath();
	}

	/**
	 * Registers to listen to the "death" messages of the remote binder. The
	 * death messages are delivered to the {@link #binderDied()} method from a
	 * background thread.
	 */
	private void listenForResponderBinderDeath() {
		if (responder != null) {
			try {
				responder.asBinder().linkToDeath(this, 0);
			} catch (RemoteException ex) {
				// The responder is already gone, so it is dropped.
				responder = null;
				// A failed link is handled like a later death notification: it is logged and the
				// responder stays null.
				binderDied();
			}
		}
	}

	/**
	 * clean up
	 * @return - the binder
	 */
	private IServiceResponse getResponderAndClose() {
		// Read before clearing, so only the first caller gets the responder and later calls get
		// null.
		IServiceResponse theResponder = responder;
		if (theResponder != null) {
			// Unlinking first stops binderDied from being delivered for a responder that has
			// already been answered. binderDied may clear the field meanwhile, so the local is used.
			theResponder.asBinder().unlinkToDeath(this, 0);
			responder = null;
		}

		return theResponder;
	}

	/**
	 * This gets called from a background thread.
	 */
	@Override
	public void binderDied() {
		LOGGER.debug("Responder binderDied");
		responder = null;
	}

	/**
	 * Wrapper for {@link IServiceResponse#onResult(Bundle)}
	 * @param resultBundle - bundle
	 * @throws RemoteException - exception
	 */
	private void onResult(Bundle resultBundle) throws RemoteException {
		LOGGER.debug("onResult");
		IServiceResponse theResponder = getResponderAndClose();
		// Null when no responder was given, it was already used, or its binder died; the response
		// is then dropped without notice.
		if (theResponder != null) {
			theResponder.onResult(resultBundle);
		}
	}

	/**
	 * Wrapper for {@link IServiceResponse#onError(int, Bundle)}
	 * @param code - error code
	 * @param errorData - bundle
	 * @throws RemoteException - exception
	 */
	private void onError(int code, Bundle errorData) throws RemoteException {
		LOGGER.debug("onError");
		IServiceResponse theResponder = getResponderAndClose();
		if (theResponder != null) {
			theResponder.onError(code, errorData);
		}
	}

    /**
     * Sends the response to the service caller.
     *
     * @see IServiceResponse#onResult(Bundle)
     * @param resultData - bundle
     */
	public void sendResponse(Bundle resultData) {
		LOGGER.debug("sendResponse: data={}", resultData);
		try {
			onResult(resultData);
		} catch (RemoteException ex) {
			// A delivery failure is logged only; callers of sendResponse never see it.
			LOGGER.error("Remote exception attempting to send result: {}", ex);		
		}
	}

    /**
     * Sends the response to the service caller.
     *
     * @see IServiceResponse#onError(int, Bundle)
     * @param code the result code
     * @param errorData the error result data
     */
	public void sendErrorResponse(int code, Bundle errorData) {
	    LOGGER.debug("sendErrorResponse: code={} errorData={}", code, errorData);
		try {
			onError(code, errorData);
		} catch (RemoteException ex) {
			LOGGER.error("Remote exception attempting to send error result: {}", ex);
		}
	}

}
