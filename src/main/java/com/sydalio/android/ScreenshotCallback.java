/*
 * A one-method callback that receives a single result of type T.
 */
package com.sydalio.android;

/**
 * Receives the result of an asynchronous SDK task: an upload's Boolean success, the loaded screen
 * tags, or nothing for a gesture.
 */
public interface ScreenshotCallback<T> {

    void execute(T result);
}
