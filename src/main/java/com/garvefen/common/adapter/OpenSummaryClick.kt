/*
 * Opens SummaryDetailActivity on tap, passing the chat message's content under the "summary" key.
 * The content is read at tap time and may be null.
 */
package com.garvefen.common.adapter

import android.app.Activity
import android.content.Intent
import android.view.View
import com.garvefen.common.act.SummaryDetailActivity
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.im.bean.ChatMsg

internal class OpenSummaryClick(private val t: ChatMsg) : Function1<View, Unit> {
    override fun invoke(v: View) {
            val pairs = arrayOf<Pair<String, Any?>>("summary" to t.content)
            val context = v.context
            val intent = Intent(context, SummaryDetailActivity::class.java)
            if ((intent as Any) !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The bundle is asserted non-null; a null return would throw before the screen starts.
            intent.putExtras(pairs.toBundle()!!)
            context.startActivity(intent)
    }
}
