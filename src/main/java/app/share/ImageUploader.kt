package app.share

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.internal.Utility
import com.facebook.GraphRequest as e0_2
import com.facebook.HttpMethod as k0_2
import com.facebook.FacebookException as n_2
import com.facebook.AccessToken as a_2
import java.io.File
import java.io.FileNotFoundException

object ImageUploader {

    /**
     * Builds a staging resource request for an image, depending on whether the Uri is a local file or content
     *
     * @throws FileNotFoundException
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun uploadImageUri(accessToken: a_2?,
                       imageUri: Uri, callback: e0_2.Callback?): e0_2 {
        val imagePath = imageUri.path
        // A file Uri whose path is null skips this branch and reaches the content check, then the
        // throw, so File is never built from a null path.
        if (Utility.isFileUri(imageUri) && imagePath != null) {
            return uploadImageFile(accessToken, File(imagePath), callback)
        } else if (Utility.isContentUri(imageUri)) {
            val parameters = e0_2.ParcelableResourceWithMimeType(imageUri, "image/png")
            val bundle = Bundle(1)
            bundle.putParcelable("file", parameters)
            return e0_2(accessToken, "me/staging_resources", bundle, k0_2.POST, callback)
        }
        // Any scheme other than file or content ends here with n_2, not FileNotFoundException.
        throw n_2(
                "The image Uri must be either a file:// or content:// Uri")
    }

    /**
     *
     * @throws FileNotFoundException
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun uploadImageFile(
            accessToken: a_2?,
            file: File?, callback: e0_2.Callback?): e0_2 {
        // open throws FileNotFoundException when the file is missing or unreadable, hence the
        // @Throws. The descriptor is handed on and not closed here.
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val parameters = e0_2.ParcelableResourceWithMimeType(descriptor, "image/png")
        val bundle = Bundle(1)
        bundle.putParcelable("file", parameters)
        return e0_2(accessToken, "me/staging_resources", bundle, k0_2.POST, callback)
    }
}
