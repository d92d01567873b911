/*
 * Checked exception for failures reported by the test API. It always carries the
 * ERROR_OPCODE_TEST_API op code, so handlers can tell it apart through getOpCode.
 */
package com.htc.cs.dm.test;

import com.htc.cs.dm.test.service.TestManagerTaskDefs;

/**
 * TestApiException
 *
 */
public class TestApiException extends TestManagerException
{
    private static final long serialVersionUID = 1L;
    
    public TestApiException(String message) {
        super(TestManagerTaskDefs.ERROR_OPCODE_TEST_API, message);
    }

    @Override
    public String toString() {
        // The cause is printed only when one was set, so the common case stays a single bracketed
        // message.
        return (getCause() != null)
                    ? String.format("<%s: message=[%s] cause=[%s]>", getClass().getName(), getMessage(), getCause())
                    : String.format("<%s: message=[%s]>", getClass().getName(), getMessage());
    }
}
