/*
 * Turns a Markdown-like string into Compose UI. MarkdownText normalizes the text into lines and
 * walks them with an index, testing each line against block rules in a fixed order: table, rule,
 * fence, quote, heading, bullet, numbered item, lone image, then plain text. Multi-line blocks are
 * parsed by helpers that return their content together with the number of lines consumed, and the
 * loop advances by that count. Inline formatting is limited to **bold** spans and one image per
 * line. Quote contents go to a separate renderer that reapplies the heading, list and image rules
 * but not tables or fences.
 */
package com.prirotia.XiaoKa.ui.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Matches "12. text". Group 1 keeps the digits as written, so a list numbered 3, 7, 9 shows those
 * numbers rather than renumbering. A space after the dot is required, so "3.14" stays plain text.
 */
private val orderedLineRegex = Regex("""^\s*(\d+)\.\s+(.*)$""")

// 列表/引用内的 Markdown 图片：From 文本 中提取出来
private val imageInlineRegex = Regex("""!\[(?=[^\]]*\]\(([^)]*)\))([^\]]*)\]\([^)]*\)""")

// 代码块起始
private val fenceStartRegex = Regex("""^\s*(`{3,}|~{3,}).*$""")

// 水平线
private val hrRegex = Regex("""^\s*(-{3,}|\*{3,}|_{3,})\s*$""")

// 标题
private val atxHeadingRegex = Regex("""^\s*(#{1,6})\s+(.*)$""")

// 无序列表行
private val bulletLineRegex = Regex("""^\s*([-*+])\s+(.*)$""")

/**
 * Only the opening marker is tested here; any text after it, such as a language tag, is ignored by
 * the renderer.
 */
private fun isFenceStart(line: String): Boolean = fenceStartRegex.matches(line)

/**
 * Needs three or more of one character with only whitespace around them, so "- - -" is not a rule
 * and falls through to the bullet rule.
 */
private fun isHrLine(line: String): Boolean = hrRegex.matches(line)

/**
 * Leading indentation is ignored, so an indented ">" still starts a quote.
 */
private fun isQuoteLine(line: String): Boolean = line.trimStart().startsWith(">")

// 去掉一层引用前缀及其后的一个空格，保留内部 Markdown 内容
private fun stripQuotePrefix(line: String): String {
    // Example: "   >  hi" trims to ">  hi", loses the marker, then exactly one space, giving "
    // hi".
    val s = line.trimStart()
    // Lines without a marker come back unchanged and untrimmed.
    if (!s.startsWith(">")) return line

    val rest = s.drop(1)
    if (rest.startsWith(" ")) return rest.drop(1)
    return rest
}

/**
 * Collects the run of consecutive quote lines from start, each with one prefix level removed, and
 * returns them with the count consumed. The first non-quote line, even a blank one, ends the
 * quote, so a quote with a blank gap renders as two boxes. A nested "> > x" becomes "> x", which
 * the quote renderer then shows as plain text including the marker.
 */
private fun parseBlockQuote(lines: List<String>, start: Int): Pair<List<String>, Int> {
    val out = mutableListOf<String>()
    var i = start
    while (i < lines.size) {
        val raw = lines[i]
        if (!isQuoteLine(raw)) break
        out.add(stripQuotePrefix(raw))
        i++
    }
    // The caller only gets here after the start line tested as a quote, so the count is at least
    // 1.
    return out to (i - start)
}

// 从 start 开始，扫描到闭合的 fence
private fun parseFencedBlock(lines: List<String>, start: Int): Pair<List<String>, Int> {
    // The caller has already matched this line's trimEnd form, and the trailing ".*" makes the raw
    // line match too, so the non-null assertion holds. Group 1 is the exact marker run, for
    // example "````".
    val openMatch = fenceStartRegex.find(lines[start])!!
    val fence = openMatch.groupValues[1]
    // The closing line must repeat the same marker with only whitespace around it. An opening
    // "````" is not closed by "```", so a shorter inner fence stays part of the body.
    val closingRegex = Regex("^\\s*" + Regex.escape(fence) + "\\s*$")
    val body = mutableListOf<String>()
    var i = start + 1
    while (i < lines.size) {
        val raw = lines[i]
        if (closingRegex.matches(raw.trimEnd())) {
            return body to (i + 1 - start)
        }
        body.add(raw)
        i++
    }
    // With no closing fence, everything to the end of the text becomes code and the whole
    // remainder is consumed.
    return body to (i - start)
}

