/*
 * Helpers for matching and displaying track metadata. For matching, normalizeForComparison
 * lowercases a field, cuts featured artists and trailing parts, then normalizeTitle strips
 * bracketed text, apostrophe tails, diacritics and all but ASCII letters and digits, joining the
 * words with "+". areTracksIdentical normalizes both tracks this way, trims each artist and title
 * pair to a common length and accepts a Levenshtein distance below 5. The remaining helpers format
 * durations, check locale countries, repair mis-decoded stream text and convert dp to pixels. The
 * shared instance from getInstance holds only a compiled regex and no other state.
 */
package app.util

import android.content.res.Resources
import android.os.LocaleList
import timber.log.Timber
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.text.Normalizer
import java.util.Arrays
import java.util.Locale

class OwnStringUtils {
    /**
     * Matches runs of the combining marks that NFD splits off accented letters.
     */
    private val diacriticsPattern = "\\p{InCombiningDiacriticalMarks}+".toRegex()

    /**
     * Cuts the longer artist to the length of the shorter one and does the same for the titles,
     * then measures the distance between the two artist+title strings. Example: artists "alphax"
     * and "alpha" become "alpha" and "alpha". If either artist is empty, both become empty and
     * only the titles are compared.
     */
    private fun compareTruncated(
        artistA: String,
        titleA: String,
        artistB: String,
        titleB: String
    ): Int {
        var artistA2 = artistA
        var titleA2 = titleA
        var artistB2 = artistB
        var titleB2 = titleB
        try {
            if (artistA2.length > artistB2.length) {
                artistA2 = artistA2.substring(0, artistB2.length)
            }
            if (artistB2.length > artistA2.length) {
                artistB2 = artistB2.substring(0, artistA2.length)
            }
            if (titleA2.length > titleB2.length) {
                titleA2 = titleA2.substring(0, titleB2.length)
            }
            if (titleB2.length > titleA2.length) {
                titleB2 = titleB2.substring(0, titleA2.length)
            }
        } catch (e: Exception) {
        }
        return levenshteinDistance(artistA2 + titleA2, artistB2 + titleB2)
    }

    private fun substitutionCost(first: Char, second: Char): Int {
        return if (first == second) {
            return 0 // if values are equal return 0.
        } else 1
        // if values are not equal return 1
    }

    /**
     * Example: 192422 ms gives 192 s, and (192 - 12) / 60 = 3, so "03". Minutes are not wrapped
     * into hours: 6,000,000 ms gives "100".
     */
    private fun formatMinutes(millis: Long): String {
        val totalSeconds = millis / 1000
        var minutes = ((totalSeconds - totalSeconds % 60) / 60).toString()
        if (minutes.length <= 1) {
            minutes = "0$minutes"
        }
        return minutes
    }

    /**
     * 192 % 60 = 12 gives "12"; 5000 ms gives "5", which is padded to "05".
     */
    private fun formatSeconds(millis: Long): String {
        var seconds = (millis / 1000 % 60).toString()
        if (seconds.length <= 1) {
            seconds = "0$seconds"
        }
        return seconds
    }

    /**
     * distance[i][j] holds the edits needed to turn the first i chars of str1 into the first j of
     * str2. Row 0 and column 0 count pure insertions and deletions, so an empty string yields the
     * other's length. "kitten" vs "sitting" gives 3. The table needs (m+1)*(n+1) ints.
     */
    private fun levenshteinDistance(str1: String, str2: String): Int {
        Timber.d("Timber: OwnStringUtils: getting string similarity")
        val distance: Array<IntArray> = Array(str1.length + 1) { IntArray(str2.length + 1) }
        for (i in 0..str1.length) {
            for (j in 0..str2.length) {
                distance[i][j] = if (i == 0) {
                    j
                } else if (j == 0) {
                    i
                } else {
                    minOf(
                        distance[i - 1][j - 1] + substitutionCost(
                            str1[i - 1],
                            str2[j - 1]
                        ),
                        distance[i - 1][j] + 1,
                        distance[i][j - 1] + 1
                    )
                }
            }
        }
        return distance[str1.length][str2.length]
    }

    /**
     * Hides Kotlin's minOf inside this class; Int.MAX_VALUE comes back only when no values are
     * passed.
     */
    private fun minOf(vararg values: Int): Int {
        return Arrays.stream(values).min().orElse(Int.MAX_VALUE)
    }

