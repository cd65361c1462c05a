/*
 * Pager fragment that lists common phrases, either custom or default and either service or
 * ordinary, in a RecyclerView wrapped by a StateLayout. The phrases are loaded through DoctorVM.
 * Tapping a phrase broadcasts its sentence on the LiveEventBus key ActionSendCommonWord, and any
 * post on ActionUpdateCommonWord reloads the list. initView must run before initData, since
 * initData uses the lateinit doctorVM and stateLayout that initView assigns. For custom lists, an
 * edit button opens CommonWordActivity.
 */
package com.garvefen.common.im.fragment

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.statelayout.StateLayout
import com.garvefen.common.R
import com.garvefen.common.act.CommonWordActivity
import com.garvefen.common.androidktx.core.bindData
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.divider
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.toBundle
import com.garvefen.common.androidktx.core.vertical
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.PagerLazyFragment
import com.garvefen.common.bean.CommonWord
import com.garvefen.common.vm.DoctorVM

class CommonWordFragment : PagerLazyFragment(){

    lateinit var doctorVM: DoctorVM

    /**
     * Event-bus keys; other components must use these exact strings to send or receive the events.
     */
    companion object{
        const val ActionSendCommonWord = "ActionSendCommonWord"
        const val ActionUpdateCommonWord = "ActionUpdateCommonWord"
    }

    var isCustom:Boolean = false

    var isService:Boolean = false

    override fun getLayoutId(): Int = R.layout.fragment_common_word

    override fun addChildeView() {
    }

    override fun initView() {
        // Null arguments or missing keys give false.
        isCustom = arguments?.getBoolean("is_custom", false)?:false
        isService = arguments?.getBoolean("is_service", false)?:false

        if(isCustom) {
            requireView().findViewById<View>(R.id.tvEdit).visible()
            requireView().findViewById<View>(R.id.tvEdit).click {
                activity?.let { context ->
                    val intent = Intent(context, CommonWordActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Forwards is_service so the editor opens with the same service flag. The !!
                    // throws if toBundle returns null.
                    intent.putExtras(arrayOf<Pair<String, Any?>>("is_service" to isService).toBundle()!!)
                    context.startActivity(intent)
                }
            }
        }else{
            requireView().findViewById<View>(R.id.tvEdit).gone()
        }

        doctorVM = getVM(DoctorVM::class.java)

        // The trailing block re-requests the same list that initData loads, using the same
        // isCustom and isService choice.
        stateLayout = StateLayout(requireContext()).config(emptyLayout = R.layout.layout_no_commonword) {
            if(isCustom){
                doctorVM.getCustomCommonWordData(isService)
            }else{
                doctorVM.getDefaultCommonWordData(isService)
            }
        }.wrap(requireView().findViewById<View>(R.id.rvCommonWord))
    }

    lateinit var stateLayout: StateLayout

    /**
     * Both LiveData sources are observed, but only the one matching isCustom is requested here,
     * and either result goes to setup.
     */
    override fun initData() {

        doctorVM.customCommonWordData.observeWithStateLayout(this, stateLayout){
            setup(it)
        }

        doctorVM.defaultCommonWordData.observeWithStateLayout(this, stateLayout){
            setup(it)
        }

        // The reload is tied to this fragment's lifecycle and ignores the posted value.
        LiveEventBus.get<Any>(ActionUpdateCommonWord).observe(this){
            if(isCustom){
                doctorVM.getCustomCommonWordData(isService)
            }else{
                doctorVM.getDefaultCommonWordData(isService)
            }
        }

        // The first load. Results arrive through the observers registered above, so those must be
        // in place first.
        if(isCustom){
            doctorVM.getCustomCommonWordData(isService)
        }else{
            doctorVM.getDefaultCommonWordData(isService)
        }

    }

    /**
     * Null data is ignored and leaves the current list as it is. Each non-null result rebinds the
     * RecyclerView from scratch.
     */
    fun setup(data: ArrayList<CommonWord>?){
        if(data != null) {
            requireView().findViewById<RecyclerView>(R.id.rvCommonWord)
                .vertical()
                .divider(Color.parseColor("#f1f1f1"), AdaptScreenUtils.pt2Px(1f))
                .bindData(data, R.layout.adapter_common_word) { holder, word, _ ->

                    holder.getView<View>(R.id.ivEdit).gone()
                    // The edit and delete icons from the item layout are hidden, so rows here can
                    // only be tapped to send.
                    holder.getView<View>(R.id.ivDel).gone()

                    val tvContent = holder.getView<TextView>(R.id.tvContent)
                    // The template turns a null sentence into the text "null".
                    tvContent.text = "${word.sentence}"
                    tvContent.click {
                        // Posts the raw sentence, which may be null, for whichever screen listens
                        // on ActionSendCommonWord.
                        LiveEventBus.get<Any>(ActionSendCommonWord).post(word.sentence)
                    }

                }
        }
    }
}
