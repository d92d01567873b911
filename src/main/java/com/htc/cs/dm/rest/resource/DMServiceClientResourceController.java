/*
 * Base controller for DM service resources that runs each resource call through the framework's
 * server and resource wrappers and turns outcomes into DM-specific exceptions or local workflows.
 * Subclasses hand callResource a Callable that invokes their resource. The overridden base hooks
 * do the rest: cache update and refresh directives, the refresh-configuration directive and two
 * service error statuses start local workflows through WorkflowService. HTTP errors, network loss,
 * authentication problems, service unavailability and service errors are each rethrown as a
 * matching DMClientException subtype, and every exception hook shown ends by throwing.
 */
package com.htc.cs.dm.rest.resource;

import android.content.Context;

import com.htc.cs.accnt.AuthenticationException;
import com.htc.cs.accnt.AuthenticationFailedException;
import com.htc.cs.accnt.AuthenticatorNeedsUserAttentionException;
import com.htc.cs.accnt.HtcAccountUnavailableException;
import com.htc.cs.dm.exception.internal.AccountUnavailableException;
import com.htc.cs.dm.exception.internal.DMAuthenticatorNeedsUserAttentionException;
import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.dm.exception.internal.DMInternalErrorException;
import com.htc.cs.dm.exception.internal.DMServerCommunicationException;
import com.htc.cs.dm.exception.internal.DMServiceErrorException;
import com.htc.cs.dm.exception.internal.DMServiceUnavailableException;
import com.htc.cs.dm.exception.internal.NetworkUnavailableException;
import com.htc.cs.dm.rest.DMDirective;
import com.htc.cs.dm.workflow.RefreshConfigurationWorkflow;
import com.htc.cs.dm.workflow.RefreshWorkflow;
import com.htc.cs.dm.workflow.ResetWorkflow;
import com.htc.cs.dm.workflow.UpdateWorkflow;
import com.htc.cs.rest.Directive;
import com.htc.cs.rest.resource.service.IErrorResponsePayload;
import com.htc.cs.rest.resource.service.ServiceClientResourceController;
import com.htc.cs.rest.resource.service.ServiceErrorStatus;
import com.htc.cs.util.workflow.WorkflowService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.restlet.Response;
import org.restlet.data.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource controller base that provides helper methods for calling DM client resources.
 */
public abstract class DMServiceClientResourceController<U extends DMServiceClientResource> extends ServiceClientResourceController<U> {
	private static final Logger LOGGER = LoggerFactory.getLogger(DMServiceClientResourceController.class);

	//--------------------------------------------------------------------------------------
	// internal classes and interfaces
	//--------------------------------------------------------------------------------------
	protected static interface Callable<T> {
		/**
		 * Unlike java.util.concurrent.Callable, call may only throw DMClientException or unchecked
		 * exceptions, which is what lets callResource sort what comes out of it.
		 */
		public T call() throws DMClientException;
	}

	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	protected DMServiceClientResourceController(Context context, U clientResource) {
		super(context, clientResource);
	}

	//--------------------------------------------------------------------------------------
	// http support
	//--------------------------------------------------------------------------------------
	/**
	 * Call a resource operation surrounded by an exception handler that deals with the
	 * standard DM client exceptions.
	 * 
	 * @param callable Resource operation.
	 * @return Callable return result.
	 * @throws DMClientException On service error.
	 */
	protected <T> T callResource(final Callable<T> callable) throws DMClientException {
		// A final list carries the result out of the nested anonymous classes, because they can
		// only capture final locals and Closure.call returns void.
		final List<T> results = new ArrayList<T>();
		
		try {
			withServer(new Closure() {
				@Override
				public void call() throws Exception {
					withWrappedResource(new ResourceCallable() {
						@Override
						public void callResource() throws Exception {
							// add(0, ...) puts the value at the head of the list. A null result,
							// as Void callables return, is accepted by ArrayList.
							results.add(0, callable.call());
						}
					});
				}
			});
			
			// This relies on the callable having run; if the list were still empty, get(0) would
			// throw IndexOutOfBoundsException.
			return results.get(0);
		} catch (RuntimeException ex) {
			// Unchecked exceptions, such as the ResourceException thrown for parse failures, pass
			// through unchanged and are not wrapped.
			throw ex;
		} catch (Exception ex) {
			// Any checked exception other than DMClientException becomes an IllegalStateException,
			// so callers see only DMClientException or unchecked types.
			if (ex instanceof DMClientException) {
				throw (DMClientException)ex;
			} else {
				throw new IllegalStateException("Closure did not throw a DMException: " + ex);
			}
		}
	}

	//--------------------------------------------------------------------------------------
	// directive support
	//--------------------------------------------------------------------------------------
	/**
	 * Invoke any necessary protocol directive actions and delegate unknown directives to a
	 * derived directive handler.
	 */
	@Override
	protected void handleDirectives(Set<String> directives) {
		LOGGER.info("handleDirectives: {}", directives);

		// Removals happen on a copy: removing from directives while iterating over it would risk
		// ConcurrentModificationException, and the caller's set is left untouched.
		Set<String> remainingDirectives = new HashSet<String>();
		remainingDirectives.addAll(directives);

		for (String directive : directives) {
			LOGGER.info("Check directive: {}", directive);
			
			// Each directive that UPDATE_CACHE or REFRESH_CACHE matches starts its workflow and is
			// dropped from the copy. For example, if directives hold one entry UPDATE_CACHE
			// matches and one entry neither matches, UpdateWorkflow starts and only the second
			// entry reaches super.
			if (DMDirective.UPDATE_CACHE.matches(directive)) {
				LOGGER.info("Handling app directive: {}", DMDirective.UPDATE_CACHE);            		
				WorkflowService.startLocalWorkflow(context, UpdateWorkflow.class);
				
				remainingDirectives.remove(directive);
			} else if (DMDirective.REFRESH_CACHE.matches(directive)) {
				LOGGER.info("Handling app directive: {}", DMDirective.REFRESH_CACHE);            		
				WorkflowService.startLocalWorkflow(context, RefreshWorkflow.class);			

				remainingDirectives.remove(directive);
			}
		}
		
		// Only the directives not handled above go to the base handler, so a cache directive is
		// not processed a second time.
		super.handleDirectives(remainingDirectives);
	}
	
