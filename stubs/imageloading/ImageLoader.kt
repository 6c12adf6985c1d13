/*
 * Stand-in for the image-loading library: decodes a file path off the main thread, applies the
 * transformations and delivers the bitmap, or the failure, to the target on the main thread.
 */
package imageloading

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

interface BitmapTarget {
    fun onLoadFailed(e: Exception, errorDrawable: Drawable?)
    fun onLoadCleared(placeholder: Drawable?)
    fun onBitmapLoaded(bitmap: Bitmap, from: ImageLoader.LoadedFrom)
}

fun interface Transformation {
    fun transform(source: Bitmap): Bitmap
}

class ImageLoader private constructor(private val executor: ExecutorService) {
    enum class LoadedFrom { MEMORY, DISK, NETWORK }

    companion object {
        private val instance by lazy { ImageLoader(Executors.newSingleThreadExecutor { Thread(it, "ImageLoader").apply { isDaemon = true } }) }

        fun get(): ImageLoader = instance
    }

    fun load(path: String) = Request(path)

    inner class Request(private val path: String) {
        private val transformations = mutableListOf<Transformation>()

        fun transform(transformation: Transformation) = apply { transformations += transformation }

        fun into(target: BitmapTarget) {
            val main = Handler(Looper.getMainLooper())
            executor.execute {
                try {
                    val decoded = BitmapFactory.decodeFile(path) ?: throw IOException("Cannot decode $path")
                    val bitmap = transformations.fold(decoded) { bitmap, transformation -> transformation.transform(bitmap) }
                    // Always reports DISK and keeps no cache: this stub decodes only local file
                    // paths, while the real library can serve a bitmap from its memory cache or
                    // fetch it over the network.
                    main.post { target.onBitmapLoaded(bitmap, LoadedFrom.DISK) }
                } catch (e: Exception) {
                    main.post { target.onLoadFailed(e, null) }
                }
            }
        }
    }
}
