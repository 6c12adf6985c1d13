package di

import org.koin.core.Koin
import org.koin.core.component.KoinComponent as KoinCoreComponent
import org.koin.core.component.inject as koinInject

/**
 * A Koin component that resolves from the library's own Koin, started by [BeaconKoin.start].
 */
internal interface BeaconKoinComponent : KoinCoreComponent {
    override fun getKoin(): Koin = BeaconKoin.koin
}

internal typealias KoinComponent = BeaconKoinComponent

internal typealias KoinAware = BeaconKoinComponent

internal inline fun <reified T : Any> BeaconKoinComponent.inject(): Lazy<T> = koinInject()
