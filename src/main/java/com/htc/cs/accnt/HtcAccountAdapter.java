package com.htc.cs.accnt;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This singleton class makes it more convenient to do things with the HTC Account.
 *
 * Some functionality makes use of the AccountManagerFuture.  Details can be found here:
 * http://developer.android.com/reference/android/accounts/AccountManagerFuture.html
 **/
public class HtcAccountAdapter
{
    private final static String HTC_ACCOUNT_TYPE = "com.htc.cs";
    private final static String DEFAULT_AUTHTOKEN_TYPE = "default";
    /**
     * Key in the options Bundle read by the *Immediately methods. Its value is a long in
     * milliseconds.
     */
    public final static String OPTIONS_KEY_TIMEOUT = "timeout";
    /**
     * Boxed, but unboxed when passed as the default to Bundle.getLong. With no "timeout" entry,
     * the wait lasts 15000 ms (15 s).
     */
    public final static Long DEFAULT_TIMEOUT_MS = 15000L;
    private final static Logger LOGGER = LoggerFactory.getLogger(HtcAccountAdapter.class);
    private static HtcAccountAdapter sInstance = null;

    protected Context appContext;
    protected AccountManager accountManager;


    /**
     * Gets the single instance of the HtcAccount manager.
     *
     * @param context  A context from which to derive application config, etc.
     *
     * @return The instance.
     **/
    public static HtcAccountAdapter get(Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context is null");
        }

