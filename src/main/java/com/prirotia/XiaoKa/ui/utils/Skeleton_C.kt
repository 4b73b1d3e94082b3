package com.prirotia.XiaoKa.ui.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

// SKELETON: replaced by the markdown work
data class InlineImagePieces(val before: String, val url: String, val alt: String, val after: String)
data class TableBlock(val headers: List<String>, val aligns: List<Align>, val rows: List<List<String>>)
enum class Align { LEFT, CENTER, RIGHT }
object ShadowExt {
    fun Modifier.dropShadow(shape: Shape, color: Color, alpha: Float, radius: Float, spread: Float, offsetX: Float, offsetY: Float): Modifier = this
}
