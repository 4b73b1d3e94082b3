package com.prirotia.XiaoKa.utils

// SKELETON: replaced by the chat screen work
class AttachmentController {
    fun urlsCsv(): String = ""
    fun clear() {}
}
