package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Looper thread. Work posted before run() creates the handler is kept in pending and replayed in
 * order, so callers may post right after construction.
 */
public class DispatchQueue extends Thread {

    /**
     * Each instance takes the next value of a static counter at construction.
     */
    public final int index = indexPointer++;

    /** Runnable queue waiting for the Handle object to be created. */
    private static final int PENDING_RUNNABLE = 0;
    /** Runnable queue waiting for the Handle object to be created. */
    private static final int PENDING_FRONT_RUNNABLE = 1;
    /** Message queue waiting for the Handle object to be created. */
    private static final int PENDING_MESSAGE = 2;

    /**
     * Sentinel value: run() only calls setThreadPriority when a different priority was passed.
     */
    private static final int THREAD_PRIORITY_DEFAULT = -1000;

    private static int indexPointer;

    private static class Pending {
        final int type;
        final Runnable runnable;
        final Message message;
        final long uptime;

        Pending(int type, Runnable runnable, Message message, long uptime) {
            this.type = type;
            this.runnable = runnable;
            this.message = message;
            this.uptime = uptime;
        }
    }

    /**
     * Lock object for synchronized access to {@link #handler} and {@link #pending}.
     * Until {@link #handler} is initialized, pending task have to be stashed to {@link #pending}.
     * In other words, when {@link #handler} is not null, you don't have to apply for the lock.
     */
    private final Object lock = new Object();
    /** Handler of this thread's looper; null until the thread has started. */
    private volatile Handler handler;
    /** Pending list for non-initialized handler */
    private ArrayList<Pending> pending = new ArrayList<>();
    /** True: quitting was requested before the handler was created. */
    private boolean quitRequested;
    /** Latch until the initialization of {@link #handler} is complete. */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /** The priority given to the thread. */
    private final int threadPriority;

    private volatile long lastTaskTime;

    public DispatchQueue(String threadName) {
        this(threadName, true, THREAD_PRIORITY_DEFAULT);
    }

    public DispatchQueue(String threadName, boolean start) {
        this(threadName, start, THREAD_PRIORITY_DEFAULT);
    }

    public DispatchQueue(String threadName, boolean start, int threadPriority) {
        super();
        this.threadPriority = threadPriority;
        setName(threadName);
        if (start)
            start();
    }

    public boolean postRunnable(Runnable runnable) {
        // Only this form records lastTaskTime; delayed posts leave it unchanged.
        lastTaskTime = SystemClock.elapsedRealtime();
        return postRunnable(runnable, 0);
    }
    public boolean postRunnable(Runnable runnable, long delay) {
        if (handler != null) {
            if (delay <= 0) {
                return handler.post(runnable);
            } else {
                return handler.postDelayed(runnable, delay);
            }
        }

        // The due time is fixed now, so a stashed delayed task keeps its deadline counted from
        // this call, not from handler creation. A negative delay counts as zero.
        long uptime = SystemClock.uptimeMillis() + Math.max(0, delay);
        synchronized (lock) {
            if (pending != null) {
                // The handler is not initialized yet.
                // In order to preserve the order of task,
                // all tasks are held until the creation of the handler is completed.
                pending.add(new Pending(PENDING_RUNNABLE, runnable, null, uptime));
                return true;
            }
        }

        // Reached only once run() has cleared pending and set handler under the same lock, so
        // handler is non-null here.
        return handler.postAtTime(runnable, uptime);
    }

    public boolean postToFrontRunnable(Runnable runnable) {
        if (handler != null) {
            return handler.postAtFrontOfQueue(runnable);
        }
        synchronized (lock) {
            if (pending != null) {
                // The handler is not initialized yet.
                // In order to preserve the order of task,
                // all tasks are held until the creation of the handler is completed.
                pending.add(new Pending(PENDING_FRONT_RUNNABLE, runnable, null, 0));
                return true;
            }
        }

        return handler.postAtFrontOfQueue(runnable);
    }

