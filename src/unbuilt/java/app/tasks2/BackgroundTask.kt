/*
 * Bundles up to five untyped arguments and a case number into one Runnable, so unrelated jobs can
 * be handed to an executor or thread as a single object. run() switches on caseId, casts each
 * argument back to the type that case expects, and then does that case's job. The jobs are billing
 * feature checks, setup after a config task, a public key fetch, linking futures, traced
 * operations, Firebase app startup, Firestore transaction reads, text measurement in a snapshot,
 * grouping purchases, sign-in recovery, overlay hiding, WebView events sent over a message
 * channel, and script callbacks. Callers must pass the arguments in exactly the order a case casts
 * them, or run() throws ClassCastException on the worker thread. Cases share no state with each
 * other, only the static holders they touch.
 */
package app.tasks2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Trace
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.WebView

import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.common.util.concurrent.ListenableFuture

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.overlay.OverlayPresenter

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref

import org.json.JSONObject

import apps.AppInstance
import apps.AppOptions
import authutil.EnumOrdinals
import billing.BillingConnection
import billing.BillingResponse
import billingcallbacks.ErrorCallbackAdapter
import callbacks.ErrorCallback
import checks.Checks
import codec.SnapshotCodec
import common.TextStyleResolver
import common.TextStyleSpec
import completion.ResultCompleter
import config.ConfigResult
import continuations.PendingCall
import errors.ErrorReporter
import firebasecore.CoreHostApi
import firebasecore.CoreOptions
import firebaseinit.AppInitTask
import firestore.FirestoreArgs
import firestore.ResultHandler
import firestore.TransactionRegistry
import fonts.FontResolver
import futures.RunState
import futures.SettableOutputFuture
import futures.TaskFuture
import futures.TaskRunState
import lambdas.MultiCallback
import messaging.MessengerHandle
import messaging.ScriptRunner
import openid.PublicKeyLoader
import operations.FailureState
import operations.OperationStates
import operations.OperationTracer
import paragraph.ParagraphMeasure
import products.BillingFeatureType
import products.PurchaseRecord
import purchases.BillingQueries
import purchases.LogHandlerHolder
import purchases.LogIntent
import purchases.LogIntentMapping
import purchases.LogLevelHolder
import results.BooleanResultCallback
import serializers.SerializerUtils
import services.ServiceProvider
import setup.SetupOptions
import setup.SetupRunner
import signin.SignInDelegate
import signin.SignInError
import signin.SignInResult
import snapshots.MutableSnapshotBase
import snapshots.SnapshotBase
import snapshots.Snapshots
import store.TimestampBehavior
import store.TransactionHandle
import tasks.CallbackAdapter
import tasks.JsonConfig
import tasks.TaskAttributes
import tasks.TaskEvent
import text.TagBuilder
import units.DensityInfo
import units.LayoutDir
import webview.ReplyAdapter
import webview.ReplyHandler
import webview.WebViewClientProxy

/**
 * The fields are fixed at construction, and what each one means depends entirely on caseId; the
 * same slot holds different types in different cases.
 */
