package throttle

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs at most one action per period: an action within the period waits for its end, and only
 * the latest waiting action runs.
 */
internal class TriggerThrottler(
    private val periodMillis: Long,
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "TriggerThrottler").apply { isDaemon = true } }
) {
    private var lastRun = 0L
    private var pending: (() -> Unit)? = null

    @Synchronized
    fun throttle(action: () -> Unit) {
        val wait = lastRun + periodMillis - System.currentTimeMillis()
        when {
            pending != null -> pending = action
            wait <= 0 -> run(action)
            else -> {
                pending = action
                scheduler.schedule({ runPending() }, wait, TimeUnit.MILLISECONDS)
            }
        }
    }

    @Synchronized
    private fun runPending() {
        pending?.let {
            pending = null
            run(it)
        }
    }

    private fun run(action: () -> Unit) {
        lastRun = System.currentTimeMillis()
        action()
    }
}
