/*
 * Fetches images through a shared TileCache on a pool of worker threads and reports each result to
 * an ImageListener. enqueue puts requests into a shared list guarded by its own monitor, with
 * index-0 requests at the front, and wakes waiting workers with notifyAll. The two high-priority
 * workers only take a head request of index 0, so other work never occupies them. A supervisor
 * thread resizes the pool every two seconds to match the network quality value. removeRequest
 * either drops a queued request or stamps its url so that an in-flight result is discarded, and
 * cancel stops every thread and reports to the FinishListener.
 */
package de.syrero.rain.wear;

import android.content.Context;
import android.util.Log;

import de.syrero.rain.core.util.TileCache;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads images in parallel to reduce loading times. Supervises the pool of running
 * {@link Thread}s, whose number follows the network quality, and receives image requests that it
 * puts into a queue; requests for index 0 go to the front of the queue. Two threads only take
 * requests for index 0, the remaining threads take any request.
 */
public class ImageLoader {

    /**
     * Callbacks run on the LoadThread that served the request; name is the loader name given to
     * the constructor.
     */
    public interface ImageListener {

        /**
         * Called when fetchBytes returned without an exception and no later removeRequest stamp
         * for urlS applies; entry is whatever fetchBytes returned.
         */
        void onLoaded(String name, String urlS,
                TileCache.ByteEntry entry);

        /**
         * Called after an IOException or any other exception from URL parsing or fetching, unless
         * a stop stamp drops the result.
         */
        void onError(String name, String urlS);

        /**
         * Called only when an OutOfMemoryError appears in the cause chain of a non-IO exception;
         * onError still follows for the same request.
         */
        void onOutOfMemory(String name);

    }

    public interface FinishListener {

        /**
         * Called from the finally block of cancel, so it runs even if stopping the threads throws;
         * startIds is the list filled by addStartId.
         */
        void onFinished(final String name,
                final ArrayList<Integer> startIds);

    }

    static class ImageRequest {

        String url;

        public ImageRequest(String url, int realZoom, int index, boolean fresh, boolean hd, long time) {
            this.url = url;
            this.realZoom = realZoom;
            this.index = index;
            this.fresh = fresh;
            this.hd = hd;

            // time is the creation time in milliseconds; it is compared with a removeRequest stamp
            // to decide whether a finished result is stale.
            this.time = time;
        }

        long time;
        int realZoom;
        int index;
        boolean fresh, hd;

        @Override
        public boolean equals(Object other) {
            if (other == null || !(other instanceof ImageRequest))
                return false;

            ImageRequest request = (ImageRequest) other;
            return url.equals(request.url);
        }

    }

    class LoadThread extends Thread {

        /**
         * Both values are below the normal thread priority, and the high-priority workers sit one
         * step above the rest.
         */
        public LoadThread(int num, boolean highPriority) {
            super("LoadImage$LoadThread" + num);
            this.highPriority = highPriority;
            if (highPriority)
                setPriority(3);
            else
                setPriority(2);
        }

        /**
         * The platform interrupt flag is cleared when wait throws InterruptedException, or by code
         * that swallows it. This flag stays set, so isInterrupted keeps reporting the stop.
         */
        private boolean interruptRequested = false;

        @Override
        public void interrupt() {
            super.interrupt();

            interruptRequested = true;
        }

        @Override
        public boolean isInterrupted() {
            return interruptRequested || super.isInterrupted();
        }

        boolean highPriority = false;

