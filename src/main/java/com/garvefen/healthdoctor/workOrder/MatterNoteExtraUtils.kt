/*
 * Builds a SpannableString whose range from start to end is an underlined, clickable span, and a
 * tap routes by noteType to one of three note screens. Each branch first tries to push the screen
 * through the given QMUIFragment. When no fragment was passed, it launches FragmentCommonActivity
 * hosting the same fragment class, with a Bundle carrying the same arguments. For type 104 the
 * target also depends on handled and role, and types 108 and 109 forward handled and role to the
 * modify screen. Note types outside the listed cases produce a span whose tap does nothing.
 */
package com.garvefen.healthdoctor.workOrder

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.span.QMUITouchableSpan
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.workOrder.fragment.HandlerMatterApplyFragment
import com.garvefen.healthdoctor.workOrder.fragment.HandlerMatterModifyFragment
import com.garvefen.healthdoctor.workOrder.fragment.MatterNoteDetailFragment

class MatterNoteExtraUtils {

    companion object {
        /**
         * handled defaults to 1 and workOrderId to -1, so callers that omit them get the handled
         * path for type 104 and pass -1 as the work order id to the apply and modify screens;
         * start and end index into text and must lie within it.
         */
        fun dispatchDetail(mContext: Context, text: String, start: Int, end: Int, noteType: Int, extend: String?, noteContent: String, matterId: Int, matterTaskNoteId: Int, handled: Int = 1, fragment: QMUIFragment? = null, role: Int, workOrderId: Int = -1): SpannableString {
            val message = SpannableString(text)

            // Normal and pressed colours are read from the same resources, so the text keeps its
            // colour on press and the background stays transparent.
            val normalTextColor = mContext.getResources().getColor(R.color.color_1c71ae)
            val pressedTextColor = mContext.getResources().getColor(R.color.color_1c71ae)
            val normalBackgroundColor = mContext.getResources().getColor(R.color.transparent)
            val pressedBackgroundColor = mContext.getResources().getColor(R.color.transparent)
            // QMUITouchableSpan tracks the pressed state and calls onSpanClick when the span is
            // tapped.
            val nameSpan = object : QMUITouchableSpan(normalTextColor, pressedTextColor, normalBackgroundColor, pressedBackgroundColor) {
                // Reads the captured parameters at tap time, so each returned string carries its
                // own routing values, fixed at the dispatchDetail call.
                override fun onSpanClick(widget: View) {
                    // result of startFragment; stays null when no fragment is available
                    var startResult: Any? = null
                    when (noteType) {
                        // These seven types always open MatterNoteDetailFragment with matterType
                        // 0, regardless of handled and role.
                        102, 103, 105, 107, 111, 112, 113 -> {
                            // With a null fragment this block is skipped and startResult stays
                            // null, which sends control to the activity fallback below.
                            fragment?.let {
                                startResult = fragment?.startFragment(MatterNoteDetailFragment.newInstance(noteContent, extend
                                        ?: "", noteType, 0))
                            }
                            // The empty let block returns Unit, which is non-null, so the elvis
                            // reaches run only when startResult is null; a non-null result from
                            // startFragment suppresses the activity launch.
                            startResult?.let {
                            } ?: run {
                                val bundle = Bundle()
                                bundle.putString("extraInfo", extend ?: "")
                                bundle.putString("noteContent", noteContent)
                                bundle.putInt("noteType", noteType)
                                bundle.putInt("matterType", 0)
                                // The fallback Bundle keys mirror the newInstance arguments, with
                                // a null extend stored as an empty string, as on the fragment
                                // path.
                                mContext.startActivity(QMUIFragmentActivity.intentOf(mContext, FragmentCommonActivity::class.java, MatterNoteDetailFragment::class.java, bundle))
                            }
                        }

                        104 -> {
                            // Example: handled 0 with role 0 or 2 opens the detail screen, handled
                            // 0 with role 1 opens HandlerMatterApplyFragment, and handled 1 opens
                            // the detail screen for any role.
                            if (handled != 1) {
                                //待处理
                                if (role == 0 || role == 2) {

                                    fragment?.let {
                                        startResult = fragment?.startFragment(MatterNoteDetailFragment.newInstance(noteContent, extend
                                                ?: "", noteType, 0))
                                    }
                                    startResult?.let {
                                    } ?: run {
                                        val bundle = Bundle()
                                        bundle.putString("extraInfo", extend ?: "")
                                        bundle.putString("noteContent", noteContent)
                                        bundle.putInt("noteType", noteType)
                                        bundle.putInt("matterType", 0)
                                        mContext.startActivity(QMUIFragmentActivity.intentOf(mContext, FragmentCommonActivity::class.java, MatterNoteDetailFragment::class.java, bundle))
                                    }
                                } else {
                                    fragment?.let {
                                        // The apply screen gets matterId and matterTaskNoteId but
                                        // not extend, unlike the detail and modify paths.
                                        startResult = fragment?.startFragment(HandlerMatterApplyFragment.newInstance(workOrderId, matterId = matterId, noteType = noteType, noteContent = noteContent, matterTaskNoteId = matterTaskNoteId))
                                    }
                                    startResult?.let {
                                    } ?: run {
                                        val bundle = Bundle()
                                        // The Bundle keys must match those
                                        // HandlerMatterApplyFragment reads.
                                        bundle.putInt("workOrderId", workOrderId)
                                        bundle.putInt("matterId", matterId)
                                        bundle.putInt("noteType", noteType)
                                        bundle.putString("noteContent", noteContent)
                                        bundle.putInt("matterTaskNoteId", matterTaskNoteId)
                                        mContext.startActivity(QMUIFragmentActivity.intentOf(mContext, FragmentCommonActivity::class.java, HandlerMatterApplyFragment::class.java, bundle))
                                    }


                                }
                            } else {
                                //已处理
                                fragment?.let {
                                    startResult = fragment?.startFragment(MatterNoteDetailFragment.newInstance(noteContent, extend
                                            ?: "", noteType, 0))
                                }
                                startResult?.let {
                                } ?: run {
                                    val bundle = Bundle()
                                    bundle.putString("extraInfo", extend ?: "")
                                    bundle.putString("noteContent", noteContent)
                                    bundle.putInt("noteType", noteType)
                                    bundle.putInt("matterType", 0)
                                    mContext.startActivity(QMUIFragmentActivity.intentOf(mContext, FragmentCommonActivity::class.java, MatterNoteDetailFragment::class.java, bundle))
                                }
                            }
                        }
                        // Type 108 passes the caller's handled to newInstance and to the Bundle
                        // below.
                        108 -> {
                            fragment?.let {
                                // matterTaskNoteId is passed to newInstance under the name
                                // taskNoteId but stored under matterTaskNoteId in the fallback
                                // Bundle.
                                startResult = fragment?.startFragment(HandlerMatterModifyFragment.newInstance(workOrderId, matterId = matterId, noteType = noteType, noteContent = noteContent, taskNoteId = matterTaskNoteId, extend = extend
                                        ?: "", handled = handled, role = role))
                            }
                            startResult?.let {
                            } ?: run {
                                val bundle = Bundle()
                                bundle.putInt("workOrderId", workOrderId)
                                bundle.putInt("matterId", matterId)
                                bundle.putInt("noteType", noteType)
                                bundle.putString("noteContent", noteContent)
                                bundle.putString("extend", extend ?: "")
                                bundle.putInt("matterTaskNoteId", matterTaskNoteId)
                                bundle.putInt("handled", handled)
                                bundle.putInt("role", role)
                                mContext.startActivity(QMUIFragmentActivity.intentOf(mContext, FragmentCommonActivity::class.java, HandlerMatterModifyFragment::class.java, bundle))
                            }
                        }
                        // Type 109 routes exactly as 108, to the same modify screen with the same
                        // arguments; only the noteType value the screen receives differs.
                        109 -> {
                            fragment?.let {
                                startResult = fragment?.startFragment(HandlerMatterModifyFragment.newInstance(workOrderId, matterId = matterId, noteType = noteType, noteContent = noteContent, taskNoteId = matterTaskNoteId, extend = extend
                                        ?: "", handled = handled, role = role))
                            }
                            startResult?.let {
                            } ?: run {
                                val bundle = Bundle()
                                bundle.putInt("workOrderId", workOrderId)
                                bundle.putInt("matterId", matterId)
                                bundle.putInt("noteType", noteType)
                                bundle.putString("noteContent", noteContent)
                                bundle.putString("extend", extend ?: "")
                                bundle.putInt("matterTaskNoteId", matterTaskNoteId)
                                bundle.putInt("handled", handled)
                                bundle.putInt("role", role)
                                mContext.startActivity(QMUIFragmentActivity.intentOf(mContext, FragmentCommonActivity::class.java, HandlerMatterModifyFragment::class.java, bundle))
                            }
                        }
                    }
                }
            }
            // Underlines the tappable range so it reads as a link.
            nameSpan?.setIsNeedUnderline(true)
            // SPAN_INCLUSIVE_EXCLUSIVE extends the span over text later inserted at start but not
            // at end; setSpan throws IndexOutOfBoundsException if start or end falls outside text
            // or end precedes start.
            message.setSpan(nameSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            return message
        }
    }
}
