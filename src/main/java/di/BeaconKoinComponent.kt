package di

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * A Koin component that resolves from the library's own Koin, started by [BeaconKoin.start].
 */
internal interface BeaconKoinComponent : KoinComponent {
    override fun getKoin(): Koin = BeaconKoin.koin
}
