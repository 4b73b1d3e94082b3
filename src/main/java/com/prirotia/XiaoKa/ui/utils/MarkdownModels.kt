/*
 * Value types that hold parsed Markdown pieces: an inline image split out of its line, and a
 * table's headers, per-column alignment and rows.
 */
package com.prirotia.XiaoKa.ui.utils

// 一行文字里的图片：图片前文字 / 地址 / 说明 / 图片后文字
data class InlineImagePieces(val before: String, val url: String, val alt: String, val after: String)

// 表格：表头、每列对齐、数据行
data class TableBlock(val headers: List<String>, val aligns: List<Align>, val rows: List<List<String>>)

enum class Align { LEFT, CENTER, RIGHT }
