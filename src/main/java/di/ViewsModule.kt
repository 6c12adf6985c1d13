package di

import android.content.Context
import com.melvinia.beacon.ui.R
import org.koin.dsl.module
import resolver.ColorResolver
import resolver.StringResolver
import resources.BeaconColors

/** What the library's views resolve: string and colour resolvers. */
internal val viewsModule = module {
    single { StringResolver(get()) }
    single { ColorResolver(get()) }
    single { BeaconColors(get<Context>().getColor(R.color.hs_beacon_primary)) }
}
