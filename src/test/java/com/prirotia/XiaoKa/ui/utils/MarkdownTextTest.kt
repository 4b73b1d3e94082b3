/*
 * Robolectric tests that render MarkdownText with sample answers and check, through the Compose
 * semantics tree, which text nodes come out and in what order, along with font size, weight,
 * indent, table column placement and image descriptions. The declare rule first registers the bare
 * ComponentActivity with the shadow package manager, and then the compose rule launches it. show
 * sets the content and gathers the text of every node. left reads a node's unclipped left edge in
 * root coordinates so that horizontal positions can be compared.
 */
package com.prirotia.XiaoKa.ui.utils

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MarkdownTextTest {
    // createComposeRule starts a bare ComponentActivity, which the app's manifest does not declare
    @get:Rule(order = 0) val declare = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    /**
     * Order 1 makes this the inner rule, so the activity is already registered when this rule
     * launches it.
     */
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Flattens each node that defines a Text property into its strings, in the order the nodes are
     * fetched. This is why list markers such as "• " and "1. " show up in the expected lists as
     * entries separate from their item text.
     */
    private fun show(md: String): List<String> {
        rule.setContent { MarkdownText(md, Color.Black) }
        return rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
    }

    /**
     * onNodeWithText needs exactly one exact match, so each text measured here must be unique in
     * the rendered answer.
     */
    private fun left(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().left

    @Test
    fun answerRendersEachBlockAsSuch() {
        // The input mixes a \r\n line end after the heading with \n elsewhere. Both "-" and "*"
        // bullets must give "• ". The fence's language tag, the table's separator row and the
        // "---" line must yield no text, and the ** markers must be stripped.
        val texts = show(
            "# 标题一\r\n普通一行\n- 苹果\n* 香蕉\n1. 第一步\n2. 第二步\n> 引用的话\n```kotlin\nval x = 1\nprintln(x)\n```\n" +
                "| 名称 | 数量 |\n|---|---|\n| 梨 | 3 |\n---\n这是**粗体**文字"
        )
        assertEquals(
            listOf("标题一", "普通一行", "• ", "苹果", "• ", "香蕉", "1. ", "第一步", "2. ", "第二步", "引用的话",
                "val x = 1\nprintln(x)", "名称", "数量", "梨", "3", "这是粗体文字"),
            texts
        )
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action appends the node's layout to the list, and single()
        // checks that exactly one was given.
        rule.onNodeWithText("标题一").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(20.sp, layouts.single().layoutInput.style.fontSize)
        // 只有引用行缩进到竖条后面
        assertEquals(left("标题一"), left("普通一行"))
        assertTrue(left("引用的话") > left("普通一行"))
        // The bold run must be the only span style. Its start and end index the text with the
        // markers already removed, so substring gives back exactly 粗体.
        val bold = rule.onNodeWithText("这是粗体文字").fetchSemanticsNode().config[SemanticsProperties.Text].single()
            .spanStyles.single()
        assertEquals(FontWeight.SemiBold, bold.item.fontWeight)
        assertEquals("粗体", "这是粗体文字".substring(bold.start, bold.end))
    }

    @Test
    fun rulesForTablesFencesQuotesAndImages() {
        // Covers a table with left, centre and right alignment, and a line right after the table.
        // It also has a ~~~ fence holding a ``` line, a quote containing a heading and a list
        // starting at 3, a *** rule, and a standalone image followed by an inline one.
        val texts = show(
            "| 左 | 中 | 右 |\n|:---|:---:|---:|\n| a | b | c |\n表后\n~~~\n```\n~~~\n代码后\n" +
                "> ## 小标题\n> 3. 项\n***\n![猫](file:///cat.png)\n- 看 ![狗](file:///dog.png) 吧"
        )
        // The ``` line survives as code text because only the matching ~~~ closes that fence. The
        // quoted list keeps its number 3. Images add no text, so "看" and "吧" come out as separate
        // entries around the inline image.
        assertEquals(
            listOf("左", "中", "右", "a", "b", "c", "表后", "```", "代码后", "小标题", "3. ", "项", "• ", "看", "吧"),
            texts
        )
        // 每列 140dp：左对齐、居中、右对齐的单元格在各自列里依次更靠右
        val inCol = listOf("a", "b", "c").mapIndexed { i, t -> left(t) - 140.dp * i }
        assertTrue(inCol[0] < inCol[1] && inCol[1] < inCol[2])
        // Images are found by their alt text, which serves as the content description.
        rule.onNodeWithContentDescription("猫").assertExists()
        rule.onNodeWithContentDescription("狗").assertExists()
    }
}