    // removes all whitespace
    private fun removeWhitespace(str: String): String {
        return str.filter { !it.isWhitespace() }
    }

    /**
     * cutAtFirst cuts at the first occurrence, so order matters: "a-b.mp3" loses ".mp3" first,
     * then "-b". Only one leading and one trailing space are trimmed.
     */
    private fun cleanTitle(text: String): String {
        var text = text
        text = cutAtFirst(text, ".mp3")
        text = cutAtFirst(text, "-")
        // "(" and "&" drop trailing parts: "song (live)" becomes "song ", then the trailing space
        // is trimmed.
        text = cutAtFirst(text, "(")
        text = cutAtFirst(text, "&")
        text = text.removePrefix(" ")
        return text.removeSuffix(" ")
    }

    /* replaces some garbled accented characters, lowercases and strips diacritics */
    private fun normalizeText(text: String): String {
        var text = text
        text = text.replace("\u00e3\u00ba", "u")
        text = text.replace("\u00e3\u00ad", "i")
        text = text.replace("\u00e3\u00a9", "e")
        text = text.replace("\u00e3\u00b3", "o")
        text = text.replace("\u00e2\u20ac\u2122", "'")
        // Locale.ROOT keeps the result independent of the device language.
        var normalizedString: String = text.lowercase(Locale.ROOT)
        // NFD splits "é" into "e" plus a combining accent, which the next line removes, so "Café"
        // ends as "cafe". Letters without a decomposition, such as "ø", are kept.
        normalizedString = Normalizer.normalize(normalizedString, Normalizer.Form.NFD)
        normalizedString = diacriticsPattern.replace(normalizedString, "")
        return normalizedString
    }

    private fun substringBefore(input: String, delimiter: String): String {
        val index: Int = input.indexOf(delimiter)
        val result: String
        result = if (index < 0) {
            // separator not found, return the original text
            input
        } else {
            // substring before the separator
            input.substring(0, index)
        }
        return result
    }

    // cuts the text off at the first occurrence of postfix
    private fun cutAtFirst(input: String, postfix: String): String {
        if (input.contains(postfix)) {
            return input.substring(0, input.indexOf(postfix))
        }
        return input
    }

    /**
     * See if two tracks, once normalized and truncated to the same length,
     * have a levenshtein distance <5.
     */
    fun areTracksIdentical(artist1: String, artist2: String, title1: String, title2: String): Boolean {
        val maxDistance = 5
        val aA = normalizeForComparison(artist1)
        val tA = normalizeForComparison(title1)
        val aB = normalizeForComparison(artist2)
        val tB = normalizeForComparison(title2)

        Timber.d("Timber: trackmeta: are tracks identical: %s  compared to %s", "$aA$tA", "$aB$tB")
        // The second call swaps the artist and title of the second track, so a track whose two
        // fields are swapped still matches. Callers must pass both artists before both titles. A
        // distance of 4 counts as a match; 5 does not.
        val result1 = compareTruncated(aB, tB, aA, tA)
        val result2 = compareTruncated(tB, aB, aA, tA)
        return result1 < maxDistance || result2 < maxDistance
    }

    /**
     * Title-cases only a lowercase first char and leaves the rest as it is, so "mcX" becomes
     * "McX". An empty word passes through unchanged.
     */
    private object Capitalize : (String) -> CharSequence {
        override fun invoke(input: String): CharSequence {
            var input = input
            if (input.length > 0) {
                input =
                    StringBuilder().append(if (Character.isLowerCase(input[0])) input[0].titlecase(
                        Locale.ROOT
                    ) else input[0].toString()).append(
                        input.substring(
                            1
                        )
                    ).toString()
            }
            return input
        }
    }

    /**
     * Splits on single spaces only, so double spaces survive as empty words: "a  b" becomes "A
     * B". Tabs and newlines do not separate words.
     */
    fun capitalizeWords(s: String): String {
        val words = s.split(" ")
        return words.joinToString(" ", transform = Capitalize)
    }

    /* use for better matching of titles */
    fun normalizeTitle(input: String): String {
        // Removes (), {} and [] groups in that order, non-greedily, then collapses whitespace.
        // Trace: "Don't Stop (Live) [Remix]" becomes "Don't Stop " and then "don+stop+". The
        // trailing empty word leaves a trailing "+".
        val words = Regex("\\s+").replace(
            Regex("\\[.*?\\]").replace(
                Regex("\\{.*?\\}").replace(
                    Regex("\\(.*?\\)").replace(
                        input,
                        ""
                    ), ""
                ), ""
            ), " "
        ).split(" ").map { word -> normalizeText(substringBefore(word, "'")) }
        // Runs before the final regex strips the dot, so words containing ".com" are dropped
        // whole.
        val filtered = words.filterNot { word -> word.contains(".com") }
        val joined = filtered.joinToString(separator = "+")
        return joined.replace(Regex("[^A-Za-z0-9+]"), "")
    }

