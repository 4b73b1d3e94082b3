/*
 * Holds the image URLs that ChatRepository.upload returns for images chosen in the system
 * multi-content picker. rememberAttachmentController keeps one controller per composition and
 * wires a GetMultipleContents launcher to upload, so pick works only after that wiring. The picked
 * URIs are read on Dispatchers.IO and uploaded one after another, and each success appends its URL
 * to urls.
 */
package com.prirotia.XiaoKa.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.prirotia.XiaoKa.api.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 选图并逐张上传，保存上传后的图片地址 */
class AttachmentController(private val context: Context, private val scope: CoroutineScope) {
    /**
     * This is snapshot state, so composables that read it recompose as uploads finish or clear is
     * called.
     */
    val urls = mutableStateListOf<String>()
    /**
     * This is set by rememberAttachmentController; calling pick before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var launcher: ActivityResultLauncher<String>

    fun pick() = launcher.launch("image/*")

    internal fun upload(uris: List<Uri>) = scope.launch {
        // Uploads run one at a time in pick order; a failed upload is logged and the loop moves on
        // to the next URI.
        uris.forEach { uri ->
            val bytes = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            }
            // When the resolver reports no type, the file is sent as JPEG.
            val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
            ChatRepository().upload(uri.lastPathSegment ?: "image.jpg", mime, bytes)
                .onSuccess { urls += it }
                .onFailure { Log.e("Attachment", "上传失败: ${it.message}", it) }
        }
    }

    /**
     * This joins the URLs with commas and gives an empty string when there are none.
     */
    fun urlsCsv(): String = urls.joinToString(",")

    fun clear() = urls.clear()
}

@Composable
fun rememberAttachmentController(): AttachmentController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val attach = remember { AttachmentController(context, scope) }
    // Cancelling the picker returns an empty list, so upload then does nothing.
    attach.launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { attach.upload(it) }
    return attach
}