    public void sendMessage(Message msg, int delay) {
        if (handler != null) {
            handler.sendMessageDelayed(msg, Math.max(0, delay));
            return;
        }

        long uptime = SystemClock.uptimeMillis() + Math.max(0, delay);
        synchronized (lock) {
            if (pending != null) {
                // The handler is not initialized yet.
                // In order to preserve the order of task,
                // all tasks are held until the creation of the handler is completed.
                pending.add(new Pending(PENDING_MESSAGE, null, msg, uptime));
                return;
            }
        }

        handler.sendMessageAtTime(msg, uptime);
    }

    public void cancelRunnable(Runnable runnable) {
        if (handler != null) {
            handler.removeCallbacks(runnable);
            return;
        }

        synchronized (lock) {
            if (pending != null) {
                // The handler is not initialized yet.
                // In order to preserve the order of task,
                // all tasks are held until the creation of the handler is completed.
                // Therefore, you have to search for the tasks to be deleted from the pending list.
                for (int i = pending.size() - 1; i >= 0; --i) {
                    // Matches by reference and walks backward, so removing an entry does not skip
                    // the next one.
                    if (pending.get(i).runnable == runnable) {
                        pending.remove(i);
                    }
                }
                return;
            }
        }

        handler.removeCallbacks(runnable);
    }

    public void cancelRunnables(Runnable[] runnables) {
        for (int i = 0; i < runnables.length; i++) {
            cancelRunnable(runnables[i]);
        }
    }

    public void cleanupQueue() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            return;
        }

        synchronized (lock) {
            if (pending != null) {
                // The handler is not initialized yet.
                // In order to preserve the order of task,
                // all tasks are held until the creation of the handler is completed.
                pending.clear();
                return;
            }
        }

        handler.removeCallbacksAndMessages(null);
    }

    public long getLastTaskTime() {
        return lastTaskTime;
    }

    public void recycle() {
        if (handler != null) {
            // Looper.quit drops messages that have not been delivered yet.
            handler.getLooper().quit();
            return;
        }
        synchronized (lock) {
            if (pending != null) {
                // The handler is not initialized yet.
                // The looper is quit as soon as the thread has created it.
                quitRequested = true;
                return;
            }
        }

        handler.getLooper().quit();
    }

    public boolean isReady() {
        return handler != null;
    }

    /**
     * Wait until the handler creation is completed.
     *
     * @return the handler to which task is delegated.
     */
    public Handler getHandlerSync() {
        try {
            // If the wait is interrupted, the error is logged and the returned handler may still
            // be null.
            readyLatch.await();
        } catch (Exception e) {
            FileLog.e(e, false);
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();

        // Returning true means Handler never runs its own handleMessage; messages go only to this
        // class's handleMessage.
        Handler h = new Handler(Looper.myLooper(), (msg) -> {
            handleMessage(msg);
            return true;
        });

        // Hand the pending tasks over to the handler under the lock.
        boolean quitRequested;
        // A poster either appends before this block or blocks on the lock and then finds pending
        // null. No task can be stashed after the replay and lost.
        synchronized (lock) {
            for (int i = 0; i < pending.size(); ++i) {
                Pending item = pending.get(i);
                if (item.type == PENDING_RUNNABLE) {
                    h.postAtTime(item.runnable, item.uptime);
                } else if (item.type == PENDING_FRONT_RUNNABLE) {
                    // Each front post jumps ahead of everything queued so far. Several stashed
                    // front runnables therefore run in reverse order, and all of them run before
                    // any due regular task.
                    h.postAtFrontOfQueue(item.runnable);
                } else {
                    h.sendMessageAtTime(item.message, item.uptime);
                }
            }
            pending = null;
            // Copied under the lock because recycle() writes the field while holding it.
            quitRequested = this.quitRequested;
            handler = h;
        }
        readyLatch.countDown();

        // Quitting after the replay discards the replayed work, and loop() returns right away.
        if (quitRequested) {
            Looper.myLooper().quit();
        }

        if (threadPriority != THREAD_PRIORITY_DEFAULT) {
            android.os.Process.setThreadPriority(threadPriority);
        }

        Looper.loop();
    }

    /**
     * Override hook for messages sent through sendMessage. The default ignores them.
     */
    public void handleMessage(Message inputMessage) {

    }
}
