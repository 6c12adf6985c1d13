package di

import android.content.Context
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

/**
 * The library's settings: the chat API's base URL (none: the offline client over the app's
 * assets), the beacon, and the realtime (Pusher) server.
 */
internal data class BeaconSettings(
    val chatApiBaseUrl: String?,
    val beaconId: String,
    val beaconToken: String = "",
    val pusherKey: String = "",
    val pusherHost: String = "localhost",
    val pusherPort: Int = 80
)

/**
 * Starts the library's own Koin, from which every [BeaconKoinComponent] resolves.
 */
internal object BeaconKoin {
    private var application: KoinApplication? = null

    val koin: Koin get() = checkNotNull(application) { "The library is not started" }.koin

    fun start(context: Context, settings: BeaconSettings): Koin {
        application?.close()
        return koinApplication {
            modules(libraryModule(context.applicationContext, settings), viewsModule)
        }.also { application = it }.koin
    }
}
