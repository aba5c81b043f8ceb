/*
 * Builds single-thread executors with a named, optionally daemon worker that exits after
 * idleMillis without work, so an idle executor holds no thread.
 */
package net.renvezo.homepodbridge

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object BackgroundExecutors {
    fun serial(
        name: String,
        daemon: Boolean = false,
        idleMillis: Long = 30_000L
    ): ThreadPoolExecutor = ThreadPoolExecutor(
        1,
        1,
        idleMillis,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { Thread(it, name).apply { isDaemon = daemon } }
    ).apply { allowCoreThreadTimeOut(true) }
}
