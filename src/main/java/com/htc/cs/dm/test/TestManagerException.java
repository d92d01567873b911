/*
 * Abstract checked exception that pairs a message with an integer op code fixed at construction;
 * subclasses choose the code, as TestApiException does.
 */
package com.htc.cs.dm.test;

/**
 * TestManagerException
 */
public abstract class TestManagerException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    private int opCode; 
    
    public TestManagerException(int opCode, String message) {
        
        super(message);
        
        this.opCode = opCode;
    }

    public int getOpCode()
    {
        return opCode;
    }
}