class BackgroundTask(
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
    @JvmField val thirdArg: Any?,
    @JvmField val fourthArg: Any?,
    @JvmField val fifthArg: Any?,
    @JvmField val caseId: Int
) : Runnable {

    /**
     * Cases 1, 2 and 5 block on a task or a network read, and Tasks.await throws if it is called
     * on the main thread, so this must run on a background thread.
     */
    override fun run() {
        // Any caseId without its own branch, including negatives, runs the final else branch.
        when (caseId) {
            0 -> {
                // The flag is shared with other runners of the same billing flow so that only one
                // of them reports completion.
                val hasCalledCompletion = firstArg as AtomicBoolean
                val ackTransactionResult = secondArg as BillingResponse
                val completionCallback = thirdArg as BooleanResultCallback
                val billing = fourthArg as BillingConnection
                val productIDs = fifthArg as ArrayList<*>
                // getAndSet returns the old value. If it was already true, a result was reported
                // before, so this run only logs the billing response and leaves the callback
                // alone.
                if (hasCalledCompletion.getAndSet(true)) {
                    val intent = LogIntent.GOOGLE_ERROR
                    val message = BillingResultMessage(intent, ackTransactionResult, 0)
                    // The table maps the intent's ordinal to a group number, and the group picks
                    // the log level. A number outside the listed groups logs nothing.
                    when (LogIntentMapping.switchMap[intent.ordinal]) {
                        1, 5, 8, 9 -> {
                            // The message is built and logged only when DEBUG meets the configured
                            // threshold in LogLevelHolder.
                            if (LogLevel.DEBUG >= LogLevelHolder.level) {
                                LogHandlerHolder.handler.debug(
                                    TagBuilder.build(LogLevel.DEBUG, StringBuilder("[Purchases] - ")),
                                    message.invoke() as String
                                )
                            }
                        }

                        2, 6, 12, 14 -> {
                            // Error-group messages skip the threshold check and are always logged.
                            LogHandlerHolder.handler.error(message.invoke() as String, null)
                        }

                        3, 10, 11, 13 -> {
                            if (LogLevel.WARN >= LogLevelHolder.level) {
                                LogHandlerHolder.handler.warn(
                                    TagBuilder.build(LogLevel.WARN, StringBuilder("[Purchases] - ")),
                                    message.invoke() as String
                                )
                            }
                        }

                        4, 7 -> {
                            if (LogLevel.INFO >= LogLevelHolder.level) {
                                LogHandlerHolder.handler.info(
                                    TagBuilder.build(LogLevel.INFO, StringBuilder("[Purchases] - ")),
                                    message.invoke() as String
                                )
                            }
                        }
                    }
                } else {
                    try {
                        // A nonzero response code is reported as false. Here the callback runs
                        // before the connection is closed, the reverse of the success path.
                        if (ackTransactionResult.responseCode != 0) {
                            completionCallback.onResult(false)
                            billing.endConnection()
                        } else {
                            val finished =
                                if (productIDs.isNotEmpty()) {
                                    // all stops at the first feature whose code is nonzero. With
                                    // three features and the second unsupported, the result is
                                    // false and the third is never queried.
                                    productIDs.all {
                                        val featureResult = billing.isFeatureSupported(
                                            (it as BillingFeatureType).playBillingClientName
                                        )
                                        featureResult.responseCode == 0
                                    }
                                } else {
                                    // An empty feature list counts as fully supported, so only the
                                    // response code decides the result.
                                    true
                                }
                            // The connection is closed before the caller learns the result.
                            billing.endConnection()
                            completionCallback.onResult(finished)
                        }
                    } catch (error: IllegalArgumentException) {
                        val intent = LogIntent.GOOGLE_ERROR
                        val errorMessage = ExceptionMessage(intent, error, 1)
                        when (LogIntentMapping.switchMap[intent.ordinal]) {
                            1, 5, 8, 9 -> {
                                if (LogLevel.DEBUG >= LogLevelHolder.level) {
                                    LogHandlerHolder.handler.debug(
                                        TagBuilder.build(LogLevel.DEBUG, StringBuilder("[Purchases] - ")),
                                        errorMessage.invoke() as String
                                    )
                                }
                            }

                            2, 6, 12, 14 -> {
                                LogHandlerHolder.handler.error(errorMessage.invoke() as String, null)
                            }

                            3, 10, 11, 13 -> {
                                if (LogLevel.WARN >= LogLevelHolder.level) {
                                    LogHandlerHolder.handler.warn(
                                        TagBuilder.build(LogLevel.WARN, StringBuilder("[Purchases] - ")),
                                        errorMessage.invoke() as String
                                    )
                                }
                            }

                            4, 7 -> {
                                if (LogLevel.INFO >= LogLevelHolder.level) {
                                    LogHandlerHolder.handler.info(
                                        TagBuilder.build(LogLevel.INFO, StringBuilder("[Purchases] - ")),
                                        errorMessage.invoke() as String
                                    )
                                }
                            }
                        }
                        // The callback still receives exactly one result, false, on this path.
                        completionCallback.onResult(false)
                    }
                }
            }
            1 -> {
                val futureTask = firstArg as SetupRunner
                val tokenTask = secondArg as TaskCompletionSource<*>
                val context = thirdArg as Context
                val userCtx = fourthArg as SetupOptions
                val pushService = fifthArg as ServiceProvider
                try {
                    // Blocks until the config task completes, then starts setup with its result
                    // cast to ConfigResult.
                    futureTask.start(context, Tasks.await(tokenTask.task) as ConfigResult, userCtx, pushService)
                } catch (e: InterruptedException) {
                    // Interruption and task failure are rethrown unchecked, so they escape run()
                    // on the executing thread.
                    throw RuntimeException(e)
                } catch (e: ExecutionException) {
                    throw RuntimeException(e)
                }
            }
            // Fetches a JSON document of keys and stores the entry for kid in a shared reference
            // that a thread waiting on the condition reads.
            2 -> {
                val openIdKeyUrl = firstArg as URL
                val result = secondArg as Ref.ObjectRef<String>
                val kid = thirdArg as String
                val lock = fourthArg as ReentrantLock
                val condition = fifthArg as Condition
                val connection = openIdKeyUrl.openConnection() as HttpURLConnection
                try {
                    val jsonString = connection.inputStream.bufferedReader().readText()
                    connection.inputStream.close()
                    // optString does not throw for a missing kid; it returns its default string
                    // instead.
                    result.element = JSONObject(jsonString).optString(kid)
                } catch (e: Exception) {
                    // Any fetch or parse failure is only logged, and result.element keeps whatever
                    // value it had before.
                    Log.d(PublicKeyLoader::class.java.name, e.message ?: "Error getting public key")
                } finally {
                    // The finally block ensures the waiter is woken on both success and failure,
                    // so it never waits forever on this fetch.
                    connection.disconnect()
                    // signal() must be called while holding the lock, which is why withLock wraps
                    // it. It wakes a single waiter.
                    lock.withLock {
                        condition.signal()
                    }
                }
            }
            3 -> {
                val task = firstArg as TaskFuture
                val futureRef = secondArg as SettableOutputFuture
                val userProvided = thirdArg as ListenableFuture<*>
                val other: Future<*> = fourthArg as ListenableFuture<*>
                val completionState = fifthArg as TaskRunState

                // A finished task means its output is ready, so the output future is handed
                // userProvided to follow.
                if (task.isDone) {
                    futureRef.setFuture(userProvided)
                } else if (other.isCancelled) {
                    // The compare-and-set cancels only if the task has not started yet, and only
                    // one thread can win the NOT_RUN to CANCELLED switch.
                    if (completionState.compareAndSet(RunState.NOT_RUN, RunState.CANCELLED)) {
                        // Passing false lets a task that is already executing finish without being
                        // interrupted.
                        task.cancel(false)
                    }
                }
            }
            4 -> {
                // Fails on a missing tracer before any work is done.
                firstArg as OperationTracer
                val traceName = secondArg as String
                val block = thirdArg as () -> Any?
                val completer = fourthArg as androidx.lifecycle.J_2
                val executor = fifthArg as ResultCompleter

                // The tracing flag is read once, so beginSection and endSection stay paired even
                // if tracing is toggled while the block runs.
                val tracingEnabled = TraceUtils.isEnabled()
                try {
                    if (tracingEnabled) {
                        Trace.beginSection(TraceUtils.sectionName(traceName))
                    }
                    try {
                        // The block's return value is dropped; both completers receive the SUCCESS
                        // state instead.
                        block()
                        val result = OperationStates.SUCCESS
                        completer.h(result)
                        executor.set(result)
                    } catch (error: Throwable) {
                        completer.h(FailureState(error))
                        executor.setException(error)
                    }
                } finally {
                    if (tracingEnabled) {
                        Trace.endSection()
                    }
                }
            }
            5 -> {
                val context = firstArg as Context?
                val options = secondArg as CoreOptions
                val plugin = thirdArg as String
                val result = fourthArg as TaskCompletionSource<Any?>
                val onComplete = fifthArg as CoreHostApi

                try {
                    // A null context becomes an exception that the catch below delivers through
                    // result, the same as any other startup failure.
                    if (context == null) {
                        throw IllegalStateException("FlutterFirebaseCorePlugin is not attached to an engine")
                    }
                    val apiKey = options.apiKey
                    // Missing options are reported through result as exceptions, so the caller
                    // sees validation errors the same way it sees startup errors.
                    Checks.checkNotEmpty(apiKey, "ApiKey must be set.")
                    val appId = options.appId
                    Checks.checkNotEmpty(appId, "ApplicationId must be set.")
                    // The options are rebuilt field by field, with null in the seventh position.
                    val appOptions =
                        AppOptions(
                            appId,
                            apiKey,
                            options.databaseUrl,
                            options.gaTrackingId,
                            options.gcmSenderId,
                            options.storageBucket,
                            null,
                            options.projectId
                        )

                    // Looper.prepare throws on a thread that already has a looper, which happens
                    // when a pooled thread is reused. That exception is ignored.
                    try {
                        Looper.prepare()
                    } catch (_: Exception) {
                        // Looper is already prepared
                    }

                    val authDomain = options.authDomain
                    // A custom auth domain is stored under the plugin name before the app is
                    // created; without one, nothing is stored.
                    if (authDomain != null) {
                        FlutterFirebasePlugin.customAuthDomain[plugin] = authDomain
                    }
                    val app = AppInstance.initializeApp(appOptions, context, plugin)

                    val task = TaskCompletionSource<Any?>()
                    // The rest of startup runs on the shared thread pool while this thread waits
                    // on its task.
                    FlutterFirebasePlugin.cachedThreadPool.execute(AppInitTask(app, task, onComplete))
                    // The inner task's value is passed straight to result. If the inner task
                    // fails, Tasks.await throws ExecutionException, which lands in the catch
                    // below.
                    result.setResult(Tasks.await(task.task))
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            6 -> {
                val id = firstArg as TransactionRegistry
                val transaction = secondArg as FirestoreArgs
                val documentName = thirdArg as String
                val path = fourthArg as String
                val result = fifthArg as ResultHandler

                try {
                    // The document reference is resolved first, so a failure to get Firestore is
                    // reported through ErrorReporter.
                    val documentReference = TransactionRegistry.firestoreFor(transaction).document(documentName)
                    // path is the key used to look up the transaction.
                    val handler = id.transactions[path] as TransactionHandle?
                    if (handler == null) {
                        // A missing transaction is reported as an error reply rather than thrown.
                        result.error(Exception("Transaction.getDocument(): No transaction handler exists for ID: $path"))
                    } else {
                        val documentSnapshot = handler.get(documentReference)
                        // The snapshot is encoded with TimestampBehavior.NONE before it is
                        // returned.
                        result.success(SnapshotCodec.encode(documentSnapshot, TimestampBehavior.NONE))
                    }
                } catch (e: Exception) {
                    ErrorReporter.report(result, e)
                } catch (e: Throwable) {
                    // Throwables that are not Exceptions are wrapped so that ErrorReporter always
                    // receives an Exception.
                    ErrorReporter.report(result, Exception(e))
                }
            }
            7 -> {
                val textStyle = firstArg as TextStyleSpec
                val layoutDirection = secondArg as LayoutDir
                val text = thirdArg as String
                val density = fourthArg as DensityInfo
                val fontFamilyResolver = fifthArg as FontResolver

                // The finally block ends this trace section on every path, including thrown
                // errors.
                Trace.beginSection("BackgroundTextMeasurement")
                try {
                    val current = Snapshots.current()
                    // Measuring inside a nested mutable snapshot keeps its state reads and writes
                    // apart from the current snapshot. A read-only current snapshot is rejected.
                    val snapshot = (current as? MutableSnapshotBase)?.takeNested(null, null)
                        ?: throw IllegalStateException("Cannot create a mutable snapshot of an read-only snapshot")
                    try {
                        // makeCurrent returns the previously current snapshot, and the finally
                        // below puts it back even if measuring throws.
                        val previous = snapshot.makeCurrent()
                        try {
                            ParagraphMeasure(
                                text,
                                TextStyleResolver.resolveDefaults(textStyle, layoutDirection),
                                emptyList(),
                                emptyList(),
                                fontFamilyResolver,
                                density
                            ).measure()
                        } finally {
                            SnapshotBase.restoreCurrent(previous)
                        }
                    } catch (error: Throwable) {
                        // On failure, the nested snapshot is disposed without applying its
                        // changes, and the error is rethrown.
                        snapshot.dispose()
                        throw error
                    }
                    // Changes reach the parent only after measuring succeeds, and the result of
                    // applying them is checked before the snapshot is disposed.
                    snapshot.applyChanges().check()
                    snapshot.dispose()
                } finally {
                    Trace.endSection()
                }
            }
            8 -> {
                val activities = firstArg as List<PurchaseRecord>
                val skus = secondArg as LinkedHashSet<String>
                val messenger = thirdArg as com.google.firebase.messaging.v_2
                val startConnection = fourthArg as PurchasesByProductCallback
                val detailsCallback = fifthArg as ErrorCallback

                // Groups the purchase records by product id, so each id maps to all of its
                // records.
                val activityPurchasesByProductId =
                    kotlin.collections.Q_2.r(activities.groupBy { purchase -> purchase.details().productId() })

                // This product-id set decides whether a server query is needed or the grouped
                // purchases are enough on their own.
                val productIDsToQueryFromServer =
                    kotlin.collections.Y_2.e(skus, activityPurchasesByProductId.keys)

                // Only in-app products are queried. The success callback is also given the grouped
                // map, and failures go to detailsCallback through the adapter.
                if (productIDsToQueryFromServer.isNotEmpty()) {
                    (messenger.b as BillingQueries).queryProductDetails(
                        ProductType.INAPP,
                        productIDsToQueryFromServer,
                        MultiCallback(messenger, activityPurchasesByProductId, startConnection, 17),
                        ErrorCallbackAdapter(detailsCallback, 0)
                    )
                } else {
                    // When nothing is left to query, the grouped purchases are passed on directly
                    // without a server round trip.
                    startConnection.invoke(activityPurchasesByProductId)
                }
            }
            9 -> {
                val delegate = firstArg as SignInDelegate
                val handleException = secondArg as Boolean
                val callback = thirdArg as SignInResult
                val e = fourthArg as UserRecoverableAuthException
                val tokenType = fifthArg as String

                // If recovery is turned off, or another operation is already pending, the call
                // fails at once with the user_recoverable_auth code. This lets only one recovery
                // run at a time.
                if (!handleException || delegate.pendingOperation != null) {
                    callback.error(SignInError("user_recoverable_auth", e.localizedMessage))
                    return
                }

                val activity = delegate.activity
                // Recovery needs a foreground activity to launch from; without one, the call fails
                // with the same error code.
                if (activity == null) {
                    callback.error(
                        SignInError(
                            "user_recoverable_auth",
                            "Cannot recover auth because app is not in foreground. " +
                                    e.localizedMessage
                        )
                    )
                    return
                }

                val recoveryIntent = e.b
                val intent =
                    if (recoveryIntent != null) {
                        // When the exception carries a recovery intent, a copy of it is launched.
                        Intent(recoveryIntent)
                    } else {
                        // With no recovery intent, one of three log messages is chosen by ordinal,
                        // other ordinals log nothing, and the call fails below with the same code.
                        when (EnumOrdinals.ordinalOf(e.c)) {
                            0 -> Log.w("Auth", "Make sure that an intent was provided to class instantiation.")
                            1 ->
                                Log.e(
                                    "Auth",
                                    "This shouldn't happen. Gms API throwing this exception should " +
                                        "support the recovery Intent."
                                )
                            2 ->
                                Log.e(
                                    "Auth",
                                    "this instantiation of UserRecoverableAuthException doesn't " +
                                        "support an Intent."
                                )
                        }
                        null
                    }
                if (intent == null) {
                    callback.error(SignInError("user_recoverable_auth", e.localizedMessage))
                    return
                }
                // The pending operation is recorded before launching, so the activity result can
                // be routed back to callback, and later calls are rejected by the check above.
                delegate.setPendingOperation("getTokens", null, null, null, callback, tokenType)
                // The result comes back to the activity tagged with this request code.
                activity.startActivityForResult(intent, 53294)
            }
            10 -> {
                val overlayToHide = firstArg as OverlayPresenter
                val messengerAppPackage = secondArg as String
                val activitiesToHideOutFor = thirdArg as List<*>
                val visibility = fourthArg as Intercom.Visibility
                val activity = fifthArg as Activity
                // Passes all five arguments unchanged to the static OverlayPresenter method;
                // nothing else happens here.
                OverlayPresenter.c(overlayToHide, messengerAppPackage, activitiesToHideOutFor, visibility, activity)
            }
            11 -> {
                val registrar = firstArg as WebViewClientProxy
                val webViewArg = secondArg as WebView
                val realmArg = thirdArg as String
                val accountArg = fourthArg as String?
                val argsArg = fifthArg as String

                // The messenger and codec both come from the registrar that the client proxy's api
                // holds.
                val api = registrar.api
                // A new reply handler is created for each event, so replies from separate events
                // never share state.
                val callback = ReplyHandler(16)
                val proxyRegistrar = api.registrar
                val messenger = proxyRegistrar.messenger as MessengerHandle
                val codec = proxyRegistrar.codec()
                // Sends the login-request event on its Pigeon channel. The argument list is
                // positional, in the order registrar, web view, realm, account, args, and account
                // may be null.
                com.google.firebase.messaging.v_2(
                    messenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest",
                    codec,
                    null
                ).h0(
                    kotlin.collections.z_2.j(arrayOf<Any?>(registrar, webViewArg, realmArg, accountArg, argsArg)),
                    ReplyAdapter(callback, 4)
                )
            }
            12 -> {
                val registrar = firstArg as WebViewClientProxy
                val webViewArg = secondArg as WebView
                val handlerArg = thirdArg as HttpAuthHandler
                val hostArg = fourthArg as String
                val realmArg = fifthArg as String

                val api = registrar.api
                val callback = ReplyHandler(16)
                val proxyRegistrar = api.registrar
                val messenger = proxyRegistrar.messenger as MessengerHandle
                val codec = proxyRegistrar.codec()
                // Same path as the login request, but on the HTTP-auth channel, with the auth
                // handler, host and realm in that order.
                com.google.firebase.messaging.v_2(
                    messenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest",
                    codec,
                    null
                ).h0(
                    kotlin.collections.z_2.j(arrayOf<Any?>(registrar, webViewArg, handlerArg, hostArg, realmArg)),
                    ReplyAdapter(callback, 11)
                )
            }
            else -> {
                // event may be null; in that case the attributes, which may also be null, are sent
                // instead.
                val event = firstArg as TaskEvent?
                val eventAttributes = secondArg as TaskAttributes?
                val javascriptFunction = thirdArg as String
                val displayManager = fourthArg as ScriptRunner
                val resultCallback = fifthArg as PendingCall
                // A non-null event is encoded as a TaskEvent. Otherwise the attributes go through
                // a nullable serializer, so null attributes still encode as JSON null.
                val encodedEvent =
                    if (event != null) {
                        JsonConfig.json.encodeToString(
                            TaskEvent.serializer(),
                            event
                        )
                    } else {
                        JsonConfig.json.encodeToString(
                            SerializerUtils.nullable(TaskAttributes.serializer()),
                            eventAttributes
                        )
                    }
                // The log shows the function name and the event's taskId, which reads as null when
                // no event was given.
                Log.i("Callbacks", "Invoking $javascriptFunction for taskId ${event?.taskId}")
                // The encoded JSON string is the function's only argument, and the outcome reaches
                // resultCallback through the adapter.
                displayManager.callFunction(
                    javascriptFunction,
                    encodedEvent,
                    CallbackAdapter(resultCallback, 1)
                )
            }
        }
    }
}
