/*
 * Screen for giving a friend, identified by the "friend_id" intent extra, part of the user's
 * score, daily consultation count and per-service counts. initData watches AppVm's friend data,
 * shows only the sections whose available amount is positive, and stores those amounts in score,
 * consultative and serviceList as limits. Typing into a service row writes to serviceHashMap, and
 * every text change calls setOkEnabled to toggle the submit button. On submit, each entered value
 * is checked against its limit and passed to AppVm.getAssociateSend. The send-result observer then
 * shows an image popup or finishes the activity.
 */
package com.garvefen.common.act

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.lxj.xpopup.XPopup
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.isVisible
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.TitleBarActivity
import com.garvefen.common.bean.AssociateServiceBean
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.vm.AppVm
import com.garvefen.common.widget.ImgPopup
import kotlinx.android.synthetic.main.activity_connected_account_given.*

class ConnectedAccountGivenActivity : TitleBarActivity() {
    //总分
    var score = 0
    //日常咨询次数
    var consultative = 0

    // Available services from the latest friend data, replaced on each emission; the submit
    // handler uses their serviceTimes as per-service upper limits.
    var serviceList: ArrayList<AssociateServiceBean> = arrayListOf()

    // Amount typed per service, keyed by serviceId; a row's entry is removed when its field is
    // emptied, and any entry counts as input for enabling and submitting.
    var serviceHashMap: HashMap<Int, AssociateServiceBean> = hashMapOf()

    // Empty when the extra is absent; sent with both the friend lookup and the send request.
    var friendId = ""
    override fun getBodyLayout(): Int {
        return R.layout.activity_connected_account_given
    }

    override fun initView() {
        super.initView()
        friendId = intent.getStringExtra("friend_id") ?: ""
        var titleBar = titleBar()
        titleBar.setup(title = "转赠")
        hideTitleDivider()
        // Both top fields share one watcher type, so any edit re-checks whether the submit button
        // should be enabled.
        et_total_score_num.addTextChangedListener(MyTextWatcher())
        et_consultative_num.addTextChangedListener(MyTextWatcher())
        // Any over-limit value shows a toast and returns from the lambda before a request is
        // built; hidden sections are skipped and keep their zero defaults.
        tv_submit.click2() {
            var scoreNum = 0L
            var consultativeNum = 0
            var list: ArrayList<AssociateServiceBean> = arrayListOf()
            var noNull = false

            //总分数
            if (rl_total_score.isVisible()) {
                //分数输入框
                var scoreStr = et_total_score_num.text.toString().trim()
                if (scoreStr.isNotEmpty()) {
                    // score is set only while the score row is visible; e.g. score 100 and input
                    // "150" toasts and aborts.
                    if (scoreStr.toLong() > score) {
                        ToastUtils.showShort("转赠分数大于可转积分")
                        return@click2
                    }
                    scoreNum = scoreStr.toLong()
                    noNull = true
                }
            }
            //日常咨询次数
            if (rl_consultative.isVisible()) {
                //咨询次数输入框
                var consultativeStr = et_consultative_num.text.toString().trim()
                if (consultativeStr.isNotEmpty()) {
                    // BigInteger compares an input wider than Int without overflow, so toInt below
                    // runs only on a value no larger than consultative; e.g. "99999999999" against
                    // 5 is rejected.
                    if (consultativeStr.toBigInteger() > consultative.toBigInteger()) {
                        ToastUtils.showShort("日常咨询转赠次数大于可转次数")
                        return@click2
                    }
                    consultativeNum = consultativeStr.toInt()
                    noNull = true
                }
            }
            // Each typed entry is matched by serviceId against the available list and rejected if
            // it exceeds that service's count; overflow entries stored as Int.MAX_VALUE fail here
            // unless the limit is itself Int.MAX_VALUE.
            if (!serviceHashMap.isEmpty()) {
                for (mutableEntry in serviceHashMap) {
                    for (associateServiceBean in serviceList) {
                        if (mutableEntry.key == associateServiceBean.serviceId) {
                            if (mutableEntry.value.serviceTimes > associateServiceBean.serviceTimes) {
                                ToastUtils.showShort(associateServiceBean.serviceName + "转赠次数大于可转次数")
                                return@click2
                            }
                        }
                    }
                    // Adds the typed bean (id, name, typed count), not the available one, to the
                    // outgoing list.
                    list.add(mutableEntry.value)
                }
                noNull = true
            }
            // A field holding "0" still counts as filled, so an all-zero transfer is sent.
            if (noNull) {
                AppVm.getAssociateSend(friendId, scoreNum, consultativeNum, list)
            } else ToastUtils.showShort("至少填写一项")
        }
        // Submit starts disabled; setOkEnabled turns it on once input appears.
        tv_submit.isClickable = false
    }


