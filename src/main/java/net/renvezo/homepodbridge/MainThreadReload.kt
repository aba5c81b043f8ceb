/*
 * Runs a Boolean task on the given Handler's looper thread and returns its result. If the caller
 * is already on that looper, the task runs directly. Otherwise the task is posted and the caller
 * waits up to 750 ms on a latch. A shared atomic state lets the caller cancel a posted task that
 * has not started yet. A task that has already started is waited on until it finishes, and its
 * failure is rethrown to the caller.
 */
package net.renvezo.homepodbridge

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal object MainThreadReload {
    fun run(main: Handler, work: () -> Boolean): Boolean {
        if (Looper.myLooper() === main.looper) return work()
        val state = AtomicInteger(WAITING)
        val done = CountDownLatch(1)
        var result = false
        var thrown: Throwable? = null
        // The task runs only if it wins the WAITING to RUNNING switch, so a cancelled post does
        // nothing; result and thrown are set before countDown, which makes them visible once await
        // returns.
        val posted = main.post {
            if (!state.compareAndSet(WAITING, RUNNING)) return@post
            try {
                result = work()
            } catch (failure: Throwable) {
                thrown = failure
            } finally {
                done.countDown()
            }
        }
        // post returns false when the looper is exiting, and the task then never runs.
        if (!posted) return false
        var interrupted = false
        try {
            val completed = try {
                done.await(750, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                // An interrupt counts as a timeout here; the flag is remembered and restored in
                // finally.
                interrupted = true
                false
            }
            if (!completed) {
                // Cancel if the posted work has not started yet; otherwise wait for it to finish.
                if (state.compareAndSet(WAITING, CANCELLED)) return false
                // Once the task is running, this loop keeps waiting through repeated interrupts so
                // result is never read mid-run.
                while (done.count != 0L) {
                    try {
                        done.await()
                    } catch (_: InterruptedException) {
                        interrupted = true
                    }
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
        thrown?.let { throw it }
        return result
    }

    private const val WAITING = 0
    private const val RUNNING = 1
    private const val CANCELLED = 2
}