        // The class lock lets only one instance be created, even when threads race on the first
        // call. The first caller's context is kept and later contexts are ignored.
        synchronized (HtcAccountAdapter.class)
        {
            if (sInstance == null)
            {
                sInstance = new HtcAccountAdapter(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }


    protected HtcAccountAdapter(Context context)
    {
        super();
        // The application context is kept, not the one passed in, so this long-lived singleton
        // never holds an Activity past its life.
        this.appContext = context.getApplicationContext();
        this.accountManager = AccountManager.get(context);
    }


    /**
     * Gets the HTC Account type, "com.htc.cs".
     **/
    public String getAccountType()
    {
        return HTC_ACCOUNT_TYPE;
    }


    /**
     * Queries the HTC Account service to determine if an account of the
     * HTC Account type, "com.htc.cs", exists.
     *
     * @return True if an HTC Account exists; false otherwise.
     **/
    public boolean accountExists()
    {
        // Note that if this returns true, invoking getAccounts() is guaranteed
        // to return at least one.
        return accountExists(getAccountType());
    }


    /**
     * Queries the HTC Account service to determine if an account of the
     * specified account type exists.
     *
     * @return True if an account of the specified type exists; false otherwise.
     **/
    public boolean accountExists(String aAccountType)
    {
        if (TextUtils.isEmpty(aAccountType))
        {
            throw new IllegalArgumentException("No account type specified.");
        }

        Account[] accountsFound = accountManager.getAccountsByType(aAccountType);
        return (accountsFound.length > 0);
    }

    /**
     * Returns the HTC Account that this configuration is based upon.
     * It might be null, so it is very important to check.  If provided,
     * could be used in a call to e.g.:
     * Account account = HtcAccountAdapter.get(appContext).getAccount(accountType);
     * Normally you should just call getAccount() though
     *
     * @return An Account that the specified config is based on, if any; otherwise, returns null.
     **/
    public Account getAccount()
    {
        return getAccount(getAccountType());
    }


    /**
     * Returns the account of the specified type that this configuration is based upon.
     * It might be null, so it is very important to check.
     * (Use of this method throws IllegalStateException, should only be used if we know we
     * have one account of specified type
     **/
    public Account getAccount(String aAccountType)
    {
        Account account = null;

        // No account gives null, one gives that account, and more than one throws
        // IllegalStateException. Every getAuthToken variant goes through here, so they throw too
        // when several accounts exist.
        Account[] accountsFound = getAccounts(aAccountType);

        if (accountsFound.length > 1)
        {
            throw new IllegalStateException("More than one account of type [" + aAccountType + "] found!");
        }
        else if (accountsFound.length > 0)
        {
            account = accountsFound[0];
        }

        return account;
    }


    public Account[] getAccounts(String aAccountType)
    {
        // A null or empty type is rejected here, the same rule accountExists applies.
        if (TextUtils.isEmpty(aAccountType))
        {
            throw new IllegalArgumentException("No account type specified.");
        }

        return accountManager.getAccountsByType(aAccountType);
    }


    /**
     * Returns the name part of the HTC account with which this configuration is based upon.
     * It might be null, so it is very important to check.  If provided,
     * could be used in a call to e.g.:
     * String accountName = HtcAccountAdapter.get(appContext).getAccountName(accountType);
     * Normally you should just call getAccount() though
     *
     * @return The name part of the Account; otherwise, returns null.
     **/
    public String getAccountName()
    {
        return getAccountName(getAccountType());
    }


    /**
     * Returns the name part of an HTC account with which this configuration is based upon.
     * It might be null, so it is very important to check.  If provided,
     * could be used in a call to e.g.:
     * String accountName = HtcAccountAdapter.get(appContext).getAccountName(accountType);
     * Normally you should just call getAccountName() though
     *
     * @return The name part of the Account; otherwise, returns null.
     **/
    public String getAccountName(String aAccountType)
    {
        String accountName = null;

        // Any IllegalStateException from getAccount propagates, so null means only that no account
        // exists.
        Account account = getAccount(aAccountType);

        if (account != null)
        {
            accountName = account.name;
        }

        return accountName;
    }

    /**
     * Adds the HTC Account to this device and returns an AccountManagerFuture associated with this request.
     *
     * @param accountName The name of the HTC Account to add.
     **/
    public AccountManagerFuture<Bundle> addAccount(String accountName, String authTokenType)
    {
        if (TextUtils.isEmpty(accountName))
        {
            throw new IllegalArgumentException("No account name specified.");
        }

        if (TextUtils.isEmpty(authTokenType))
        {
            throw new IllegalArgumentException("No authToken type specified.");
        }

        String accountType = getAccountType();

        // An empty, non-null options Bundle is passed.
        Bundle options = new Bundle();
        // No Activity is passed, so if the authenticator needs the user, the future's result
        // Bundle carries KEY_INTENT and nothing is launched.
        AccountManagerFuture<Bundle> future = accountManager.addAccount(accountType, authTokenType, /* requiredFeatures */null, options, /* activity */null, /* callback */null, /* handler */ null);

        return future;
    }


    public String getDefaultAuthTokenType()
    {
        return DEFAULT_AUTHTOKEN_TYPE;
    }


    /**
     * Asynchronously gets an authentication token for the default auth token type.
     *
     * Because doing certain types of authentication may require user interaction,
     * this method does not return a String authToken.  Instead, it returns an
     * AccountManagerFuture, which is a Future is meant to be evaluated off
     * the UI thread.  Example usage in a service or AsyncTask:
     *
     * <pre>
     * {@code
     * AccountManagerFuture<Bundle> future = HtcAccountAdapter.get(appContext).getAuthToken();
     * String authToken = HtcAccountAdapter.get(appContext).waitForAuthToken(future, timeoutMs);
     * }
     * </pre>
     * For more information on AccountManagerFuture, please see https://developer.android.com/reference/android/accounts/AccountManagerFuture.html
     *
     * @return AccountManagerFuture for the default auth token type.
     **/
    public AccountManagerFuture<Bundle> getAuthToken()
    {
        return getAuthToken(getDefaultAuthTokenType());
    }


    public AccountManagerFuture<Bundle> getAuthToken(String authTokenType)
    {
        if (TextUtils.isEmpty(authTokenType))
        {
            throw new IllegalArgumentException("No authToken type specified.");
        }

        // False means no notification is posted. A needed user step comes back as KEY_INTENT,
        // which waitForAuthToken turns into AuthenticatorNeedsUserAttentionException.
        boolean notifyUserWithAuthenticatorIntent = false;
        Bundle options = new Bundle();
        // getAccount() is null when no account of the adapter's type exists.
        AccountManagerFuture<Bundle> future = accountManager.getAuthToken(getAccount(), authTokenType, options, notifyUserWithAuthenticatorIntent, /* callback */ null, /* handler */ null);
        return future;
    }


    /**
     * A convenience method for synchronously getting the default type of authToken before returning it.
     * Note: This will be slower since it eliminates the background processing benefits of the Future.
     * To use this method, you must be evaluating it on a non-UI thread.
     *
     * This method could block, since it could take a while to get the authToken.
     *
     * @return An auth token (of defined default type).
     *
     * @throws AuthenticatorNeedsUserAttentionException if the authenticator needs to prompt the user for something before continuing.
     * @throws AuthenticationFailedException for general failures in actually getting the auth token.
     **/
    public String getAuthTokenImmediately() throws AuthenticationException
    {
        return getAuthTokenImmediately(null, null);
    }


    /**
     * A convenience method for getting and waiting for a synchronous result (will block until available)
     * when calling getAuthToken().
     *
     * This method could block, since it could take a while to get the authToken.
     *
     * @return An auth token of the requested type.
     *
     * @throws AuthenticatorNeedsUserAttentionException if the authenticator needs to prompt the user for something before continuing.
     * @throws AuthenticationFailedException for general failures in actually getting the auth token.
     **/
    public String getAuthTokenImmediately(String authTokenType, Bundle options) throws AuthenticationException
    {
        // Only null falls back to the default type. An empty string is kept and then rejected by
        // getAuthToken with IllegalArgumentException.
        if (authTokenType == null)
        {
            authTokenType = getDefaultAuthTokenType();
        }

        if (options == null)
        {
            options = new Bundle();
        }

        AccountManagerFuture<Bundle> future = getAuthToken(authTokenType);

        // A missing key, or a value that is not a long, yields the default. For example, a Bundle
        // with "timeout"=5000 waits at most 5 s.
        Long timeoutMs = options.getLong(OPTIONS_KEY_TIMEOUT, DEFAULT_TIMEOUT_MS);
        String authToken = waitForAuthToken(future, timeoutMs);

        return authToken;
    }


    /**
     * Asynchronously gets an authentication token for the given token type,
     * but with the foreground option set to true.
     *
     * If a UI Activity should be presented to the user as a result of authentication,
     * it will be presented in the foreground.
     *
     * For information on the meaning of the foreground parameter, see:
     * http://developer.android.com/reference/android/accounts/AccountManager.html#getAuthToken(android.accounts.Account, java.lang.String, android.os.Bundle, android.app.Activity, android.accounts.AccountManagerCallback, android.os.Handler)
     *
     * @param activity The Activity context to use to launch a new authenticator-defined sub-Activity either in the foreground or background of the specified activity.
     **/
    public AccountManagerFuture<Bundle> getAuthTokenInForeground(Activity activity, String authTokenType)
    {
        if (TextUtils.isEmpty(authTokenType))
        {
            throw new IllegalArgumentException("No authToken type specified.");
        }

        Bundle options = new Bundle();
        // With a non-null Activity, AccountManager starts the authenticator's Activity itself.
        // With null, the Intent is returned in the result Bundle instead.
        AccountManagerFuture<Bundle> future = accountManager.getAuthToken(getAccount(), authTokenType, options, activity, /* callback */ null, /* handler */ null);
        return future;
    }


    /**
     * Asynchronously gets an authentication token for the given token type,
     * but with the foreground option set to false.
     *
     * A UI Activity will never be presented to the user as a result of this authentication.
     * If any sub-activities are required to complete the authentication request, they will be
     * presented in the notification bar to be shown to the user.
     *
     * For information on the meaning of the foreground parameter, see:
     * http://developer.android.com/reference/android/accounts/AccountManager.html#getAuthToken(android.accounts.Account, java.lang.String, android.os.Bundle, android.app.Activity, android.accounts.AccountManagerCallback, android.os.Handler)
     **/
    public AccountManagerFuture<Bundle> getAuthTokenInBackground(String authTokenType)
    {
        if (TextUtils.isEmpty(authTokenType))
        {
            throw new IllegalArgumentException("No authToken type specified.");
        }

        // True also asks AccountManager to post a notification when the authenticator needs the
        // user.
        boolean notifyUserWithAuthenticatorIntent = true;

        Bundle options = new Bundle();
        AccountManagerFuture<Bundle> future = accountManager.getAuthToken(getAccount(), authTokenType, options, notifyUserWithAuthenticatorIntent, /* callback */ null, /* handler */ null);
        return future;
    }


    /**
     * A combination of getAuthTokenInBackground and waitForAuthToken, returning only when
     * the result is available. Since getting a token can potentially block,
     * this should usually only be done from a full service, not from
     * inside a receiver or activity.
     * @throws AuthenticatorNeedsUserAttentionException if the authenticator needs to prompt the user for something before continuing.
     * @throws AuthenticationFailedException for general failures in actually getting the auth token.
     **/
    public String getAuthTokenInBackgroundImmediately() throws AuthenticationException
    {
        return getAuthTokenInBackgroundImmediately(getDefaultAuthTokenType(), null);
    }


    /**
     * A combination of getAuthTokenInBackground and waitForAuthToken, returning only when
     * the result is available. Since getting a token can potentially block,
     * this should usually only be done from a full service, not from
     * inside a receiver or activity.
     * @throws AuthenticatorNeedsUserAttentionException if the authenticator needs to prompt the user for something before continuing.
     * @throws AuthenticationFailedException for general failures in actually getting the auth token.
     **/
    public String getAuthTokenInBackgroundImmediately(String authTokenType, Bundle options) throws AuthenticationException
    {
        // Unlike getAuthTokenImmediately, null is not mapped to the default type here; it is
        // rejected.
        if (TextUtils.isEmpty(authTokenType))
        {
            throw new IllegalArgumentException("Empty authTokenType");
        }

        if (options == null)
        {
            options = new Bundle();
        }

        AccountManagerFuture<Bundle> future = getAuthTokenInBackground(authTokenType);

        Long timeoutMs = options.getLong(OPTIONS_KEY_TIMEOUT, DEFAULT_TIMEOUT_MS);
        String authToken = waitForAuthToken(future, timeoutMs);

        return authToken;
    }


    /**
     * A method for synchronously waiting for an AccountManagerFuture to return an authToken before returning it.
     * Note: This will be blocking and slower since it eliminates the background processing benefits of the Future.
     * To use this method, you must be evaluating it on a non-UI thread.
     *
     * This method should only be called with a Future that was launched in the background,
     * otherwise it could block the UI.
     *
     * This method could block, since it could take a while to get the Future's result.
     *
     * @return An auth token.
     *
     * @throws AuthenticationException if anything unexpected happened.
     *         The Exceptions thrown by this method derive from AuthenticationException.
     *         So for example, in an IntentService, you could do:
     *           protected void onHandleIntent(Intent intent)
     *           {
     *             String authToken = null;
     *             try
     *             {
     *               authToken = HtcAccountAdapter.get(appContext).waitForAuthToken(future, timeoutMs);
     *
     *               // Continue doing network operation using authToken
     *               // ...
     *             }
     *             catch (Exception e)
     *             {
     *               // handle the error (e.g., log it to console and maybe display error toast?)
     *             }
     *           }
     **/
    public String waitForAuthToken(AccountManagerFuture<Bundle> future, long timeoutMs)
    {
        String authToken = null;
        try
        {
            // Blocks for up to timeoutMs. When the wait runs out, AccountManager cancels the
            // request and reports OperationCanceledException.
            Bundle result = future.getResult(timeoutMs, TimeUnit.MILLISECONDS);
            // The token is checked first, so a Bundle holding both a token and an Intent yields
            // the token.
            if (result.containsKey(AccountManager.KEY_AUTHTOKEN))
            {
                authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
            }
            else if (result.containsKey(AccountManager.KEY_INTENT))
            {
                // According to the docs, Intents are returned here if the AuthenticatorActivity needs to
                // be launched in the foreground so that the user can enter their device credentials.
                Intent intent = result.getParcelable(AccountManager.KEY_INTENT);

                throw new AuthenticatorNeedsUserAttentionException(intent);
            }
            else
            {
                // This method compiles with no throws clause, so AuthenticationException and its
                // subclasses must be unchecked, and callers are not forced to catch them.
                throw new AuthenticationFailedException("Neither an authToken or authenticator activity Intent was present in result bundle.");
            }
        }
        catch (OperationCanceledException e)
        {
            // Cancellation, including a timeout, authenticator errors and I/O errors all surface
            // as AuthenticationFailedException, with the original kept as the cause.
            throw new AuthenticationFailedException(e);
        }
        catch (AuthenticatorException e)
        {
            throw new AuthenticationFailedException(e);
        }
        catch (IOException e)
        {
            throw new AuthenticationFailedException(e);
        }

        // Non-null unless KEY_AUTHTOKEN was present but mapped to null.
        return authToken;
    }


    /**
     * Remove the specified authToken from the AccountManager's cache, if it exists.
     **/
    public void invalidateAuthToken(String authToken)
    {
        // Only tokens cached under the adapter's own account type are affected.
        accountManager.invalidateAuthToken(getAccountType(), authToken);
    }
}
