/*
 * Unchecked error thrown when a SharedPreferencesModel write or save finds no open editor; the
 * message names the model.
 */
package com.htc.cs.util.model.exception;

import com.htc.cs.util.model.Model;

/**
 * A model was changed without an edit session in progress.
 */
public class NoEditSessionException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    public NoEditSessionException(Model model) {
        super("No edit session in progress: " + model);
    }
}
