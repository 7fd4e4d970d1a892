package app.db

import java.util.concurrent.Executors

/**
 * One background thread for work that must not run on the caller's thread.
 */
object BackgroundExecutor {
    private val executor = Executors.newSingleThreadExecutor()

    fun runInBackground(task: () -> Unit) {
        executor.execute(task)
    }
}
