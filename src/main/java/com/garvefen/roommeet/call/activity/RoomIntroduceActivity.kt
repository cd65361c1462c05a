/*
 * Declares an activity that adds nothing; RoomMeetExtension matches it by simple name.
 */
package com.garvefen.roommeet.call.activity

import com.garvefen.common.base.NewBaseActivity

class RoomIntroduceActivity : NewBaseActivity() {
}
