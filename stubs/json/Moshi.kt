// Stand-in names for Moshi (com.squareup.moshi), the JSON library: each hands on to the served package.
package json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

typealias JsonName = com.squareup.moshi.Json
typealias JsonTypes = com.squareup.moshi.Types

class JsonParser(private val moshi: Moshi) {
    fun <T> parserFor(type: Class<T>): ObjectParser = ObjectParser(moshi.adapter(type))
}

class ObjectParser(private val adapter: JsonAdapter<*>) {
    fun parse(data: String): Any? = adapter.fromJson(data)
}
