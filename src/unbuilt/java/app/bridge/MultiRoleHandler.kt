/*
 * Serves many unrelated roles from one class: consent-source map, HTTP request and response
 * handling, text-input editing state, log routing, offerings callbacks, layout insets,
 * table-change counters and index mapping around inserted separators. Each constructor fixes an
 * integer kind and stores one object in target, and every method casts target to the type its role
 * needs. Calling a method on an instance built for a different role fails with a
 * ClassCastException at the cast. The only shared state is target itself, plus kind, which only
 * toString reads to pick the consent-string format.
 */
package app.bridge

import adclient.AdvertisingIdReader

import adinfo.AdvertisingInfo

import analytics.AnalyticsEventSink

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import base.ServiceComponent

import bitmaps.BitmapSizes

import callbacks.OfferingsResultHandler

import collect.ValueCollector

import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.d_2
import com.google.android.gms.common.api.internal.l_2
import com.google.android.gms.tasks.TaskCompletionSource

import completion.IdentifiersCompletion

import dispatch.ResultCallback
import app.dispatch.TaskDispatcher

import emoji.EmojiSupport

import emojistate.FixedBooleanState
import emojistate.LoadCallback

import entries.EntryKey
import entries.EntrySnapshot
import entries.EntryTable

import errormap.ErrorMaps

import errors.ErrorMessageBuilder

import events.EventConnector

import fetch.IdentifierTask

import flow.MutableValueFlow
import flow.ValueFlows

import formatting.SeparatorPositions

import geometry.BoundsAccumulator

import http.HttpBody
import http.HttpResponse

import imagecache.BitmapCache
import imagecache.CacheKey
import imagecache.CachedValue

import input.InputTarget

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.EnumMap
import java.util.Locale
import java.util.concurrent.TimeoutException

import layout.ChildBoundsCallback
import layout.ChildLayoutManager
import layout.ChildLayoutParams

import logging.LogHandlers
import logging.LogIntent
import logging.LogSettings

import logs.LogCallback

import mapping.OfferingsMapper

import measurement.ConsentSource
import measurement.ConsentType
import measurement.EventListener
import measurement.EventLoggerHost
import measurement.LogChannel
import measurement.LogRouter
import measurement.MeasurementService

import messages.LogMessageBuilder

import messaging.MessagingPlugin

import offers.OfferingsCallback

import playservices.ServicesRepairableException
import playservices.ServicesUnavailableException

import purchases.OfferingSet
import purchases.PurchasesError
import purchases.PurchasesLogHandler
import purchases.PurchasesLogLevel

import records.RecordOwner

import remote.IncomingMessage

import state.ObservableState
import state.StateFactory

import tasks.EventTask

import textinput.EditingState
import textinput.InputConfiguration

import textmap.IndexMapping

import textwatch.EditTextHelper

import ui.PanelController
import ui.PanelListener

import weakcache.WeakBitmapStore

