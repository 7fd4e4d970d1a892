package app.util

import timber.log.Timber

// The files log through Timber under these call forms: log/debug are Timber.d, info is Timber.i,
// error is Timber.e, and getInstance()/instance are Timber itself.
fun Timber.Forest.log(message: String, vararg args: Any?) = d(message, *args)
fun Timber.Forest.debug(message: String, vararg args: Any?) = d(message, *args)
fun Timber.Forest.info(message: String, vararg args: Any?) = i(message, *args)
fun Timber.Forest.error(t: Throwable) = e(t)
@JvmName("timberInstance")
fun Timber.Forest.getInstance() = this
val Timber.Forest.instance get() = this
