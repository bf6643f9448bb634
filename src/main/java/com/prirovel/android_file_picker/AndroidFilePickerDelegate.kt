/*
 * Carries out the plugin's channel calls on Android: it checks the read permission where needed,
 * opens system document pickers with startActivityForResult, and turns the returned URIs into file
 * paths through FilePickerUtils. Each call stores its MethodChannel.Result in pendingResult. The
 * arguments that a later step needs go into fields, because the answer may come only after a
 * permission callback or an activity result. handleMethodCall starts a flow,
 * onRequestPermissionsResult resumes it once permission is granted, and onActivityResult finishes
 * it by copying or reading files. An activity must be bound through bindActivity before calls
 * arrive, or handleMethodCall fails at once.
 */
package com.prirovel.android_file_picker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import androidx.core.app.ActivityCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.IOException

class AndroidFilePickerDelegate: PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener {
    /**
     * Request codes route the permission callbacks and activity results back to the flow that
     * asked for them.
     */
    companion object {
        private const val REQUEST_CODE_FOR_PICK_FILE_READ_PERMISSION = 2000
        private const val REQUEST_CODE_FOR_PICK_DIRECTORY_READ_PERMISSION = 2001

        private const val REQUEST_CODE_CREATE_FILE = 1000
        private const val REQUEST_CODE_PICK_FILE = 1001
    }

    /**
     * Holds the one outstanding call; each new call overwrites it, so a second call made before
     * the first finishes takes over the answer slot.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var activity: Activity? = null

    /**
     * allowedExtensions and allowMultiple are saved from the pickFile call so that pickFile can
     * read them again after the permission dialog returns.
     */
    private var allowedExtensions: List<String> = emptyList()
    private var allowMultiple = false
    /**
     * Source path kept from the createFile call until the copy in onCreateFileResponse is done.
     */
    private var originFilePath: String? = null

    fun bindActivity(activity: Activity?) {
        this.activity = activity
    }

    fun unbindActivity() {
        this.activity = null
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Without an activity nothing can be opened, so the call fails here, before pendingResult
        // is replaced.
        val activity = activity ?: return result.error("-1", "activity cannot be null", null)

        // Stored before the dispatch so the permission and activity callbacks can answer this same
        // call later.
        pendingResult = result
        when (call.method) {
            "pickFile" -> {
                allowedExtensions = call.argument<List<String>?>("allowedExtensions") ?: emptyList()
                allowMultiple = call.argument<Boolean>("allowMultiple") ?: false

                // When permission has to be requested, pickFile runs later from
                // onRequestPermissionsResult instead of here.
                if (checkPermission(activity, REQUEST_CODE_FOR_PICK_FILE_READ_PERMISSION)) {
                    pickFile()
                }
            }
            "pickDirectory" -> {
                if (checkPermission(activity, REQUEST_CODE_FOR_PICK_DIRECTORY_READ_PERMISSION)) {
                    pickDirectory()
                }
            }
            "clearTemporaryFiles" -> {
                // Finishes synchronously, so the result is answered here rather than from a
                // callback.
                FilePickerUtils.clearTemporaryFiles(activity)
                result.success(null)
            }
            "createFile" -> {
                // createFile runs without a permission check, and a null path is reported by
                // createFile itself.
                originFilePath = call.argument<String>("originFilePath")

                createFile()
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Both pickers use REQUEST_CODE_PICK_FILE, so a directory pick also ends in
     * onPickFileResponse.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A cancelled picker of this plugin is answered with null. Other results that are not
        // RESULT_OK are not claimed, so other registered listeners may still see them.
        if (resultCode != Activity.RESULT_OK &&
            (requestCode == REQUEST_CODE_CREATE_FILE || requestCode == REQUEST_CODE_PICK_FILE)) {
            pendingResult?.success(null)
            return true
        }
        if (resultCode != Activity.RESULT_OK) return false
        if (activity == null) return true

        if (requestCode == REQUEST_CODE_CREATE_FILE) {
            onCreateFileResponse(data?.data)
        }
        if (requestCode == REQUEST_CODE_PICK_FILE) {
            onPickFileResponse(data)
        }

        return true
    }

    /**
     * Returns true when the picker may open now. False means a permission request is in flight,
     * and its requestCode will resume the flow in onRequestPermissionsResult. On SDK 33 and up it
     * always returns true.
     */
    private fun checkPermission(context: Activity, requestCode: Int): Boolean {
        // READ_EXTERNAL_STORAGE is only requested below SDK 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                // Request permission.
                ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
                return false
            }
        }
        return true
    }

