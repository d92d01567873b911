/*
 * Models added with addModel are kept in a CopyOnWriteArrayList, so a model can be added while a
 * reset or fetch is iterating; each loop sees the list as it was when the loop began.
 */
package com.htc.cs.util.model;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A model holding other models: fetching or resetting it does the same to them, in the order they
 * were added, before its own work.
 */
public abstract class BaseModelCollection extends BaseModel {

    private final List<Model> models = new CopyOnWriteArrayList<Model>();

    protected BaseModelCollection(Context context, String name) {
        super(context, name);
    }

    protected void addModel(Model model) {
        models.add(model);
    }

    @Override
    public void onReset(ResetType type, Bundle args) {
        for (Model model : models) {
            model.onReset(type, args);
        }
        // The children are reset before this collection's own flag is cleared.
        super.onReset(type, args);
    }

    @Override
    public void onFetch(ModelHandlerTask task, Bundle options) throws Exception {
        // Children fetch one after another on the fetch thread. The first exception stops the loop
        // and fails the whole fetch, leaving the later children unfetched.
        for (Model model : models) {
            model.onFetch(task, options);
        }
    }
}
