/*
 * Test-API service method that restores saved preferences through PrefsController, then asks
 * BackgroundController to update with an empty bundle, and returns an empty result.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.controller.BackgroundController;
import com.htc.cs.dm.controller.PrefsController;

public class TestManagerServiceRestorePrefsWorkflow extends TestManagerServiceWorkflow {

	/**
	 * Lazily creates the shared instance under the class lock; later contexts are ignored.
	 */
	public static TestManagerServiceRestorePrefsWorkflow get(Context context) {
		synchronized (TestManagerServiceRestorePrefsWorkflow.class) {
			if (sInstance == null) {
				sInstance = new TestManagerServiceRestorePrefsWorkflow(context);
			}
			return sInstance;
		}
	}
	private static TestManagerServiceRestorePrefsWorkflow sInstance;

	public TestManagerServiceRestorePrefsWorkflow(Context context) {
		super(context);
	}

	@Override
	protected Bundle doServiceMethod(Context context, Bundle args) {
		PrefsController.get(context).restorePrefs();
		// Placed after restorePrefs, so the update starts only once the restore call has returned.
		BackgroundController.get(context).update(Bundle.EMPTY);
		return Bundle.EMPTY;
	}
}