class MultiRoleHandler : DeviceIdentifiersFetcher, ChildBoundsCallback, IndexMapping, EventListener, BitmapCache,
    AnalyticsEventSink, OfferingsCallback, PurchasesLogHandler, PanelListener, d_2, l_2 {
    @JvmField
    val kind: Int

    @JvmField
    var target: Any? = null

    constructor(kind: Int, ignored: Byte) {
        this.kind = kind
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    constructor() {
        kind = 13
        target = EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
    }

    /**
     * Copies the entries into a fresh EnumMap, so later changes to the passed map are not seen
     * here and later puts here do not reach the caller's map.
     */
    constructor(map: EnumMap<ConsentType, ConsentSource>) {
        kind = 13
        val copy = EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
        target = copy
        copy.putAll(map)
    }

    constructor(callback: LogCallback) {
        kind = 24
        target = callback
    }

    constructor(dispatcher: TaskDispatcher) {
        kind = 20
        target = dispatcher
    }

    constructor(text: EditText) {
        kind = 18
        target = EditTextHelper(text)
    }

    /**
     * Creates a flow holding one zero counter per index from 0 to size - 1; markTablesChanged
     * increments these counters and collectFlow observes them.
     */
    constructor(size: Int) {
        kind = 4
        target = ValueFlows.create(IntArray(size))
    }

    override fun onTrim(level: Int) {
    }

    override fun onReset() {
    }

    override fun getViewAt(index: Int): View = (target as ChildLayoutManager).childAt(index)

    suspend fun collectFlow(collector: ValueCollector<IntArray>): Nothing {
        val flow = target as MutableValueFlow<IntArray>
        flow.collect(collector)
    }

    /**
     * Marks the owner active and looks up its entry while holding the table's lock, so no other
     * code synchronized on that table can run between the two steps; the snapshot is built after
     * the lock is released, and null is returned when no entry matches the key's id.
     */
    fun pollResult(): EntrySnapshot? {
        val owner = target as RecordOwner
        val table = owner.table as EntryTable
        val entry = synchronized(table) {
            owner.markActive(true)
            table.find((owner.key as EntryKey).id)
        }
        return if (entry != null) EntrySnapshot(entry) else null
    }

    fun setFlag(newValue: Boolean) {
        val controller: PanelController = target as PanelController
        controller.delegate.applyFlag(controller.key, newValue)
    }

    /**
     * When loadState() returns 1 this returns a state already fixed at true; otherwise it returns
     * a mutable state starting at false and registers a callback that receives that state together
     * with this instance.
     */
    fun ensureInitialized(): ObservableState<Boolean> {
        val emojiSupport = EmojiSupport.get()
        if (emojiSupport.loadState() == 1) {
            return FixedBooleanState(true)
        }
        val loaded = StateFactory.mutableOf(false)
        emojiSupport.registerInitCallback(LoadCallback(loaded, this))
        return loaded
    }

    // Bumps the counter of every table whose index is in tableIds, retrying until the swap succeeds.
    fun markTablesChanged(tableIds: Set<Int>) {
        // Building a new array and swapping it in with compareAndSet means a concurrent writer
        // causes a retry instead of a lost increment. For example, counters [0, 2, 5] with
        // tableIds {0, 2} become [1, 2, 6]. Ids outside 0 until size are ignored, and an empty set
        // returns without touching the flow.
        if (!tableIds.isEmpty()) {
            val flow = target as MutableValueFlow<IntArray>
            var current: IntArray
            var updated: IntArray
            do {
                current = flow.value
                val length = current.size
                updated = IntArray(length)
                for (i in 0 until length) {
                    updated[i] = if (tableIds.contains(i)) current[i] + 1 else current[i]
                }
            } while (!flow.compareAndSet(current, updated))
        }
    }

    /**
     * Gives the outer left edge, including decoration and margin: with view.left 100, decor inset
     * 8 and left margin 4, the result is 88.
     */
    override fun getLeftInset(view: View): Int {
        val layoutParams = view.layoutParams as ChildLayoutParams
        return view.left - (view.layoutParams as ChildLayoutParams).decorInsets.left - layoutParams.leftMargin
    }

    /**
     * Mirrors getLeftInset on the right side, so it adds rather than subtracts: right 300, decor 8
     * and margin 4 give 312.
     */
    override fun getEndInset(view: View): Int {
        val layoutParams = view.layoutParams as ChildLayoutParams
        return view.right + (view.layoutParams as ChildLayoutParams).decorInsets.right + layoutParams.rightMargin
    }

    override fun getStartPadding(): Int {
        return (target as ChildLayoutManager).paddingLeft()
    }

    /**
     * Gives the x coordinate where the right padding begins, for example width 1080 with right
     * padding 24 gives 1056.
     */
    override fun getScrollRange(): Int {
        val manager = target as ChildLayoutManager
        return manager.width - manager.paddingRight()
    }

    /**
     * Picks a channel from version: version 1 goes to trace, 2 to an error channel, 4 to info, 5
     * to a warning channel, and any other value, including 3, to verbose. For versions 2 and 5,
     * serviceSide takes priority, then plain picks the plain channel over the local one.
     */
    fun dispatchCall(version: Int, str: String, rawSql: List<Any?>, serviceSide: Boolean, plain: Boolean) {
        val router: ServiceComponent = target as LogRouter
        val dispatch: LogChannel
        when (version - 1) {
            0 -> {
                val logger = (router.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                dispatch = logger.trace
            }

            3 -> {
                val logger = (router.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                dispatch = logger.info
            }

            1 -> {
                val logger = (router.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                dispatch = if (serviceSide) logger.serviceError else if (!plain) logger.localError else logger.error
            }

            4 -> {
                val logger = (router.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                dispatch = if (serviceSide) logger.serviceWarning else if (!plain) logger.localWarning else logger.warning
            }

            else -> {
                val logger = (router.service as MeasurementService).logger
                MeasurementService.checkInitialized(logger)
                dispatch = logger.verbose
            }
        }

        // Only one to three arguments are passed through, with the three-argument call taking the
        // message first; zero or more than three arguments log just the message.
        when (rawSql.size) {
            1 -> dispatch.logWithArg(rawSql[0], str)
            2 -> dispatch.logWithTwoArgs(rawSql[0], rawSql[1], str)
            3 -> dispatch.logWithThreeArgs(str, rawSql[0], rawSql[1], rawSql[2])
            else -> dispatch.logMessage(str)
        }
    }

    @Throws(IOException::class)
    fun prepareBody(body: HttpBody): ByteArray {
        (target as HttpURLConnection).doOutput = true
        val bytes = body.bytes
        val length = bytes.size
        (target as HttpURLConnection).setFixedLengthStreamingMode(length)
        return bytes
    }

    @Throws(IOException::class)
    fun readResponse(): HttpResponse {
        val connection = target as HttpURLConnection
        val responseCode = connection.responseCode
        val responseMessage = connection.responseMessage
        val headerFields = connection.headerFields
        // Header names are lowercased with Locale.ROOT so lookups ignore case. The null key that
        // HttpURLConnection uses for the status line is skipped.
        val headers = HashMap<String, List<String>>(headerFields.size, 1.0f)
        for (entry in headerFields.entries) {
            if (entry.key != null) {
                headers[entry.key.lowercase(Locale.ROOT)] = entry.value
            }
        }
        var body: HttpBody? = null
        // A 204 response is returned with a null body before any stream is opened.
        if (responseCode == 204) {
            return HttpResponse(responseCode, responseMessage, null, headers)
        }
        val contentType = connection.contentType
        val contentLength = connection.contentLength
        var stream: InputStream? = null
        // getInputStream throws for error responses, so the exception is swallowed and the error
        // stream is used instead, letting error bodies be read as well.
        try {
            stream = connection.inputStream
        } catch (e: Throwable) {
        }
        if (stream == null) {
            stream = connection.errorStream
        }
        try {
            // readFully throws NullPointerException when neither stream exists. The first catch
            // turns that case into a response with a null body, while any other failure closes the
            // stream and is rethrown.
            val bytes = readFully(stream, contentLength)
            body = HttpBody(contentType, bytes)
        } catch (e: NullPointerException) {
            if (stream != null) {
                try {
                    stream.close()
                } catch (e1: IOException) {
                }
            }
            return HttpResponse(responseCode, responseMessage, body, headers)
        } catch (e: Throwable) {
            if (stream != null) {
                try {
                    stream.close()
                } catch (e1: IOException) {
                }
            }
            throw e
        }
        try {
            stream?.close()
        } catch (e: IOException) {
        }
        return HttpResponse(responseCode, responseMessage, body, headers)
    }

    /**
     * Stores the configuration and a new InputTarget built from the client id, then rebuilds h
     * from the configuration's autofill EditingState; a null autofill passes null. When the new
     * target's type is 3, p is cleared, and m is reset to null so an earlier editable rectangle is
     * not reused.
     */
    fun setInputClient(clientId: Int, configuration: InputConfiguration) {
        val plugin = target as io.flutter.plugin.editing.j_2
        plugin.d()
        plugin.f = configuration
        plugin.e = InputTarget(2, clientId, false)
        plugin.h.e(plugin)
        val autofill = configuration.autofill
        plugin.h = io.flutter.plugin.editing.f_2(if (autofill != null) autofill.d as EditingState? else null, plugin.a)
        plugin.e(configuration)
        plugin.i = true
        if (plugin.e.type == 3) {
            plugin.p = false
        }
        plugin.m = null
        plugin.h.a(plugin)
    }

    /**
     * Treats transform as a 4x4 matrix in column-major order: indexes 12 and 13 hold the
     * translation and 15 the w component. The bounds array is read as left, right, top, bottom,
     * seeded with the transformed origin, and the other three corners of the width-by-height box
     * are passed to the accumulator.
     */
    fun setEditableTransform(width: Double, height: Double, transform: DoubleArray) {
        val plugin = target as io.flutter.plugin.editing.j_2
        val bounds = DoubleArray(4)
        val isAffine = transform[3] == 0.0 && transform[7] == 0.0 && transform[15] == 1.0
        val translateX = transform[12]
        val scale = transform[15]
        bounds[1] = translateX / scale
        bounds[0] = bounds[1]
        bounds[3] = transform[13] / scale
        bounds[2] = bounds[3]
        val accumulator = BoundsAccumulator(isAffine, transform, bounds, 13)
        accumulator.include(width, 0.0)
        accumulator.include(width, height)
        accumulator.include(0.0, height)
        val density = plugin.a.context.resources.displayMetrics.density
        val densityValue = density.toDouble()
        // Converts to physical pixels: left and top are truncated and right and bottom are rounded
        // up. For example, density 2 with bounds [10.3, 50.2, 5.0, 20.0] gives Rect(20, 10, 101,
        // 40).
        plugin.m = Rect(
            (bounds[0] * densityValue).toInt(), (bounds[2] * densityValue).toInt(),
            Math.ceil(bounds[1] * densityValue).toInt(), Math.ceil(bounds[3] * densityValue).toInt()
        )
    }

    fun setEditingState(state: EditingState) {
        val plugin = target as io.flutter.plugin.editing.j_2
        val view = plugin.a
        // When a restart is already pending, the comparison is skipped and the restart still
        // happens below.
        if (!plugin.i) {
            val previous = plugin.o
            if (previous != null) {
                val start = previous.composingStart
                if (start >= 0) {
                    val end = previous.composingEnd
                    if (end > start) {
                        val length = end - start
                        val newEnd = state.composingEnd
                        val newStart = state.composingStart
                        // Restart input unless the composing text is unchanged.
                        var changed = true
                        // Composing regions of different lengths always count as changed. When
                        // lengths match, the text is compared character by character: a previous
                        // region 2..5 holding "abc" and a new region 0..3 holding "abc" leave
                        // changed false.
                        if (length == newEnd - newStart) {
                            var index = 0
                            while (true) {
                                if (index >= length) {
                                    changed = false
                                    break
                                }
                                if (previous.text[index + start] != state.text[index + newStart]) {
                                    break
                                }
                                index++
                            }
                        }
                        plugin.i = changed
                    }
                }
            }
        }
        plugin.o = state
        plugin.h.f(state)
        // The new state is stored and passed on before restartInput, and the pending flag is
        // cleared afterwards so the next update starts without a forced restart.
        if (plugin.i) {
            plugin.b.restartInput(view)
            plugin.i = false
        }
    }

    @Throws(IOException::class)
    fun writeBody(bytes: ByteArray) {
        (target as HttpURLConnection).outputStream.write(bytes)
    }

    override fun onOfferingsReceived(offerings: OfferingSet) {
        // Maps the offerings with the callback from target and hands the result to it through
        // OfferingsResultHandler.
        OfferingsMapper.mapOfferings(offerings, OfferingsResultHandler(target as ResultCallback, 19))
    }

    /**
     * Sends the error to the same callback as a map built by ErrorMaps instead of throwing.
     */
    override fun onPurchasesError(error: PurchasesError) {
        (target as ResultCallback).fail(ErrorMaps.toMap(error))
    }

    override fun logDebug(tag: String, msg: String) {
        logWithLevel(PurchasesLogLevel.DEBUG, msg)
    }

    override fun logVerbose(tag: String, msg: String) {
        logWithLevel(PurchasesLogLevel.VERBOSE, msg)
    }

    override fun logInfo(tag: String, msg: String) {
        logWithLevel(PurchasesLogLevel.INFO, msg)
    }

    override fun logWarning(tag: String, msg: String) {
        logWithLevel(PurchasesLogLevel.WARN, msg)
    }

    /**
     * When a throwable is given, its string form is appended after "Throwable:"; the tag-only
     * overloads above drop their tag and keep just the message.
     */
    override fun logError(message: String, throwable: Throwable?) {
        var fullMessage = message
        if (throwable != null) {
            fullMessage = "$message. Throwable: $throwable"
        }
        logWithLevel(PurchasesLogLevel.ERROR, fullMessage)
    }

    /**
     * Sends the callback a two-entry map whose level is the enum name in upper case, for example
     * {logLevel=WARN, message=...}.
     */
    fun logWithLevel(level: PurchasesLogLevel, msg: String) {
        val callback = target as LogCallback
        val levelName = level.name.uppercase(Locale.ROOT)
        callback.invoke(mapOf("logLevel" to levelName, "message" to msg))
    }

    override fun r(result: Any?) {
        val em = target as TaskCompletionSource<Any?>
        val task = result as Status
        val statusCode = task.a
        // Reads the status's a field: values 0 and 4001 complete the task with a null result, and
        // any other value fails it with an exception wrapping the status.
        if (statusCode == 0 || statusCode == 4001) {
            em.setResult(null)
        } else {
            em.setException(com.google.android.gms.common.api.e_2(task))
        }
    }

    /**
     * The message's data is decoded before sending, and no reply callback is given, so the send
     * does not wait for an answer.
     */
    override fun sendMessageToChannel(plugin: Any?) {
        val messagingPlugin = plugin as MessagingPlugin
        val incoming = target as IncomingMessage
        val data = incoming.data
        val decoded = MessagingPlugin.decode(data)
        messagingPlugin.channel.send("didReceiveMessage", decoded, null)
    }

    /**
     * The bitmap's size from BitmapSizes is computed when it is stored and kept alongside it,
     * together with the extras map.
     */
    override fun put(key: CacheKey, bitmap: Bitmap, extras: Map<*, *>) {
        (target as WeakBitmapStore).put(key, bitmap, extras, BitmapSizes.sizeOf(bitmap))
    }

    /**
     * Returns null for every key, so a lookup through this interface never hits the store that put
     * writes to.
     */
    override fun get(key: CacheKey): CachedValue? {
        return null
    }

    // Two separator characters are inserted at positions first and second.
    override fun toDisplayIndex(index: Int): Int {
        // For example, with first 3, second 6 and length 10: index 2 stays 2, index 4 becomes 5,
        // index 10 becomes 12, and any index above length is clamped to 12.
        val positions = target as SeparatorPositions
        return when {
            index < positions.first -> index
            index < positions.second -> index + 1
            index <= positions.length -> index + 2
            else -> positions.length + 2
        }
    }

    /**
     * Inverse of toDisplayIndex with the same positions: with first 3, second 6 and length 10,
     * index 2 stays 2, 4 becomes 3, 9 becomes 7, and anything above 11 is clamped to 10.
     */
    override fun toOriginalIndex(index: Int): Int {
        val positions = target as SeparatorPositions
        return when {
            index <= positions.first - 1 -> index
            index <= positions.second - 1 -> index - 1
            index <= positions.length + 1 -> index - 2
            else -> positions.length
        }
    }

    fun putValue(key: ConsentType, value: ConsentSource) {
        (target as EnumMap<ConsentType, ConsentSource>).put(key, value)
    }

    fun putMappedValue(key: ConsentType, rawValue: Int) {
        // Both -20 and 0 map to API, and every unlisted value, for example 5, maps to UNSET.
        val value = when (rawValue) {
            -30 -> ConsentSource.TCF
            -20, 0 -> ConsentSource.API
            -10 -> ConsentSource.MANIFEST
            30 -> ConsentSource.INITIALIZATION
            else -> ConsentSource.UNSET
        }
        putValue(key, value)
    }

    override fun toString(): String {
        when (kind) {
            13 -> {
                // The string is "1" followed by one code per ConsentType in enum declaration
                // order. Types missing from the map are written as UNSET's code, so the length is
                // always one more than the number of types.
                val builder = StringBuilder("1")
                for (type in ConsentType.values()) {
                    var source = (target as EnumMap<*, *>)[type] as ConsentSource?
                    if (source == null) {
                        source = ConsentSource.UNSET
                    }
                    builder.append(source.code)
                }
                return builder.toString()
            }

            else -> return super.toString()
        }
    }

    override fun logEvent(bundle: Bundle?, appId: String?, eventName: String?) {
        val host = target as EventLoggerHost
        // A null or empty appId logs an error when a service is present and drops the event;
        // otherwise the event is posted to the host's scheduler instead of being logged on the
        // calling thread.
        if (TextUtils.isEmpty(appId)) {
            val service = host.service
            if (service != null) {
                val logger = service.logger
                MeasurementService.checkInitialized(logger)
                logger.error.logWithArg(eventName, "AppId not known when logging event")
            }
            return
        }
        host.scheduler().post(EventTask(this, appId, eventName, bundle, 12))
    }

    override fun logAnalyticsEvent(bundle: Bundle?) {
        (target as EventConnector).logEvent("clx", "_ae", bundle)
    }

    override fun getDeviceIdentifiers(applicationContext: Application, completion: IdentifiersCompletion) {
        // Does no work on the calling thread; the task, which carries this instance, the
        // application context and the completion, runs when the dispatcher reaches it.
        TaskDispatcher.enqueue(target as TaskDispatcher, IdentifierTask(this, applicationContext, completion))
    }

    companion object {
        // Digits, '#' and '*'.
        @JvmStatic
        fun isDialableChar(code: Int): Boolean {
            return 48 <= code && code <= 57 || code == 35 || code == 42
        }

        // Reads the whole stream, or exactly length bytes when the length is known.
        @JvmStatic
        @Throws(IOException::class)
        fun readFully(stream: InputStream?, length: Int): ByteArray {
            if (stream == null) {
                throw NullPointerException("inputStream == null")
            }
            var offset = 0
            // A length of -1 means unknown, and the stream is read in 4096-byte chunks until it
            // ends.
            if (length == -1) {
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = stream.read(buffer)
                    if (read <= -1) {
                        return output.toByteArray()
                    }
                    output.write(buffer, 0, read)
                }
            }
            // With a known length, the array is filled until length bytes arrive or the stream
            // ends early; in that case the rest stay zero, so a length of 10 with only 6 bytes
            // available returns 4 trailing zero bytes.
            val bytes = ByteArray(length)
            while (offset < length) {
                val read = stream.read(bytes, offset, length - offset)
                if (read <= -1) {
                    return bytes
                }
                offset += read
            }
            return bytes
        }

        @JvmStatic
        fun fetchAppUserId(application: Application): String? {
            try {
                // An ID is returned only when ad tracking is not limited; with tracking limited,
                // the method falls through to return null without logging anything.
                val advertisingIdInfo: AdvertisingInfo = AdvertisingIdReader.read(application)
                val advertisingId = advertisingIdInfo.id
                if (!advertisingIdInfo.isTrackingLimited()) {
                    if (advertisingId == "00000000-0000-0000-0000-000000000000") {
                        log(LogIntent.WARNING, LogMessageBuilder(LogIntent.WARNING, 24))
                        return null
                    }
                    return advertisingId
                }
            } catch (googleServicesNotAvailableException: ServicesUnavailableException) {
                log(LogIntent.GOOGLE_ERROR,
                    ErrorMessageBuilder(23, LogIntent.GOOGLE_ERROR, googleServicesNotAvailableException))
            } catch (googleServicesRepairableException: ServicesRepairableException) {
                log(LogIntent.GOOGLE_ERROR,
                    ErrorMessageBuilder(24, LogIntent.GOOGLE_ERROR, googleServicesRepairableException))
            } catch (timeoutException: TimeoutException) {
                log(LogIntent.GOOGLE_ERROR,
                    ErrorMessageBuilder(25, LogIntent.GOOGLE_ERROR, timeoutException))
            } catch (ioException: IOException) {
                log(LogIntent.GOOGLE_ERROR,
                    ErrorMessageBuilder(26, LogIntent.GOOGLE_ERROR, ioException))
            } catch (nullPointerException: NullPointerException) {
                log(LogIntent.GOOGLE_ERROR,
                    ErrorMessageBuilder(27, LogIntent.GOOGLE_ERROR, nullPointerException))
            } catch (noSuchMethodError: NoSuchMethodError) {
                log(LogIntent.GOOGLE_ERROR,
                    LogMessageBuilder(LogIntent.GOOGLE_ERROR, 25))
            }
            return null
        }

        /**
         * The message is built lazily, only when it is logged. WARNING goes to the debug handler
         * only when the configured level compares at or below DEBUG, GOOGLE_ERROR is always logged
         * as an error, and other intents are dropped.
         */
        private fun log(intent: LogIntent, message: () -> Any?) {
            when (intent) {
                LogIntent.WARNING -> {
                    val level = PurchasesLogLevel.DEBUG
                    val handler = LogHandlers.current()
                    if (LogSettings.level().compareTo(level) <= 0) {
                        handler.logDebug("[Purchases] - " + level.name, message() as String)
                    }
                }

                LogIntent.GOOGLE_ERROR -> LogHandlers.current().logError(message() as String, null)

                else -> {
                }
            }
        }
    }
}
