/*
 * Points Flutter's loader at a libapp.so shipped inside a loaded Tinker patch, so the engine uses
 * the patched library. flutterPatchInit asks getLibPath for a path, which tries each supported ABI
 * in turn through findLibraryFromTinker. That lookup returns a full file path only when the patch
 * lists a matching library that exists and passes the MD5 rule, and otherwise returns the bare
 * library name, which getLibPath treats as not found. A found path is written by reflection into
 * the FlutterApplicationInfo held by the FlutterInjector's loader.
 */
package com.dalralix.hotfix.app_hotfix

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.tencent.tinker.lib.tinker.Tinker
import com.tencent.tinker.lib.tinker.TinkerLoadResult
import com.tencent.tinker.loader.shareutil.ShareConstants
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.loader.FlutterApplicationInfo
import io.flutter.embedding.engine.loader.FlutterLoader

import java.io.File

/**
 * flutter patch
 */
object FlutterPatch {

    private const val TAG = "FlutterPatch"

    fun flutterPatchInit(context: Context) {
        try {
            val libPath = getLibPath(context)
            // An empty result means no patched library, and Flutter's settings are left untouched.
            if (TextUtils.isEmpty(libPath)) {
                return
            }
            val flutterLoader = FlutterInjector.instance().flutterLoader()
            // Reads a private field by reflection; a missing field throws NoSuchFieldException,
            // which the catch below turns into a logged failure.
            val flutterApplicationInfoField =
                FlutterLoader::class.java.getDeclaredField("flutterApplicationInfo")
            flutterApplicationInfoField.isAccessible = true
            val flutterApplicationInfo =
                flutterApplicationInfoField[flutterLoader] as FlutterApplicationInfo

            val aotSharedLibraryNameField =
                FlutterApplicationInfo::class.java.getDeclaredField("aotSharedLibraryName")
            aotSharedLibraryNameField.isAccessible = true
            // Replaces the library name with the absolute path of the patched file.
            aotSharedLibraryNameField[flutterApplicationInfo] = libPath

            flutterApplicationInfoField[flutterLoader] = flutterApplicationInfo
            Log.i(TAG, "flutter patch is loaded successfully")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, "flutter patch is loaded failed")
        }
    }

    /**
     * 获取libapp.so路径
     */
    private fun getLibPath(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Every ABI in SUPPORTED_ABIS is tried in order and the first with a patched library
            // wins, e.g. lib/arm64-v8a/libapp.so is checked before lib/armeabi-v7a/libapp.so.
            for (abi in Build.SUPPORTED_ABIS) {
                if (TextUtils.isEmpty(abi)) {
                    continue
                }
                val libPath =
                    findLibraryFromTinker(context, "lib" + File.separator + abi, "libapp.so")
                if (TextUtils.isEmpty(libPath)) {
                    continue
                }
                // A bare "libapp.so" is findLibraryFromTinker's not-found result, not a path.
                if (libPath == "libapp.so") {
                    continue
                }
                Log.i(TAG, "cpu abi is:$abi")
                return libPath
            }
        } else {
            // Below API 21 only the single Build.CPU_ABI is tried.
            val libPath = findLibraryFromTinker(
                context,
                "lib" + File.separator + Build.CPU_ABI,
                "libapp.so"
            )
            if (!TextUtils.isEmpty(libPath)) {
                if (libPath == "libapp.so") {
                    return ""
                }
                Log.i(TAG, "cpu abi is:" + Build.CPU_ABI)
                return libPath
            }
        }
        // The empty string tells flutterPatchInit there is no patched library.
        return ""
    }

    /**
     * 查找制定so下载路径
     */
    private fun findLibraryFromTinker(context: Context, relativePath: String, lib: String): String {
        var libName = lib

        // Normalises the name, e.g. "app" becomes "libapp.so", while "libapp.so" is unchanged.
        if (!libName.startsWith("lib")) {
            libName = "lib$libName"
        }
        if (!libName.endsWith(".so")) {
            libName += ".so"
        }

        // 检查是否是有效的补丁包
        val relativeLibPath = "$relativePath/$libName"
        val tinker = Tinker.with(context)

        Log.i(
            TAG,
            "flutterPatchInit() called   " + tinker.isTinkerLoaded + " " + tinker.isEnabledForNativeLib
        )
        // Only a loaded patch with native-lib support enabled is searched; otherwise the bare name
        // is returned.
        if (tinker.isEnabledForNativeLib && tinker.isTinkerLoaded) {
            val loadResultPkg: TinkerLoadResult = tinker.tinkerLoadResultIfPresent
            if (loadResultPkg.libs == null) {
                return libName
            }
            // Keys are paths relative to the patch, such as lib/arm64-v8a/libapp.so, each mapped
            // to its MD5.
            for (name in loadResultPkg.libs.keys) {
                // 文件相对路径一致
                if (name == relativeLibPath) {
                    val libPath = loadResultPkg.libraryDirectory.toString() + "/" + name
                    val file = File(libPath)

                    // A library listed in the patch but missing on disk is skipped rather than
                    // returned.
                    if (!file.exists()) {
                        continue
                    }
                    // 检查文件是否完整
                    val verifyMd5 = tinker.isTinkerLoadVerify
                    val md5 = loadResultPkg.libs[name]
                    val fastCheck = SharePatchFileUtil.verifyFileMd5(file, md5)
                    // An MD5 mismatch rejects the file only when Tinker load verification is on;
                    // the mismatch is then reported and the file skipped.
                    if (verifyMd5 && !fastCheck) {
                        tinker.loadReporter
                            .onLoadFileMd5Mismatch(file, ShareConstants.TYPE_LIBRARY)
                        continue
                    }

                    Log.i(TAG, "findLibraryFromTinker success:$libPath")
                    return libPath
                }
            }
        }
        // The bare name means not found, and getLibPath checks for exactly this value.
        return libName
    }
}
