/*
 * Turns a content Uri into one multipart form part: the whole stream is read into memory, the MIME
 * type comes from the content resolver, and the form field is always named "file", with name as
 * its filename.
 */
package attachments

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads a file of this device for upload.
 */
internal class AttachmentHelper(private val context: Context) {
    fun toMultipartPart(uri: Uri, name: String): MultipartBody.Part {
        // A null stream becomes a FileNotFoundException, and a missing or unparsable type leaves
        // the body with no media type.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw FileNotFoundException(uri.toString())
        val type = context.contentResolver.getType(uri)?.toMediaTypeOrNull()
        return MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(type))
    }
}