        @Override
        public void run() {
            try {
                TileCache imageSource = getImageSource();

                // A worker stopped by the supervisor while fetching finishes and reports that
                // request, then leaves here.
                while (!isInterrupted()) {
                    ImageRequest request;

                    synchronized (queue) {
                        try {
                            // Every index-0 request is inserted at position 0, so a head with
                            // another index means no index-0 request is waiting. Example: with a
                            // queue of [index 3, index 5], workers 0 and 1 keep waiting while
                            // workers 2 and 3 take the requests.
                            while (queue.size() == 0 || (highPriority && queue.get(0).index != 0)) {
                                try {
                                    // The two-second timeout lets a waiting worker see done after
                                    // cancel even if no notify arrives.
                                    queue.wait(2000L);
                                } catch (InterruptedException e) {
                                    return;
                                }

                                if (done) {
                                    return;
                                }
                            }
                            request = queue.remove(0);
                        } finally {
                            // Wakes the other waiters so they recheck the new head, which may now
                            // be an index-0 request that a high-priority worker can take.
                            queue.notifyAll();
                        }
                    }

                    TileCache.ByteEntry entry = null;
                    boolean error = true;

                    try {
                        URL url = new URL(request.url);

                        entry = imageSource.fetchBytes(url,
                                request.realZoom,
                                request.index, request.fresh, request.hd);
                        // A thread stopped during the fetch by cancel leaves without reporting;
                        // its timestamp entry, if any, is kept. One stopped by the supervisor to
                        // shrink the pool still reports, or its request would be lost.
                        if (isInterrupted() && cancelled) {
                            return;
                        }
                        error = false;
                    } catch (IOException e) {
                        // reported through onError below
                    } catch (Exception e) {
                        // Walks the cause chain starting from the first cause; an OutOfMemoryError
                        // found there triggers one onOutOfMemory call.
                        Throwable cause = e;
                        while ((cause = cause.getCause()) != null)
                            if (cause != null && cause instanceof OutOfMemoryError) {
                                listener.onOutOfMemory(name);
                                break;
                            }

                        Log.w("RainAlarm", request.url, e);
                    }

                    boolean drop = false;
                    synchronized (timestamps) {
                        // The stamp is removed whatever its age, so it affects at most one
                        // finished request for that url. Example: a request created at 1000 ms and
                        // a removeRequest stamp at 1500 ms give 1500 > 1000, so the result is
                        // dropped; a request created at 2000 ms would be delivered.
                        Long time = timestamps.remove(request.url);
                        if (time != null && time > request.time) {
                            drop = true;
                        }
                    }

                    if (drop) {
                        // loading was stopped after this request was made
                    } else if (error) {
                        listener.onError(name, request.url);
                    } else {
                        listener.onLoaded(name, request.url, entry);
                    }
                }
            } finally {
                // Runs on every exit path, so the thread list stays in step with the live threads.
                synchronized (threads) {
                    threads.remove(this);
                }
            }
        }

    }

    private Context context;
    private String name;

    TileCache imageSource;
    /**
     * Guarded by its own monitor; holds each worker from its start until its run method exits.
     */
    ArrayList<LoadThread> threads = new ArrayList<LoadThread>(8);

    /**
     * Guarded by its own monitor, which also serves as the wait/notify point between enqueue and
     * the workers.
     */
    ArrayList<ImageRequest> queue = new ArrayList<ImageRequest>(16);
    // urls whose loading was stopped while already in progress, with the time
    // of the stop request; results of older requests for them are dropped
    HashMap<String, Long> timestamps = new HashMap<String, Long>();
    ImageListener listener = null;
    FinishListener finishListener = null;
    /**
     * Filled by addStartId without locking, then handed to the FinishListener by cancel.
     */
    private ArrayList<Integer> startIds = new ArrayList<Integer>(1);

    /**
     * Set by cancel; a worker that sees it after an interrupted fetch leaves without any callback.
     */
    boolean cancelled = false;

    /**
     * Set at the end of cancel; waiting workers return when they see it after a wait.
     */
    boolean done = false;

