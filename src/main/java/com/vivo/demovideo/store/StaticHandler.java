package com.vivo.demovideo.store;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Handler bound to a looper that holds its owner (a screen, service or context) only weakly, so a
 * queued message does not keep the owner alive. Subclasses handle their messages themselves.
 */
public class StaticHandler<T> extends Handler {
    protected final WeakReference<T> owner;

    public StaticHandler(T owner, Looper looper) {
        super(looper);
        this.owner = new WeakReference<>(owner);
    }
}
