/*
 * Tests AsyncExecutor's worker life cycle. doInBackground runs on a pool thread; its result is
 * returned through the FutureTask and handed to onPostExecute by a post to the main looper.
 * Cancelling calls onCancelled at once and posts onPreExecute, which runs when the main looper
 * idles. A failure in doInBackground is wrapped and rethrown on the pool thread, and no callback
 * runs.
 */
package com.evtetia.lensfly.utils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.*;
import java.util.concurrent.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncExecutorTest {
    /**
     * Workers add from pool threads while the test thread reads, so every access goes through one
     * lock.
     */
    private final List<Object> calls = Collections.synchronizedList(new ArrayList<>());

    private class Recorder extends AsyncExecutor.Worker<String> {
        /**
         * The thread itself is recorded so the test can check that it is not the main thread.
         */
        protected String doInBackground() { calls.add(Thread.currentThread()); return "done"; }
        /**
         * The appended boolean shows where the callback ran, so "donetrue" means the result was
         * delivered on the main looper.
         */
        protected void onPostExecute(String r) { calls.add(r + (Looper.myLooper() == Looper.getMainLooper())); }
        protected void onCancelled() { calls.add("cancelled"); }
        protected void onPreExecute() { calls.add("pre"); }
    }

    @After
    public void tearDown() { AsyncExecutor.shutdown(); }

    @Test
    public void runsInBackgroundAndPostsResultToMainLooper() throws Exception {
        // get waits up to five seconds for doInBackground, whose value the FutureTask returns
        // directly.
        assertEquals("done", new AsyncExecutor().execute(new Recorder()).get(5, SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), calls.get(0));
        // Only the background call is recorded, because the post to the paused main looper has not
        // run yet.
        assertEquals(1, calls.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("donetrue", calls.get(1));
    }

    @Test
    public void cancelCallsOnCancelledAndPostsPreExecute() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        FutureTask<String> task = new AsyncExecutor().execute(new Recorder() {
            protected String doInBackground() {
                started.countDown();
                // The latch is never counted down, so only the interrupt from cancel(true) ends
                // the wait.
                try { new CountDownLatch(1).await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
                return "late";
            }
        });
        assertTrue(started.await(5, SECONDS));
        assertTrue(task.cancel(true));
        // onCancelled is recorded before the main looper runs anything, so cancel calls it on the
        // cancelling thread.
        assertEquals(List.of("cancelled"), calls);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancelled", "pre"), calls);
    }

    @Test
    public void failureIsRethrownOnPoolThread() throws Exception {
        BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
        // Threads from this factory hand uncaught exceptions to a queue, which lets the test see
        // what is thrown on the pool thread.
        ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setUncaughtExceptionHandler((th, e) -> errors.add(e));
            return t;
        });
        new AsyncExecutor(pool).execute(new Recorder() {
            protected String doInBackground() { throw new IllegalStateException("boom"); }
        });
        Throwable e = errors.poll(5, SECONDS);
        // The wrapper's message is checked as written, and its cause is the exception
        // doInBackground threw.
        assertEquals("An error occured while executing doInBackground()", e.getMessage());
        assertEquals("boom", e.getCause().getMessage());
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure no callback has been recorded, even once the main looper has run its
        // queue.
        assertTrue(calls.isEmpty());
    }
}
