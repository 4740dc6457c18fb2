/*
 * Runs a looper thread that executes posted Runnables one at a time, in the order they were
 * posted. The creator passes a lock object, starts the thread and waits on that object until
 * isReady returns true. A post made before the handler exists is dropped, with an error logged.
 */
package com.ey.performance.android.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

/**
 * A worker thread for MuPdf class
 * 
 */
public class MuPdfWorkerThread extends Thread {
    private Handler      _handler   = null;
    private boolean      _ready     = false;
    private Object       _readySignal = null;

    public MuPdfWorkerThread(final Object readyEvent) {
        _readySignal = readyEvent;
    }

    public synchronized boolean isReady() {
        return _ready;
    }

    public synchronized void post(final Runnable runnable) {
        if (_handler == null) {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        }
        else {
            final Message msg = _handler.obtainMessage();
            // 0 marks a message whose obj is a Runnable to run
            msg.what = 0;
            msg.obj = runnable;
            _handler.sendMessage(msg);
        }
    }

    @Override
    public void run() {
        setName("MuPdfWorkerThread");
        Looper.prepare();
        // The handler is created after Looper.prepare so that it binds to this thread's looper,
        // not the caller's.
        _handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case 0:
                        final Runnable runnable = (Runnable) msg.obj;
                        // The Runnable runs on this thread and its exceptions are not caught here.
                        runnable.run();
                        break;
                    default:
                        break;
                }
            }
        };
        _ready = true;
        synchronized (_readySignal) {
            // notify must be called while holding the signal's lock; the waiter rechecks isReady
            // in its loop.
            _readySignal.notify();
        }
        // loop blocks for the rest of the thread's life, handling each queued message in turn.
        Looper.loop();
    }

}
