// Stand-in for Flutter's embedding (io.flutter.*, served by no registry): the listeners a plugin
// adds to its activity binding for the activity's results.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {

    interface ActivityResultListener {
        /** True when the listener handled the result. */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    interface RequestPermissionsResultListener {
        /** True when the listener handled the result. */
        fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray
        ): Boolean
    }
}
