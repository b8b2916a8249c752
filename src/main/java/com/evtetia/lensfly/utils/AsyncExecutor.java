package com.evtetia.lensfly.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * 异步任务
 */
public class AsyncExecutor {

    /**
     * log tag
     */
    private static final String TAG = AsyncExecutor.class.getSimpleName();

    /**
     * Static, so one executor is shared by every instance; each constructor replaces it.
     */
    private static ExecutorService executor;

    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 默认使用CachedThreadPool
     */
    public AsyncExecutor() {
        this(null);
    }

    /**
     * Shuts down any previously shared {@link ExecutorService} and replaces it.
     *
     * @param _executor the {@link ExecutorService} to use, or null for a cached thread pool
     */
    public AsyncExecutor(ExecutorService _executor) {
        // Building a new instance calls shutdownNow on the shared executor, interrupting work
        // started through earlier instances.
        if (executor != null) {
            shutdown();
        }

        if (_executor == null) {
            executor = Executors.newCachedThreadPool();
        } else {
            executor = _executor;
        }
    }

    /**
     * Shuts down the shared {@link ExecutorService} and clears it.
     */
    public static synchronized void shutdown() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }

        // After this, execute() needs a new AsyncExecutor to be constructed first, since the field
        // stays null.
        executor = null;
    }

    /**
     * A unit of work: {@link #doInBackground()} runs on the executor, {@link #onPostExecute(Object)} is posted to
     * the main thread with its result. On cancellation {@link #onCancelled()} is called and
     * {@link #onPreExecute()} is posted to the main thread.
     */
    public static abstract class Worker<T> {
        protected abstract T doInBackground();

        protected void onPreExecute() {
            // noop
        }

        protected void onPostExecute(T result) {
            // noop
        }

        protected void onCancelled() {
            // noop
        }

    }

    /**
     * Returns the result unchanged so FutureTask.get() yields it too; onPostExecute runs later on
     * the main thread.
     */
    private <T> T postResult(final Worker<T> worker, final T result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                worker.onPostExecute(result);
            }
        });
        return result;
    }

    private void postPreExecute(final Worker worker) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                worker.onPreExecute();
            }
        });
    }

    /**
     * Executes the {@link Worker} on the shared {@link ExecutorService} using
     * {@link ExecutorService#execute(Runnable)}.
     *
     * @param worker
     *            the work to run
     * @return a {@link FutureTask} that represents the callable contained in the worker
     */
    public <T> FutureTask<T> execute(final Worker<T> worker) {
        Callable<T> callable = new Callable<T>() {
            @Override
            public T call() {
                // onPostExecute is posted only when doInBackground returns normally.
                return postResult(worker, worker.doInBackground());
            }
        };

        FutureTask<T> task = new FutureTask<T>(callable) {
            @Override
            protected void done() {
                // The task is already complete here, so get() does not block; it only reveals how
                // the task ended.
                try {
                    get();
                } catch (InterruptedException e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    // onCancelled runs on the thread that ended the task, not the main thread.
                    worker.onCancelled();
                    postPreExecute(worker);
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                    // Thrown out of FutureTask.run(), so the failure reaches the pool thread's
                    // uncaught-exception handler instead of staying inside the future.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    worker.onCancelled();
                    postPreExecute(worker);
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    e.printStackTrace();
                }
            };
        };

        executor.execute(task);

        return task;
    }
}
