/*
 * Retrofit description of the chat HTTP API, covering chats, events, counts, a beacon's agents,
 * ratings and realtime auth. Paths are relative to the base URL Retrofit is built with, and the
 * converter it is given encodes bodies and decodes replies. The suspend calls return Response, so
 * callers read the HTTP code and error body themselves. pusherAuth is the only call that returns a
 * Call, which its caller runs.
 */
package com.melvinia.beacon.internal.data.remote.chat

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * The chat API over HTTP. Each chat call carries the chat's Bearer header.
 */
internal interface ChatApiService {

    @POST("beacons/{beaconId}/chats")
    suspend fun startChat(
        @Header(AUTHORIZATION) authToken: String,
        @Path("beaconId") beaconId: String,
        @Body requestPayload: StartChatRequestBodyApi
    ): Response<ChatEnvelopeApi>

    /** The message text rides along as the request's tag; the payload carries it to the server. */
    @POST("chats/{chatId}/messages")
    suspend fun addMessage(
        @Header(AUTHORIZATION) authToken: String,
        @Path("chatId") chatId: String,
        @Tag body: String,
        @Body requestPayload: AddMessageRequestBodyApi
    ): Response<ChatEnvelopeApi>

    @Multipart
    @POST("chats/{chatId}/attachments")
    suspend fun addAttachments(
        @Header(AUTHORIZATION) authToken: String,
        @Path("chatId") chatId: String,
        @Part file: MultipartBody.Part
    ): Response<ChatEventApi>

    @POST("chats/{chatId}/end")
    suspend fun endChat(
        @Header(AUTHORIZATION) authToken: String,
        @Path("chatId") chatId: String
    ): Response<ChatEnvelopeApi>

    @GET("chats/{chatId}")
    suspend fun getChat(
        @Header(AUTHORIZATION) authToken: String,
        @Path("chatId") chatId: String
    ): Response<ChatEnvelopeApi>

    @GET("chats/{chatId}/events/{eventId}")
    suspend fun getChatEvent(
        @Header(AUTHORIZATION) authToken: String,
        @Path("chatId") chatId: String,
        @Path("eventId") eventId: String
    ): Response<ChatEventApi>

    /**
     * page goes out as ?page=N. The reply's pagination.hasMore tells whether another call with
     * page N+1 is worth making.
     */
    @GET("chats/{chatId}/events")
    suspend fun getChatEvents(
        @Header(AUTHORIZATION) authToken: String,
        @Path("chatId") chatId: String,
        @Query("page") page: Int
    ): Response<ChatEventsPageApi>

    @GET("chats/{chatId}/count")
    suspend fun getCount(
        @Header(AUTHORIZATION) authToken: String,
        @Path("chatId") chatId: String
    ): Response<ChatCountApi>

    /**
     * This is the only call that authenticates with the beacon token in X-Beacon-Token rather than
     * Authorization, and its path names the beacon, not a chat.
     */
    @GET("beacons/{beaconId}/agents")
    suspend fun availableAgents(
        @Header(BEACON_TOKEN) beaconToken: String,
        @Path("beaconId") beaconId: String
    ): Response<AvailableAgentsApi>

    /**
     * Not suspend: it returns a Call that the caller executes or enqueues. The body is a prebuilt
     * multipart form, and the reply is a map of RealtimeChannelApi keyed by string.
     */
    @POST("realtime/auth")
    fun pusherAuth(
        @Header(AUTHORIZATION) authToken: String,
        @Body body: MultipartBody
    ): Call<Map<String, RealtimeChannelApi>>

    /**
     * The reply body is Unit, so only the HTTP status carries meaning.
     */
    @POST("chats/{chatId}/rating")
    suspend fun rateChat(
        @Header(AUTHORIZATION) authToken: String,
        @Path("chatId") chatId: String,
        @Body requestPayload: ChatRatingRequestBodyApi
    ): Response<Unit>

    @POST("chats/{chatId}/closed")
    suspend fun sendBeaconClosedEvent(
        @Header(AUTHORIZATION) authToken: String,
        @Path("chatId") chatId: String
    ): Response<UserApi>

    companion object {
        const val AUTHORIZATION = "Authorization"
        const val BEACON_TOKEN = "X-Beacon-Token"
    }
}
