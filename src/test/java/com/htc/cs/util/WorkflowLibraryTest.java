/*
 * Exercises the workflow library along four paths, each of which must turn a workflow's outcome,
 * including a thrown exception, into a result for the caller. WorkflowService.startLocalWorkflow
 * reports to a ResultReceiver, and WorkflowTask returns a future. BoundServiceWorkflowSession
 * reports to a response stub, and CommandServiceTask takes a raw reply on the receiver it placed
 * in its intent. Started services do nothing until the test pumps them with
 * AndroidHost.runStartedServices. The test then checks the values the callbacks stored in shared
 * atomics.
 */
package com.htc.cs.util;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.util.service.BoundServiceWorkflowSession;
import com.htc.cs.util.service.CommandServiceTask;
import com.htc.cs.util.service.IServiceResponse;
import com.htc.cs.util.service.ServiceTask;
import com.htc.cs.util.service.ServiceWorkflow;
import com.htc.cs.util.workflow.Workflow;
import com.htc.cs.util.workflow.WorkflowResult;
import com.htc.cs.util.workflow.WorkflowService;
import com.htc.cs.util.workflow.WorkflowTask;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkflowLibraryTest {

    /**
     * Copies the arguments into a new Bundle, so the caller's args stay unchanged for the later
     * calls, then adds the running thread's name and returns code 7.
     */
    public static class EchoWorkflow implements Workflow {
        public static EchoWorkflow get(Context context) {
            return new EchoWorkflow();
        }

        @Override
        public WorkflowResult call(Context context, Bundle args) {
            Bundle data = new Bundle(args);
            data.putString("thread", Thread.currentThread().getName());
            return new WorkflowResult(7, data);
        }
    }

    /**
     * Throws on every call, so each path can be checked for how it reports a workflow exception.
     */
    public static class FailingWorkflow implements Workflow {
        public static FailingWorkflow get(Context context) {
            return new FailingWorkflow();
        }

        @Override
        public WorkflowResult call(Context context, Bundle args) {
            throw new IllegalStateException("broken");
        }
    }

    /**
     * Fails inside invokeServiceMethod with IllegalArgumentException, which the bound session is
     * expected to report as ERROR_OPCODE_BAD_ARGUMENTS.
     */
    public static class BadArgumentsWorkflow extends ServiceWorkflow {
        public static BadArgumentsWorkflow get(Context context) {
            return new BadArgumentsWorkflow(context);
        }

        BadArgumentsWorkflow(Context context) {
            super(context);
        }

        @Override
        protected WorkflowResult invokeServiceMethod(Context context, Bundle params) {
            throw new IllegalArgumentException("no such thing");
        }
    }

    @Test
    public void workflowsRunOffTheMainThreadAndReportTheirResults() throws Exception {
        // The callback writes these holders, and the test body reads them after the service runs.
        AtomicReference<Bundle> data = new AtomicReference<Bundle>();
        AtomicInteger code = new AtomicInteger();
        // Results are handed to a handler on the main looper, so they arrive only when that looper
        // processes them.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code.set(resultCode);
                data.set(resultData);
            }
        };
        Bundle args = new Bundle();
        args.putString("word", "hello");
        WorkflowService.startLocalWorkflow(app(), EchoWorkflow.class, args, receiver);
        // The service does not run until it is pumped here, so the assertions below depend on this
        // call.
        AndroidHost.runStartedServices();
        assertEquals(7, code.get());
        assertEquals("hello", data.get().getString("word"));

        // Reuses the same args and receiver, so code and data are overwritten and the assertions
        // see only this run.
        WorkflowService.startLocalWorkflow(app(), FailingWorkflow.class, args, receiver);
        AndroidHost.runStartedServices();
        assertEquals(WorkflowResult.FAIL, code.get());
        // The test expects the exception text ("broken") inside the error message stored under
        // DATA_BUNDLE_KEY_ERROR_MESSAGE.
        assertTrue(data.get().getString(WorkflowResult.DATA_BUNDLE_KEY_ERROR_MESSAGE).contains("broken"));

        // get() blocks until the background run ends. A thread name that differs from the main
        // looper's thread shows the workflow ran elsewhere.
        WorkflowResult result = new WorkflowTask(app()).execute(new EchoWorkflow(), args).get();
        assertNotEquals(Looper.getMainLooper().getThread().getName(), result.getResultData().getString("thread"));
        // On this path too, the exception is expected as a FAIL result rather than thrown out of
        // get().
        assertEquals(WorkflowResult.FAIL, new WorkflowTask(app()).execute(new FailingWorkflow(), args).get().getResultCode());

        // A bound service session hands a service workflow's error to the caller's response.
        AtomicInteger errorCode = new AtomicInteger();
        new BoundServiceWorkflowSession(app(), "test", BadArgumentsWorkflow.class, args, new IServiceResponse.Stub() {
            @Override
            public void onResult(Bundle resultBundle) {
            }

            @Override
            public void onError(int opCode, Bundle errorData) {
                errorCode.set(opCode);
            }
        }).invokeWorkflow();
        // Polls for up to 200 rounds of 10 ms, about two seconds, pumping services each round,
        // because the session delivers the error asynchronously. The loop ends as soon as
        // errorCode leaves its initial 0.
        for (int i = 0; i < 200 && errorCode.get() == 0; i++) {
            AndroidHost.runStartedServices();
            Thread.sleep(10);
        }
        assertEquals(ServiceTask.ERROR_OPCODE_BAD_ARGUMENTS, errorCode.get());

        // A known error code that a service sends without its bundle still fails the future.
        ServiceTask task = new CommandServiceTask(app()) {{ invokeService(new Intent(app(), WorkflowService.class)); }};
        // Takes the receiver the task put into the started intent, so the test can reply as the
        // service would.
        ResultReceiver taskReceiver = shadowOf(app()).getNextStartedService().getParcelableExtra(CommandServiceTask.REQUEST_EXTRA_KEY_RESULT_RECEIVER);
        // Sends only the opcode with a null bundle, to check that the task does not need error
        // data to finish.
        taskReceiver.send(ServiceTask.ERROR_OPCODE_INTERNAL_ERROR, null);
        // Idling the main looper delivers the reply, and isDone confirms the future completed.
        AndroidHost.idleMain();
        assertTrue(task.isDone());
    }
}
