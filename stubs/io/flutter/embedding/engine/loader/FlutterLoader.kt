// Stand-in for Flutter's embedding (io.flutter.*, served by no registry): where the engine finds
// the app's compiled Dart code. The field names are those the app reaches by reflection.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    private var flutterApplicationInfo = FlutterApplicationInfo("libapp.so")
}

class FlutterApplicationInfo(@JvmField val aotSharedLibraryName: String)