// 解析一行文字中是否有图片，如果有就拆成 before / url / alt / after
private fun extractInlineImage(text: String): InlineImagePieces? {
    // Only the first "![alt](url)" is found. The lookahead captures the URL into group 1 before
    // group 2 reads the alt text, so the groups come out url first, then alt. The alt cannot
    // contain "]" and the URL cannot contain ")". Any later image stays in after as literal text.
    val m = imageInlineRegex.find(text) ?: return null
    // Example: "see ![logo](a.png) now" gives before "see ", url "a.png", alt "logo" and after "
    // now". range.last is inclusive, hence the + 1.
    val before = text.substring(0, m.range.first)
    val after = text.substring(m.range.last + 1)
    val url = m.groupValues[1].trim()
    val alt = m.groupValues[2].trim()
    return InlineImagePieces(before, url, alt, after)
}

/**
 * color is applied to text, rules, borders and tinted backgrounds, so the whole output follows the
 * caller's color. Every branch in the loop must advance i or the loop never ends: single-line
 * rules add 1, and block rules add the consumed count.
 */
@Composable
fun MarkdownText(text: String, color: Color) {
    // Normalizing first means every regex below sees single-line strings with no carriage returns
    // or no-break spaces.
    val lines = normalizeLines(text)

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        var i = 0
        while (i < lines.size) {
            val raw = lines[i]
            val trimmed = raw.trimEnd()

            // 表格
            if (isTableHeaderCandidate(trimmed) && i + 1 < lines.size && isTableSeparatorLine(
                    lines[i + 1]
                )
            ) {
                // A table needs a line with "|" directly followed by a separator row, and this
                // check runs before the rule check. A bare "---" under a line containing "|"
                // therefore counts as a separator, and the pair starts a table rather than text
                // followed by a rule.
                val (block, consumed) = parseTableBlock(lines, i)
                MarkdownTableFancy(
                    block = block,
                    color = color,
                    scrollable = true,
                    minColWidth = 140.dp
                )
                // consumed covers the header, the separator and every data row, so the loop
                // resumes at the first line after the table.
                i += consumed
                continue
            }

            // 水平线
            if (isHrLine(trimmed)) {
                // The 8dp vertical padding is applied before the 1dp height, so the slot is 17dp
                // tall with the tint only on the inner 1dp.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .height(1.dp)
                        .background(color.copy(alpha = 0.25f))
                )
                i += 1
                continue
            }

            // 代码块
            if (isFenceStart(trimmed)) {
                // Once a fence opens, parseFencedBlock takes all its lines, so "#", ">" or "|"
                // inside code are shown verbatim.
                val (body, consumed) = parseFencedBlock(lines, i)
                MarkdownCodeBlock(body, color)
                i += consumed
                continue
            }

            // 引用块
            if (isQuoteLine(trimmed)) {
                // This uses the same quote test as parseBlockQuote, so consumed is at least 1.
                val (body, consumed) = parseBlockQuote(lines, i)
                MarkdownBlockQuote(body, color)
                i += consumed
                continue
            }

            // 标题
            if (atxHeadingRegex.matches(trimmed)) {
                // The heading regex needs 1 to 6 "#" followed by whitespace, so "#tag" or "#######
                // x" fall through. The level is the count of "#": "### Notes" gives level 3, which
                // is 16sp Medium.
                val m = atxHeadingRegex.find(trimmed)!!
                val level = m.groupValues[1].length
                val content = m.groupValues[2].trim()
                val (size, weight) = headingStyle(level)
                Text(renderWithBold(content), color = color, fontSize = size.sp, fontWeight = weight)
                i += 1
                continue
            }

            // 无序列表
            if (bulletLineRegex.matches(trimmed)) {
                // Markers "-", "*" or "+" need a following space, so "**bold**" at line start is
                // not a bullet. Leading whitespace is skipped, so nested items render flat.
                val m = bulletLineRegex.find(trimmed)!!
                val content = m.groupValues[2].trim()
                // Only bullet items get image extraction. The image is drawn on its own full-width
                // row between the text before and after it.
                val parsed = extractInlineImage(content)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    Text("• ", color = color)
                    Column(modifier = Modifier.fillMaxWidth()) {
                        if (parsed == null) {
                            Text(renderWithBold(content), color = color)
                        } else {
                            if (parsed.before.isNotBlank()) {
                                Text(renderWithBold(parsed.before.trim()), color = color)
                                Spacer(Modifier.height(6.dp))
                            }
                            MarkdownImage(parsed.url, parsed.alt, color)
                            if (parsed.after.isNotBlank()) {
                                Spacer(Modifier.height(6.dp))
                                Text(renderWithBold(parsed.after.trim()), color = color)
                            }
                        }
                    }
                }
                i += 1
                continue
            }

            // 有序列表
            if (orderedLineRegex.matches(trimmed)) {
                // Numbered items get bold rendering but no image extraction, so an image here
                // stays literal text.
                val m = orderedLineRegex.find(trimmed)!!
                val number = m.groupValues[1]
                val content = m.groupValues[2].trim()
                Row(verticalAlignment = Alignment.Top) {
                    Text("$number. ", color = color)
                    Text(renderWithBold(content), color = color)
                }
                i += 1
                continue
            }

            // 单图片行
            run {
                // An image is drawn only when it is the whole line; with any surrounding text, the
                // line is rendered as plain text, image syntax included. A blank line also lands
                // here and becomes an empty Text, which with the 4dp spacing leaves a visible gap.
                val parsed = extractInlineImage(trimmed)
                if (parsed != null && parsed.before.isBlank() && parsed.after.isBlank()) {
                    MarkdownImage(parsed.url, parsed.alt, color)
                } else {
                    Text(
                        renderWithBold(trimmed),
                        color = color,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                i += 1
            }
        }
    }
}

