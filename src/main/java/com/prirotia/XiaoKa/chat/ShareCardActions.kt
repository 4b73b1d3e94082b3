/*
 * All three share functions take the same path: read the card's rect, capture the window into a
 * bitmap with captureCard, then pass the bitmap to WeChat, to MediaStore or to a chooser Intent.
 * They are suspend functions so that the PNG writes can run on Dispatchers.IO, while the capture
 * and the Activity calls stay on the caller's context.
 */
package com.prirotia.XiaoKa.chat

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 分享长图：从窗口截出卡片，发给微信好友 / 存到相册 / 系统分享。卡片位置还没记录时不做任何事。

/** 把整个窗口画进位图，再裁出卡片所在的区域 */
private fun captureCard(activity: Activity, rect: Rect): Bitmap {
    // rect must be in window coordinates and lie inside the decor view, or the cropping
    // createBitmap throws IllegalArgumentException.
    val root = activity.window.decorView
    // The full-window bitmap costs 4 bytes per pixel; for example, 1080×2400 needs about 10 MB
    // before it is cropped.
    val full = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(full))
    return Bitmap.createBitmap(full, rect.left, rect.top, rect.width(), rect.height())
}

suspend fun shareToWeChatFriend(activity: Activity, selected: List<Message>, context: Context, cardRect: MutableState<Rect?>) {
    val bitmap = captureCard(activity, cardRect.value ?: return)
    val req = SendMessageToWX.Req().apply {
        // The transaction id is unique per millisecond, and WXSceneSession sends the image to a
        // single chat.
        transaction = "img${System.currentTimeMillis()}"
        message = WXMediaMessage(WXImageObject(bitmap))
        scene = SendMessageToWX.Req.WXSceneSession
    }
    WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID").sendReq(req)
}

suspend fun saveCardImage(activity: Activity, selected: List<Message>, context: Context, cardRect: MutableState<Rect?>, showSavedTip: MutableState<Boolean>) {
    val bitmap = captureCard(activity, cardRect.value ?: return)
    withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "xiaoka_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        }
        // If the insert returns null, only this IO block is exited and nothing is written.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@withContext
        // PNG is lossless, so the quality value 100 is ignored.
        context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    showSavedTip.value = true
}

suspend fun shareMore(activity: Activity, selected: List<Message>, context: Context, cardRect: MutableState<Rect?>) {
    val bitmap = captureCard(activity, cardRect.value ?: return)
    // The file name is fixed, so each share overwrites the previous image in the cache.
    val file = File(context.cacheDir, "share_card.png")
    withContext(Dispatchers.IO) { file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    // The authority must match a FileProvider declared as packageName + ".fileprovider" whose
    // paths cover cacheDir, or getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // This grant lets the chosen app read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    activity.startActivity(Intent.createChooser(send, "分享图片"))
}
