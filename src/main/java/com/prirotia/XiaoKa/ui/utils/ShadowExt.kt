/*
 * Adds a dropShadow modifier that paints a blurred copy of a shape behind the content, using the
 * framework Paint's shadow layer. The shape itself is filled with a transparent color, so only its
 * shadow shows.
 */
package com.prirotia.XiaoKa.ui.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

object ShadowExt {
    // 在内容后面画一层模糊阴影（radius / spread / offset 单位 dp）
    fun Modifier.dropShadow(
        shape: Shape,
        color: Color,
        alpha: Float,
        radius: Float,
        spread: Float,
        offsetX: Float,
        offsetY: Float
    ): Modifier = drawBehind {
        // Spread enlarges the outline by s on every side; for example, a 40×20 px box with s = 4
        // gives a 48×28 outline.
        val s = spread.dp.toPx()
        val outline = shape.createOutline(Size(size.width + s * 2, size.height + s * 2), layoutDirection, this)
        val paint = Paint()
        paint.asFrameworkPaint().apply {
            this.color = android.graphics.Color.TRANSPARENT
            // The alpha argument replaces the color's own alpha, and all three lengths are
            // converted from dp to pixels.
            setShadowLayer(radius.dp.toPx(), offsetX.dp.toPx(), offsetY.dp.toPx(), color.copy(alpha = alpha).toArgb())
        }
        drawIntoCanvas { canvas ->
            canvas.save()
            // Shifting by -s, -s centers the enlarged outline on the content, and restore undoes
            // the shift for any later drawing.
            canvas.translate(-s, -s)
            canvas.drawOutline(outline, paint)
            canvas.restore()
        }
    }
}
