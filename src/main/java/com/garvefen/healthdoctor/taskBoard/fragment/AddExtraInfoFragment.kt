/*
 * Lets the user write a note or description for a matter or matter task, attach files, and submit
 * it. The arguments set matterType, noteType and the id. initView builds a horizontal attachment
 * list whose index 0 is a fixed "add" entry; picked images and files come back through
 * onActivityResult, or a "TypeUpload" bus event, into uploadFile. uploadFile inserts a pending
 * entry at index 1, uploads the file, and marks the entry state 2 with its remote path or state 3
 * on failure. Submit sends the state-2 entries as Material JSON to updateMatterTask, whose live
 * data drives the loading dialog and, on success, posts "reloadTaskDetail" and closes the screen.
 */
package com.garvefen.healthdoctor.taskBoard.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.garvefen.common.androidktx.core.getVM
import com.garvefen.common.androidktx.core.sizeDrawable
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.network.Status
import com.garvefen.common.upload.FileUploadManager
import com.garvefen.common.upload.UploadCallback
import com.garvefen.common.widget.TIMMentionEditText
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.record.AudioPlayerDialog
import com.garvefen.healthdoctor.record.RecordAudioFragment
import com.garvefen.healthdoctor.taskBoard.MatterUpdateErrorCode
import com.garvefen.healthdoctor.taskBoard.adapter.TaskCreateAdapter
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.UploadFileBean
import com.garvefen.healthdoctor.taskBoard.vm.TaskBoardViewModel
import com.garvefen.healthdoctor.utils.checkLength
import com.yuyh.library.imgsel.ISNav
import com.yuyh.library.imgsel.config.ISListConfig

import java.io.File

import me.rosuh.filepicker.config.FilePickerManager

class AddExtraInfoFragment : BaseTitleBarFragment(){

