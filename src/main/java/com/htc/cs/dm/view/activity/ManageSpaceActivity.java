/*
 * Manage-space screen with no layout. On creation it starts ResetWorkflow with an empty argument
 * bundle through WorkflowService, shows a long confirmation toast and finishes at once.
 */
package com.htc.cs.dm.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.htc.cs.dm.R;
import com.htc.cs.dm.workflow.ResetWorkflow;
import com.htc.cs.util.workflow.WorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageSpaceActivity extends Activity {

	private static final Logger LOGGER = LoggerFactory.getLogger(ManageSpaceActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LOGGER.info("*** Manage space...full reset");

		// The empty bundle carries no RESET_TYPE_ARG, unlike MyPackageReplacedWorkflow, which sets
		// HARD.
		WorkflowService.startLocalWorkflow(this, ResetWorkflow.class, new Bundle());

		String text = getResources().getString(R.string.manage_space_confirmation);
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();

		finish();
	}
}
