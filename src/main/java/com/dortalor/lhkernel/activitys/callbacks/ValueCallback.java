/*
 * Callback interface that receives one int each time a watched value changes.
 */
package com.dortalor.lhkernel.activitys.callbacks;

public interface ValueCallback {

    void onValueChanged(int value);
}
