package di

import org.koin.dsl.module

/** What the library's views resolve: string and colour resolvers. */
internal val viewsModule = module {
}
