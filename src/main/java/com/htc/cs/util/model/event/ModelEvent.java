/*
 * Carries the model that posted the event, so bus subscribers can tell sources apart; toString
 * prints the runtime class name together with the source.
 */
package com.htc.cs.util.model.event;

import com.htc.cs.util.model.Model;

/**
 * An event a model posts on the model bus.
 */
public class ModelEvent {

    protected Model source;

    public ModelEvent(Model source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return String.format("<%s: source=%s>", getClass().getSimpleName(), source);
    }
}