    inner class MyTextWatcher : TextWatcher {

        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            setOkEnabled()
        }

    }

    // Enabled when either top field is non-blank after trimming or any service entry exists; the
    // grey or blue background mirrors the clickable state. Text in hidden rows still counts.
    internal fun setOkEnabled() {
        //分数
        var scoreStr = et_total_score_num.text.toString()
        //咨询次数
        var consultativeStr = et_consultative_num.text.toString()
        if (TextUtils.isEmpty(scoreStr.trim()) && TextUtils.isEmpty(consultativeStr.trim()) && serviceHashMap.isEmpty()) {
            tv_submit.setBackgroundResource(R.color.color_cccccc)
            tv_submit.isClickable = false
        } else {
            tv_submit.setBackgroundResource(R.color.app_blue)
            tv_submit.isClickable = true
        }
    }

    override fun initData() {
        // Each friend-data emission redraws the header and the three sections.
        AppVm.getAssociateFriendData().observe(this, Observer { it ->
            var defaultHead = when (it.gender) {
                2 -> {
                    R.mipmap.icon_new_wm
                }
                else -> {
                    R.mipmap.icon_new_man
                }
            }
            // The Glide load decides which source the avatar uses: on success the view loads the
            // same URL with 8dp corners, on failure the gender default with the same corners.
            Glide.with(App.context).load(it.headPortrait).into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    iv_user_head_img.load(
                        url = it.headPortrait,
                        corners = DensityUtil.dip2px(
                            App.context,
                            8f
                        )
                    )
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    iv_user_head_img.load(
                        url = defaultHead,
                        corners = DensityUtil.dip2px(
                            App.context,
                            8f
                        )
                    )
                }
            })
            tv_user_name.text = it.customerName
            iv_bot.load(url = it.sendServiceIntroImage)
            //总分数
            if (it.customerScore > 0) {
                rl_total_score.visible()
                score = it.customerScore
                tv_total_score.text = "我的可转积分:  ${it.customerScore}"
            } else {
                rl_total_score.gone()
            }
            //日常咨询次数
            if (it.customerImLimitTimes > 0) {
                rl_consultative.visible()
                consultative = it.customerImLimitTimes
                tv_consultative.text = "可转日常咨询次数:  ${it.customerImLimitTimes}次"
            } else {
                rl_consultative.gone()
            }
            //特定服务
            if (it.customerSpecialServiceTimes.isNullOrEmpty()) {
                rv_service.gone()
            } else {
                // Clearing first keeps repeated emissions from duplicating services.
                serviceList.clear()
                serviceList.addAll(it.customerSpecialServiceTimes!!)
                rv_service.visible()
                rv_service.vertical().bindData(
                    serviceList,
                    R.layout.adapter_connected_account_given_service
                ) { holder, t, position ->
                    if (t.serviceTimes > 0) {
                        holder.getView<View>(R.id.rl_service).visible()
                        var tvService = holder.getView<TextView>(R.id.tv_service)
                        tvService.text = "可转${t.serviceName}次数:  ${t.serviceTimes}次"
                        var etServiceNum = holder.getView<EditText>(R.id.et_service_num)
                        (etServiceNum.getTag(R.id.et_service_num) as? TextWatcher)?.let { etServiceNum.removeTextChangedListener(it) }
                        // Restoring from serviceHashMap keeps typed values when rows scroll out
                        // and back.
                        etServiceNum.setText(serviceHashMap[t.serviceId]?.serviceTimes?.toString() ?: "")
                        val serviceWatcher = object : TextWatcher {
                            override fun afterTextChanged(s: Editable?) {

                            }

                            override fun beforeTextChanged(
                                s: CharSequence?,
                                start: Int,
                                count: Int,
                                after: Int
                            ) {

                            }

                            override fun onTextChanged(
                                s: CharSequence?,
                                start: Int,
                                before: Int,
                                count: Int
                            ) {
                                // Whitespace-only text is non-empty but trims to nothing, so it
                                // leaves any existing entry unchanged.
                                if (s.isNullOrEmpty()) {
                                    //移除
                                    serviceHashMap.remove(t.serviceId)
                                } else {
                                    var serving = s.toString().trim()
                                    if (serving.isNotEmpty()) {
                                        serviceHashMap.put(
                                            t.serviceId,
                                            AssociateServiceBean(
                                                t.serviceId,
                                                t.serviceName,
                                                serving.toIntOrNull() ?: Int.MAX_VALUE
                                            )
                                        )
                                    }

                                }
                                setOkEnabled()
                            }

                        }
                        // The watcher is stored as a tag so the next bind of this row can remove
                        // it.
                        etServiceNum.setTag(R.id.et_service_num, serviceWatcher)
                        etServiceNum.addTextChangedListener(serviceWatcher)
                    } else {
                        holder.getView<View>(R.id.rl_service).gone()
                    }
                }
            }

        })
        // Requested after the observer is attached so its result reaches that observer.
        AppVm.getAssociateFriend(friendId)
        // Any send-result emission is treated as completion.
        AppVm.getAssociateSendData().observe(this, Observer {
            // A non-empty stored image URL opens a popup that back and outside taps cannot
            // dismiss; only an empty URL finishes the activity here.
            var imgUrl = sp().getString("transfer_service_confirm_alert_image", "")
            if (!imgUrl.isNullOrEmpty()) {

                XPopup.Builder(this)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .asCustom(
                        ImgPopup(this, imgUrl)
                    )
                    .show()
            } else
                finish()
        })

    }


}
