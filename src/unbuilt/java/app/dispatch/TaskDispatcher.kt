/*
 * Runs one of many small, unrelated tasks, chosen by the integer taskType fixed at construction.
 * Each branch gets its two inputs by casting primaryArg and secondaryArg to the types it expects.
 * A caller pairs a type code with matching objects and hands the instance to whatever runs
 * Runnables; run then does that one branch and returns. Type 17 goes through handleBillingResult,
 * which uses logWithIntent for its log lines. Instances share no state with each other; branches
 * act only on the objects passed in or on process-wide singletons, and a type code paired with the
 * wrong objects fails with a ClassCastException.
 */
package app.dispatch

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.util.Log
import android.util.LongSparseArray
import android.view.Surface
import android.view.View
import android.widget.EditText

import androidx.appcompat.widget.p1
import androidx.lifecycle.q0_2

import app.billing.BillingLogMessage
import app.billing.BillingWrapper
import app.billingapi.BillingResponse
import app.billingext.BillingResults
import app.callbacks.ResultCallback
import app.channels.CallChannel
import app.channels.MessageTransport
import app.common.CommonUtils
import app.core.BackDispatcher
import app.core.NavigationHost
import app.core.StringFormats
import app.crash.CrashReporter
import app.crash.KeyValueRecorder
import app.crashstore.KeySanitizer
import app.crashstore.MetadataStore
import app.deferred.CompletableValue
import app.deferred.CompletableValueImpl
import app.delivery.DeliveryContext
import app.delivery.DeliveryRuntime
import app.diagnostics.DiagnosticsEntry
import app.downloader.CallbackChannels
import app.events.AccessTokenAppId
import app.events.AppEvent
import app.events.EventBatch
import app.events.EventLogger
import app.events.EventQueue
import app.events.EventUtils
import app.events.FlushTrigger
import app.executors.TaskQueue
import app.bridge.MultiRoleHandler
import app.indexing.HierarchyIndexer
import app.indexing.IndexingEvents
import app.indexing.IndexingTask
import app.injection.EngineInjector
import app.launch.CallbackEntry
import app.loader.AssetLoader
import app.logging.LogConfig
import app.logging.LogIntent
import app.logging.LogIntentMappings
import app.logging.LogUtils
import app.messages.StaticLogMessage
import app.params.ActiveParameter
import app.params.AppIdentifierParameter
import app.params.EnabledParameter
import app.perfconfig.PreferenceCache
import app.perfmetrics.MetricRecord
import app.perfmetrics.MetricRecordBuilder
import app.perfmetrics.ProcessState
import app.platform.EngineHost
import app.predictions.ButtonEventPredictor
import app.priority.DeliveryPriority
import app.replies.ReplyHandler
import app.requests.TreeRequests
import app.runnables.DispatchedTask
import app.safety.FailureGuard
import app.sdk.SdkCore
import app.state.StateContainer
import app.store.PreferenceStore
import app.store.ViewHierarchyStore
import app.strictmode.Violation
import app.suggestions.InputWatcher
import app.tasks2.BillingWarningMessage
import app.tasks2.LogLevel
import app.tasks2.PurchasesError
import app.tasks2.PurchasesErrorCode
import app.text.LogText
import app.tokens.AccessTokenManager
import app.uploads.UploadScheduler
import app.video.SurfaceListener
import app.webview.ReplyCallback
import app.webview.ScriptChannel
import app.workers.BackgroundWorkers

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.messaging.v_2
import com.google.firebase.perf.metrics.AppStartTrace

import io.flutter.view.FlutterCallbackInformation
import io.intercom.android.sdk.overlay.OverlayPresenter

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicMarkableReference

import kotlin.text.Charsets

/**
 * taskType picks the branch in run; primaryArg and secondaryArg are untyped so that one class can
 * carry any pair, and each branch defines what the pair must be.
 */
class TaskDispatcher(val taskType: Int, val primaryArg: Any?, val secondaryArg: Any?) : Runnable {

    /**
     * Fixes the type code at 19, so run reports the identifier for application to callback.
     */
    constructor(handler: MultiRoleHandler, application: Application, callback: ResultCallback) :
        this(19, application, callback)

