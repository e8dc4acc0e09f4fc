/*
 * Posts a ticket message as a multipart form and returns the ticket detail parsed from the JSON
 * reply; the text goes in the "body" part and an optional JPEG in the "files" part.
 */
package fr.pelnerex.app

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun ApiClient.addTicketMessageBody(body: String, context: Context?, imageUri: Uri?, id: Int): ApiClient.TicketDetail {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("body", body)
        // The image part is added only when both context and imageUri are non-null; otherwise the
        // message is sent as text only.
        if (context != null && imageUri != null) {
            val jpegBytes = compressForUpload(context, imageUri)
            multipart.addFormDataPart("files", "piece.jpg", jpegBytes.toRequestBody("image/jpeg".toMediaTypeOrNull()))
        }
        val req = Request.Builder()
            .url("https://classif.app.example/api/v1/tickets/$id/messages")
            .post(multipart.build()).build()
        return authedCall(req).use { resp ->
            val respStr = resp.body?.string().orEmpty()
            // A non-2xx reply throws with the status code and at most 300 characters of the body.
            if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code} : ${respStr.take(300)}")
            parseTicketDetail(JSONObject(respStr))
        }
    }