    companion object {

        /**
         * The id is always stored under "matterId" whatever the matterType; initView decides which
         * field it fills.
         */
        fun newInstance(
            matterTaskId: Int,
            matterType: Int,
            noteType: Int
        ): AddExtraInfoFragment{
            val bundle = Bundle()
            bundle.putInt("matterId",matterTaskId)
            bundle.putInt("matterType",matterType)
            bundle.putInt("noteType",noteType)
            val fragment = AddExtraInfoFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * Only one of matterId and matterTaskId is filled from the arguments, chosen by matterType;
     * the other stays -1.
     */
    var matterId = -1
    var matterTaskId = -1
    var matterType = -1
    var noteType = -1
    /**
     * Holds the raw, untrimmed text, so leading and trailing spaces are sent as typed.
     */
    var noteContent = ""

    override fun getBodyView(): Int {
        return R.layout.fragment_add_extra_info
    }

    override fun initView(rootView: View) {
        super.initView(rootView)

        // The -1 fallback applies only when arguments is null; a missing key in a present Bundle
        // gives 0 from getInt.
        noteType = arguments?.getInt("noteType") ?: -1
        matterType = arguments?.getInt("matterType") ?: -1
        // matterType 0 routes the id to matterId, and any other value routes it to matterTaskId;
        // the title, hints and submit call use the same split.
        if (matterType == 0){
            matterId = arguments?.getInt("matterId") ?: -1
        }else{
            matterTaskId = arguments?.getInt("matterId") ?: -1
        }

        // Each tile is a quarter of the screen width after 56dp is removed, e.g. a 1080px screen
        // at density 3 gives (1080 - 168) / 4 = 228px.
        val tmpWidth = (ScreenUtils.getAppScreenWidth() - QMUIDisplayHelper.dp2px(requireContext(),56))/4
        view!!.findViewById<RecyclerView>(R.id.taskFileRv).layoutManager = LinearLayoutManager(requireContext(),LinearLayoutManager.HORIZONTAL,false)
        // first item (state 0) is the "add file" entry
        listData.add(UploadFileBean(0,System.currentTimeMillis(),0))
        // The adapter is given listData itself, so each later add or remove on listData only needs
        // a notify call to show up.
        mAdapter = TaskCreateAdapter(data = listData, width = tmpWidth).apply {
            setOnItemClickListener {
                    adapter, view, position ->
                when((adapter.data[position] as UploadFileBean).state){
                    // State 0 is the fixed add entry; it opens a bottom list whose three positions
                    // launch the image picker, the file picker or the audio recorder.
                    0->{
                        XPopup.Builder(requireContext())
                            .asBottomList(""
                                ,arrayOf("本地相册", "文件","录制音频")){position, text->
                                when(position){
                                    0-> {
                                        val config = ISListConfig.Builder()
                                            .multiSelect(false)
                                            .rememberSelected(false)
                                            .btnBgColor(Color.GRAY)
                                            .btnTextColor(Color.BLUE)
                                            .statusBarColor(Color.parseColor("#538EFF"))
                                            .title("图片")
                                            .titleColor(Color.WHITE)
                                            .titleBgColor(Color.parseColor("#538EFF"))
                                            .needCrop(false)
                                            .needCamera(true)
                                            .maxNum(1)
                                            .build()

                                        // Request code 11 is handled in onActivityResult, which
                                        // reads the chosen paths from the "result" extra.
                                        ISNav.getInstance().toListActivity(this@AddExtraInfoFragment, config, 11)
                                    }
                                    1-> {
                                        // Request code 10 is handled in onActivityResult, which
                                        // reads the path from FilePickerManager.obtainData().
                                        FilePickerManager.from(this@AddExtraInfoFragment).enableSingleChoice().forResult(10)
                                    }
                                    2-> {
                                        val intent = QMUIFragmentActivity.intentOf(
                                            requireContext(),
                                            FragmentCommonActivity::class.java,
                                            RecordAudioFragment::class.java
                                        )
                                        // The recorder is started without a request code, so
                                        // onActivityResult never receives anything from it.
                                        requireActivity().startActivity(intent)
                                    }
                                }
                            }.show()
                    }
                    // Only uploaded entries (state 2) react to a click; pending (1) and failed (3)
                    // entries do nothing.
                    2->{
                        val fileNetPath = (adapter.data[position] as UploadFileBean).fileNetPath

                        // The extension checks are case-sensitive, so a path ending in ".JPG" goes
                        // to the generic FileOpenUtil branch.
                        if (fileNetPath.endsWith(".jpeg")
                            || fileNetPath.endsWith(".jpg")
                            || fileNetPath.endsWith(".png")
                            || fileNetPath.endsWith(".bmp")){
                            XPopup.Builder(requireContext()).asImageViewer(null,
                                fileNetPath, false, SmartGlideImageLoader())
                                .show()
                        }else if (fileNetPath.endsWith(".mp3")
                            || fileNetPath.endsWith(".amr")
                            || fileNetPath.endsWith(".m4a")){
                            XPopup.Builder(requireContext()).asCustom(AudioPlayerDialog(requireContext(),fileNetPath)).show()
                        } else{
                            FileOpenUtil.openFile(requireContext(),fileNetPath,(adapter.data[position] as UploadFileBean).fileName)
                        }
                    }
                }
            }
            // Removal matches by id, which is the entry's creation timestamp, so every entry
            // sharing that id is dropped.
            setOnItemChildClickListener { adapter, view, position ->
                val removeId = (adapter.data[position] as UploadFileBean).id
                val fileMaps = listData.iterator()
                while (fileMaps.hasNext()){
                    if (fileMaps.next().id == removeId){
                        fileMaps.remove()
                        notifyDataSetChanged()
                    }
                }
            }
        }
        view!!.findViewById<RecyclerView>(R.id.taskFileRv).adapter = mAdapter

        view!!.findViewById<TextView>(R.id.etTaskTit).addTextChangedListener( object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                noteContent = s.toString()
                // The trim drops every character up to and including the space, so input made only
                // of spaces or control characters keeps submit disabled.
                mSendEnable = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })

                s?.checkLength()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        view!!.findViewById<TextView>(R.id.tvTaskTit).sizeDrawable(
            SizeUtils.dp2px(8f),R.drawable.icon_red_point)

        if (matterType == 0){
            titleBar().setTitle("添加留言")
            view!!.findViewById<TextView>(R.id.tvTaskTit).text = "留言内容"
            view!!.findViewById<TIMMentionEditText>(R.id.etTaskTit).hint = "请输入留言内容"

        }else{
            titleBar().setTitle("新增描述")
            view!!.findViewById<TextView>(R.id.tvTaskTit).text = "描述"
            view!!.findViewById<TIMMentionEditText>(R.id.etTaskTit).hint = "请输入描述信息"

        }


        view!!.findViewById<View>(R.id.btnSubmit).click2 {
            if (mSendEnable){
                // Only state-2 entries become Materials; any other attachment after index 0 clears
                // uploadIsSuccess but does not remove the uploaded ones from tmpList.
                val tmpList = ArrayList<Material>()
                var uploadIsSuccess = true
                // skip the "add file" entry at index 0
                listData.forEachIndexed { index, uploadFileBean ->
                    if (index != 0){
                        if (uploadFileBean.state == 2){
                            tmpList.add(Material(uploadFileBean.fileName,uploadFileBean.fileType,uploadFileBean.fileNetPath))
                        }else{
                            uploadIsSuccess = false
                        }
                    }
                }
                // Example: matterType 0 with two uploaded files and nothing pending sets noteType
                // to 5; one pending or failed file, or no files at all, restores the argument
                // value; other matterTypes with all files uploaded keep the current noteType.
                if (uploadIsSuccess && tmpList.size>0){
                    if (matterType == 0){
                        noteType = 5
                    }
                }else{
                    noteType = arguments?.getInt("noteType") ?: -1
                }

                LogUtils.e(GsonUtils.toJson(tmpList))

                // The id passed follows the same matterType rule as initView, and with no
                // attachments the materials string is "[]".
                mViewModel.updateMatterTask(
                    if (matterType == 0) matterId else matterTaskId,
                    matterType,
                    noteType,
                    noteContent,
                    GsonUtils.toJson(tmpList)
                )
            }else{
                ToastUtils.showShort("输入内容不能为空")
            }
        }


        // Touching outside does not dismiss the loading popup, so only the ERROR and SUCCESS
        // branches in initData close it.
        loadingDialog = XPopup.Builder(requireContext()).dismissOnTouchOutside(false).asLoading("正在提交")
    }

    override fun initData() {
        // The submit click uses mViewModel, so initData must run before the button can be pressed.
        mViewModel = getVM(TaskBoardViewModel::class.java)

        // Each posted String is uploaded as one local file path. Observation is tied to the
        // fragment's view, not the activity.
        LiveEventBus.get<Any>("TypeUpload").observe(viewLifecycleOwner){
            // Each event is cast to String and uploaded as a single path.
            uploadFile(mutableListOf(it as String))
        }

        mViewModel.upDateMatterTaskLiveData.observe(viewLifecycleOwner){
            when(it.status){
                Status.ERROR->{
                    loadingDialog.dismiss()
                    // The message is looked up in MatterUpdateErrorCode.errorMsg by the returned
                    // error code and shown centred.
                    ToastUtils.make().setGravity(Gravity.CENTER,0,0)
                        .show(MatterUpdateErrorCode.errorMsg[it.errorCode])
                }
                Status.LOADING->loadingDialog.show()
                Status.SUCCESS->{
                    loadingDialog.dismiss()
                    // The reload event is posted before leaving, so its listeners refresh the
                    // detail while this screen closes.
                    LiveEventBus.get<Any>("reloadTaskDetail").post(0)
                    onBackPressed()
                    ToastUtils.showShort("提交成功")
                }
                else->{}

            }
        }

    }

    /**
     * Starts false, so pressing submit before typing shows the empty-input toast.
     */
    var mSendEnable = false
    lateinit var mViewModel: TaskBoardViewModel
    lateinit var mAdapter: TaskCreateAdapter
    /**
     * Index 0 always holds the add entry, and new uploads go in at index 1, so the newest file
     * appears right after the add button.
     */
    val listData: MutableList<UploadFileBean> = mutableListOf()

    lateinit var loadingDialog: LoadingPopupView

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a missing Intent ends here, so nothing is inserted or uploaded.
        if (resultCode != Activity.RESULT_OK || null == data) {
            return
        }
        when(requestCode) {
            10 -> {
                uploadFile(FilePickerManager.obtainData())
            }
            11 -> {
                val pathList= data.getStringArrayListExtra("result")
                uploadFile(pathList ?: ArrayList())
            }
        }
    }

