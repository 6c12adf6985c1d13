// Stand-in name for Retrofit's Response (com.squareup.retrofit2): hands on to the served package.
package network

typealias ApiResponse<T> = retrofit2.Response<T>
