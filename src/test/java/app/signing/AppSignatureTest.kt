/*
 * Gives the app's package two fake signatures through Robolectric's package manager and checks
 * that AppSignature.getAppSignature returns the SHA-1 digest of each, Base64-encoded and joined
 * with ":" in signature order.
 */
package app.signing

import android.content.Context
import android.content.pm.Signature
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AppSignatureTest {
    @Test
    fun appSignatureJoinsTheDigestsOfTheAppsSignatures() {
        val context: Context = RuntimeEnvironment.getApplication()
        // Signature takes hex text, so these are the two bytes 01 02 and 03 04.
        val signatures = arrayOf(Signature("0102"), Signature("0304"))
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures = signatures
        val expected = signatures.joinToString(":") {
            Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(it.toByteArray()), Base64.DEFAULT)
        }
        assertEquals(expected, AppSignature.getAppSignature(context))
    }
}
