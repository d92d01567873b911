package com.htc.cs.util.workflow;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This is a simple class for representing the result of a workflow.  It includes an
 * integer result code and a data bundle.  Constants {@link #OK} and {@link #FAIL} are
 * pre-defined return codes, but applications are free to use any other values as 
 * well (or they could simply use the data bundle).
 *
 */
public class WorkflowResult implements Parcelable {

    /**
     * Result code for a workflow that successfully completed.
     */
    public static final int OK = 0;

    /**
     * Result code for a workflow that failed for any reason.
     */
    public static final int FAIL = -1;

    /**
     * Data result key for an error message.
     */
    public static final String DATA_BUNDLE_KEY_ERROR_MESSAGE = "errorMessage";

    /**
     * Data result key for the class name throwable raised.
     */
    public static final String DATA_BUNDLE_KEY_ERROR_THROWABLE_CLASS_NAME = "errorThrowableClassName";

    /**
     * The result for a workflow that completed with no specific data result (i.e. 
     * the data bundle used in {@link #getResultData()} will be empty).  This can also
     * be used as a default in cases where the workflow did not explicitly report a value.
     */
    public static final WorkflowResult EMPTY = new WorkflowResult(OK, null);

    /**
     * Parcelable requires this creator for unparcelling, for example when a result travels inside
     * an Intent or Bundle.
     */
    public static final Creator<WorkflowResult> CREATOR = new Creator<WorkflowResult>() {

        @Override
        public WorkflowResult createFromParcel(Parcel source) {
            return new WorkflowResult(source);
        }

        @Override
        public WorkflowResult[] newArray(int size) {
            return new WorkflowResult[size];
        }
    };

    private int resultCode;

    private Bundle resultData;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Create a workflow result having the given code and data.
     * 
     * @param resultCode The result code.
     * @param resultData The result data.  If null, this will be replaced with an 
     *                   empty bundle.
     */
    public WorkflowResult(int resultCode, Bundle resultData) {
        this.resultCode = resultCode;
        // A null bundle is replaced by the shared Bundle.EMPTY, so getResultData never returns
        // null. Every result built without data holds that same instance, so callers should not
        // write into it.
        this.resultData = (resultData == null) ? Bundle.EMPTY : resultData;
    }

    /**
     * Construct a {@link WorkflowResult} from this {@link Throwable}.  This result will
     * have result code {@link #FAIL} and a data bundle with
     * {@link #DATA_BUNDLE_KEY_ERROR_THROWABLE_CLASS_NAME} and {@link #DATA_BUNDLE_KEY_ERROR_MESSAGE}.
     * 
     * @param th The throwable to encapsulate.
     * @return A {@link WorkflowResult} that represents this throwable.
     */
    public static WorkflowResult buildWorkflowResultFromThrowable(Throwable th) {
        Bundle errorData = new Bundle();
        // This records the class of the outer throwable, not of its cause.
        errorData.putString(DATA_BUNDLE_KEY_ERROR_THROWABLE_CLASS_NAME, th.getClass().getName());
        errorData.putString(DATA_BUNDLE_KEY_ERROR_MESSAGE, buildErrorMessage(th));
        return new WorkflowResult(WorkflowResult.FAIL, errorData);
    }

    /**
     * The message names the throwable's class and falls back to toString() when getMessage() is
     * null. Only the direct cause is included, not deeper ones. For example, an
     * IOException("disk") whose cause has a null message gives "java.io.IOException:
     * message=[disk] cause=[<cause.toString()>]".
     */
    private static String buildErrorMessage(Throwable th) {
        Throwable cause = th.getCause();
        String errorMessage = null;
        if (cause != null) {
            errorMessage = String.format("%s: message=[%s] cause=[%s]", th.getClass().getName(),
                    (th.getMessage() == null) ? th.toString() : th.getMessage(), (cause
                            .getMessage() == null) ? cause.toString() : cause.getMessage());
        } else {
            errorMessage = String.format("%s: message=[%s]", th.getClass().getName(),
                    (th.getMessage() == null) ? th.toString() : th.getMessage());
        }
        return errorMessage;
    }

    /**
     * @return The result code for this workflow.  This is normally {@link #OK} if the 
     *         workflow completed successfully, or {@link #FAIL} if the workflow 
     *         failed for some reason, but can take on any values that the underlying
     *         workflow is attempting to convey.
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * @return The result data for this workflow.  It is safe to invoke methods on this 
     *         bundle without checking for null (i.e. for an unset value, invoking 
     *         resultData.getString(key) will return a null string, but will not result
     *         in a null pointer exception).
     */
    public Bundle getResultData() {
        return resultData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (code, then bundle) must match the reads in the Parcel constructor;
        // reordering one side corrupts both fields.
        dest.writeInt(resultCode);
        dest.writeBundle(resultData);
    }

    private WorkflowResult(Parcel source) {
        // The reads mirror writeToParcel: the int code first, then the bundle.
        resultCode = source.readInt();
        resultData = source.readBundle();
    }

}
