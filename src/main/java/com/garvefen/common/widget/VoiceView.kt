/*
 * A view with a volume icon and a hint label that switches between a swipe-up-to-cancel hint and a
 * release-to-cancel hint.
 */
package com.garvefen.common.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import com.garvefen.common.R
import kotlinx.android.synthetic.main.view_voice.view.*

class VoiceView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attributeSet, defStyleAttr) {
    val max: Int = 20 * 1000

    init {
        inflate(context, R.layout.view_voice, this)
        // Starts in the default hint state.
        showDefault()
    }

    fun showVolumeChange(volume: Int) {
        // The ranges share end values and the first match wins, so 15 gives ic_voice1 and 30 gives
        // ic_voice2. Negative values and values above 95 fall through to ic_voice8.
        val drawable = when (volume) {
            in 0..15 -> R.mipmap.ic_voice1
            in 15..30 -> R.mipmap.ic_voice2
            in 30..35 -> R.mipmap.ic_voice3
            in 35..50 -> R.mipmap.ic_voice4
            in 50..65 -> R.mipmap.ic_voice5
            in 65..80 -> R.mipmap.ic_voice6
            in 80..95 -> R.mipmap.ic_voice7
            else -> R.mipmap.ic_voice8
        }
        ivVoice.setImageResource(drawable)
    }

    fun showCancel() {
        tvHintText.setup(solid = Color.parseColor("#C2483F"))
        tvHintText.text = "松开手指，取消发送"
    }

    fun showDefault() {
        tvHintText.setup(solid = Color.GRAY)
        tvHintText.text = "手指上滑，取消发送"
    }
}
