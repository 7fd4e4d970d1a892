/*
 * Sends two kinds of GET request to a backend: a fire-and-forget click count for an id, and a
 * purchase-token insert whose reply is passed to a TokenListener. Both build the URL from baseUrl
 * plus the ww value from AppSettings. Each call gets a fresh OkHttpClient and runs through
 * FirebasePerfOkHttpClient after tagging the thread's traffic. The token call itself runs on the
 * caller's thread; only reading the body and notifying the listener move onto the given scope, and
 * the listener then runs on Main.
 */
package app.backend

import android.content.Context
import android.net.TrafficStats
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.seldefen.haitiradios.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import app.settings.AppSettings
import java.io.Reader
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class BackendUpdater {

	interface TokenListener {
		fun onTokenReceived(token: String)

		fun onTokenMissing(token: String?)
	}

	/**
	 * Read from the JVM system property, with a built-in default; endpoint names are appended
	 * directly, so the value must end with a slash.
	 */
	private val baseUrl = System.getProperty("backend.baseUrl", "https://backend.example/radio/backend/php/")
	/**
	 * Random tag in [0, Int.MAX_VALUE), fixed per instance, so TrafficStats can attribute click
	 * traffic separately from token traffic.
	 */
	private val clicksTrafficTag = Random.nextInt(Int.MAX_VALUE)

	private val tokenTrafficTag = Random.nextInt(Int.MAX_VALUE)


	/**
	 * Insert a purchase token to backend and report the backend's response to the listener
	 */
	fun insertPurchaseToken(scope: CoroutineScope?, c: Context, pT: String, l: TokenListener) {
		Timber.d("Timber: BackendUpdater: trying to insert token")
		val appId = c.getString(R.string.packageName)
		val request = Request.Builder()
			.url("${baseUrl}insertPurchaseToken.php?ww=${AppSettings.getInstance().getWw()}&purchase_token=$pT&app_id=$appId")
			.build()
		Timber.d("Timber: BackendUpdater: trying to insert token, url is: %s", request.toString())

		// The HTTP call is synchronous here, so calling from the main thread would block it until
		// the 5-second timeouts expire.
		executeInsertToken(request, scope, l)
	}

	/**
	 * Update the total clicks in backend
	 */
	fun increaseClicks(scope: CoroutineScope, id: String) {
		// Failures are only logged; the caller gets no result or callback.
		scope.launch {
			withContext(Dispatchers.IO) {
				try {
					val request = Request.Builder()
						.url("${baseUrl}increaseRadioClicks.php?ww=${AppSettings.getInstance().getWw()}&id=$id")
						.build()
					// Set on the IO thread that performs the call, since TrafficStats tags are per
					// thread.
					TrafficStats.setThreadStatsTag(clicksTrafficTag)
					val response = FirebasePerfOkHttpClient.execute(createHttpClient().newCall(request))
					response.use {
						if (response.isSuccessful) {
							Timber.d("Timber: BackendUpdater: backend clicks increased for $id")
						} else {
							Timber.e("Timber: BackendUpdater: could not increase backend clicks for $id: $response")
						}
					}
				} catch (e: Exception) {
					Timber.e("Timber: BackendUpdater: could not increase backend clicks: $e")
				}
			}
		}
	}

	/**
	 * A successful dispatch returns early. A non-success status or an exception while dispatching
	 * synchronously falls through to onTokenMissing(null). A network failure or timeout is caught
	 * at the end and also ends in onTokenMissing(null).
	 */
	private fun executeInsertToken(request: Request, scope: CoroutineScope?, listener: TokenListener) {
		try {
			Timber.d("Timber: BackendUpdater: executing insert token call for url: %s", request.toString())
			TrafficStats.setThreadStatsTag(tokenTrafficTag)
			val response = FirebasePerfOkHttpClient.execute(createHttpClient().newCall(request))
			response.use {
				Timber.d("Timber: BackendUpdater: insert token: response received")
				val isSuccessful = response.isSuccessful
				// peekBody buffers the whole body into a separate ResponseBody, so it stays
				// readable after use closes the response, which the coroutine branch needs.
				response.peekBody(Long.MAX_VALUE).let { body ->
					if (isSuccessful) {
						try {
							Timber.d("Timber: BackendUpdater: insert token: response succes")

							if (scope != null) {   //read the response in the background, answer on the main thread
								scope.launch {
									withContext(Dispatchers.IO) {
										// If reading fails (null) or gives blank text, falls back
										// to body.string().
										readResponseText(body)?.takeIf { it.isNotBlank() } ?: body.string()
									}.also { tokenOrErrorMessage ->
										withContext(Dispatchers.Main) {
											dispatchToken(tokenOrErrorMessage, listener)
										}
									}
								}
							} else {   //read the response and answer on the calling thread
								val tokenOrErrorMessage: String? = readResponseText(body)?.takeIf { it.isNotBlank() } ?: body.string()

								dispatchToken(tokenOrErrorMessage, listener)
							}
							// Skips the trailing onTokenMissing(null); exceptions inside the
							// launched coroutine are not caught by this try.
							return
						} catch (e: Exception) {
							// Also catches a listener that throws from onTokenReceived, which then
							// also receives onTokenMissing(null).
							Timber.e("Timber: BackendUpdater: could not let listener process token response: $e")
						}
					} else {
						Timber.e("Timber: BackendUpdater: error inserting token: $body")
					}
				}
			}
			listener.onTokenMissing(null)
		} catch (e: Exception) {
			Timber.e("Timber: BackendUpdater: error during token verification: $e")
			listener.onTokenMissing(null)
		}
	}

	/**
	 * The 5-second limit applies separately to connect, write and read.
	 */
	private fun createHttpClient(): OkHttpClient {
		val timeoutSeconds = 5
		return OkHttpClient()
			.newBuilder()
			.connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
			.writeTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
			.readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
			.build()
	}

	private fun dispatchToken(token: String?, listener: TokenListener) {
		Timber.d("Timber: BackendUpdater: communicating token response for token: %s", token)
		// null or "" goes to onTokenMissing with that same value; "abc" goes to
		// onTokenReceived("abc").
		if (token.isNullOrEmpty()) {
			listener.onTokenMissing(token)
		} else {
			listener.onTokenReceived(token)
		}
	}

	/**
	 * Reads the char stream in 8192-char chunks until read returns -1. Any exception yields null,
	 * so the caller falls back to body.string().
	 */
	private fun readResponseText(body: ResponseBody): String? {
		Timber.d("Timber: BackendUpdater: insert token: reading token response")
		return try {
			val r: Reader = body.charStream()
			val s: StringBuilder = StringBuilder()

			val buffer: CharArray = CharArray(8192)

			while (true) {
				val charCount: Int = r.read(buffer, 0, buffer.size)
				if (charCount == -1) break
				s.append(buffer, 0, charCount)
			}

			r.close()
			s.toString()
		} catch (e: Exception) {
			Timber.e("Timber: BackendUpdater: error during token verification: $e")
			null
		}
	}

}
