/*
 * Declares the library's Koin singletons and wires them by constructor, with each get() filled by
 * type from another definition here or in viewsModule. The chat API client is chosen once from
 * settings.chatApiBaseUrl. The Pusher client is built from the host, port and key in settings,
 * with PusherAuthorizer as its authorizer. Every entry is single, so all consumers share one
 * ChatState, one ChatRepository and one Pusher for the life of the Koin application that
 * BeaconKoin.start creates.
 */
package di

import android.content.Context
import attachments.AttachmentHelper
import chatdata.ChatDatastore
import chatdata.ChatRepository
import chatevents.AgentTypingUseCase
import chatevents.MessageAddedUseCase
import chatevents.MessageUpdatedUseCase
import chatstart.StartChatUseCase
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.realtime.MessageCountChecker
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.realtime.RealtimeEventParser
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherPresenceChannelEventListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherPrivateChannelEventListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.MockChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.RemoteChatApiClient
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import datastore.BeaconDatastore
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import state.ChatState
import state.HelpBot
import usecase.MessageCountCheckerUseCase
import usecase.RealtimeAuthBlockingUseCase

/**
 * The library's classes: the remote chat client when a chat API base URL is set, else the
 * offline one over the app's assets, and the realtime pipeline.
 */
internal fun libraryModule(context: Context, settings: BeaconSettings): Module = module {
    // BeaconKoin.start passes the application context here, so the singletons that hold it do not
    // keep an Activity alive.
    single { context }
    // KotlinJsonAdapterFactory lets Moshi build Kotlin data classes by reflection, honouring
    // default values and nullability. This same instance feeds Retrofit's converter and the other
    // definitions that ask for Moshi.
    single { Moshi.Builder().add(KotlinJsonAdapterFactory()).build() }
    single { BeaconDatastore(settings.beaconId, settings.beaconToken) }
    // The preferences file "beacon_chat" holds only chat data, which is why ChatDatastore.clear
    // can wipe the whole file.
    single { ChatDatastore(context.getSharedPreferences("beacon_chat", Context.MODE_PRIVATE)) }
    single { ChatState(get()) }
    single { HelpBot(get()) }
    single { ChatErrorHandler(get(), get()) }
    // It is bound as the ChatApiClient interface, so consumers do not depend on which
    // implementation they get.
    single<ChatApiClient> {
        val baseUrl = settings.chatApiBaseUrl
        if (baseUrl == null) {
            // With no base URL, no Retrofit service is built, and the client reads from the app's
            // assets.
            MockChatApiClient(context.assets, get())
        } else {
            // Retrofit.Builder.baseUrl throws IllegalArgumentException unless the URL ends in "/",
            // which the relative paths in ChatApiService also rely on.
            val service = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(get()))
                .build()
                .create(ChatApiService::class.java)
            RemoteChatApiClient(get(), service, get(), AttachmentHelper(context))
        }
    }
    single { ChatRepository(get(), get()) }
    single { AgentTypingUseCase(get()) }
    single { MessageAddedUseCase(get(), get()) }
    single { MessageUpdatedUseCase(get(), get()) }
    single { StartChatUseCase(get(), get()) }
    single { MessageCountCheckerUseCase(get(), get()) }
    single { RealtimeAuthBlockingUseCase(get(), get()) }
    single { RealtimeEventParser(get()) }
    // Each get() is resolved by the type of the matching constructor parameter, so a new parameter
    // needs one more get() here.
    single { RealtimeEventHandler(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single { PusherPresenceChannelEventListener(get()) }
    single { PusherPrivateChannelEventListener(get()) }
    single { PusherAuthorizer(get()) }
    single {
        // With setUseTLS(false), the socket is a plain ws connection to pusherHost on pusherPort,
        // which BeaconSettings defaults to localhost and 80.
        val options = PusherOptions()
            .setHost(settings.pusherHost)
            .setWsPort(settings.pusherPort)
            .setUseTLS(false)
            .setAuthorizer(get<PusherAuthorizer>())
        Pusher(settings.pusherKey, options)
    }
    single { PusherService(get(), get(), get(), get(), get(), get()) }
    single { MessageCountChecker(get(), get()) }
    single { ChatEventSynchronizerService(get(), get()) }
}
