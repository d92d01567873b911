/*
 * Unchecked cancellation error with only the default constructor, so it carries no message.
 */
package com.htc.cs.dm.exception.internal;

/**
 * An operation was canceled before it completed.
 */
public class OperationCanceledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
