// Stand-in name for Moshi (com.squareup.moshi), the JSON library: hands on to the served package.
package serialization

typealias JsonParser = com.squareup.moshi.Moshi
