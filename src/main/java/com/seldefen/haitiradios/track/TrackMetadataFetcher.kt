/*
 * Looks up a track's metadata through the iTunes search endpoint over OkHttp and reports the
 * outcome to a MetadataListener. getTrackMetadata resets the shared search state and enqueues a
 * request through executeHttpCall; the body goes to processHttpResponse, which uses
 * extractBestTrackResult to pick a match. A failed request is retried once, and a response without
 * a usable match is searched again without the result limit and with the title's last word
 * dropped, before onMetadataNotFound is called. currentTrack, limitResults and the two result
 * fields are shared across these asynchronous steps, while ableToSearch and a 5-second timer
 * throttle new searches.
 */
package com.seldefen.haitiradios.track

import android.net.TrafficStats
import android.os.CountDownTimer
import app.util.OwnStringUtils
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber
import java.io.IOException
import java.util.Locale
import kotlin.random.Random

class TrackMetadataFetcher {
	interface MetadataListener {
		fun onMetadataFound(result: ITunesTrack, track: Track)
		fun onMetadataNotFound(track: Track?)
	}
	private var listener: MetadataListener? = null

	/**
	 * Random non-negative tag set through TrafficStats.setThreadStatsTag before each request is
	 * enqueued.
	 */
	private val statsTag = Random.nextInt(Int.MAX_VALUE)
	private val client = OkHttpClient()
	internal var currentTrack: Track? = null
	/**
	 * Cleared when a search starts and set again by the 5-second timer in getTrackMetadata; no
	 * request starts while it is false.
	 */
	internal var ableToSearch = true
	private var limitResults = true
	internal var backupBestResult: ITunesTrack? = null
	internal var bestTrackResult: ITunesTrack? = null
	internal var retryAfterError = true
	/**
	 * A matching result whose text contains one of these words is kept only as backupBestResult.
	 */
	private val skipTerms = listOf("hits", "vol", "concert", "best", "mejor", "remix",
			"colección", "collection", "vivo", "greatest", "essential", "anniversary", "years", "grammy",
			"live")

	private fun buildRequestUrl(track: Track, limitResults: Boolean, tryWithoutLastWord: Boolean): String {
		val artist = removeSuperfluousSpaces(OwnStringUtils.getInstance()
				.normalizeTitle(OwnStringUtils.getInstance()
						.removeFeaturing(removeWordsWithIncorrectCharacters(track.artist.lowercase(Locale.ROOT)))
				))
		var title = removeSuperfluousSpaces(OwnStringUtils.getInstance()
				.normalizeTitle(removeWordsWithIncorrectCharacters(track.title.lowercase(Locale.ROOT)))
		)
		if (tryWithoutLastWord) {
			title = removeLastWordIfPossible(title)
		}
		// Trims the '+' left behind when artist or title is empty; an empty artist with title
		// "one" gives "+one", then "one".
		val urlParam = "$artist+$title".removeSuffix("+").removePrefix("+")
		Timber.d("Timber: trackmeta: using param: %s", urlParam)
		// The itunes.baseUrl system property can replace the default base URL.
		var url = System.getProperty("itunes.baseUrl", "https://itunes.apple.com/") + "search?entity=musicTrack&term=$urlParam&sort=popular&media=music"
		if (limitResults) {
			url += "&limit=5"
		}
		return url
	}