    /**
     * Only the two plugin codes are claimed; any other code returns false so other listeners get
     * it. An empty grantResults counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        when (requestCode) {
            REQUEST_CODE_FOR_PICK_FILE_READ_PERMISSION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                    pickFile()
                } else {
                    pendingResult?.error("-1", "User did not allow reading external storage", null)
                }
                return true
            }
            REQUEST_CODE_FOR_PICK_DIRECTORY_READ_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                    pickDirectory()
                } else {
                    pendingResult?.error("-1", "User did not allow reading external storage", null)
                }
                return true
            }
        }
        return false
    }

    /**
     * Builds an ACTION_CREATE_DOCUMENT intent whose MIME type and suggested name come from
     * originFilePath; the chosen URI comes back to onActivityResult under
     * REQUEST_CODE_CREATE_FILE.
     */
    private fun createFile() {
        val context = this.activity
        val filePath = originFilePath
        if (context == null) {
            pendingResult?.error("-1", "activity cannot be null", null)
            return
        }
        if (filePath == null) {
            pendingResult?.error("-1", "originFilePath cannot be null", null)
            return
        }

        // 定义一个活动（Activity）并且在这个活动中使用 Intent 对象启动 ACTION_CREATE_DOCUMENT，系统将显示一个允许用户选择新文档存放位置的文件选择器。
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        // 同时在 Intent 中指定 CATEGORY_OPENABLE 和适当的 MIME 类型。
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType("text/plain")

        // According to the file extension: get mimeType
        // Ask user to select directory or file, and get the file location (in the form of uri)
        val extension = MimeTypeMap.getFileExtensionFromUrl(filePath)
        // For example, "/x/report.PDF" gives the extension "PDF", which is looked up as "pdf", so
        // the type becomes application/pdf; an extension with no mapping leaves text/plain in
        // place.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())

        if (mimeType != null) {
            intent.type = mimeType
        }
        // 提供一个默认文件名称。
        intent.putExtra(Intent.EXTRA_TITLE, File(filePath).name)

        // EXTRA_INITIAL_URI is only added from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Optionally, specify a URI for the directory that should be opened in
            // the system file picker when your app creates the document.
            val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:Download")
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        }

