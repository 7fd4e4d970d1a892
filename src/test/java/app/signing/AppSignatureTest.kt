package app.signing

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSignatureTest {
    @Test
    fun appSignatureReadsThePackageOfTheAppContext() {
        val context: Context = RuntimeEnvironment.getApplication()
        assertEquals("com.seldefen.haitiradios", context.packageName)
        // the package installed by the host carries no signature, so nothing is joined
        assertEquals("", AppSignature.getAppSignature(context))
    }
}
