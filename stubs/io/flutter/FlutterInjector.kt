// Stand-in for Flutter's embedding (io.flutter.*, served by no registry): the process-wide holder
// of the Flutter loader.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor(private val flutterLoader: FlutterLoader) {

    fun flutterLoader(): FlutterLoader = flutterLoader

    companion object {
        private val instance = FlutterInjector(FlutterLoader())

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
