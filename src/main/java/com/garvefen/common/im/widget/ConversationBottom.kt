/*
 * Empty LinearLayout container that only forwards its three constructor arguments and adds no
 * views or behaviour.
 */
package com.garvefen.common.im.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class ConversationBottom @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr) {

}
