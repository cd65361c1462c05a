/*
 * Shows a fixed set of emoji strings as a vertical grid of text cells and broadcasts whichever one
 * the user taps. Taps go out through LiveEventBus under the ActionClickEmoji key, so any observer
 * of that key gets the tapped string and the fragment holds no selection state.
 */
package com.garvefen.common.frag

import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.easyadapter.ViewHolder
import com.garvefen.common.R
import com.garvefen.common.androidktx.base.BaseFragment
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.vertical
import android.widget.TextView

class EmojiFragment : BaseFragment() {

    /**
     * Each entry is shown as its own cell in list order; repeated strings get separate cells but
     * post the same value when tapped.
     */
    var emojis = listOf(
        "😊",
        "😨",
        "😍",
        "😳",
        "😎",
        "😭",
        "😌",
        "😵",
        "😴",
        "😢",
        "😅",
        "😡",
        "😜",
        "😀",
        "😲",
        "😟",
        "😤",
        "😞",
        "😫",
        "😣",
        "😈",
        "😉",
        "😯",
        "🤐",
        "🤢",
        "😗",
        "😙",
        "😚",
        "🤫",
        "🙃",
        "🤪",
        "🤮",
        "🤔",
        "🙄",
        "😕",
        "😰",
        "😋",
        "😝",
        "😓",
        "😀",
        "😂",
        "😘",
        "😒",
        "😏",
        "😶",
        "😱",
        "😖",
        "😩",
        "😔",
        "😑",
        "😚",
        "😪",
        "😇",
        "😁",
        "☺️",
        "😬",
        "😷",
        "✌️",
        "👎",
        "☝️",
        "🙈",
        "👌",
        "👋",
        "✊",
        "💪",
        "🙊",
        "👊",
        "🙉",
        "👍",
        "⚡️",
        "💰",
        "🎂",
        "🎓",
        "🍖",
        "☔️",
        "⛅️",
        "✏️",
        "💩",
        "🎄",
        "🍷",
        "🎤",
        "🏀",
        "\uD83C\uDC04\uFE0F",
        "💣",
        "📢",
        "🌍",
        "🍫",
        "🎲",
        "🏂",
        "💡",
        "💤",
        "🚫",
        "🌻",
        "🍻",
        "🎵",
        "🏡",
        "💢",
        "📞",
        "🚿",
        "🍚",
        "👪",
        "👼",
        "💊",
        "🔫",
        "🌹",
        "🐶",
        "💄",
        "👫",
        "👽",
        "💋",
        "🌙",
        "🍉",
        "🐷",
        "💔",
        "👻",
        "💍",
        "🌲",
        "🐴",
        "👑",
        "🔥",
        "⭐️",
        "⚽️",
        "🕖",
        "⏰",
        "🚀",
        "⏳",
        "🙏",
        "✋",
        "☀️",
        "☕️",
        "⛄️",
        "📚",
        "🎁",
        "🎉",
        "🍦",
        "☁️",
        "❄️"
    )

    companion object{
        // Used as the LiveEventBus channel name, so receivers must observe exactly this string to
        // get tapped emojis.
        const val ActionClickEmoji = "ActionClickEmoji"
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_emoji
    }

    override fun initView() {
        // The !! throws if the fragment has no view yet, so this must run after the layout has
        // been inflated; the click handler reads data[position], so the string posted is the one
        // bound to that cell.
        view!!.findViewById<RecyclerView>(R.id.rvEmoji)
            .vertical(8)
            .bindData(emojis, R.layout.adapter_emoji) { holder: ViewHolder, t: String, _: Int ->
                holder.getView<TextView>(R.id.text).text = t

            }.itemClick { data, _, position ->
                LiveEventBus.get(ActionClickEmoji).post(data[position])
            }
    }

    override fun initData() {

    }


}
