/*
 * Runs one of many small zero-argument actions, chosen by an integer kind and applied to a single
 * target object. The actions include filling cached graphics state, building preview purchase sync
 * data, deriving storage keys and hashes, marking layout items for refresh, draining queued
 * local-value updates, picking paging events, and finding classpath resource roots by reading the
 * central directory of each jar. Each instance is fixed at construction, so invoke always takes
 * the same branch and casts the same target. Most branches return Unit; the rest return the value
 * they compute.
 */
package dispatch.functions

import adapters.ValueAdapter
import adapters.ValueSource
import android.os.Trace
import archive.EndRecord
import buffers.EventBuffer
import bytes.BytesHolder
import concurrent.Releasable
import concurrent.Scopes
import counters.Counter
import diagnostics.DiagnosticsHolder
import dispatchers.EventDispatcher
import entries.LazyEntry
import entries.ValueEntry
import events.EventList
import files.FileProvider
import fsinternal.ArchiveEntry
import fsinternal.EntryFilter
import fsinternal.ResourceRoots
import fsinternal.ZipIndex
import fsio.ArchiveFileSystem
import fsio.FsPath
import fsio.SourceBuffers
import identity.Identity
import ids.IdTriple
import locals.LocalKey
import locals.UpdateQueue
import logging.Diagnostics
import logging.JsonCodec
import logging.Log
import nodes.ChainNode
import paging.LoadEvent
import paging.LoadType
import paging.PageData
import paging.PageEvent
import paging.PagerHost
import paging.PagingPage
import paging.Placeholders
import paths.PathUtil
import payloads.EventPayload
import platform.ScopeHolder
import platform.Surface
import positioning.PositionDispatcher
import presence.PendingCheck
import preview.SyncSink
import purchases.EntitlementsState
import purchases.LogLevel
import purchases.PreviewInfo
import purchases.PurchaseSource
import purchases.SyncRequest
import refs.ValueRef
import signing.AttributesSerializer
import signing.ByteToHex
import signing.RequestSpec
import lifecycle.Closer
import storage.FileCache
import tracking.LayoutSource
import tracking.TrackedItem
import transition.BillingState
import tree.ElementNode
import tree.TreeNode
import tree.ViewHost
import vectors.ItemVector
import vectors.VectorView
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.URI
import java.security.MessageDigest
import java.util.Collections
import java.util.Date
import java.util.HashSet
import kotlin.jvm.internal.Lambda
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

/**
 * The kind chooses the branch in invoke, and target must have the type that branch casts to, or
 * invoke fails with ClassCastException. Any kind without its own branch, including negative
 * values, falls through to the position-dispatch branch.
 */
class SwitchFunction0(@JvmField val target: Any?, @JvmField val kind: Int) : Lambda<Any?>(0), () -> Any? {

    /**
     * Wraps a plain function as kind 5, whose branch calls it and discards the result, returning
     * Unit.
     */
    constructor(function: () -> Any?) : this(function, 5)

