/*
 * Shows a fixed list of emoji in a vertical RecyclerView and broadcasts whichever one is tapped.
 * The list is bound once in initView, and every tap posts the chosen string on LiveEventBus under
 * ActionClickEmoji for any subscriber to use.
 */
package com.garvefen.common.im.fragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.itemClick
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.base.NewBaseFragment

class EmojiFragment : NewBaseFragment(){

    companion object{
        /**
         * Event key shared with subscribers, who receive each tapped emoji as a String.
         */
        const val ActionClickEmoji = "ActionClickEmoji"
    }

    /**
     * Each string fills one cell in list order; repeated entries such as "😀" appear as separate
     * cells.
     */
    var emojis = listOf(
        "😊", "😨", "😍", "😳", "😎", "😭", "😌", "😵", "😴", "😢", "😅", "😡", "😜", "😀", "😲",
        "😟", "😤", "😞", "😫", "😣", "😈", "😉", "😯", "🤐", "🤢", "😗", "😙", "😚", "🤫", "🙃",
        "🤪", "🤮", "🤔", "🙄", "😕", "😰", "😋", "😝", "😓", "😀", "😂", "😘", "😒", "😏", "😶",
        "😱", "😖", "😩", "😔", "😑", "😚", "😪", "😇", "😁", "☺️", "😬", "😷", "✌️", "👎", "☝️",
        "🙈", "👌", "👋", "✊", "💪", "🙊", "👊", "🙉", "👍", "⚡️", "💰", "🎂", "🎓", "🍖", "☔️",
        "⛅️", "✏️", "💩", "🎄", "🍷", "🎤", "🏀", "\uD83C\uDC04\uFE0F", "💣", "📢", "🌍", "🍫", "🎲", "🏂",
        "💡", "💤", "🚫", "🌻", "🍻", "🎵", "🏡", "💢", "📞", "🚿", "🍚", "👪", "👼", "💊", "🔫",
        "🌹", "🐶", "💄", "👫", "👽", "💋", "🌙", "🍉", "🐷", "💔", "👻", "💍", "🌲", "🐴", "👑",
        "🔥", "⭐️", "⚽️", "🕖", "⏰", "🚀", "⏳", "🙏", "✋", "☀️", "☕️", "⛄️", "📚", "🎁", "🎉",
        "🍦", "☁️", "❄️"
    )
    override fun getLayoutViewId(): Int =R.layout.frag_emoji

    override fun initView(rootView: View) {
        // Needs the fragment's view to exist already, since requireView() throws when it does not.
        val rvEmoji = requireView().findViewById<RecyclerView>(R.id.rvEmoji)
        rvEmoji.vertical(8)
            .bindData(emojis,R.layout.adapter_emoji){
                    // t is emojis[i], rendered directly as the cell's text.
                    holder, t, i ->
                holder.getView<TextView>(R.id.text).text = t
            }.itemClick { data, holder, i ->
                // Broadcast the tapped emoji to listeners
                LiveEventBus.get<String>(ActionClickEmoji).post(data[i])
            }
    }

    /**
     * Nothing to load, because the emoji list is fixed when the fragment is constructed.
     */
    override fun initData() {
    }



}
