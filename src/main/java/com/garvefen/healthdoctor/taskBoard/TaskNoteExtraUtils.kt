/*
 * Builds a SpannableString in which one range of a task note's text is an underlined, tappable
 * link, and decides at tap time which page to open. The note type, the handled flag and the matter
 * role pick between the attachment page and the approval page. A non-null Context opens the page
 * in a new FragmentCommonActivity via an intent; otherwise the fragment is pushed onto the given
 * QMUIFragment's stack. All values the click needs are captured when the span is built, so the
 * span keeps them until it is tapped.
 */
package com.garvefen.healthdoctor.taskBoard

import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.View

import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.span.QMUITouchableSpan
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.fragment.ApplyFinishTaskFragment
import com.garvefen.healthdoctor.taskBoard.fragment.TaskAnnexFragment

class TaskNoteExtraUtils {
    companion object {

        /**
         * 处理任务便签相关包含信息，动态生成可点击提示语和点击事件
         * @param text 文本
         * @param start 点击起始位置
         * @param end 点击结束位置
         * @param extend 扩展字段
         * @param mContext 上下文，若传入则采用startActivity方式打开，否则采用startFragment方式打开页面
         */
        fun dispatchDetail(fragment: QMUIFragment, text: String, start: Int, end: Int, noteType: Int, extend: String?, noteContent: String, matterTaskId: Int, matterTaskNoteId: Int, handled: Int = 1, mContext: Context? = null, matterRole: Int = -1, matterId: Int = -1): SpannableString {
            val testSpanString = SpannableString(text)

            // Text colour is the same in normal and pressed states and both backgrounds are
            // transparent, so pressing does not change the link's colours.
            val normalTextColor: Int = fragment.resources.getColor(R.color.color_1c71ae)//textColor
            val pressedTextColor: Int = fragment.resources.getColor(R.color.color_1c71ae)//pressedTextColor
            val normalBackgroundColor: Int = fragment.resources.getColor(R.color.transparent)//normalBgColor
            val pressedBackgroundColor: Int = fragment.resources.getColor(R.color.transparent)//pressedBgColor

            val touchableSpanStatus = object : QMUITouchableSpan(normalTextColor, pressedTextColor, normalBackgroundColor, pressedBackgroundColor) {
                override fun onSpanClick(widget: View) {

                    // Note types not listed, such as 1 or 10, match no branch, so tapping them
                    // does nothing.
                    when (noteType) {

                        // Types 2 to 4 open TaskAnnexFragment with matterType 1; the intent bundle
                        // stores extend as given, even null, while the fragment path replaces null
                        // with an empty string.
                        2, 3, 4 -> {

                            // run is used for its null check: the block runs only when a Context
                            // was passed, and the elvis branch covers the null case.
                            mContext?.run {
                                val bundle = Bundle()
                                bundle.putString("extraInfo", extend)
                                bundle.putString("noteContent", noteContent)
                                bundle.putInt("noteType", noteType)
                                bundle.putInt("matterType", 1)

                                // intentOf builds an intent for FragmentCommonActivity that hosts
                                // TaskAnnexFragment with the bundle as its arguments.
                                val intent =
                                        QMUIFragmentActivity.intentOf(mContext, FragmentCommonActivity::class.java, TaskAnnexFragment::class.java, bundle)
                                mContext.startActivity(intent)

                            } ?: run {

                                // Without a Context the page replaces nothing in an activity; it
                                // is pushed onto the calling fragment's own stack.
                                fragment.startFragment(TaskAnnexFragment.newInstance(noteContent, extend
                                        ?: "", noteType, 1))

                            }


                        }
                        // Types 6 to 9 behave exactly like types 2 to 4.
                        6, 7, 8, 9 -> {

                            mContext?.run {
                                val bundle = Bundle()
                                bundle.putString("extraInfo", extend)
                                bundle.putString("noteContent", noteContent)
                                bundle.putInt("noteType", noteType)
                                bundle.putInt("matterType", 1)

                                val intent =
                                        QMUIFragmentActivity.intentOf(mContext, FragmentCommonActivity::class.java, TaskAnnexFragment::class.java, bundle)
                                mContext.startActivity(intent)

                            } ?: run {

                                fragment.startFragment(TaskAnnexFragment.newInstance(noteContent, extend
                                        ?: "", noteType, 1))

                            }


                        }


                        // Type 5 is a task submitted for approval: with handled equal to 1, the
                        // default, it opens the attachment page like other types; otherwise roles
                        // 1 and 3 get the approval page, and any other role, including the default
                        // -1, gets the attachment page.
                        5 -> {

                            //任务提交审批
                            if (handled == 1) {

                                mContext?.run {
                                    val bundle = Bundle()
                                    bundle.putString("extraInfo", extend)
                                    bundle.putString("noteContent", noteContent)
                                    bundle.putInt("noteType", noteType)
                                    bundle.putInt("matterType", 1)

                                    val intent =
                                            QMUIFragmentActivity.intentOf(mContext, FragmentCommonActivity::class.java, TaskAnnexFragment::class.java, bundle)
                                    mContext.startActivity(intent)

                                } ?: run {

                                    fragment.startFragment(TaskAnnexFragment.newInstance(noteContent, extend
                                            ?: "", noteType, 1))

                                }

                            } else {

                                //查看附件审批
                                if (matterRole == 1 || matterRole == 3) {
                                    // The approval page gets matterId, matterTaskId and
                                    // matterTaskNoteId instead of extend; if the caller omitted
                                    // matterId it receives the default -1.
                                    mContext?.run {
                                        val bundle = Bundle()
                                        bundle.putInt("matterId", matterId)
                                        bundle.putInt("matterTaskId", matterTaskId)
                                        bundle.putInt("matterType", 1)
                                        bundle.putInt("noteType", noteType)
                                        bundle.putString("noteContent", noteContent)
                                        bundle.putInt("matterTaskNoteId", matterTaskNoteId)

                                        val intent =
                                                QMUIFragmentActivity.intentOf(mContext, FragmentCommonActivity::class.java, ApplyFinishTaskFragment::class.java, bundle)
                                        mContext.startActivity(intent)

                                    } ?: run {

                                        // Arguments are passed in the order matterId,
                                        // matterTaskId, 1, noteType, noteContent,
                                        // matterTaskNoteId, the same values the intent bundle
                                        // carries.
                                        fragment.startFragment(ApplyFinishTaskFragment.newInstance(matterId, matterTaskId, 1, noteType, noteContent, matterTaskNoteId))


                                    }

                                } else {

                                    // Roles other than 1 and 3 fall back to the same attachment
                                    // page as handled notes.
                                    mContext?.run {
                                        val bundle = Bundle()
                                        bundle.putString("extraInfo", extend)
                                        bundle.putString("noteContent", noteContent)
                                        bundle.putInt("noteType", noteType)
                                        bundle.putInt("matterType", 1)

                                        val intent =
                                                QMUIFragmentActivity.intentOf(mContext, FragmentCommonActivity::class.java, TaskAnnexFragment::class.java, bundle)
                                        mContext.startActivity(intent)

                                    } ?: run {

                                        fragment.startFragment(TaskAnnexFragment.newInstance(noteContent, extend
                                                ?: "", noteType, 1))

                                    }


                                }
                            }


                        }


                    }


                }
            }
            // Adds an underline under the clickable range on top of the link colour.
            touchableSpanStatus.setIsNeedUnderline(true)

            // start and end must lie within text with start not greater than end, or setSpan
            // throws; for text of length 4 with start 0 and end 4 the whole string is clickable.
            // SPAN_INCLUSIVE_EXCLUSIVE only matters if the text is later copied into editable
            // text.
            testSpanString.setSpan(touchableSpanStatus, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            // Taps reach onSpanClick only if the TextView showing this text handles span touches,
            // for example through a link movement method.
            return testSpanString
        }


    }






}