	@Override
	protected void onRefreshConfigurationDirective() {
		LOGGER.info("Handling directive: {}", Directive.REFRESH_CONFIGURATION);            		

		// Starts the same RefreshConfigurationWorkflow that onServiceError starts for
		// CLIENT_REFRESH_CONFIGURATION.
		WorkflowService.startLocalWorkflow(context, RefreshConfigurationWorkflow.class);
	}
	
	//--------------------------------------------------------------------------------------
	// error handling
	//--------------------------------------------------------------------------------------
	@Override
	protected void defaultErrorHandler(Response response) throws Exception {
		Status status = response.getStatus();
		int restCode = status.getCode();
		String restDescription = status.getDescription();
		Throwable cause = status.getThrowable();

		LOGGER.error("Server communication exception: code=[{}] description=[{}] cause=[{}]", restCode, restDescription, cause);            		
		
		// Always throws, so a response handled here never returns normally to the caller. The
		// code, description and cause are kept in the exception.
		throw new DMServerCommunicationException(restCode, restDescription, cause);
	}
	
	//--------------------------------------------------------------------------------------
	// exception handling
	//--------------------------------------------------------------------------------------
	@Override
	protected void onNetworkUnavailable(int restCode, String restDescription) throws Exception {
		// Carries the REST code and description on, without logging, unlike the other hooks.
		throw new NetworkUnavailableException(restCode, restDescription);
	}
	
	@Override
	protected void onAuthenticationException(AuthenticationException ex) throws DMClientException {
		LOGGER.info("onAuthenticationException: {}", ex.toString());            			
		
		// Each known account exception maps to its own DM exception. Any other
		// AuthenticationException becomes DMInternalErrorException carrying the original message.
		if (ex instanceof HtcAccountUnavailableException) {
			throw new AccountUnavailableException("No HTC account is available to make the authenticated request!");
		} else if (ex instanceof AuthenticatorNeedsUserAttentionException) {
			// The authenticator's activity Intent is carried into the DM exception, so whoever
			// catches it has the Intent to act on.
			throw new DMAuthenticatorNeedsUserAttentionException(((AuthenticatorNeedsUserAttentionException)ex).getAuthenticatorActivityIntent(), ex.getMessage());
		} else if (ex instanceof AuthenticationFailedException) {
			// This name is fully qualified because the simple name AuthenticationFailedException
			// is already imported from the account package.
			throw new com.htc.cs.dm.exception.internal.AuthenticationFailedException("Failed to authenticate!");
		} else {
			throw new DMInternalErrorException("Authentication error: " + ex.getMessage());
		}
	}
	
	@Override
	protected void onServiceUnavailable(Date retryAfterDate) throws DMClientException {
		LOGGER.info("onServiceUnavailable: retry after date={}", retryAfterDate);            			

		// The retry-after date is passed through unchanged to the DM exception.
		throw new DMServiceUnavailableException(retryAfterDate);
	}
	
	@Override
	protected void onServiceError(Status restStatus, IErrorResponsePayload serviceExceptionPayload) throws DMClientException {
		LOGGER.info("onServiceError...");            			
		LOGGER.info(" rest status={}", restStatus);            			

		int serviceStatusCode = serviceExceptionPayload.getCode();
		String serviceErrorMessage = serviceExceptionPayload.getMessage();
		
		LOGGER.info(" service error code={}", serviceStatusCode);            			
		LOGGER.info(" service error message={}", serviceErrorMessage);            			

		// The DM valueOf is used, so code 102 resolves to INVALID_PROFILE and codes in the
		// framework range resolve to the framework statuses.
		ServiceErrorStatus serviceStatus = DMServiceErrorStatus.valueOf(serviceStatusCode);		

		LOGGER.info(" service status={}", serviceStatus);            			
		
		// Every branch throws DMServiceErrorException with the same code and message. The first
		// two branches start a workflow before throwing, so the reset or configuration refresh is
		// launched even though the call fails.
		if (ServiceErrorStatus.CLIENT_INIT_REQUIRED.equals(serviceStatus)) {
			LOGGER.info("handle service status={}", serviceStatus);            			
			WorkflowService.startLocalWorkflow(context, ResetWorkflow.class);
			
			throw new DMServiceErrorException(serviceStatusCode, serviceErrorMessage);
		} else if (ServiceErrorStatus.CLIENT_REFRESH_CONFIGURATION.equals(serviceStatus)) {
			LOGGER.info("handle service status={}", serviceStatus);            			
			WorkflowService.startLocalWorkflow(context, RefreshConfigurationWorkflow.class);			
			
			throw new DMServiceErrorException(serviceStatusCode, serviceErrorMessage);
		} else {
			LOGGER.warn("Unhandled service exception: serviceCode={} serviceMessage={}", serviceStatusCode, serviceErrorMessage);            			
			
			throw new DMServiceErrorException(serviceStatusCode, serviceErrorMessage);
		}
	}
}
