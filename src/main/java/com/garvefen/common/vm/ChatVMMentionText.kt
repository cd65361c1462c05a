/*
 * Formats a user as mention text, "@" followed by their display name.
 */
package com.garvefen.common.vm

import com.garvefen.common.im.bean.User

object ChatVMMentionText : (User) -> CharSequence {
    override fun invoke(mu: User): String = "@${mu.displayName}"
}