    override operator fun invoke(): Any? {
        when (kind) {
            0x0 -> {
                val holder = target as DataHolder
                // The state is created once and stored back on the holder, so later calls return
                // the same object.
                var state = holder.state
                if(state==null){
                    state = GraphicsState()
                    holder.state = state
                }
                // The Surface lookup runs only while the state has no graphics context; reset
                // comes before the assignment so the fresh context is not cleared by it.
                if (state.graphicsContext == null) {
                    val surface = ViewHost.find(holder) as Surface
                    val graphicsContext = surface.graphicsContext
                    state.reset()
                    state.graphicsContext = graphicsContext
                }
                return state
            }
            0x1 -> {
                val pendingCheck = target as PendingCheck
                val source = pendingCheck.source
                // Returns true only when both the polled value and the check's own state value
                // equal PostExit; any other combination gives false.
                val polled = source.poll()
                val state = BillingState.PostExit
                return polled == state && pendingCheck.state.value == state
            }
            0x2 -> {
                val stack = target as Closer
                stack.closeAll()
                return Unit
            }
            0x3 -> {
                val sink = target as SyncSink
                val date = Date()
                // Builds a request with no entitlements, empty maps, and the same Date for both
                // timestamps.
                val entitlementsState = EntitlementsState(emptyMap(), PurchaseSource.NOT_REQUESTED)
                // The raw JSON has a subscriber object holding empty subscriptions and
                // non_subscriptions objects, placed under the root's subscriber key.
                val subscriberJson = JSONObject()
                val subscriptionsJson = JSONObject()
                subscriberJson.put("subscriptions", subscriptionsJson)
                val nonSubscriptionsJson = JSONObject()
                subscriberJson.put("non_subscriptions", nonSubscriptionsJson)
                val rootJson = JSONObject()
                rootJson.put("subscriber", subscriberJson)
                val previewInfo = PreviewInfo.get()
                val syncRequest = SyncRequest(entitlementsState, emptyMap(), emptyMap(), date, 0x3, date, "\$RC_PREVIEW_MODE_USER", null, null, rootJson, previewInfo, true, kotlin.collections.K_2.a)
                sink.accept(syncRequest)
                return Unit
            }
            0x4 -> {
                val fileProvider = target as FileProvider
                val context = fileProvider.context
                val cacheDir = context.cacheDir
                // The rc_files folder sits in the context's cache directory and is created with
                // any missing parents on first use; the same File is returned either way.
                val file = File(cacheDir, "rc_files")
                if (!file.exists()) {
                    file.mkdirs()
                }
                return file
            }
            0x5 -> {
                val block = target as () -> Any?
                block.invoke()
                return Unit
            }
            0x6 -> {
                val parts = target as IdTriple
                // Packs three values into one number by shifting 32 bits before each OR. For high
                // 1, middle 2, low 3 the result is 2^64 + 2·2^32 + 3.
                val valueOf = BigInteger.valueOf(parts.high)
                val shiftLeft = valueOf.shiftLeft(0x20)
                val valueOf2 = BigInteger.valueOf(parts.middle)
                val or = shiftLeft.or(valueOf2)
                val shiftLeft2 = or.shiftLeft(0x20)
                val valueOf3 = BigInteger.valueOf(parts.low)
                val or2 = shiftLeft2.or(valueOf3)
                return or2
            }
            0x7 -> {
                val box = target as ValueBox
                val identity = box.value as Identity
                // The key is the identity id followed by the suffix; id "u1" gives
                // "u1.amazon.tokens".
                val key = identity.id() + ".amazon.tokens"
                return key
            }
            0x8 -> {
                val ref = target as ValueRef
                val identity = ref.value as Identity
                val string = identity.id()
                // Id "u1" gives "u1.subscriberAttributes".
                val key = string + ".subscriberAttributes"
                return key
            }
            0x9 -> {
                val counter = target as Counter
                val generation = counter.generation
                val state = counter.state
                // Increments only while the counter's generation still matches the shared state.
                // With generation 4 and state 4, state becomes 5; a second call sees 5 and changes
                // nothing.
                if (generation == state.get()) {
                    state.set(state.get() + 1)
                }
                return Unit
            }
            0xa -> {
                val entry = target as ValueEntry
                val value = entry.value
                return value
            }
            0xb -> {
                val lazyEntry = target as LazyEntry
                val instance = lazyEntry.load()
                return instance
            }
            0xc -> {
                val holder = target as DiagnosticsHolder
                val level = LogLevel.VERBOSE
                val log = Log.sink
                val logLevel = Diagnostics.level
                // The notice is written only when the configured level compares at or below
                // VERBOSE; the file is cleared whatever the level.
                if (logLevel.compareTo(level) <= 0) {
                    log.write("[Purchases] - " + level.name, "Diagnostics collection disabled. Deleting the diagnostics file.")
                }
                val file = holder.file
                file.clear()
                return Unit
            }
            0xd -> {
                val item = target as TrackedItem
                val active = item.active.value as Boolean
                // The job is cancelled only once the active flag reads false; a null job is
                // skipped.
                if (!active) {
                    val job = item.job
                    job?.cancel()
                }
                return Unit
            }
            0xe -> {
                val source = target as LayoutSource
                val layout = source.make()
                val node = layout.node
                val view = node.children() as VectorView
                val currentCount = (view.vector as ItemVector).size
                // The work runs only when the layout's recorded child count differs from the size
                // of the node's child vector.
                if (layout.childCount != currentCount) {
                    val table = layout.items
                    val values = table.values
                    val metadata = table.metadata
                    val lastGroup = metadata.size - 2
                    // Walk the table's control bytes eight at a time and flag every occupied slot's item
                    if (lastGroup >= 0) {
                        var group = 0
                        while (true) {
                            var word = metadata[group]
                            // Groups that fail this mask test hold no occupied slot and are
                            // skipped without reading their bytes.
                            if (((word.inv() shl 7) and word and -9187201950435737472L) != -9187201950435737472L) {
                                // Every group before the last yields 8 slots; for the last group,
                                // group minus lastGroup is 0, its inverse is -1, the shift gives
                                // 1, so only 7 slots are read.
                                val slots = 8 - ((group - lastGroup).inv() ushr 31)
                                for (slot in 0 until slots) {
                                    // A control byte below 128 marks an occupied slot; the word is
                                    // then shifted so the next slot's byte sits in the low eight
                                    // bits.
                                    if ((0xffL and word) < 128L) {
                                        (values[(group shl 3) + slot] as TrackedItem).dirty = true
                                    }
                                    word = word shr 8
                                }
                                // Fewer than 8 slots means the last group was just read, so the
                                // loop ends there.
                                if (slots != 8) break
                            }
                            if (group == lastGroup) break
                            group++
                        }
                    }
                    // Anchored nodes are requested only when their layout state is not busy; other
                    // nodes only when not already scheduled, so an existing request is not
                    // repeated.
                    if (node.anchor != null) {
                        if (!node.layoutState.busy) {
                            TreeNode.requestAnchored(node, false, 7)
                        }
                    } else if (!node.isScheduled()) {
                        TreeNode.request(node, false, 7)
                    }
                }
                return Unit
            }
            0xf -> {
                val payload = target as EventPayload
                val body = payload.body
                // A blank body is treated like a missing one and yields an empty JSONObject.
                val string2 = if (body.isBlank()) {
                    null
                } else {
                    body
                }
                if (string2 != null) {
                    try {
                        return JSONObject(string2)
                    } catch (exception: JSONException) {
                        // Malformed JSON is logged with the body and the exception, and the method
                        // falls through to an empty JSONObject.
                        Log.sink.error("Failed to parse payload as JSON: ".plus(string2), exception)
                    }
                }
                return JSONObject()
            }
            0x10 -> {
                val queue = target as UpdateQueue
                val elementKeys = queue.elementKeys
                val elementNodes = queue.elementNodes
                val treeKeys = queue.treeKeys
                // The pending flag is cleared before draining, so updates queued during this pass
                // can mark the queue pending again.
                queue.pending = false
                // A set gathers the elements, so an element reached from several keys or nodes is
                // refreshed only once.
                val set = HashSet<ElementNode>()
                val treeNodes = queue.treeNodes
                val treeContent = treeNodes.content
                val treeSize = treeNodes.size
                var treeIndex = 0
                while (treeIndex < treeSize) {
                    val treeNode = treeContent[treeIndex] as TreeNode
                    // Tree nodes and tree keys are paired by index, so both lists must stay the
                    // same length and order.
                    val key = treeKeys.content[treeIndex] as LocalKey
                    val chainNode = treeNode.chain.tail as ChainNode
                    // Only attached chain tails are walked; detached entries are dropped when the
                    // lists are cleared.
                    if (chainNode.attached) {
                        UpdateQueue.collect(chainNode, key, set)
                    }
                    ++treeIndex
                }
                // Both lists are cleared before any refresh runs, so entries added during refresh
                // are not removed by these calls.
                treeNodes.clear()
                treeKeys.clear()
                val elementContent = elementNodes.content
                val elementSize = elementNodes.size
                var elementIndex = 0
                while (elementIndex < elementSize) {
                    val elementNode = elementContent[elementIndex] as ElementNode
                    val key = elementKeys.content[elementIndex] as LocalKey
                    if (elementNode.attached) {
                        UpdateQueue.collect(elementNode, key, set)
                    }
                    ++elementIndex
                }
                elementNodes.clear()
                elementKeys.clear()
                val iterator = set.iterator()
                while (iterator.hasNext()) {
                    val elementNode = iterator.next()
                    elementNode.refresh()
                }
                return Unit
            }
            0x11 -> {
                val node = target as TreeNode
                val layoutState = node.layoutState
                // The primary layout is always flagged; the secondary one only when it exists.
                layoutState.primary.needsRefresh = true
                val secondary = layoutState.secondary
                if (secondary != null) {
                    secondary.needsRefresh = true
                }
                return Unit
            }
            0x12 -> {
                val valueSource = target as ValueSource
                return ValueAdapter(valueSource)
            }
            0x13 -> {
                val scopeHolder = target as ScopeHolder
                // Cancels the scope with a null cause.
                Scopes.cancel(scopeHolder.scope, null)
                return Unit
            }
            0x14 -> {
                // A no-op branch that just returns Unit.
                return Unit
            }
            0x15 -> {
                val host = target as PagerHost
                val buffer = host.state.buffer as EventBuffer
                val eventList = buffer.events as EventList
                val events = eventList.snapshot()
                // Only the first event of a snapshot is examined; an empty list gives null.
                val next = events.firstOrNull() as PageEvent?
                return if (next is LoadEvent) {
                    // Returns the event only when it is a LoadEvent of type REFRESH; appends,
                    // prepends and other event kinds give null.
                    if (next.type == LoadType.REFRESH) {
                        next
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            0x16 -> {
                val initial = LoadEvent.initial
                val box = target as List<*>
                // Wraps the whole list as one page at offset 0 with zero counts before and after.
                val pageData = PageData(0x0, box)
                val singletonList = Collections.singletonList(pageData)
                val placeholders = Placeholders.DEFAULT
                val pagingPage = PagingPage.create(singletonList, 0x0, 0x0, placeholders, null)
                return pagingPage
            }
            0x17 -> {
                val dispatcher = target as EventDispatcher
                val updates = dispatcher.updates
                // Offers Unit as a signal on the updates channel.
                updates.offer(Unit)
                return Unit
            }
            0x18 -> {
                val converter = RequestSpec.converter()
                val spec = target as RequestSpec
                val attributes = spec.attributes
                // The attributes are serialized and converted to JSON text, then hashed with
                // SHA-256 over UTF-8 bytes, so equal JSON text always gives an equal digest.
                val encoded = JsonCodec.instance.encode(AttributesSerializer.instance, attributes)
                val json = converter.toJson(encoded).toString()
                val digest = MessageDigest.getInstance("SHA-256")
                val bytes = json.toByteArray(Charsets.UTF_8)
                val hash = digest.digest(bytes)
                // Each hash byte is rendered by ByteToHex and joined with no separator.
                return hash.joinToString("", transform = ByteToHex.instance)
            }
            0x19 -> {
                val roots = target as ResourceRoots
                val classLoader = roots.classLoader
                val fileSystem = roots.fileSystem
                // Resources under the empty name give the classpath roots; only file-protocol URLs
                // become directory roots, and the rest are dropped.
                val resources = classLoader.getResources("")
                val resourceUrls = Collections.list(resources)
                val directoryRoots = ArrayList<Pair<*, *>>()
                for (url in resourceUrls) {
                    val pair = if (url.protocol != "file") {
                        null
                    } else {
                        val separator = FsPath.separator
                        val path = PathUtil.of(File(url.toURI()))
                        Pair(fileSystem, path)
                    }
                    if (pair != null) {
                        directoryRoots.add(pair)
                    }
                }
                // Each jar on the classpath shows up through its manifest URL, which is how
                // archive roots are found.
                val manifests = classLoader.getResources("META-INF/MANIFEST.MF")
                val manifestUrls = Collections.list(manifests)
                val archiveRoots = ArrayList<Pair<*, *>>()
                for (url in manifestUrls) {
                    val text = url.toString()
                    var archiveRoot: Pair<*, *>? = null
                    // Only jar:file: URLs that contain a "!" separator are opened as archives;
                    // other manifest URLs add nothing.
                    if (text.startsWith("jar:file:")) {
                        val bang = text.indexOf("!")
                        if (bang != -1) {
                            val separator = FsPath.separator
                            // Substring from 4 drops "jar:" and stops before "!", so
                            // "jar:file:/a/b.jar!/META-INF/MANIFEST.MF" becomes "file:/a/b.jar".
                            val zipPath = PathUtil.of(File(URI.create(text.substring(4, bang))))
                            val predicate = EntryFilter.instance
                            val handle = fileSystem.openReadOnly(zipPath)
                            val archive = try {
                                // The scan starts 22 bytes before the end and fails at once for a
                                // file shorter than that.
                                var scanOffset = handle.size() - 22
                                if (scanOffset < 0L) {
                                    throw IOException("not a zip: size=" + handle.size())
                                }
                                // The backward scan covers at most 65536 bytes more; for a
                                // 100-byte file it starts at 78 and may go down to 0.
                                val stopOffset = Math.max(scanOffset - 65536L, 0L)
                                lateinit var record: EndRecord
                                var commentLength = 0
                                // Scan backwards for the end of central directory record
                                while (true) {
                                    val reader = SourceBuffers.buffer(handle.sourceAt(scanOffset))
                                    try {
                                        // Each step reads a little-endian int at the offset; a
                                        // match is taken as the end record, otherwise the offset
                                        // moves back one byte.
                                        if (reader.readIntLe() == 101010256) {
                                            val diskNumber = reader.readShortLe().toInt() and 0xffff
                                            val directoryDisk = reader.readShortLe().toInt() and 0xffff
                                            val entryCount = (reader.readShortLe().toInt() and 0xffff).toLong()
                                            // Spanned archives are rejected: the entry count for
                                            // this disk must equal the total and both disk numbers
                                            // must be zero.
                                            if (entryCount != (reader.readShortLe().toInt() and 0xffff).toLong() || diskNumber != 0 || directoryDisk != 0) {
                                                throw IOException("unsupported zip: spanned")
                                            }
                                            // Skips the directory size so the next read is the
                                            // directory offset, read as an unsigned 32-bit value.
                                            reader.skip(4L)
                                            val directoryOffset = reader.readIntLe().toLong() and 0xffffffffL
                                            commentLength = reader.readShortLe().toInt() and 0xffff
                                            record = EndRecord(commentLength, entryCount, directoryOffset)
                                            // The comment length is kept, because a zip64 record
                                            // below reuses it.
                                            reader.consume(commentLength)
                                            break
                                        }
                                    } finally {
                                        reader.close()
                                    }
                                    scanOffset += -1L
                                    if (scanOffset < stopOffset) {
                                        throw IOException("not a zip: end of central directory signature not found")
                                    }
                                }
                                // A zip64 locator, when present, replaces the record's counts and offset
                                val locatorOffset = scanOffset - 20
                                // The locator sits 20 bytes before the end record, so it is
                                // checked only when that offset is positive.
                                if (locatorOffset > 0L) {
                                    SourceBuffers.buffer(handle.sourceAt(locatorOffset)).use { locator ->
                                        if (locator.readIntLe() == 117853008) {
                                            val recordDisk = locator.readIntLe()
                                            val recordOffset = locator.readLongLe()
                                            // The locator's disk count must be 1 and the record's
                                            // disk 0; anything else counts as spanned.
                                            if (locator.readIntLe() != 1 || recordDisk != 0) {
                                                throw IOException("unsupported zip: spanned")
                                            }
                                            SourceBuffers.buffer(handle.sourceAt(recordOffset)).use { zip64 ->
                                                val signature = zip64.readIntLe()
                                                // A wrong signature at the offset named by the
                                                // locator is an error, reported with both values in
                                                // hex.
                                                if (signature != 101075792) {
                                                    throw IOException("bad zip: expected " + ZipIndex.hex(101075792) + " but was " + ZipIndex.hex(signature))
                                                }
                                                // Skips the fixed fields before the disk numbers;
                                                // the later skip passes the directory size to reach
                                                // the 64-bit directory offset.
                                                zip64.skip(12L)
                                                val diskNumber = zip64.readIntLe()
                                                val directoryDisk = zip64.readIntLe()
                                                val entryCount = zip64.readLongLe()
                                                if (entryCount != zip64.readLongLe() || diskNumber != 0 || directoryDisk != 0) {
                                                    throw IOException("unsupported zip: spanned")
                                                }
                                                zip64.skip(8L)
                                                val directoryOffset = zip64.readLongLe()
                                                // The zip64 counts and offset replace the earlier
                                                // record, while its comment length is carried over.
                                                record = EndRecord(commentLength, entryCount, directoryOffset)
                                            }
                                        }
                                    }
                                }
                                val entries = ArrayList<ArchiveEntry>()
                                SourceBuffers.buffer(handle.sourceAt(record.directoryOffset)).use { directory ->
                                    val entryCount = record.entryCount
                                    var entryIndex = 0L
                                    // Reads exactly entryCount central directory entries in order
                                    // from the directory offset.
                                    while (entryIndex < entryCount) {
                                        val entry = ZipIndex.readEntry(directory)
                                        // Any entry whose local header does not lie before the
                                        // central directory makes the whole archive fail.
                                        if (entry.offset >= record.directoryOffset) {
                                            throw IOException("bad zip: local file header offset >= central directory offset")
                                        }
                                        // Only entries accepted by EntryFilter are indexed; the
                                        // others are read and dropped.
                                        if (predicate.invoke(entry)) {
                                            entries.add(entry)
                                        }
                                        entryIndex += 1L
                                    }
                                }
                                val index = ZipIndex.buildIndex(entries)
                                ArchiveFileSystem(zipPath, fileSystem, index)
                            } catch (error: Throwable) {
                                try {
                                    handle.close()
                                } catch (closeError: Throwable) {
                                    error.addSuppressed(closeError)
                                }
                                throw error
                            }
                            // After a successful build the handle is closed and close errors are
                            // ignored, since the index has already been read.
                            try {
                                handle.close()
                            } catch (ignored: Throwable) {
                            }
                            archiveRoot = Pair(archive, ResourceRoots.root)
                        }
                    }
                    if (archiveRoot != null) {
                        archiveRoots.add(archiveRoot)
                    }
                }
                // Directory roots come first in the result, followed by archive roots in manifest
                // order.
                return directoryRoots + archiveRoots
            }
            0x1a -> {
                val lock = FileCache.lock
                val file = target as File
                // The path is removed under FileCache.lock, so other code touching activePaths
                // must hold the same lock.
                synchronized(lock) {
                    val path = file.absolutePath
                    // Removal uses the absolute path, so the entry must have been stored in that
                    // form to match.
                    FileCache.activePaths.remove(path)
                }
                return Unit
            }
            0x1b -> {
                val releasable = target as Releasable
                releasable.dispose()
                return Unit
            }
            0x1c -> {
                val bytes = target as ByteArray
                // Wraps the byte array in a BytesHolder.
                val holder = BytesHolder(bytes)
                return holder
            }
            else -> {
                val dispatcher = target as PositionDispatcher
                // Pending is cleared before dispatch runs, so a new request made during dispatch
                // is kept.
                dispatcher.pending = null
                Trace.beginSection("OnPositionedDispatch")
                // The trace section is ended in finally, so it closes even when dispatch throws.
                try {
                    dispatcher.dispatch()
                } finally {
                    Trace.endSection()
                }
                return Unit
            }
        }
    }
}
