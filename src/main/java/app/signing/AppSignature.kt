/*
 * Builds a fingerprint string of the app's signing certificates. It hashes each signature with
 * SHA-1, Base64-encodes each digest and joins the results with colons.
 */
package app.signing

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AppSignature {
    /**
     * Returns the Base64 encoded SHA-1 digests of the app's signatures joined by ":",
     * or an empty string when they cannot be read.
     */
    @JvmStatic
    fun getAppSignature(ctx: Context): String {
        try {
            @SuppressLint("PackageManagerGetSignatures") val signatures: Array<Signature> =
                ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures

            val appInfo = StringBuilder()
            // A single digest object is reused: digest() returns the hash and resets the object,
            // so each signature is hashed separately.
            val messageDigest = MessageDigest.getInstance("SHA1")

            for (signature in signatures) {
                messageDigest.update(signature.toByteArray())
                // Base64.DEFAULT ends its output with a line break, so each entry carries one
                // before its colon.
                appInfo.append(Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT))
                appInfo.append(":")
            }

            // drop the trailing separator
            if (appInfo.isNotEmpty()) {
                // The trailing colon is removed, and with no signatures the builder stays empty
                // and the method returns an empty string.
                appInfo.setLength(appInfo.length - 1)
            }
            return appInfo.toString()
        } catch (ignore: PackageManager.NameNotFoundException) {
        } catch (ignore: NoSuchAlgorithmException) {
        }

        return ""
    }
}
