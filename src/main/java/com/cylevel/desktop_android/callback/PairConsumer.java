/*
 * Receives a single KeyValue pair as the result of some step.
 */
package com.cylevel.desktop_android.callback;

import com.cylevel.desktop_android.model.KeyValue;

public interface PairConsumer {
    void accept(KeyValue result);
}
