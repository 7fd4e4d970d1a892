/*
 * Builds Facebook Graph API POST requests to me/staging_resources, but does not execute them. Each
 * request attaches an image under the "file" parameter with MIME type image/png. uploadImageUri
 * sends file Uris to uploadImageFile, which opens the file read-only through a
 * ParcelFileDescriptor, and wraps content Uris directly. The caller must execute the returned
 * GraphRequest, and the callback receives its response.
 */
package app.share

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.internal.Utility
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.FacebookException
import com.facebook.AccessToken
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
    fun uploadImageUri(accessToken: AccessToken?,
                       imageUri: Uri, callback: GraphRequest.Callback?): GraphRequest {
        val imagePath = imageUri.path
        // A file Uri with a null path does not take this branch; it falls through to the content
        // check and then to the exception.
        if (Utility.isFileUri(imageUri) && imagePath != null) {
            return uploadImageFile(accessToken, File(imagePath), callback)
        } else if (Utility.isContentUri(imageUri)) {
            val parameters = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
            // The capacity of 1 matches the single "file" entry.
            val bundle = Bundle(1)
            bundle.putParcelable("file", parameters)
            return GraphRequest(accessToken, "me/staging_resources", bundle, HttpMethod.POST, callback)
        }
        // Any scheme other than file or content ends here with FacebookException, not
        // FileNotFoundException.
        throw FacebookException(
                "The image Uri must be either a file:// or content:// Uri")
    }

    /**
     *
     * @throws FileNotFoundException
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun uploadImageFile(
            accessToken: AccessToken?,
            file: File?, callback: GraphRequest.Callback?): GraphRequest {
        // Opening fails with FileNotFoundException when the file cannot be opened read-only, which
        // is why both methods declare it.
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // The open descriptor is handed to the request and is not closed here.
        val parameters = GraphRequest.ParcelableResourceWithMimeType(descriptor, "image/png")
        val bundle = Bundle(1)
        bundle.putParcelable("file", parameters)
        return GraphRequest(accessToken, "me/staging_resources", bundle, HttpMethod.POST, callback)
    }
}
