package ui

import android.content.Context
import com.bumptech.glide.Glide

/**
 * The thumbnail cache: Glide's memory and disk caches.
 */
object ImageCache {
    fun get(context: Context): Glide = Glide.get(context)
}
