// Stand-in name for Moshi (com.squareup.moshi), the JSON library: hands on to the served package.
package parser

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

class ObjectParserFactory(private val moshi: Moshi) {
    fun <T> forClass(type: Class<T>): JsonAdapter<T> = moshi.adapter(type)
}
