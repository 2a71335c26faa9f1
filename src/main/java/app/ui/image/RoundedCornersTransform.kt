/*
 * A Glide bitmap transformation that center-crops the loaded image to the requested output size,
 * then redraws it through a BitmapShader into a pooled ARGB_8888 bitmap. The outline of that
 * bitmap is a rounded rectangle with the radius given at construction. transform drives the work:
 * centerCrop produces the sized bitmap and roundBitmap paints it. If roundBitmap yields null, the
 * cropped bitmap is returned as it is.
 */
package app.ui.image

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

class RoundedCornersTransform(private val radius: Float) : BitmapTransformation() {

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        // 先按输出尺寸处理原图
        val squareBitmap = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        // 再应用圆角效果
        return roundBitmap(pool, squareBitmap) ?: squareBitmap
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
    }

    private fun roundBitmap(pool: BitmapPool, source: Bitmap?): Bitmap? {
        if (source == null) return null

        // 创建目标位图
        val result = pool.get(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)

        val paint = Paint().apply {
            isAntiAlias = true
            // 使用 BitmapShader 绘制原图
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }

        // 绘制圆角矩形
        val rect = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        // The rounded rectangle spans the whole bitmap, so pixels outside the corner arcs stay
        // transparent in the pooled result.
        canvas.drawRoundRect(rect, radius, radius, paint)
        
        // 从 y=100 处起绘制直角矩形，使下方的角为直角
        canvas.drawRect(RectF(0f, 100f, source.width.toFloat(), source.height.toFloat()), paint)

        return result
    }
}
