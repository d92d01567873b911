/*
 * Unchecked error thrown by SharedPreferencesModel.startEdit when an editor is already open; the
 * message includes the model's toString.
 */
package com.htc.cs.util.model.exception;

import com.htc.cs.util.model.Model;

/**
 * An edit session was started while another was in progress.
 */
public class EditSessionInProgressException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    public EditSessionInProgressException(Model model) {
        super("Edit session already in progress: " + model);
    }
}
