/*
 * Two states of voice playback: Playing or Idle.
 */
package com.garvefen.common.vm

/**
 * 语音播放状态（PlayerVM.state）
 */
enum class PlayState {
    Playing, Idle
}
