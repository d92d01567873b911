/*
 * Locates the frames that called into a given class by scanning a throwable's stack trace.
 */
package com.htc.cs.slf4j;

import java.util.Arrays;

/**
 * Finds the callers of a class in a stack trace.
 */
public class CallerData {

    private CallerData() {}

    /**
     * Returns the frames that follow the last run of frames of the class {@code fqcn} among the
     * first {@code maxDepth} frames of the given throwable, or an empty array when none of them
     * is of that class.
     */
    public static StackTraceElement[] extract(Throwable t, String fqcn, int maxDepth) {
        StackTraceElement[] steArray = t.getStackTrace();
        int depth = Math.min(steArray.length, maxDepth);
        int found = -1;
        // Scanning stops at the first frame of another class after a match, so only the first
        // contiguous run of fqcn frames counts; e.g. frames [X, L, L, A, L] with fqcn L and
        // maxDepth 5 set found to 2 and return [A, L].
        for (int i = 0; i < depth; i++) {
            if (fqcn.equals(steArray[i].getClassName())) {
                found = i;
            } else if (found >= 0) {
                break;
            }
        }
        if (found < 0) {
            return new StackTraceElement[0];
        }
        // The copy runs to the full length of the trace; maxDepth bounds only the search.
        return Arrays.copyOfRange(steArray, found + 1, steArray.length);
    }
}
