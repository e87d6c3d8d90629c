/*
 * Callback with two hooks: onUpdate receives two ElementPath values, an int and a list of
 * constraints, and onEvent receives an event object with a ValueCallback.
 */
package app.model;

import java.util.List;

import value.ValueCallback;

public interface EventCallback {
    void onUpdate(ElementPath document, int updateEvent, List constraints, ElementPath model);
    void onEvent(Object event, ValueCallback eventPerformer);
}
