package com.garvefen.common.im.act

import com.garvefen.common.base.NewBaseActivity

/**
 * Declares no members, so all behaviour comes from NewBaseActivity.
 */
class NewChatActivity : NewBaseActivity()
