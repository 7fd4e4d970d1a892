/*
 * Result wrapper whose single Success case holds a possibly null DetailedRadio.
 */
package app.radios

sealed class DetailResult {
    data class Success(val radio: DetailedRadio?) : DetailResult()
}
