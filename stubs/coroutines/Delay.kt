// Stand-in name for kotlinx.coroutines.delay: hands on to the served package.
package coroutines

suspend fun delay(timeMillis: Long) = kotlinx.coroutines.delay(timeMillis)
