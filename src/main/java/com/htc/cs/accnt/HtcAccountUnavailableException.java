/*
 * Exception type derived from AuthenticationException, so code catching that base type also
 * catches it; each of its four constructors only forwards its arguments to the matching superclass
 * constructor.
 */
package com.htc.cs.accnt;

public class HtcAccountUnavailableException extends AuthenticationException
{
    private static final long serialVersionUID = 7455568994958920943L;

    public HtcAccountUnavailableException()
    {
        super();
    }

    public HtcAccountUnavailableException(String message)
    {
        super(message);
    }

    public HtcAccountUnavailableException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public HtcAccountUnavailableException(Throwable cause)
    {
        super(cause);
    }
}
