package com.garvefen.healthdoctor.sysMsg.bean

data class MessageControlBean(
    var icon: Int,
    var tit: String,
    var lastMsg: String,
    var lastTime: String,
    var unReadNum: Int,
    var msgType: Int,
    var groupId: String? = null,
    var portraitUrl:String? = null
) {
    /**
     * Candidate msgType values; they must stay distinct to be told apart.
     */
    companion object {
        const val INNER_MSG_TYPE = 0
        const val CST_MSG_TYPE = 1
        const val PRO_MSG_TYPE = 2
    }
}
