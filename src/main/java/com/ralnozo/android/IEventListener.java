/*
 * Callback that takes an event by string name, such as "onResume".
 */
package com.ralnozo.android;

public interface IEventListener {
    public void onEvent(String event);
}