        // 当 intent 调用 startActivityForResult() 后，这个方法触发返回到 onActivityResult()
        this.activity!!.startActivityForResult(intent, REQUEST_CODE_CREATE_FILE)
    }

    /**
     * Checks the stored state, then copies the source file into the chosen URI and answers with
     * the path that FilePickerUtils derives for that URI.
     */
    private fun onCreateFileResponse(uri: Uri?) {
        val context = this.activity
        val filePath = originFilePath
        if (context == null) {
            pendingResult?.error("-1", "activity cannot be null", null)
            return
        }
        if (filePath == null) {
            pendingResult?.error("-1", "originFilePath cannot be null", null)
            return
        }
        if (uri == null) {
            pendingResult?.error("-1", "create file fail", null)
            return
        }

        // The copy runs off the UI thread and answers the call that started it; the finally block
        // clears the call state, unless a newer call has replaced it, whether the copy succeeds or
        // throws.
        val result = pendingResult
        Thread {
            try {
                FilePickerUtils.copyFileToUri(context, filePath, uri)
                // The path is resolved only after the copy succeeds, so a failed copy never
                // reports a path.
                val path = FilePickerUtils.getFilePath(context, uri)
                result?.success(path)
            } catch (e: IOException) {
                result?.error("-1", e.message, null)
                e.printStackTrace()
            } finally {
                if (pendingResult === result) {
                    pendingResult = null
                    originFilePath = null
                }
            }
        }.start()
    }

    /**
     * Reads allowedExtensions and allowMultiple from the fields, because it may be called from the
     * permission callback, where the call arguments are no longer at hand.
     */
    private fun pickFile() {
        if (this.activity == null) {
            pendingResult?.error("-1", "activity cannot be null", null)
            return
        }
        // ACTION_GET_CONTENT 能使用户直接输入类型，所以类型必须通过 MIME 类型和可选的标签 FILTERS 方法 指定一个安全的类型。
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // 将 CATEGORY_OPENABLE 添加该类型
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType("*/*")

        val mimeTypes = ArrayList<String>()
        for (allowedExtension in allowedExtensions) {
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(allowedExtension)
            if (mimeType != null) {
                mimeTypes.add(mimeType)
            }
        }
        // 指定的 Intent 可以加载额外的数据，包含一系列的 MIME type 作为数据类型。
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        // 使用额外的 EXTRA_ALLOW_MULTIPLE 键值可以允许用户选取多个文件。
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)

        intent.putExtra("multi-pick", allowMultiple)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Optionally, specify a URI for the file that should appear in the
            // system file picker when it loads.
            val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:Download")
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        }

        // 当 intent 调用 startActivityForResult() 后，这个方法 触发返回到 onActivityResult()
        this.activity!!.startActivityForResult(intent, REQUEST_CODE_PICK_FILE)
    }

    /**
     * Multiple selections arrive in clipData and single ones in data; either way the success value
     * is a list of paths.
     */
    private fun onPickFileResponse(data: Intent?) {
        if (this.activity == null) {
            pendingResult?.error("-1", "activity cannot be null", null)
            return
        }
        if (data?.data == null && data?.clipData == null) {
            pendingResult?.error("-1", "pick file fail", null)
            return
        }

        // clipData is checked first, so when both are set the single data URI is ignored.
        if (data!!.clipData != null) {
            val filePathList = ArrayList<String?>()
            for (index in 0 until data.clipData!!.itemCount) {
                val uri = data.clipData!!.getItemAt(index).uri
                // openFileStream may return null, and that null stays in the list, so the list's
                // size matches itemCount and its order matches the items.
                filePathList.add(FilePickerUtils.openFileStream(this.activity!!, uri))
            }
            pendingResult?.success(filePathList)
            return
        }

        if (data.data != null) {
            val filePath = FilePickerUtils.openFileStream(this.activity!!, data.data!!)
            pendingResult?.success(listOf(filePath))
            return
        }

        val extras = data.extras

        if (extras != null) {
            if (extras.keySet().contains("selectedItems")) {
                val paths = arrayListOf<String>()
                val uris = extras.getParcelableArrayList<Parcelable>("selectedItems")
                uris?.iterator()?.forEach { uri ->
                    if (uri is Uri) {
                        FilePickerUtils.openFileStream(this.activity!!, uri)?.let {
                            paths.add(it)
                        }
                    }
                }
                pendingResult?.success(paths)
            } else {
                pendingResult?.error("-1", "Failed to retrieve path from bundle.", null)
            }
        }
    }

    /**
     * Opens ACTION_OPEN_DOCUMENT_TREE; the tree URI returns under REQUEST_CODE_PICK_FILE and is
     * handled by onPickFileResponse like a single file.
     */
    private fun pickDirectory() {
        if (this.activity == null) {
            pendingResult?.error("-1", "activity cannot be null", null)
            return
        }
        // ACTION_OPEN_DOCUMENT_TREE 初始化了系统文件选择器界面，以便用户浏览层次结构树并选择目录
        // 当用户选择使用系统文件选择器选择的目录时，您的应用程序接收的 intent 包含允许应用程序控制所选目录中的内容的 URI。
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Optionally, specify a URI for the file that should appear in the
            // system file picker when it loads.
            val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:Download")
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        }
        // 当 intent 调用 startActivityForResult() 后，这个方法 触发返回到 onActivityResult()
        this.activity!!.startActivityForResult(intent, REQUEST_CODE_PICK_FILE)
    }
}
