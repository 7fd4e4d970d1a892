/*
 * Checks the shared OwnStringUtils instance's track matching, title and word cleanup, duration
 * format and locale test, and a Debouncer that lets one call through per time window.
 */
package app.util

import android.os.LocaleList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OwnStringUtilsTest {
    private val utils = OwnStringUtils.getInstance()

    @Test
    fun tracksMatchDespiteFeaturingAccentsAndSwappedFields() {
        // The first two arguments are compared with each other, and so are the last two; accents,
        // a "ft." part and a bracketed suffix are ignored, and the next line shows that a
        // crossed-over pair still matches.
        assertTrue(utils.areTracksIdentical("Béyonce ft. Jay", "Beyonce", "Halo (Live)", "Halo"))
        assertTrue(utils.areTracksIdentical("Halo", "Beyonce", "Beyonce", "Halo"))
        assertFalse(utils.areTracksIdentical("Beyonce", "Metallica", "Halo", "One"))
    }

    @Test
    fun titlesAndWordsAreNormalized() {
        assertEquals("hello+world", utils.normalizeTitle("Hello (Live) World's"))
        assertEquals("a", utils.removeFeaturing("a feat. b"))
        assertEquals("Hello  World", utils.capitalizeWords("hello  world"))
        // Milliseconds are cut to whole seconds: 192422 is 192 s, so 3 min 12 s, and 3725000 is
        // 3725 s, which stays 62 minutes instead of rolling into hours.
        assertEquals("03:12", utils.formatDuration(192422))
        assertEquals("62:05", utils.formatDuration(3725000))
    }

    @Test
    fun europeanLocaleIsFoundInAnyPosition() {
        assertTrue(utils.isEuropeanLocale(LocaleList(Locale.US, Locale.FRANCE)))
        assertFalse(utils.isEuropeanLocale(LocaleList(Locale.US, Locale.CANADA)))
        // Locale.ENGLISH has no country, and a language alone does not make the list European.
        assertFalse(utils.isEuropeanLocale(LocaleList(Locale.ENGLISH, Locale.CANADA)))
    }

    @Test
    fun debouncerLetsOneActionThroughUntilItsTimePasses() {
        val debouncer = Debouncer()
        assertTrue(debouncer.tryAcquire(500))
        assertFalse(debouncer.tryAcquire(500))
        // Moving the main looper's clock on by the window's length opens the window again.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(debouncer.tryAcquire(500))
    }
}
