/*
 * Constants for test-API errors: an error op code and two error-bundle keys.
 */
package com.htc.cs.dm.test.service;

public class TestManagerTaskDefs {

	public static final int ERROR_OPCODE_TEST_API = 300;
	
	static final String ERROR_BUNDLE_KEY_REASON_CODE = "reasonCode";
	
	static final String ERROR_BUNDLE_KEY_REASON_JSON = "reasonJson";
}
