/*
 * Subclasses FileProvider unchanged, giving the plugin a provider class of its own.
 */
package com.prirovel.android_file_picker

import androidx.core.content.FileProvider

class FilePickerProvider : FileProvider() {
}
