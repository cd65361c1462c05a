/*
 * Plays one video given by the launching intent: initData reads the url and optional title extras,
 * sets up the player view and starts it once prepared, then enlarges and shifts the back button so
 * it closes the screen; onDestroy releases the player.
 */
package com.garvefen.common.act

import android.view.ViewGroup
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.base.AdaptActivity

/**
 * 视频播放
 */
class PlayerActivity : AdaptActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_player
    }

    override fun initView() {

    }

    override fun initData() {
        val url = intent.getStringExtra("url")
        // With no url there is nothing to play, so the screen shows a toast and closes at once.
        if (url.isNullOrEmpty()) {
            ToastUtils.make().setGravity(17, 0, 0)
                .show("视频地址为空")
            finish()
            return
        }

        val title = intent.getStringExtra("title") ?: ""
        findViewById<StandardGSYVideoPlayer>(R.id.video_player).setUp(url, true, title)

        findViewById<StandardGSYVideoPlayer>(R.id.video_player).startAfterPrepared()


        findViewById<StandardGSYVideoPlayer>(R.id.video_player).backButton.scaleX = 1.2F
        findViewById<StandardGSYVideoPlayer>(R.id.video_player).backButton.scaleY = 1.2F

        val parent = findViewById<StandardGSYVideoPlayer>(R.id.video_player).backButton.parent as ViewGroup
        // pt2Px turns 10 adapted points into pixels, and the whole container of the back button
        // moves down with it.
        parent.translationY = AdaptScreenUtils.pt2Px(10F) * 1F
        findViewById<StandardGSYVideoPlayer>(R.id.video_player).backButton.click { finish() }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released when the screen is destroyed.
        findViewById<StandardGSYVideoPlayer>(R.id.video_player).release()
    }
}
