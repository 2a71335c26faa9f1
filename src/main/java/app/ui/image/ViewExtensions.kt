/*
 * Kotlin extension members on View, Context and ImageView. They toggle the enabled state with
 * dimming, switch visibility with or without a fade, and convert dp to pixels using display
 * metrics. They also load images through Glide with different crop and cache settings, show short
 * toasts and edit layout params in place.
 */
package app.ui.image

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

// ---------- 透明度与可见性 ----------

var View.enable: Boolean
    get() = isEnabled
    set(value) {
        isEnabled = value
        // A disabled view is drawn at half opacity, and enabling it restores full opacity.
        alpha = if (value) 1f else 0.5f
    }

var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        // false maps to GONE, so the view gives up its layout space; the getter reads INVISIBLE as
        // false too.
        this.visibility = if (value) View.VISIBLE else View.GONE
    }

fun View.fadeVisibility(visible: Boolean) {
    // Showing makes the view visible before the fade-in; hiding sets GONE once the fade-out ends.
    if (visible) isVisible = true
    val targetAlpha = if (visible) 1.0f else 0.0f
    this.animate()
        .alpha(targetAlpha)
        .setDuration(300L)
        .withEndAction { isVisible = visible }
        .start()
}

// 不可见时为 INVISIBLE（保留占位）
var View.setVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        this.visibility = if (value) View.VISIBLE else View.INVISIBLE
    }

// ---------- dp / px 转换 ----------

fun View.dpToPx(value: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        resources.displayMetrics
    )
}

fun Context.contextDpToPx(value: Int): Int {
    // toInt truncates, so 3 dp at density 1.5 gives 4.5 px and becomes 4.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        resources.displayMetrics
    ).toInt()
}

fun View.viewDpToPx(value: Int): Int = dpToPx(value.toFloat()).toInt()

// ---------- 图片加载 ----------

fun ImageView.loadImage(path: String) {
    Glide.with(this)
        .load(path)
        .centerCrop()
        .into(this)
}

fun ImageView.loadImageNoCache(path: String) {
    Glide.with(this)
        .load(path)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .into(this)
}

fun ImageView.loadRoundedImage(path: String) {
    // The radius is 10 dp, computed with the system display density rather than the view's own
    // resources.
    val radiusPx = 10 * Resources.getSystem().displayMetrics.density

    Glide.with(this)
        .load(path)
        .centerCrop()
        .skipMemoryCache(true)
        .transform(RoundedCornersTransform(radiusPx))
        .into(this)
}

// ---------- Toast ----------

fun Context.showToast(msg: Int) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Context.showToastText(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun View.showViewToast(msg: Int) {
    context.showToast(msg)
}

// ---------- LayoutParams 修改 ----------

fun View.configureLayoutParams(block: ViewGroup.LayoutParams.() -> Unit) {
    val params = layoutParams
    params.block()
    // Assigning the params back through setLayoutParams is what makes the view apply the edited
    // values and request a new layout.
    layoutParams = params
}
