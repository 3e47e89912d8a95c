/*
 * Inflates layout resources on one shared background thread and hands each resulting view to a
 * listener on the thread that created the inflater instance. inflate takes a pooled request, fills
 * it and queues it. The background thread inflates it with that instance's own inflater and sends
 * it back as a message to that instance's handler. The handler retries inflation on its own thread
 * if no view came back, calls the listener and returns the request to the pool.
 */
package com.cydario.calendar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pools;

import java.util.concurrent.ArrayBlockingQueue;

public final class AsyncLayoutInflater {
    private static final boolean log = false;
    private static final String TAG = "Calendar";

    /**
     * Carries one job between threads; releaseRequest clears every field before the object goes
     * back to the pool.
     */
    private static class InflateRequest {
        public AsyncLayoutInflater asyncInflater;
        public int resource;
        public ViewGroup root;
        public View view;
        public OnInflateFinishedListener callback;
    }

    private static class InflateThread extends Thread {
        /**
         * One thread serves every AsyncLayoutInflater; it starts when InflateThread is first
         * initialized, which happens on the first constructor call through getInstance.
         */
        private static final InflateThread instance = new InflateThread();

        static {
            instance.start();
        }

        public static InflateThread getInstance() {
            return instance;
        }

        /**
         * Holds at most 3000 pending requests; enqueue blocks the caller while the queue is full.
         */
        private final ArrayBlockingQueue<InflateRequest> queue = new ArrayBlockingQueue<>(3000);
        private final Pools.SynchronizedPool<InflateRequest> requestPool = new Pools.SynchronizedPool<>(3000);

        private InflateThread() {
        }

        @Override
        public void run() {
            // Loops for the life of the process; an interrupt while waiting just resumes waiting.
            while(true) {
                InflateRequest request;
                try {
                    request = queue.take();
                }
                catch (InterruptedException error) {
                    continue;
                }
                try {
                    // attachToRoot is false, so root supplies only layout parameters; a failure
                    // leaves view null for the handler to retry.
                    request.view = request.asyncInflater.inflater.inflate(request.resource, request
                            .root, false);
                }
                catch(Exception | Error error) {
                    // do nothing
                }
                // Sent even when inflation failed, so every queued request reaches the handler and
                // is released there.
                Message.obtain(request.asyncInflater.handler, 0, request).sendToTarget();
            }
        }

        /**
         * Reuses a pooled request when one is free and otherwise allocates; the pool keeps at most
         * 3000 released objects.
         */
        public InflateRequest obtainRequest() {
            InflateRequest request = requestPool.acquire();
            if(request == null) {
                request = new InflateRequest();
            }
            return request;
        }

        public void releaseRequest(InflateRequest request) {
            request.asyncInflater = null;
            request.resource = 0;
            request.root = null;
            request.view = null;
            request.callback = null;
            requestPool.release(request);
        }

        public void enqueue(InflateRequest request) {
            // If interrupted while waiting for space, the request is not queued, so its callback
            // never runs and it is not returned to the pool.
            try {
                queue.put(request);
            }
            catch (InterruptedException error) {
                // do nothing
            }
        }
    }

    public interface OnInflateFinishedListener {
        void onInflateFinished(View view, int resid, ViewGroup parent);
    }

    private final LayoutInflater inflater;
    private final Handler handler;
    private final InflateThread inflateThread;

    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            InflateRequest request = (InflateRequest) msg.obj;
            // A null view means the background inflation threw; the retry here runs on the
            // handler's thread, and if it also fails the listener receives null.
            if(request.view == null) {
                try {
                    request.view = request.asyncInflater.inflater.inflate(request.resource,
                            request.root, false);
                }
                catch(Exception | Error error) {
                    // do nothing
                }
            }
            if(request.callback != null) {
                request.callback.onInflateFinished(request.view, request.resource, request.root);
            }
            // The request is cleared and pooled right after the callback, so a listener must keep
            // only the view, id and parent it was passed.
            inflateThread.releaseRequest(request);
            return true;
        }
    };

    public AsyncLayoutInflater(Context context) {
        // Each instance has its own SimpleLayoutInflater, which the background thread calls
        // directly.
        inflater = new SimpleLayoutInflater(context);
        inflateThread = InflateThread.getInstance();
        // Messages from the background thread are handled on the looper of the thread that runs
        // this constructor.
        handler = new Handler(Looper.myLooper(), handlerCallback);
    }

    public void inflate(int resid, ViewGroup parent, OnInflateFinishedListener callback) {
        InflateRequest request = inflateThread.obtainRequest();
        request.asyncInflater = this;
        request.resource = resid;
        request.root = parent;
        request.view = null;
        request.callback = callback;
        inflateThread.enqueue(request);
    }

    private static class SimpleLayoutInflater extends LayoutInflater {
        private static final String[] prefixes = {
            "android.widget.",
            "android.webkit.",
            "android.app."
        };

        public SimpleLayoutInflater(Context context) {
            super(context);
        }

        public LayoutInflater cloneInContext(Context newContext) {
            return new SimpleLayoutInflater(newContext);
        }

        /**
         * Resolves bare tag names by trying each prefix in order. For example, "WebView" fails as
         * android.widget.WebView and succeeds as android.webkit.WebView. A name matching none
         * falls back to the superclass, whose default tries the android.view package.
         */
        public View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
            for(String prefix : prefixes) {
                try {
                    View view = createView(name, prefix, attrs);

                    if(view != null) {
                        return view;
                    }
                }
                catch(ClassNotFoundException error) {
                    // do nothing
                }
            }
            return super.onCreateView(name, attrs);
        }
    }
}
