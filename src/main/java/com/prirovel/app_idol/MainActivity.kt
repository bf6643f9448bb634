/*
 * Activity that hosts the Flutter UI, inheriting all behaviour from FlutterActivity unchanged.
 */
package com.prirovel.app_idol

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
}