    Thread supervisor = new Thread("LoadImage$Supervisor") {

        // Plays the same role as interruptRequested in LoadThread, so an interrupt swallowed
        // during the sleep still ends the loop.
        private boolean stopRequested = false;

        @Override
        public void interrupt() {
            super.interrupt();

            stopRequested = true;
        }

        @Override
        public boolean isInterrupted() {
            return stopRequested || super.isInterrupted();
        }

        @Override
        public void run() {
            while (!this.isInterrupted()) {
                int quality = TileCache.getNetworkQuality(context);
                int running;
                synchronized (threads) {
                    running = threads.size();
                }

                // Example: quality 6 with 4 running starts 2 workers, while quality 3 with 5
                // running asks for 2 stops.
                int target = quality - running;

                synchronized (threads) {
                    if (target > 0) {
                        for (int i = 0; i < target; i++) {
                            // New workers are numbered by the current list size and are never high
                            // priority, so the pool never gains more index-0-only workers.
                            LoadThread thread = new LoadThread(threads.size(), false);
                            threads.add(thread);
                            thread.start();
                        }
                    } else if (target < 0) {
                        int toStop = -target;
                        // go through it from last to first
                        for (int i = threads.size() - 1; i >= 0 && toStop > 0; i--) {
                            LoadThread thread = threads.get(i);
                            // don't stop the high priority threads
                            if (thread.highPriority)
                                continue;

                            // An exited worker does not count toward toStop. A worker that is
                            // already interrupted does count, so a repeated pass stops no extra
                            // workers while one is still finishing its fetch.
                            if (thread.isAlive()) {
                                toStop--;

                                // don't interrupt twice
                                if (!thread.isInterrupted())
                                    thread.interrupt();
                            }
                        }
                    }
                }

                try {
                    // The pool is resized at most once every two seconds.
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

    };

    /**
     * Starts two high-priority and two normal workers before the supervisor, so the pool starts at
     * four whatever the network quality.
     */
    public ImageLoader(Context context, String name, ImageListener listener,
            FinishListener finishListener) {
        this.context = context;
        this.name = name;

        this.listener = listener;
        this.finishListener = finishListener;

        LoadThread thread0 = new LoadThread(0, true);
        threads.add(thread0);
        thread0.start();

        LoadThread thread1 = new LoadThread(1, true);
        threads.add(thread1);
        thread1.start();

        LoadThread thread2 = new LoadThread(2, false);
        threads.add(thread2);
        thread2.start();

        LoadThread thread3 = new LoadThread(3, false);
        threads.add(thread3);
        thread3.start();

        supervisor.setPriority(2);
        supervisor.start();
    }

    /**
     * cancelled is set before the interrupts, so a worker whose fetch ends afterwards sees both
     * and exits without a callback; the cleared queue leaves nothing for the other workers.
     */
    public void cancel() {
        try {
            synchronized (queue) {
                cancelled = true;
            }
            synchronized (queue) {
                queue.clear();
            }
            supervisor.interrupt();
            synchronized (threads) {
                for (LoadThread thread : threads) {
                    thread.interrupt();
                }
            }
        } finally {
            synchronized (queue) {
                // Set under the queue monitor, the same lock the workers hold when they check
                // done.
                done = true;
            }

            finishListener.onFinished(name, startIds);
        }
    }

    public void addStartId(int startId) {
        this.startIds.add(Integer.valueOf(startId));
    }

    /**
     * Only the first queued match is removed. If none is queued, the request may already be in
     * progress, so the current time is stamped for the worker to compare with the request's
     * creation time.
     */
    public void removeRequest(String urlS) {
        boolean removed = false;
        synchronized (queue) {
            for (int i = 0; i < queue.size() && !removed; i++) {
                ImageRequest request = queue.get(i);
                if (request.url.equals(urlS)) {
                    removed = true;

                    queue.remove(i);
                }
            }
        }

        if (!removed) {
            synchronized (timestamps) {
                timestamps.put(urlS, Long.valueOf(System.currentTimeMillis()));
            }
        }
    }

    /**
     * Index-0 requests go to the head, so the newest of them is served first, while all other
     * requests are served in arrival order.
     */
    public void enqueue(String urlS, int realZoom, int index, boolean fresh,
            boolean hd) {
        synchronized (queue) {
            // ordered addition in front of the queue or to the end
            if (index == 0)
                queue.add(0, new ImageRequest(urlS, realZoom, index, fresh, hd, System.currentTimeMillis()));
            else
                queue.add(new ImageRequest(urlS, realZoom, index, fresh, hd, System.currentTimeMillis()));

            // release thread waiting for requests
            queue.notifyAll();
        }
    }

    /**
     * Returns false as soon as cancel has set either flag.
     */
    public boolean isActive() {
        return !cancelled && !done;
    }

    Object cacheLock = new Object();

    /**
     * Created lazily under cacheLock, so workers that start together share one instance.
     */
    TileCache getImageSource() {
        synchronized (cacheLock) {
            if (imageSource == null)
                imageSource = TileCache.getInstance(context);
            return imageSource;
        }
    }

}