    /**
     * Every branch returns or throws right after its work, so exactly one task runs per call; any
     * code outside 0–26 falls to the else branch.
     */
    override fun run() {
        when (taskType) {
            0 -> {
                // Type 0 takes a holder and a new SurfaceTexture, wraps the texture in a Surface,
                // and stores both in the holder.
                val holder = primaryArg as SurfaceTextureHolder
                val currSurfaceTexture: SurfaceTexture = secondaryArg as SurfaceTexture
                val oldSurfaceTexture: SurfaceTexture? = holder.surfaceTexture
                val oldSurface: Surface? = holder.surface
                val newSurface = Surface(currSurfaceTexture)
                holder.surfaceTexture = currSurfaceTexture
                holder.surface = newSurface
                // A CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed
                // while the loop runs neither throw nor change this pass.
                val sessions = holder.listeners as CopyOnWriteArrayList<SurfaceListener>
                for (session in sessions) {
                    session.player.setSurface(newSurface)
                }
                // The old texture and surface are released only after every player has been
                // switched to the new Surface, so no player is left on a released one; on the
                // first call both are null and nothing is released.
                if (oldSurfaceTexture != null) {
                    oldSurfaceTexture.release()
                }
                if (oldSurface != null) {
                    oldSurface.release()
                }
                return
            }
            1 -> {
                // Type 1 runs a task for a TaskQueue.
                val task = primaryArg as Runnable
                val queue: TaskQueue = secondaryArg as TaskQueue
                try {
                    task.run()
                } finally {
                    // The finally block calls scheduleNext even when the task throws, so one
                    // failing task doesn't stall the rest of the queue.
                    queue.scheduleNext()
                }
                return
            }
            2 -> {
                // Type 2 adds one event to the batch kept for its app and token key.
                val accessTokenAppId = primaryArg as AccessTokenAppId
                val appEvent: AppEvent = secondaryArg as AppEvent
                // If FailureGuard has disabled this feature class, the branch does nothing;
                // otherwise any Throwable is passed to FailureGuard.report instead of escaping
                // run. Types 3, 8, 13, 14 and 15 follow the same pattern.
                if (FailureGuard.isDisabled(EventQueue::class.java)) {
                    return
                }

                try {
                    val eventCollection = EventQueue.eventCollection
                    synchronized(eventCollection) {
                        // The lookup and add run under the collection's lock; if sessionFor
                        // returns null, the event is dropped silently.
                        val eventsList: EventBatch? = eventCollection.sessionFor(accessTokenAppId)
                        eventsList?.add(appEvent)
                    }

                    // The count is taken from all batches after the add. The 101st pending event,
                    // for example, triggers an immediate flush unless q0_2.i() returns 2.
                    // Otherwise a single flush is scheduled 15 seconds out, and only when none is
                    // already pending, so a burst of events shares one timer.
                    if (q0_2.i() != 2 && EventQueue.eventCollection.count() > 100) {
                        EventQueue.flush(FlushTrigger.EVENT_THRESHOLD)
                    } else if (EventQueue.scheduledFlush == null) {
                        EventQueue.scheduledFlush =
                            EventQueue.executor.schedule(EventQueue.flushTask, 15L, TimeUnit.SECONDS)
                    }
                } catch (currError: Throwable) {
                    FailureGuard.report(EventQueue::class.java, currError)
                }
                return
            }
            3 -> {
                // Type 3 writes a batch of events to storage for one app and token key.
                val accessTokenAppId = primaryArg as AccessTokenAppId
                val appEvents: EventBatch = secondaryArg as EventBatch
                if (FailureGuard.isDisabled(EventQueue::class.java)) {
                    return
                }

                try {
                    EventUtils.persistEvents(accessTokenAppId, appEvents)
                } catch (currError: Throwable) {
                    FailureGuard.report(EventQueue::class.java, currError)
                }
                return
            }
            4 -> {
                // Type 4 checks which optional library classes can be loaded and logs an
                // initialization event when that set has changed.
                val context = primaryArg as Context
                val logger: EventLogger = secondaryArg as EventLogger
                var eventParams = Bundle()
                // The two arrays pair up by index and must stay the same length: entry i of
                // kitCheckClasses decides whether kitEventParamNames[i] is set.
                var kitCheckClasses = arrayOf(
                    "com.facebook.core.Core",
                    "com.facebook.login.Login",
                    "com.facebook.share.Share",
                    "com.facebook.places.Places",
                    "com.facebook.messenger.Messenger",
                    "com.facebook.applinks.AppLinks",
                    "com.facebook.marketing.Marketing",
                    "com.facebook.gamingservices.GamingServices",
                    "com.facebook.all.All",
                    "com.android.billingclient.api.BillingClient",
                    "com.android.vending.billing.IInAppBillingService",
                )
                var kitEventParamNames = arrayOf(
                    "core_lib_included",
                    "login_lib_included",
                    "share_lib_included",
                    "places_lib_included",
                    "messenger_lib_included",
                    "applinks_lib_included",
                    "marketing_lib_included",
                    "gamingservices_lib_included",
                    "all_lib_included",
                    "billing_client_lib_included",
                    "billing_service_lib_included"
                )

                var kitBitmask = 0

                for (i in kitCheckClasses.indices) {
                    var kitClass = kitCheckClasses[i]
                    var kitEventParamName = kitEventParamNames[i]

                    try {
                        Class.forName(kitClass)
                        eventParams.putInt(kitEventParamName, 1)
                        // Bit i stands for class i. If only the first and the tenth classes load,
                        // for example, the mask is 1 | 512 = 513.
                        kitBitmask = kitBitmask or (1 shl i)
                    } catch (classNotFoundException: ClassNotFoundException) {
                        // Do nothing
                    }
                }

                val sharedPreferences =
                    context.getSharedPreferences(
                        "com.facebook.sdk.appEventPreferences",
                        Context.MODE_PRIVATE
                    )

                // The event is logged only when the mask differs from the stored one, so it fires
                // once per change in loaded libraries. With none present the mask is 0, which
                // matches the default, so nothing is logged.
                if (sharedPreferences.getInt("kitsBitmask", 0) != kitBitmask) {
                    sharedPreferences.edit().putInt("kitsBitmask", kitBitmask).apply()
                    logger.logSdkEvent(eventParams, "fb_sdk_initialize")
                }
                return
            }
            5 -> {
                // Type 5 passes key to the recorder with the flag false.
                val recorder = primaryArg as KeyValueRecorder
                val key: String = secondaryArg as String
                recorder.record(key, false)
                return
            }
            6 -> {
                // Type 6 stores a sanitized value, with a limit of 1024, and queues a write only
                // when the value actually changed.
                val reporter = primaryArg as CrashReporter
                val value: String = secondaryArg as String
                val metadata: p1 = reporter.controller.metadata
                val sanitized: String? = KeySanitizer.sanitize(1024, value)
                val reference = metadata.g as AtomicMarkableReference<String?>
                // The check and the set happen under one lock on the reference, so a concurrent
                // caller can't slip a change in between. Two nulls, or two equal strings, count as
                // unchanged and return without queuing work. A change is stored with the mark set
                // to true.
                synchronized(reference) {
                    val current = reference.reference
                    val unchanged = if (sanitized == null) current == null else sanitized == current
                    if (unchanged) {
                        return
                    }
                    reference.set(sanitized, true)
                }
                (metadata.b as BackgroundWorkers).storage.submit(DispatchedTask(metadata, 21))
                return
            }
            7 -> {
                // Type 7 registers a back-press observer of the NavigationHost on the given
                // BackDispatcher.
                NavigationHost.`_access$addObserverForBackInvoker`(
                    primaryArg as NavigationHost,
                    secondaryArg as BackDispatcher
                )
                return
            }
            8 -> {
                // Type 8 passes the view to the watcher only when it is an EditText; any other
                // view is ignored.
                val view = primaryArg as View
                val watcher: InputWatcher = secondaryArg as InputWatcher

                if (FailureGuard.isDisabled(InputWatcher::class.java)) {
                    return
                }

                try {
                    if (view is EditText) {
                        watcher.processView(view)
                    }
                } catch (currError: Throwable) {
                    FailureGuard.report(InputWatcher::class.java, currError)
                }
                return
            }
            9 -> {
                // Type 9 reports the job as finished, and the false argument asks that it not be
                // rescheduled.
                val jobService: JobService = primaryArg as JobInfoSchedulerService
                val jobParameters: JobParameters = secondaryArg as JobParameters
                jobService.jobFinished(jobParameters, false)
                return
            }
            10 -> {
                // Type 10 puts views back at the front of the pending events for a tracked,
                // non-excluded id. It allows at most five such re-queues before it discards
                // everything.
                val id = primaryArg as Int?
                val views = secondaryArg as List<Any?>

                if (!ViewHierarchyStore.excludedIds.contains(id)) {
                    if (ViewHierarchyStore.trackedIds.contains(id)) {
                        // With failureCount starting at 0, the first five calls prepend and raise
                        // the count to 5. The sixth clears the pending events and resets the count
                        // to 0, so repeated failures can't grow the pending list forever.
                        if (ViewHierarchyStore.failureCount >= 5) {
                            ViewHierarchyStore.pendingEvents().clear()
                            ViewHierarchyStore.failureCount = 0
                        } else {
                            ViewHierarchyStore.pendingEvents().addAll(0, views)
                            ViewHierarchyStore.failureCount++
                        }
                    }
                }
                return
            }
            11 -> {
                // Type 11 hands the list to MetadataStore.writeEntries along with the string taken
                // from args.
                val args = primaryArg as p1
                val method = secondaryArg as List<Any?>

                (args.a as MetadataStore).writeEntries(args.c as String, method)
                return
            }
            12 -> {
                // Type 12 passes the presenter and view to OverlayPresenter.i.
                OverlayPresenter.i(primaryArg as OverlayPresenter, secondaryArg as View)
                return
            }
            13 -> {
                // Type 13 logs a named event with its parameters, using a new EventLogger on the
                // application context.
                val eventName = primaryArg as String
                val parameters: Bundle = secondaryArg as Bundle

                if (FailureGuard.isDisabled(IndexingEvents::class.java)) {
                    return
                }

                try {
                    val context: Context = SdkCore.applicationContext()
                    val logger = EventLogger(context, null)
                    logger.logEvent(parameters, eventName)
                } catch (currError: Throwable) {
                    FailureGuard.report(IndexingEvents::class.java, currError)
                }
                return
            }
            14 -> {
                // Type 14 restarts the indexing timer, which runs indexingTask at once and then
                // every 1000 ms at a fixed rate.
                val indexer = primaryArg as HierarchyIndexer
                val indexingTask: IndexingTask = secondaryArg as IndexingTask

                if (FailureGuard.isDisabled(HierarchyIndexer::class.java)) {
                    return
                }

                try {
                    try {
                        // Any earlier timer is cancelled first, so only one timer drives indexing.
                        // Clearing previousDigest makes the next tree count as new even if it
                        // matches the last one sent.
                        indexer.indexingTimer?.cancel()
                        indexer.previousDigest = null
                        val timer = Timer()
                        timer.scheduleAtFixedRate(indexingTask, 0L, 1000L)
                        indexer.indexingTimer = timer
                    } catch (ex: Exception) {
                        Log.e(HierarchyIndexer.TAG, "Error scheduling indexing job", ex)
                    }
                } catch (currError: Throwable) {
                    FailureGuard.report(HierarchyIndexer::class.java, currError)
                }
                return
            }
            15 -> {
                // Type 15 sends a view tree to the indexer unless its digest matches the one
                // recorded for the previous tree.
                val tree = primaryArg as String
                val indexer: HierarchyIndexer = secondaryArg as HierarchyIndexer

                if (FailureGuard.isDisabled(HierarchyIndexer::class.java)) {
                    return
                }

                try {
                    val treeBytes = tree.toByteArray(Charsets.UTF_8)
                    // Hex MD5 of the tree, compared with the digest of the last tree sent
                    var digest: String? = null
                    val digester = try {
                        MessageDigest.getInstance("MD5")
                    } catch (e: NoSuchAlgorithmException) {
                        // If MD5 is unavailable, digest stays null, and the tree is then always
                        // sent.
                        null
                    }
                    if (digester != null) {
                        digester.update(treeBytes)
                        var bytes: ByteArray = digester.digest()
                        var builder = StringBuilder()

                        for (byte: Byte in bytes) {
                            var byteValue = byte.toInt()

                            // Masking with 0x0F keeps sign-extended negative bytes in 0–15. Byte
                            // 0x9A, for example, is -102; shifting gives -7, masking gives 9, and
                            // the low half gives 10, so the output is "9a". Sixteen bytes give 32
                            // hex characters.
                            builder.append(Integer.toHexString(byteValue shr 4 and 0x0F))
                            builder.append(Integer.toHexString(byteValue and 0x0F))
                        }
                        digest = builder.toString()
                    }

                    val accessToken = AccessTokenManager.current()
                    // The request is built from the tree, the current access token and the
                    // application id, and the digest goes with it to sendTree.
                    if (digest == null || digest != indexer.previousDigest) {
                        indexer.sendTree(
                            TreeRequests.build(
                                tree,
                                accessToken,
                                SdkCore.applicationId()
                            ), digest
                        )
                    }
                } catch (currError: Throwable) {
                    FailureGuard.report(HierarchyIndexer::class.java, currError)
                }
                return
            }
            16 -> {
                // Type 16 sends the list [channel, message] on the postMessage channel name, using
                // the registrar's messenger and codec. Any reply goes to a ReplyHandler wrapping
                // ReplyCallback(14).
                val channel = primaryArg as ScriptChannel
                val message: String = secondaryArg as String
                val api = channel.api
                val callback = ReplyCallback(14)
                val registrar = api.registrar
                val messenger = registrar.messenger as MessageTransport
                val codec = registrar.codec()
                v_2(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, null)
                    .h0(listOf(channel, message), ReplyHandler(callback, 18))
                return
            }
            17 -> {
                handleBillingResult()
                return
            }
            18 -> {
                // Type 18 calls the error lambda with the given PurchasesError.
                val onError = primaryArg as (PurchasesError) -> Unit
                val error: PurchasesError = secondaryArg as PurchasesError
                onError.invoke(error)
                return
            }
            19 -> {
                // Type 19 reports the application identifier, with the enabled and active flags
                // both set to the string "true", as one result to the callback.
                val application = primaryArg as Application
                val callback: ResultCallback = secondaryArg as ResultCallback
                val identifier = MultiRoleHandler.identifierFor(application)
                var initParams = mapOf(
                    AppIdentifierParameter.instance.key to identifier,
                    EnabledParameter.instance.key to "true",
                    ActiveParameter.instance.key to "true"
                )
                callback.invoke(EventUtils.resultOf(initParams))
                return
            }
            20 -> {
                // Type 20 does the same as type 1 with the arguments in the opposite order;
                // scheduleNext still runs in finally.
                val queue = primaryArg as TaskQueue
                val task: Runnable = secondaryArg as Runnable
                try {
                    task.run()
                } finally {
                    queue.scheduleNext()
                }
                return
            }
            21 -> {
                // Type 21 asks the uploader to schedule an upload for the holder's context at the
                // highest priority, with 1 as the last argument.
                val scheduler = primaryArg as UploadScheduler
                val latch: CountDownLatch = secondaryArg as CountDownLatch
                try {
                    val holder = scheduler.contextHolder
                    val priority = DeliveryPriority.HIGHEST
                    val deliveryContext = (holder.context as DeliveryContext).withPriority(priority)
                    DeliveryRuntime.getInstance().uploader.scheduleUpload(deliveryContext, 1)
                } catch (e: Exception) {
                }
                // An Exception from scheduling is swallowed, so countDown still runs and a thread
                // waiting on the latch is released even when scheduling failed.
                latch.countDown()
                return
            }
            22 -> {
                // Type 22 logs a strict-mode violation for the named fragment and then throws it,
                // so run ends abnormally on whichever thread executes it.
                val fragmentName = primaryArg as String
                val violation: Violation = secondaryArg as Violation
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $fragmentName", violation)
                throw violation
            }
            23 -> {
                val cache = primaryArg as PreferenceCache
                // Type 23 fills the cache's preferences only the first time; a null context leaves
                // the field null, so a later call can still fill it.
                val context: Context? = secondaryArg as Context?

                // Initialize the shared preferences lazily
                if (cache.preferences == null && context != null) {
                    cache.preferences =
                        context.getSharedPreferences("FirebasePerfSharedPrefs", Context.MODE_PRIVATE)
                }
                return
            }
            24 -> {
                val trace = primaryArg as AppStartTrace
                // Type 24 passes the record built by the builder to trace.b.c with the
                // FOREGROUND_BACKGROUND process state.
                val builder: com.google.protobuf.A_2 = secondaryArg as MetricRecordBuilder

                trace.b.c(builder.i() as MetricRecord, ProcessState.FOREGROUND_BACKGROUND)
                return
            }
            25 -> {
                val queriedEvent = primaryArg as String
                val buttonText: String = secondaryArg as String

                // Type 25 spreads an empty float array, so the predictor gets the event and button
                // text with no extra values.
                ButtonEventPredictor.processEvent(queriedEvent, buttonText, *floatArrayOf())
                return
            }
            26 -> {
                // Type 26 applies the LongSparseArray to the state container through CommonUtils.
                CommonUtils.applySparseArray(primaryArg as StateContainer, secondaryArg as LongSparseArray<*>)
                return
            }
            else -> {
                // Every other type code starts a background callback dispatcher and completes
                // result with a CallChannel to it. It completes with null when no handle is
                // stored, when the handle can't be resolved, or when any Exception occurs, so the
                // waiter gets a value in each of these cases.
                val context = primaryArg as Context
                val result: CompletableValue = secondaryArg as CompletableValueImpl

                try {
                    val prefs = PreferenceStore.get(context)
                    // get the handle to the method to callback the dispatcher
                    val callbackDispatcherRawHandle = prefs.getLong(
                        "com.bbflight.background_downloader.callbackDispatcherRawHandle",
                        -1L // default to -1L to indicate "no callback dispatcher handle"
                    )
                    // -1L, the default passed above, means no handle was ever stored.
                    if (callbackDispatcherRawHandle == -1L) {
                        Log.w(
                            "Callbacks",
                            "getMethodChannel without registered callbackDispatcherRawHandle"
                        )
                        result.complete(null)
                    }
                    else
                    {
                        // The host's executor runs the dispatcher entry point and also supplies
                        // the messenger used for the channel below.
                        val executor = EngineHost(context, false).executor
                        // lookup the callback dispatcher given the handle obtained from Flutter
                        val callbackDispatcher = FlutterCallbackInformation.lookupCallbackInformation(callbackDispatcherRawHandle)
                        if (callbackDispatcher == null) {
                            Log.w(
                                "Callbacks",
                                "invokeOnStartCallback failed to find callbackDispatcher"
                            )
                            result.complete(null)
                        }
                        else
                        {
                            // start the callback dispatcher and create the MethodChannel
                            val currentDirectory =
                                (EngineInjector.instance().loader as AssetLoader).settings.appBundlePath as String
                            val assetManager = context.assets
                            // The callback entry gets the asset manager, the app bundle path from
                            // the injected AssetLoader, and the looked-up callback information.
                            executor.executeCallback(
                                CallbackEntry(
                                    assetManager,
                                    currentDirectory,
                                    callbackDispatcher,
                                    11
                                )
                            )

                            // The channel is created only after the dispatcher has been submitted,
                            // on the same executor's messenger.
                            val channel = CallChannel(
                                executor.messenger, "com.bbflight.background_downloader.callbacks")
                            // Storing the channel in CallbackChannels.channel lets other code
                            // reach it without going back through result.
                            CallbackChannels.channel = channel
                            result.complete(channel)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Callbacks", "Error creating MethodChannel", e)
                    result.complete(null)
                }
            }
        }
    }

    /**
     * Maps a billing connection result to an action. Codes -2 and 3 report an error to the
     * wrapper. Code 0 completes the connection. Codes 4, 7 and 8 only log a warning. Codes -1, 1,
     * 2, 6 and 12 log a warning and retry with backoff. Any other code is ignored.
     */
    private fun handleBillingResult() {
        val billingResult = primaryArg as BillingResponse
        val billingWrapper = secondaryArg as BillingWrapper

        when (billingResult.responseCode) {
            -2, 3 -> {
                val description = BillingResults.describe(billingResult)
                val error: PurchasesError
                // Only this exact debug message gets the StoreProblemError code. Any other message
                // gets an error built from the response code, with the formatted description in
                // its text.
                if (billingResult.debugMessage == "Google Play In-app Billing API version is less than 3") {
                    val message = StringFormats.format(
                        1,
                        "Billing is not available in this device. Make sure there's an account configured in Play Store. Reopen the Play Store or clean its caches if this keeps happening. Original error message: %s",
                        "format(...)", arrayOf<Any?>(description)
                    )
                    error = PurchasesError(PurchasesErrorCode.StoreProblemError, message)
                    LogUtils.logError(error)
                } else {
                    val message = StringFormats.format(
                        1, "Billing is not available in this device. %s",
                        "format(...)", arrayOf<Any?>(description)
                    )
                    error = CommonUtils.errorForResponseCode(billingResult.responseCode, message)
                    LogUtils.logError(error)
                }
                // The error is logged before it is passed to notifyError.
                billingWrapper.notifyError(error)
                return
            }
            0 -> {
                val intent = LogIntent.DEBUG
                logWithIntent(intent, BillingLogMessage(intent, billingWrapper, 1))
                // The pending connection is read under the wrapper's lock but run outside it, so
                // its work never holds that lock.
                val pendingConnection = synchronized(billingWrapper) {
                    billingWrapper.pendingConnection
                }
                pendingConnection?.execute()
                billingWrapper.executePendingRequests()
                // Resetting the delay to 1000 ms means the backoff after the next failure starts
                // from the beginning.
                billingWrapper.reconnectDelayMillis = 1000L
                if (billingWrapper.diagnosticsTracker == null) {
                    return
                }

                // Only when the feature check returns -2 is a diagnostics event tracked. Missing
                // store or services versions are recorded as empty strings.
                val featureResult = billingWrapper.billingClient?.checkFeature("fff")
                if (featureResult != null && featureResult.responseCode == -2) {
                    val diagnosticsTracker = billingWrapper.diagnosticsTracker
                    val debugMessage: String = featureResult.debugMessage
                    val appConfig = diagnosticsTracker.appConfig
                    diagnosticsTracker.trackEvent(
                        DiagnosticsEntry.PRODUCT_DETAILS_NOT_SUPPORTED,
                        mapOf(
                            "play_store_version" to (appConfig.playStoreVersion ?: ""),
                            "play_services_version" to (appConfig.playServicesVersion ?: ""),
                            "billing_response_code" to featureResult.responseCode,
                            "billing_debug_message" to debugMessage
                        )
                    )
                }
                return
            }
            4, 7, 8 -> {
                val intent = LogIntent.GOOGLE_WARNING
                logWithIntent(intent, BillingWarningMessage(intent, billingResult, 3))
                return
            }
            -1, 1, 2, 6, 12 -> {
            }
            else -> return
        }

        // Remaining codes log a warning and schedule a reconnection if none is pending
        val googleIntent = LogIntent.GOOGLE_WARNING
        // Reached only by codes -1, 1, 2, 6 and 12, which fall out of the when above.
        logWithIntent(googleIntent, BillingWarningMessage(googleIntent, billingResult, 2))

        // Backoff: each retry uses the current delay and then doubles it, up to a cap of 900000
        // ms. Starting at 1000, the delays run 1000, 2000, 4000 … 512000, and 1024000 is then
        // capped to 900000. While a retry is already scheduled, only a fixed warning is logged.
        if (!billingWrapper.reconnectScheduled) {
            val warningIntent = LogIntent.WARNING
            logWithIntent(warningIntent, BillingLogMessage(warningIntent, billingWrapper, 2))
            billingWrapper.reconnectScheduled = true
            billingWrapper.retryConnection(billingWrapper.reconnectDelayMillis)
            billingWrapper.reconnectDelayMillis = Math.min(billingWrapper.reconnectDelayMillis * 2, 900000L)
            return
        }

        val warningIntent = LogIntent.WARNING
        logWithIntent(warningIntent, StaticLogMessage(warningIntent, 22))
    }

    // Sends the message to the log handler at the level that the intent maps to
    private fun logWithIntent(intent: LogIntent, message: () -> String) {
        // The intent's ordinal indexes intentSlots, and slot groups map to debug, error, warn or
        // info. Debug, warn and info are emitted only when LogConfig.level is at or below that
        // level, and error is always emitted. The message lambda runs only for lines that are
        // emitted, so filtered lines never build their text.
        when (LogIntentMappings.intentSlots[intent.ordinal]) {
            1, 5, 8, 9 -> {
                val level = LogLevel.DEBUG
                val handler = LogUtils.handler
                if (LogConfig.level <= level) {
                    handler.debug(LogText.withLevel(level, StringBuilder("[Purchases] - ")), message())
                }
            }
            2, 6, 12, 14 -> LogUtils.handler.error(message(), null)
            3, 10, 11, 13 -> {
                val level = LogLevel.WARN
                val handler = LogUtils.handler
                if (LogConfig.level <= level) {
                    handler.warn(LogText.withLevel(level, StringBuilder("[Purchases] - ")), message())
                }
            }
            4, 7 -> {
                val level = LogLevel.INFO
                val handler = LogUtils.handler
                if (LogConfig.level <= level) {
                    handler.info(LogText.withLevel(level, StringBuilder("[Purchases] - ")), message())
                }
            }
            else -> {
            }
        }
    }

}
