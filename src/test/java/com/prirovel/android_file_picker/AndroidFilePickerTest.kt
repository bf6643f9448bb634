/*
 * Exercises the android_file_picker channel end to end. A call starts a picker activity, the test
 * answers it through Robolectric as Android would, and the reply then holds local copies or paths.
 * The document, answer and answerPrompt helpers play the document provider, the user's choice and
 * the permission dialog. The tests cover single and multiple picks, the wait for read permission
 * below SDK 33, directory and create-file picks that map external-storage URIs to paths, error
 * replies and the FileProvider subclass.
 */
package com.prirovel.android_file_picker

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import com.prirovel.app_idol.DartSide
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AndroidFilePickerTest {
    private val dart = DartSide()
    private val activity = dart.activity

    /**
     * Registers the text as what the content resolver returns for a made-up content URI whose last
     * segment is the name.
     */
    private fun document(name: String, text: String): Uri {
        val uri = Uri.parse("content://com.example.documents/document/$name")
        shadowOf(activity.contentResolver).registerInputStream(uri, text.byteInputStream())
        return uri
    }

    /** Gives the started picker its answer, as Android does when the user has chosen. */
    private fun answer(resultCode: Int, data: Intent?): Intent {
        // nextStartedActivityForResult takes the picker off Robolectric's queue, so the next pick
        // answers the next picker.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, resultCode, data)
        return picker
    }

    /** Answers the read-permission prompt, as Android does, through the activity's result. */
    private fun answerPrompt(prompt: Intent, grant: Int) = shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK,
        Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(grant)))

    @Suppress("UNCHECKED_CAST")
    private fun paths(reply: DartSide.Reply) = reply.value as List<String>

    @Test
    fun pickFileAnswersLocalCopiesAndClearTemporaryFilesRemovesThem() {
        // The reply is read only after the answer. "notatype" has no MIME type, so only two types
        // reach EXTRA_MIME_TYPES.
        val several = dart.call("android_file_picker", "pickFile",
            mapOf("allowedExtensions" to listOf("pdf", "png", "notatype"), "allowMultiple" to true))
        val first = document("a.pdf", "first")
        val second = document("b.png", "second")
        // Several picks arrive in clipData, one URI per item and in order.
        val picker = answer(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) }
        })
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertArrayEquals(arrayOf("application/pdf", "image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val copies = paths(several)
        // Copies are named after the URI's last segment, which openFileStream falls back to when
        // no display name can be queried.
        assertEquals(listOf("a.pdf", "b.png"), copies.map { File(it).name })
        assertEquals(listOf("first", "second"), copies.map { File(it).readText() })

        val one = dart.call("android_file_picker", "pickFile")
        // Without allowMultiple the picker's EXTRA_ALLOW_MULTIPLE is false, and the single URI
        // comes in data.
        assertFalse(answer(Activity.RESULT_OK, Intent().setData(document("c.txt", "third")))
            .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        assertEquals("third", File(paths(one).single()).readText())

        // A picker may give data beside clipData, or extras beside data; each call is answered once.
        val both = dart.call("android_file_picker", "pickFile")
        answer(Activity.RESULT_OK, Intent().setData(document("d.txt", "data"))
            .apply { clipData = ClipData.newRawUri(null, document("e.txt", "clip")) })
        // When both data and clipData are given, clipData wins.
        assertEquals("clip", File(paths(both).single()).readText())
        val extras = dart.call("android_file_picker", "pickFile")
        answer(Activity.RESULT_OK, Intent().setData(document("f.txt", "extras")).putExtra("from", "gallery"))
        assertEquals("extras", File(paths(extras).single()).readText())

        assertEquals("success: null", dart.call("android_file_picker", "clearTemporaryFiles").toString())
        // clearTemporaryFiles deletes the whole folder, so copies from every earlier pick are
        // gone.
        assertFalse((copies + paths(one)).any { File(it).exists() })
    }

    @Test
    fun belowSdk33ThePickersWaitForTheReadPermission() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is set by reflection and restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            dart.call("android_file_picker", "pickFile")
            val fileRequest = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), fileRequest.requestedPermissions)
            val filePrompt = shadowOf(activity).nextStartedActivity
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, filePrompt.action)
            // No picker has started yet; the only activity started so far is the permission
            // prompt.
            assertNull(shadowOf(activity).peekNextStartedActivity())
            answerPrompt(filePrompt, PackageManager.PERMISSION_GRANTED)
            assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivity.action)

            val directory = dart.call("android_file_picker", "pickDirectory")
            val directoryRequest = shadowOf(activity).lastRequestedPermission
            // Each pick asks with its own request code.
            assertTrue(directoryRequest.requestCode != fileRequest.requestCode)
            // The directory call stays unanswered while its prompt is open.
            assertNull(directory.kind)
            answerPrompt(shadowOf(activity).nextStartedActivity, PackageManager.PERMISSION_DENIED)
            assertEquals("error: -1 User did not allow reading external storage", directory.toString())
            // A denied permission ends the call with an error and starts no picker.
            assertNull(shadowOf(activity).peekNextStartedActivity())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun pickDirectoryAnswersTheDirectorysPath() {
        val reply = dart.call("android_file_picker", "pickDirectory")
        // The tree id primary:Download/Books is percent-encoded. lastPathSegment decodes it, and
        // getFilePath maps it to a path under external storage.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload%2FBooks")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, answer(Activity.RESULT_OK, Intent().setData(tree)).action)
        assertEquals(listOf(File(Environment.getExternalStorageDirectory(), "Download/Books").path), reply.value)
    }

    @Test
    fun createFileCopiesTheFileWhereTheUserChooses() {
        val origin = File(activity.cacheDir, "Report.PDF").apply { writeText("report") }
        val reply = dart.call("android_file_picker", "createFile", mapOf("originFilePath" to origin.path))
        val target = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2FReport.PDF")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(target, written)
        val picker = answer(Activity.RESULT_OK, Intent().setData(target))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        // The MIME type comes from the extension, here in capitals, and the title is the file's
        // name.
        assertEquals("application/pdf", picker.type)
        assertEquals("Report.PDF", picker.getStringExtra(Intent.EXTRA_TITLE))
        // The copy finishes off the main thread, so the reply is awaited for up to five seconds.
        assertEquals(File(Environment.getExternalStorageDirectory(), "Download/Report.PDF").path, reply.await(5000).value)
        assertEquals("report", written.toString())

        assertEquals("error: -1 originFilePath cannot be null", dart.call("android_file_picker", "createFile").toString())

        val missing = dart.call("android_file_picker", "createFile", mapOf("originFilePath" to "/nowhere/a.txt"))
        answer(Activity.RESULT_OK, Intent().setData(target))
        // A missing origin makes the copy fail, and the error message starts with that path.
        assertTrue(missing.await(5000).toString().startsWith("error: -1 /nowhere/a.txt"))
    }

    @Test
    fun callsWithoutAPickOrAnActivityAnswerTheirError() {
        assertEquals("notImplemented", dart.call("android_file_picker", "rename").toString())

        val cancelled = dart.call("android_file_picker", "pickFile")
        answer(Activity.RESULT_CANCELED, null)
        // Cancelling answers success with null rather than an error.
        assertEquals("success: null", cancelled.toString())

        val empty = dart.call("android_file_picker", "pickFile")
        answer(Activity.RESULT_OK, Intent())
        // A result with neither data nor clipData answers an error.
        assertEquals("error: -1 pick file fail", empty.toString())

        dart.engine.plugins.detachFromActivity()
        // Once the plugin is detached from the activity, pickFile answers an error instead of
        // starting a picker.
        assertEquals("error: -1 activity cannot be null", dart.call("android_file_picker", "pickFile").toString())
    }

    @Test
    fun filePickerProviderServesAFileUnderItsPaths() {
        val authority = "com.sollafen.member.android_file_picker.provider"
        // Creating the provider attaches it to its declared authority, so getUriForFile and the
        // content resolver can find it.
        Robolectric.buildContentProvider(FilePickerProvider::class.java).create()
        // The file sits in the plugin's cache folder, which must be among the provider's paths for
        // getUriForFile to accept it.
        val file = File(activity.cacheDir, "android_file_picker/shared.txt")
        file.parentFile!!.mkdirs()
        file.writeText("shared")
        val uri = FileProvider.getUriForFile(activity, authority, file)
        assertEquals(authority, uri.authority)
        assertEquals("shared", activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
