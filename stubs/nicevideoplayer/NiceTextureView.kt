/*
 * Replacement for NiceVideoPlayer's NiceTextureView (com.xiao.nicevideoplayer), which no registry
 * serves; not the real thing: a plain TextureView that the players draw video into.
 */
package com.xiao.nicevideoplayer

import android.content.Context
import android.view.TextureView

/**
 * Unlike the library's view, this one never fits its size to the video.
 */
class NiceTextureView(context: Context) : TextureView(context)
