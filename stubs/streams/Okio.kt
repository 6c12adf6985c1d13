// Stand-in names for Okio, the I/O library: each hands on to the served package.
package streams

import java.io.InputStream
import okio.Source
import okio.buffer as okioBuffer
import okio.source as okioSource

typealias BufferedInput = okio.BufferedSource

fun InputStream.source(): Source = okioSource()

fun Source.buffer(): BufferedInput = okioBuffer()