    private fun uploadFile(list: List<String>){
        try {
            // Only the first path is used; both pickers are set to single choice, so this is
            // normally the only path.
            val selectedFile = File(list.firstOrNull())

            // The timestamp doubles as the entry id, so the upload callback can find its entry
            // even after other inserts or removals have shifted indexes.
            val time = System.currentTimeMillis()
            listData.add(1,UploadFileBean(1,time,fileLocalPath = selectedFile.absolutePath))
            listData.forEachIndexed { index, uploadFileBean ->
                if (uploadFileBean.id == time){
                    // Adapter positions count header views, so the header count is added to the
                    // list index.
                    mAdapter.notifyItemInserted(index + mAdapter.headerLayoutCount)
                }
            }

            FileUploadManager.getInstance(requireContext()).putObject(
                "eventPro",
                selectedFile,
                object : UploadCallback{
                    override fun uploadProcess(percent: Float) {

                    }

                    // The callback looks the entry up by id, so if the user removed it before the
                    // upload finished, no entry matches and nothing changes.
                    override fun uploadFinish(isSuccess: Boolean, material: com.garvefen.common.bean.Material?) {
                        if (isSuccess) {
                            listData.forEachIndexed { index, uploadFileBean ->
                                if (uploadFileBean.id == time){
                                    // State 2 is what submit collects and what enables the preview
                                    // on click, so the remote path, name and type are stored
                                    // together here.
                                    uploadFileBean.state = 2
                                    uploadFileBean.fileNetPath = material?.file_url!!
                                    uploadFileBean.fileName = material?.file_name ?: ""
                                    uploadFileBean.fileType = material?.file_type
                                    mAdapter.notifyItemChanged(index + mAdapter.headerLayoutCount)
                                }
                            }
                        }else{
                            listData.forEachIndexed { index, uploadFileBean ->
                                if (uploadFileBean.id == time){
                                    // A failed entry stays in the list with state 3; submit leaves
                                    // it out and treats the upload set as incomplete.
                                    uploadFileBean.state = 3
                                    mAdapter.notifyItemChanged(index + mAdapter.headerLayoutCount)
                                }
                            }
                        }
                    }

                })


        }catch (e: Exception) {
        }
    }
}
