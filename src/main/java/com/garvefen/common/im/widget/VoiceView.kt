/*
 * Overlay that inflates its layout, switches a hint label between a gray default state and a red
 * cancel state, and picks one of eight volume icons by level. The init block calls showDefault, so
 * a new view starts in the default state.
 */
package com.garvefen.common.im.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.garvefen.common.R
import com.garvefen.common.androidktx.widget.ShapeTextView

class VoiceView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    init {
        inflate(context, R.layout.view_voice, this)
        showDefault()
    }

    val max = 20000

    /**
     * Gives the hint label a red fill and the cancel text; showDefault reverts both.
     */
    fun showCancel(){
        findViewById<ShapeTextView>(R.id.tvHintText).setup(solid = Color.parseColor("#C2483F"))
        findViewById<ShapeTextView>(R.id.tvHintText).text = "松开手指，取消发送"
    }

    fun showDefault(){
        findViewById<ShapeTextView>(R.id.tvHintText).setup(solid = Color.GRAY)
        findViewById<ShapeTextView>(R.id.tvHintText).text = "手指上滑，取消发送"
    }

    /**
     * Picks the volume icon for the given level.
     */
    fun showVolumeChange(volume:Int){
        // Ranges overlap at their bounds and the first match wins, so 15 gives ic_voice1 and 30
        // gives ic_voice2; negative levels and anything above 95 fall to ic_voice8.
        val image = when(volume){
            in 0 .. 15 -> R.mipmap.ic_voice1
            in 15 .. 30 -> R.mipmap.ic_voice2
            in 30 .. 35 -> R.mipmap.ic_voice3
            in 35 .. 50 -> R.mipmap.ic_voice4
            in 50 .. 65 -> R.mipmap.ic_voice5
            in 65 .. 80 -> R.mipmap.ic_voice6
            in 80 .. 95 -> R.mipmap.ic_voice7
            else -> R.mipmap.ic_voice8
        }
        findViewById<ImageView>(R.id.ivVoice).setImageResource(image)
    }
}
