/*
 * A Handler that holds its target only through a WeakReference and passes each message to
 * onMessage together with the target. Messages are dropped once the target has been
 * garbage-collected.
 */
package com.dortalor.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler{

    private WeakReference<T> target;

    protected WeakHandler(T target) {
        this.target = new WeakReference<T>(target);
    }

    protected abstract void onMessage(T target,Message msg);

    @Override
    public void handleMessage(Message msg) {
        T t = target.get();
        if(t == null){
            return;
        }
        onMessage(t, msg);
    }

}