/**
 * Coil's AsyncImage loads the url asynchronously into a full-width, rounded, lightly outlined
 * frame. Callers pass the trimmed alt, so an empty alt gives an empty description; the "image"
 * fallback covers only null.
 */
@Composable
private fun MarkdownImage(url: String?, alt: String?, color: Color) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, color.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
    ) {
        // 需要 Coil
        AsyncImage(
            model = url,
            contentDescription = alt ?: "image",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Code lines are joined back with "\n" into one monospace Text. horizontalScroll comes before
 * padding, so the padding scrolls with the content while the border and background stay fixed.
 */
@Composable
private fun MarkdownCodeBlock(lines: List<String>, color: Color) {
    val bg = color.copy(alpha = 0.06f)
    val border = color.copy(alpha = 0.25f)
    // 水平滚动，避免长行换行
    Box(
        Modifier
            .fillMaxWidth()
            .border(1.dp, border, RoundedCornerShape(6.dp))
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .horizontalScroll(rememberScrollState())
            .padding(10.dp)
    ) {
        Text(
            lines.joinToString("\n"),
            color = color,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 18.sp
        )
    }
}

// 标题样式：level -> (字号, 字重)
//在 Compose 中，Text 的 fontSize 期望 TextUnit（比如 16.sp），而不是裸 Float
@Composable
private fun headingStyle(level: Int): Pair<Float, FontWeight> = when (level) {
    // The level comes from the heading regex, so it is always 1 to 6, and the else branch covers
    // only level 6. Sizes are returned as plain Float and turned into sp by the callers.
    1 -> 20f to FontWeight.SemiBold
    2 -> 18f to FontWeight.Medium
    3 -> 16f to FontWeight.Medium
    4 -> 15f to FontWeight.Medium
    5 -> 14f to FontWeight.Medium
    else -> 13f to FontWeight.Medium
}

@Composable
private fun renderWithBold(
    text: String,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    weightForStars: FontWeight = FontWeight.SemiBold
) = run {
    // The lazy .+? pairs the nearest markers, so "**a** and **b**" yields two bold spans. An
    // unmatched "**", or "****" with no inner character, stays literal.
    val regex = Regex("""\*\*(.+?)\*\*""")
    buildAnnotatedString {
        var last = 0
        regex.findAll(text).forEach { mr ->
            append(text.substring(last, mr.range.first))
            withStyle(style.merge(SpanStyle(fontWeight = weightForStars)).toSpanStyle()) {
                append(mr.groupValues[1])
            }
            // range.last is inclusive, so last points just past the closing "**".
            last = mr.range.last + 1
        }
        // Appends the tail after the final match, or the whole text when nothing matched.
        if (last < text.length) append(text.substring(last))
    }
}

/**
 * CRLF must be replaced before lone CR; in the other order each "\r\n" would become two breaks and
 * insert blank lines. No-break spaces become ordinary spaces because the regex \s used by the line
 * rules does not match U+00A0 by default.
 */
private fun normalizeLines(text: String): List<String> {
    return text
        .replace('\u00A0', ' ')
        .replace("\r\n", "\n")
        .replace("\r", "\n")
        .split('\n')
}

/**
 * A separator cell is dashes with optional colons at either end, such as ":---", "---:" or ":-:".
 * Spaces inside a cell are not allowed.
 */
private val cellSepRegex = Regex("""^:?-+:?$""")

/**
 * Any line with "|" qualifies, as long as it is not itself a separator row.
 */
private fun isTableHeaderCandidate(line: String): Boolean {
    val s = line.trim()
    return s.contains('|') && !isTableSeparatorLine(s)
}

/**
 * Outer pipes are stripped and empty cells dropped. "| :--- | ---: |" yields [":---", "---:"] and
 * passes, while "| |" has no "-" and fails. A bare "---" passes as a one-cell separator.
 */
private fun isTableSeparatorLine(line: String): Boolean {
    val s = line.trim()
    if (!s.contains('-')) return false
    val cells = s.trim('|').split('|').map { it.trim() }.filter { it.isNotEmpty() }
    if (cells.isEmpty()) return false
    return cells.all { cellSepRegex.matches(it) }
}

/**
 * Colons decide alignment: ":-:" is center, "-:" is right, and ":-" or no colon is left. An empty
 * token, used for missing separator cells, is left.
 */
private fun parseAlign(token: String): Align {
    val s = token.trim()
    val left = s.startsWith(":")
    val right = s.endsWith(":")
    return when {
        left && right -> Align.CENTER
        right -> Align.RIGHT
        else -> Align.LEFT
    }
}

/**
 * All leading and trailing pipes are removed before splitting, and inner empty cells are kept, so
 * "|a||b|" gives ["a", "", "b"].
 */
private fun splitRow(line: String): List<String> =
    line.trim().trim('|').split('|').map { it.trim() }

// 从 start 开始解析一张 Markdown 表格（header + separator + n*rows）
private fun parseTableBlock(lines: List<String>, start: Int): Pair<TableBlock, Int> {
    // The caller has already checked that start + 1 exists and is a separator.
    val headerLine = lines[start]
    val separatorLine = lines[start + 1]

    // The header row fixes the column count. splitRow never returns an empty list, so there is at
    // least one column.
    val headers = splitRow(headerLine)
    // One alignment per header: extra separator cells are ignored and missing ones default to
    // left.
    val aligns = splitRow(separatorLine).let { parts ->
        headers.indices.map { idx -> parseAlign(parts.getOrNull(idx) ?: "") }
    }

    val rows = mutableListOf<List<String>>()
    var i = start + 2
    while (i < lines.size) {
        val line = lines[i]
        val t = line.trim()
        // Rows stop at a blank line, a line without "|", or another separator row, so a stray
        // separator does not become data.
        if (t.isEmpty() || !t.contains("|") || isTableSeparatorLine(t)) break
        val cells = splitRow(line)
        // Each row is padded with "" or cut to the header width, so three headers and "x|y" give
        // ["x", "y", ""].
        rows.add(headers.indices.map { idx -> cells.getOrNull(idx)?.trim().orEmpty() })
        i++
    }

    // The consumed count includes the header and separator, so two data rows followed by a blank
    // line give 4.
    return TableBlock(headers, aligns, rows) to (i - start)
}

// 引用块：左侧竖条 + 浅色背景，内部支持标题、列表和图片
@Composable
private fun MarkdownBlockQuote(lines: List<String>, color: Color) {
    // Draws a tinted row with a 3dp bar on the left and the lines in a column beside it. Lines are
    // tested in the order blank, heading, numbered item, bullet, then plain text. Tables, fences,
    // rules and lone images are not recognized here, so their syntax shows as text.
    val bar = color.copy(alpha = 0.35f)
    val bg = color.copy(alpha = 0.06f)
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(10.dp)
    ) {
        Box(
            Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(bar)
        )
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            for (raw in lines) {
                val trimmed = raw.trimEnd()
                // A blank line, such as one from a bare ">", becomes a 2dp spacer instead of an
                // empty Text.
                if (trimmed.isBlank()) {
                    Spacer(Modifier.height(2.dp))
                } else if (atxHeadingRegex.matches(trimmed)) {
                    // 标题
                    val m = atxHeadingRegex.find(trimmed)!!
                    val level = m.groupValues[1].length
                    val content = m.groupValues[2].trim()
                    val (size, weight) = headingStyle(level)
                    Text(renderWithBold(content), color = color, fontSize = size.sp, fontWeight = weight)
                } else if (orderedLineRegex.matches(trimmed)) {
                    // 有序列表
                    val m = orderedLineRegex.find(trimmed)!!
                    val number = m.groupValues[1]
                    val content = m.groupValues[2].trim()
                    Row(verticalAlignment = Alignment.Top) {
                        Text("$number. ", color = color)
                        Text(renderWithBold(content), color = color)
                    }
                } else if (bulletLineRegex.matches(trimmed)) {
                    // 无序列表
                    val m = bulletLineRegex.find(trimmed)!!
                    val content = m.groupValues[2].trim()
                    val parsed = extractInlineImage(content)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("• ", color = color)
                        Column(modifier = Modifier.fillMaxWidth()) {
                            if (parsed == null) {
                                Text(renderWithBold(content), color = color)
                            } else {
                                if (parsed.before.isNotBlank()) {
                                    Text(renderWithBold(parsed.before.trim()), color = color)
                                    Spacer(Modifier.height(6.dp))
                                }
                                MarkdownImage(parsed.url, parsed.alt, color)
                                if (parsed.after.isNotBlank()) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(renderWithBold(parsed.after.trim()), color = color)
                                }
                            }
                        }
                    }
                } else {
                    Text(
                        renderWithBold(trimmed),
                        color = color,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * Maps each table alignment to the horizontal alignment of a cell column.
 */
@Composable
private fun cellAlignment(a: Align): Alignment.Horizontal = when (a) {
    Align.LEFT -> Alignment.Start
    Align.CENTER -> Alignment.CenterHorizontally
    Align.RIGHT -> Alignment.End
}

// 渲染后的表格
// scrollable=true：外层水平滚动，每列宽固定，不挤压
// scrollable=false：不滚动，每列宽同样固定
@Composable
private fun MarkdownTableFancy(
    block: TableBlock,
    color: Color,
    scrollable: Boolean = true,
    minColWidth: Dp = 120.dp
) {
    // Every column gets exactly minColWidth, and the table is minColWidth times the column count
    // wide: 3 columns at the caller's 140dp give 420dp. In the scrollable branch, horizontalScroll
    // lets that width exceed the screen; the other branch draws the same layout without scrolling.
    // Rows are zebra striped: even row indexes are transparent and odd ones get the faint tint, so
    // the second, fourth and later data rows are shaded.
    val totalCols = block.headers.size

    val outline = color.copy(alpha = 0.3f)
    val headerBg = color.copy(alpha = 0.08f)
    val zebra = color.copy(alpha = 0.04f)

    val contentMinWidth: Dp = minColWidth * totalCols

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, outline, RoundedCornerShape(4.dp))
            .clip(RoundedCornerShape(4.dp))
            .padding(4.dp)
    ) {
        if (scrollable) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
            ) {
                // 给一个固定的最小总宽，让它真的出现滚动
                Column(modifier = Modifier.width(contentMinWidth)) {
                    // 表头
                    Row(
                        modifier = Modifier
                            .background(headerBg)
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        block.headers.forEachIndexed { index, title ->
                            val align = block.aligns.getOrNull(index) ?: Align.LEFT
                            Column(
                                modifier = Modifier
                                    .width(minColWidth) // if want every col is the same,change to weight(1f)
                                    .padding(horizontal = 8.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = cellAlignment(align)
                            ) {
                                // 自动换行：黑名单 -> 黑 \n 名单
                                Text(
                                    text = renderWithBold(title),
                                    color = color,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    softWrap = true
                                )
                            }
                        }
                    }

                    // 数据行
                    block.rows.forEachIndexed { rowIndex, cells ->
                        val rowBg = if (rowIndex % 2 == 0) Color.Transparent else zebra
                        Row(
                            modifier = Modifier
                                .background(rowBg)
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Keeps each row at exactly totalCols cells so the cells line up under
                            // the headers, even for rows not sized by parseTableBlock.
                            val fixedCells =
                                if (cells.size < totalCols) cells + List(totalCols - cells.size) { "" }
                                else cells.take(totalCols)
                            fixedCells.forEachIndexed { idx, text ->
                                val align = block.aligns.getOrNull(idx) ?: Align.LEFT
                                Column(
                                    modifier = Modifier
                                        .width(minColWidth)
                                        .padding(horizontal = 8.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = cellAlignment(align)
                                ) {
                                    Text(
                                        text = renderWithBold(text),
                                        color = color,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Normal,
                                        softWrap = true
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // 非滚动：总宽同样按列数 * 列宽固定
            Column(modifier = Modifier.width(contentMinWidth)) {
                // 表头
                Row(
                    modifier = Modifier
                        .background(headerBg)
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    block.headers.forEachIndexed { index, title ->
                        val align = block.aligns.getOrNull(index) ?: Align.LEFT
                        Column(
                            modifier = Modifier
                                .width(minColWidth)
                                .padding(horizontal = 8.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = cellAlignment(align)
                        ) {
                            Text(
                                text = renderWithBold(title),
                                color = color,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                softWrap = true
                            )
                        }
                    }
                }

                // 数据行
                block.rows.forEachIndexed { rowIndex, cells ->
                    val rowBg = if (rowIndex % 2 == 0) Color.Transparent else zebra
                    Row(
                        modifier = Modifier
                            .background(rowBg)
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Same padding and truncation to totalCols as in the scrollable branch.
                        val fixedCells =
                            if (cells.size < totalCols) cells + List(totalCols - cells.size) { "" }
                            else cells.take(totalCols)
                        fixedCells.forEachIndexed { idx, text ->
                            val align = block.aligns.getOrNull(idx) ?: Align.LEFT
                            Column(
                                modifier = Modifier
                                    .width(minColWidth)
                                    .padding(horizontal = 8.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = cellAlignment(align)
                            ) {
                                Text(
                                    text = renderWithBold(text),
                                    color = color,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Normal,
                                    softWrap = true
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}


// 渲染表格行（header: bold，body: 普通；等分列）
@Composable
private fun TableRowView(cells: List<String>, aligns: List<Align>, color: Color, header: Boolean) {
    // Lays out one row with equal-width columns through weight(1f), instead of the fixed widths
    // MarkdownTableFancy uses. Header rows get 14sp SemiBold and other rows 13sp Normal; a column
    // with no alignment falls back to left.
    val rowModifier =
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        cells.forEachIndexed { index, text ->
            val align = aligns.getOrElse(index) { Align.LEFT }
            val colModifier = Modifier
                .weight(1f)
                .padding(horizontal = 6.dp)
            val horizontal = cellAlignment(align)
            Column(
                modifier = colModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = horizontal
            ) {
                Text(
                    text = renderWithBold(text),
                    color = color,
                    fontSize = if (header) 14.sp else 13.sp,
                    fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}