    /* lowercase, drop featured artists and trailing parts, then normalize the words */
    fun normalizeForComparison(input: String): String {
        val artistNew = input.lowercase()
        val artistWithoutFt = removeFeaturing(artistNew)
        val artistOnly = cleanTitle(artistWithoutFt)
        return normalizeTitle(artistOnly)
    }

    /*
     * Duration of media is in milliseconds -> 192422
     * This should be 03:12 minutes.
     */
    fun formatDuration(duration: Long): String {
        Timber.d("Timber: OwnStringUtils: converting ms to min and s")
        val seconds = formatSeconds(duration)
        val minutes = formatMinutes(duration)
        return "$minutes:$seconds"
    }

    /* check whether any of the locales is from one of these countries,
     * given as ISO 3166-1 codes. */
    fun isEuropeanLocale(localeList: LocaleList): Boolean {
        // Looks for each country code plus "_" anywhere in the list, checking locales from last to
        // first and stopping at the first hit. A locale without a country is not counted.
        for (i in localeList.size() - 1 downTo 0) {
            val countries =
                "AT_BE_BG_HR_CY_CZ_DK_EE_FI_FR_DE_GR_HU_IE_IT_LV_LT_LU_MT_NL_PL_PT_RO_SK_SI_ES_SE_AL_AD_BA_FO_IM_XK_LI_MK_MD_MC_ME_NO_SM_CH_GB_VA_"
            // Each code in the list is followed by "_" and separated only by "_", so a two-letter
            // country plus "_" can only match a whole entry. The emptiness check is needed because
            // "_" alone occurs in the list.
            if (localeList[i].country.isNotEmpty() && countries.contains(
                    localeList[i].country + "_",
                    ignoreCase = true
                )
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Markers need a space or "(" around them, so "ft" inside a word is not cut. Only lowercase
     * markers are found, so text with "Feat." is left uncut unless it was lowercased first, as
     * normalizeForComparison does. "alpha (feat. beta)" becomes "alpha".
     */
    fun removeFeaturing(artist: String): String {
        var artistOnly = artist
        artistOnly = cutAtFirst(artistOnly, " ft ")
        artistOnly = cutAtFirst(artistOnly, " ft. ")
        artistOnly = cutAtFirst(artistOnly, "(ft")
        artistOnly = cutAtFirst(artistOnly, " feat. ")
        artistOnly = cutAtFirst(artistOnly, "(feat")
        artistOnly = cutAtFirst(artistOnly, " feat ")
        artistOnly = cutAtFirst(artistOnly, " featuring ")
        artistOnly = artistOnly.removePrefix(" ")
        artistOnly = artistOnly.removeSuffix(" ")
        return artistOnly
    }

    /**
     * Whitespace is removed before normalizing: "Café Del" becomes "cafedel".
     */
    fun normalizeForSearch(s: String): String {
        return normalizeText(removeWhitespace(s))
    }

    /**
     * Stream titles sent as UTF-8 but read as Latin-1 show "Ã©" for "é": such text is decoded
     * again, any other text is returned as it is.
     */
    fun decodeToUTF8(s: String): String {
        // A char above 0xFF cannot come from a Latin-1 read, so the text is returned unchanged.
        if (s.any { it.code > 0xFF }) return s
        return try {
            // Each char becomes one byte. The decoder reports malformed input, so real Latin-1
            // text such as a lone "é" throws and is returned as it is. ASCII decodes to itself.
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(s.toByteArray(Charsets.ISO_8859_1))).toString()
        } catch (e: CharacterCodingException) {
            s
        }
    }

    fun dpToPx(dp: Int): Int {
        // Uses the system display density rather than a Context and truncates: 3 dp at density
        // 2.625 is 7.875, giving 7.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    companion object {
        @Volatile
        private var instance: OwnStringUtils? = null

        fun getInstance(): OwnStringUtils {
            return instance ?: synchronized(this) {
                instance ?: OwnStringUtils().also { instance = it }
            }
        }
    }
}