	/**
	 * When tryWithoutLastWord is true, the last title word is dropped from the query.
	 */
	private fun executeHttpCall(tryWithoutLastWord: Boolean = false) {
		// Retries and the second search also go through here, so they stop quietly once
		// currentTrack is null.
		if (currentTrack == null) {
			return
		}

		val request = Request.Builder()
				.url(buildRequestUrl(currentTrack!!, limitResults, tryWithoutLastWord)).build()

		Timber.d("Timber: trackmeta: searching with url: %s", request.url.toString())
		TrafficStats.setThreadStatsTag(statsTag)
		FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
			override fun onFailure(call: Call, e: IOException) {
				Timber.d("Timber: trackmeta: failed to get url response, trying second time")
				// Only the first failure of a search retries, without the last-word trim; the flag
				// is reset in getTrackMetadata. A second failure reports the track as not found.
				if (retryAfterError) {
					executeHttpCall()
				} else {
					listener?.onMetadataNotFound(currentTrack)
				}
				// Cleared after either branch, so when the retry fails as well, it lands in the
				// else branch.
				retryAfterError = false
			}

			override fun onResponse(call: Call, response: Response) {
				processHttpResponse(listener, response.body?.string())
			}
		})
	}

	/**
	 * Walks the results in order, keeping only songs with non-blank artist and track names that
	 * areTracksIdentical matches to the current track. The first match without a skip term sets
	 * bestTrackResult and ends the loop. Both result fields live on the instance, and
	 * processHttpResponse reads them rather than this return value.
	 */
	private fun extractBestTrackResult(results: List<ITunesTrack>, currentTrack: Track): ITunesTrack {
		for (tmpResult in results) {
			Timber.d("Timber: trackmeta: result found: %s", tmpResult)
			if (tmpResult.kind == "song" && tmpResult.artistName?.isNotBlank() == true && tmpResult.trackName?.isNotBlank() == true) {
				val lowercaseResult = tmpResult.toString().lowercase(Locale.ROOT)
				if (OwnStringUtils.getInstance().areTracksIdentical(
								tmpResult.artistName, currentTrack.artist,
								tmpResult.trackName, currentTrack.title)) {
					// a result containing one of the skip terms is only kept as a backup
					var hasSkipTerm = false

					for (word in lowercaseResult.split("\\s+".toRegex())) {
						// Strips everything except ASCII letters before the lookup, so "(remix"
						// still matches "remix".
						val cleanedWord = word.replace("[^A-Za-z]".toRegex(), "")
						if (skipTerms.contains(cleanedWord)) {
							hasSkipTerm = true
							break
						}
					}

					if (hasSkipTerm) {
						Timber.d("Timber: trackmeta: found backup best of result: %s", tmpResult)
						// Only the first backup is kept; later backups in this or a retried
						// response do not replace it.
						if (backupBestResult == null) {
							backupBestResult = tmpResult
						}
					} else {
						Timber.d("Timber: trackmeta: found best result so far: %s", tmpResult)
						bestTrackResult = tmpResult
					}
				}

				if (bestTrackResult != null) {
					Timber.d("Timber: trackmeta: found match, breaking")
					break
				}
			} else {
				Timber.d("Timber: trackmeta: no song result, empty track or artist, skipping")
			}
		}
		return when {
			bestTrackResult != null -> bestTrackResult!!
			backupBestResult != null -> backupBestResult!!
			else -> ITunesTrackFactory.emptyITunesTrack()
		}
	}

	private fun processHttpResponse(listener: MetadataListener?, responseString: String?) {
		if (currentTrack == null || responseString == null || responseString.isEmpty()) {
			listener?.onMetadataNotFound(currentTrack)
		} else {
			// Newlines are removed before checking that the body opens a JSON object.
			val response = responseString.replace("\n", "")

			if (!response.startsWith("{")) {
				listener?.onMetadataNotFound(currentTrack)
			} else {
				// An error object without results, or malformed JSON, counts as not found
				val json = try { Gson().fromJson(response, ITunesResponse::class.java) } catch (e: JsonParseException) { null }
				if (json?.results == null) {
					listener?.onMetadataNotFound(currentTrack)
					return
				}

				extractBestTrackResult(json.results, currentTrack!!)
				// With the limit on, only a match without a skip term counts; after the unlimited
				// retry, a backup match is accepted too. A result whose artistId is 0 is rejected.
				val result = if (!limitResults && bestTrackResult == null) backupBestResult else bestTrackResult
				if (result != null && result.artistId != 0) {
					Timber.d("Timber: trackmeta: BEST RESULT FOUND: %s", bestTrackResult)
					listener?.onMetadataFound(result, currentTrack!!)
					return
				}

				// On the first miss the search runs again without &limit=5 and with the last title
				// word dropped. A miss on that retry reports not found and restores the limit for
				// the next search.
				if (limitResults) {
					Timber.d("Timber: trackmeta: retrying again with no result limit")
					limitResults = false
					if (currentTrack != null) {
						executeHttpCall(true)
					}
				} else {
					listener?.onMetadataNotFound(currentTrack)
					limitResults = true
				}
			}
		}
	}

	/**
	 * Drops the last '+'-separated chunk; "a+b+c" becomes "a+b+", and buildRequestUrl later trims
	 * the trailing '+'. A title without '+' is returned unchanged.
	 */
	private fun removeLastWordIfPossible(title: String) = try {
		val chunks = title.split("+")
		if (chunks.size < 2) {
			title
		} else {
			var newTitle = ""
			// we stop one word before the end
			for (index in 0..(chunks.size - 2)) {
				newTitle = "$newTitle${chunks[index]}+"
			}
			newTitle
		}
	} catch (e: Exception) {
		title
	}

	private fun removeSuperfluousSpaces(base: String): String {
		var str = base
		// Each pass turns a run of n spaces into ceil(n/2), so 4 spaces become 2 and then 1;
		// eleven passes collapse any run of up to 2048 spaces.
		repeat(11) {
			str = str.replace("  ", " ")
		}
		return str
	}

	private fun removeWordsWithIncorrectCharacters(original: String): String {
		var result = ""
		for (word in original.split(" ")) {
			val normalizedWord = word.replace(".mp3", "").replace("/", " ")
			if (!normalizedWord.contains('\uFFFD')) {
				result = "$result$normalizedWord "
			}
		}

		return if (result.length < 3) original else result.trim()
	}

	/**
	 * Try to retrieve metadata for given track
	 *
	 * @param scope coroutine scope the search is launched in
	 * @param listener to retrieve a callback whether the metadata is found or not
	 * @param track track to look up
	 */
	fun getTrackMetadata(
		scope: CoroutineScope,
		listener: MetadataListener,
		track: Track?
	) {
		Timber.d("Timber: trackmeta: getting meta for %s", track.toString())
		this.listener = listener
		// Each call starts a new 5-second timer that sets ableToSearch back to true, whether or
		// not the current search has finished.
		object : CountDownTimer(5000, 5000) {
			override fun onTick(millisUntilFinished: Long) {}
			override fun onFinish() {
				ableToSearch = true
			}
		}.start()
		scope.launch {
			withContext(Dispatchers.IO) {
				Timber.d("Timber: trackmeta: getting metadata")
				// A call made while ableToSearch is false starts no request, but the listener
				// above has already been replaced, so callbacks from the running search go to the
				// newest listener.
				if (ableToSearch) {
					ableToSearch = false
					// Resets the per-search state that executeHttpCall and processHttpResponse
					// share before the first request is enqueued.
					retryAfterError = true
					backupBestResult = null
					bestTrackResult = null
					if (track != null) {
						currentTrack = track
						limitResults = true
						executeHttpCall()
					}
				}
			}
		}
	}
}
