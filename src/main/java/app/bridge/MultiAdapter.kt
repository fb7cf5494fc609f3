/*
 * Packs several unrelated callbacks and helpers into one class. An integer kind, set by the
 * constructor, picks the role an instance plays, and two untyped slots, objectA and objectB, hold
 * that role's state. Each method casts the slots to the types its own role expects, so calling it
 * on an instance built for another role fails at the cast. The roles cover camera sessions and
 * their futures, a surface producer answering surface requests, per-key batch trimming, a
 * depth-sorted node set, lazy extractor construction, converter plugin lookup, native report
 * filtering and Intercom result forwarding, and a static helper walks a node tree to dispatch
 * positioned callbacks.
 */
package app.bridge

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.util.JsonReader
import android.util.JsonToken
import android.view.Surface

import batch.Batch
import batch.BatchFilter

import camera.CameraError
import camera.PendingSurface
import camera.SurfaceRequestHandler

import camera2.CameraController
import camera2.CaptureCallbackAdapter
import camera2.CaptureSessionHandle

import camera2compat.CompatHandlerHolder

import cameraconfig.SurfaceClosedException
import cameraconfig.SurfaceSessionConfig

import channel.ChannelReply

import collection.NodeVector

import com.bugsnag.android.Logger
import com.bugsnag.android.NativeInterface

import common.CaptureTag
import common.Errors

import dsljson.ConverterPlugin

import extractor.ContainerExtractor
import extractor.ExtractorConstructorLoader

import future.ResultCallback

import intercomplugin.IntercomHandler

import io.flutter.view.TextureRegistry
import io.intercom.android.sdk.IntercomError
import io.intercom.android.sdk.IntercomStatusCallback

import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import keys.KeySelector

import layout.DelegatingNode
import layout.LazyNodeInitializer
import layout.NodeComparator
import layout.NodeUtils
import layout.PositionedNode
import layout.SortedNodeSet
import layout.TreeNode

import logging.Logs

import mainthread.MainExecutors

import modifier.ModifierNode

import preview.SurfaceReleaseCallback

import support.Failures

import texture.SurfaceCallbackAdapter

open class MultiAdapter : SurfaceRequestHandler, BatchFilter, ResultCallback<Void?>, IntercomStatusCallback {
    /**
     * Picks the role; onResult, onError and toString branch on it, and the other methods assume
     * the instance was built by the matching constructor.
     */
    @JvmField
    val kind: Int

    /**
     * First state slot, fixed after construction, whose type depends on kind: for example a
     * KeySelector for kind 1 or a CameraCaptureSession for kind 6.
     */
    @JvmField
    val objectA: Any?

    @JvmField
    var objectB: Any? = null

    /**
     * Generic constructor for roles without a dedicated one; objectB is the second argument and
     * objectA the third.
     */
    constructor(kind: Int, objectB: Any?, objectA: Any?) {
        this.kind = kind
        this.objectB = objectB
        this.objectA = objectA
    }

    /**
     * Same as the generic constructor but with objectA first; the Boolean only makes the signature
     * distinct and is never read.
     */
    constructor(objectA: Any?, objectB: Any?, dummy: Boolean, kind: Int) {
        this.kind = kind
        this.objectA = objectA
        this.objectB = objectB
    }

    /**
     * Plugin-lookup role: objectA records type names loadPlugins has already handled, and objectB
     * is an array copy of the given loaders, so later changes to the set are not seen.
     */
    constructor(loaders: HashSet<ClassLoader>) {
        this.kind = 10
        this.objectA = HashSet<String>()
        this.objectB = loaders.toTypedArray()
    }

    /**
     * Report-filter role used by shouldDiscardEvent; a null stage list becomes an empty set, which
     * shouldDiscardEvent treats as "do not filter by stage".
     */
    constructor(logger: Logger) {
        this.kind = 9
        val enabledReleaseStages: Collection<String>? = NativeInterface.getEnabledReleaseStages()
        val collection: Collection<String> = enabledReleaseStages ?: emptySet()
        this.objectA = logger
        this.objectB = collection
    }

    /**
     * Kind 3 gets only a 16-slot NodeVector. Every other kind gets an unsynchronized lazy value
     * plus a SortedNodeSet ordered by NodeComparator(1), which addNode, removeNode and the kind 2
     * toString rely on.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            3 -> objectA = NodeVector(arrayOfNulls<TreeNode>(16))
            else -> {
                objectA = lazy(LazyThreadSafetyMode.NONE, LazyNodeInitializer.INSTANCE)
                val comparator = NodeComparator(1)
                objectB = SortedNodeSet(comparator)
            }
        }
    }

    /**
     * Session role: captureBurst and setRepeatingRequest deliver their callbacks on the holder's
     * handler.
     */
    constructor(session: CameraCaptureSession, handlerHolder: CompatHandlerHolder) {
        this.kind = 6
        this.objectA = session
        this.objectB = handlerHolder
    }

    /**
     * Trimming role; the map is scratch space that filter clears and refills on each call.
     */
    constructor(selector: KeySelector) {
        this.kind = 1
        this.objectA = selector
        this.objectB = LinkedHashMap<Any?, Int>()
    }

    /**
     * Extractor role; the flag starts false and turns true after loadConstructor throws
     * ClassNotFoundException.
     */
    constructor(loader: ExtractorConstructorLoader) {
        this.kind = 7
        this.objectA = loader
        this.objectB = AtomicBoolean(false)
    }

    /**
     * For kind 4, completion moves a controller whose stateInfo is 2 and internal state is 9 to
     * internal state 10, and leaves it alone in any other state. Other kinds hold a Surface and
     * its SurfaceTexture and release both.
     */
    override fun onResult(value: Void?) {
        when (kind) {
            4 -> {
                val camera = objectB as CameraController
                if (camera.stateInfo.value == 2 && camera.internalState == 9) {
                    camera.setInternalState(10)
                }
            }
            else -> {
                (objectA as Surface).release()
                (objectB as SurfaceTexture).release()
            }
        }
    }

    /**
     * The SurfaceCallbackAdapter is registered before the resize and before the surface is read,
     * and the SurfaceReleaseCallback is given this instance together with that surface.
     */
    override fun onSurfaceRequested(request: PendingSurface) {
        val callback = SurfaceCallbackAdapter(request, 22)
        val surfaceProducer = objectA as TextureRegistry.SurfaceProducer
        surfaceProducer.setCallback(callback)
        // The producer is sized to the requested resolution before its surface is taken. Each
        // request gets its own single-thread executor, whose thread ends once it is idle.
        surfaceProducer.setSize(request.resolution.width, request.resolution.height)
        val surface = surfaceProducer.surface
        val executor = ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
        request.provideSurface(surface, executor, SurfaceReleaseCallback(this, surface))
    }

    /**
     * Items match when the selector yields equal keys under ==, so equals decides and two null
     * keys match.
     */
    override fun isSameKey(first: Any?, second: Any?): Boolean {
        val selector = objectA as KeySelector
        return selector.keyOf(first) == selector.keyOf(second)
    }

    /**
     * Kind 4 only; for any other kind the future is not expected to fail, so every error is
     * rethrown as IllegalStateException.
     */
    override fun onError(t: Throwable) {
        when (kind) {
            4 -> {
                // A closed surface is routed to the close listener of the first active config that
                // contains it. If no config contains it or the config has no listener, the error
                // is dropped without a state change.
                if (t is SurfaceClosedException) {
                    val camera = objectB as CameraController
                    val closedSurface = t.surface
                    var closedConfig: SurfaceSessionConfig? = null
                    for (config in camera.configRegistry.activeConfigs() as Collection<SurfaceSessionConfig>) {
                        if (config.surfaces().contains(closedSurface)) {
                            closedConfig = config
                            break
                        }
                    }
                    if (closedConfig != null) {
                        val executor = MainExecutors.mainThreadExecutor()
                        val listener = closedConfig.closeListener
                        if (listener != null) {
                            camera.debugLog("Posting surface closed", Throwable())
                            // Posting keeps the listener on the main thread whichever thread
                            // failed the future.
                            executor.execute { listener.accept(closedConfig) }
                            return
                        }
                    }
                    return
                }
                // Cancellation is only logged. Other failures set state 9 with CameraError code 4
                // if the internal state is still 9, then log the error.
                if (t is CancellationException) {
                    (objectB as CameraController).debugLog("Unable to configure camera cancelled", null)
                } else {
                    if ((objectB as CameraController).internalState == 9) {
                        (objectB as CameraController).setState(9, CameraError(4, t), true)
                    }
                    Logs.error("Camera2CameraImpl", "Unable to configure camera " + (objectB as CameraController), t)
                    val camera = objectB as CameraController
                    // Identity check: the session is reset only if objectA is still the
                    // controller's current session, so a failure from an older session leaves a
                    // newer one alone.
                    if (camera.captureSession === objectA as CaptureSessionHandle) {
                        camera.resetSession()
                    }
                }
            }
            else -> throw IllegalStateException("Future should never fail. Did it get completed by GC?", t)
        }
    }

    /**
     * Counts per key, in the order keys first appear, while walking the batch once, removing
     * through the iterator so the list can shrink during the loop. Example: nine items keyed A
     * then one keyed B leaves seven A items and the B item, since the eighth and ninth A are
     * removed.
     */
    override fun filter(batch: Batch) {
        val counts = objectB as LinkedHashMap<Any?, Int>
        counts.clear()
        val iterator = batch.items.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val key = (objectA as KeySelector).keyOf(item)
            val value: Int? = counts[key]
            // A key seen for the first time, null included, starts at zero.
            var count = value ?: 0

            // keeps at most seven items per key
            if (count == 7) {
                iterator.remove()
                continue
            }
            count++
            counts[key] = count
        }
    }

    /**
     * Only attached nodes may enter the set; if Errors.illegalState returns, the throw that
     * follows still stops execution before the add.
     */
    fun addNode(node: TreeNode) {
        if (!node.isAttached()) {
            Errors.illegalState("DepthSortedSet.add called on an unattached node")
            throw NullPointerException()
        }
        (objectB as SortedNodeSet).add(node)
    }

    /**
     * Wraps the callback and its tag in a CaptureCallbackAdapter and returns the session's
     * sequence id for the burst.
     */
    fun captureBurst(requests: ArrayList<CaptureRequest>, tag: CaptureTag, callback: CameraCaptureSession.CaptureCallback): Int {
        val adapter = CaptureCallbackAdapter(tag, callback)
        return (objectA as CameraCaptureSession).captureBurst(requests, adapter, (objectB as CompatHandlerHolder).handler)
    }

    /**
     * Other lookup failures are wrapped in RuntimeException and leave the flag false, so the next
     * call tries the lookup again.
     */
    fun createExtractor(vararg args: Any?): ContainerExtractor? {
        // once the extension class is known to be missing, it is not looked up again
        val constructor: Constructor<*>? = synchronized(objectB as AtomicBoolean) {
            if (!(objectB as AtomicBoolean).get()) {
                try {
                    (objectA as ExtractorConstructorLoader).loadConstructor()
                } catch (e: ClassNotFoundException) {
                    (objectB as AtomicBoolean).set(true)
                    null
                } catch (e: Exception) {
                    throw RuntimeException("Error instantiating extension", e)
                }
            } else {
                null
            }
        }
        if (constructor == null) {
            return null
        }
        try {
            // Arguments are spread into the constructor; a wrong argument list or a throwing
            // constructor comes out as IllegalStateException.
            return constructor.newInstance(*args) as ContainerExtractor
        } catch (e: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e)
        }
    }

    /**
     * Same attachment rule as addNode; returns whether the node was present in the set.
     */
    fun removeNode(node: TreeNode): Boolean {
        if (!node.isAttached()) {
            Errors.illegalState("DepthSortedSet.remove called on an unattached node")
            throw NullPointerException()
        }
        return (objectB as SortedNodeSet).remove(node)
    }

    /**
     * Same wrapping as captureBurst, for a repeating request; returns the session's sequence id.
     */
    fun setRepeatingRequest(request: CaptureRequest, tag: CaptureTag, callback: CameraCaptureSession.CaptureCallback): Int {
        val adapter = CaptureCallbackAdapter(tag, callback)
        return (objectA as CameraCaptureSession).setRepeatingRequest(request, adapter, (objectB as CompatHandlerHolder).handler)
    }

    /**
     * Streams one report object and returns true as soon as the app releaseStage is not among the
     * enabled stages or an exception's errorClass is one NativeInterface discards. It returns
     * false when the object runs out or both "app" and "exceptions" have been read with no such
     * finding. In either case the reader stops partway through the JSON. Example: stages
     * {production} and releaseStage "beta" gives true.
     */
    @Throws(IOException::class)
    fun shouldDiscardEvent(reader: JsonReader): Boolean {
        reader.beginObject()
        var appPending = true
        var exceptionsPending = true
        var discard: Boolean
        do {
            val hasNext = reader.hasNext()
            discard = false
            // Once both keys have been read, the remaining keys are never looked at, and the outer
            // object is never closed.
            if (!hasNext || !appPending && !exceptionsPending) {
                return false
            }
            val name = reader.nextName()
            if (name == "app") {
                val enabledStages = objectB as Collection<String>
                // An empty stage set means no stage filter, so the whole app value is skipped.
                if (!enabledStages.isEmpty()) {
                    reader.beginObject()
                    while (reader.peek() != JsonToken.END_OBJECT) {
                        if (reader.nextName() == "releaseStage") {
                            if (!enabledStages.contains(reader.nextString())) {
                                discard = true
                                break
                            }
                        } else {
                            reader.skipValue()
                        }
                    }
                    // On discard the loop broke out mid-object and the method is about to return,
                    // so the object is not closed.
                    if (!discard) {
                        reader.endObject()
                    }
                } else {
                    reader.skipValue()
                }
                appPending = false
            } else if (name == "exceptions") {
                reader.beginArray()
                // Each exception object is scanned for errorClass; the labelled continue closes it
                // and moves on to the next array element.
                exceptions@ while (true) {
                    if (reader.peek() == JsonToken.END_ARRAY) {
                        reader.endArray()
                        break
                    }
                    reader.beginObject()
                    while (true) {
                        if (reader.peek() == JsonToken.END_OBJECT) {
                            reader.endObject()
                            continue@exceptions
                        }
                        if (reader.nextName() == "errorClass") {
                            if (NativeInterface.isDiscardErrorClass(reader.nextString())) {
                                (objectA as Logger).w("Discarding native report due to errorClass")
                                discard = true
                                // Leaving by the outer label leaves the array open; the do-while
                                // then ends with discard true and the method returns true.
                                break@exceptions
                            }
                        } else {
                            reader.skipValue()
                        }
                    }
                }
                exceptionsPending = false
            } else {
                reader.skipValue()
            }
        } while (!discard)
        return true
    }

    /**
     * Synchronized so the handled-name set is updated by one thread at a time. A name is added
     * before any lookup, so a type is processed at most once even if that first pass threw.
     */
    @Synchronized
    fun loadPlugins(type: Class<*>) {
        val name = type.name
        if (!(objectA as HashSet<String>).add(name)) {
            return
        }
        val names = converterClassNames(name)
        for (loader in objectB as Array<ClassLoader>) {
            for (candidate in names) {
                // candidates that cannot be loaded or instantiated are skipped
                try {
                    // Candidates whose class does not implement ConverterPlugin are skipped as
                    // well.
                    val pluginType = ConverterPlugin::class.java
                    val candidateClass = loader.loadClass(candidate)
                    if (!pluginType.isAssignableFrom(candidateClass)) {
                        continue
                    }
                    Failures.unexpected(candidateClass.getDeclaredConstructor().newInstance())
                } catch (e: ClassNotFoundException) {
                    continue
                } catch (e: IllegalAccessException) {
                    continue
                } catch (e: InstantiationException) {
                    continue
                } catch (e: InvocationTargetException) {
                    continue
                } catch (e: NoSuchMethodException) {
                    continue
                }
                throw NullPointerException()
            }
        }
    }

    /**
     * Sends the error code as a string and the message to the reply, with details that
     * IntercomHandler.errorDetails builds from objectB.
     */
    override fun onFailure(intercomError: IntercomError) {
        val code = intercomError.errorCode.toString()
        val errorMessage = intercomError.errorMessage
        val errorCode = intercomError.errorCode
        val message = intercomError.errorMessage
        val details = IntercomHandler.errorDetails(objectB as IntercomHandler, errorCode, message)
        (objectA as ChannelReply).error(code, errorMessage, details)
    }

    /**
     * Reports success with a fixed message.
     */
    override fun onSuccess() {
        (objectA as ChannelReply).success("User created")
    }

    /**
     * Only kind 2 prints the sorted set; other kinds use the default Any text.
     */
    override fun toString(): String {
        return when (kind) {
            2 -> (objectB as SortedNodeSet).toString()
            else -> super.toString()
        }
    }

    companion object {
        // Notifies every modifier node flagged with kind bit 0x100, then walks the children.
        @JvmStatic
        fun dispatchOnPositioned(node: TreeNode) {
            // Callbacks fire only when layoutState is 5, no layout or measure is pending, and the
            // node is active and placed. The pending flag is cleared and the children are visited
            // either way.
            val layoutInfo = node.layoutInfo
            val state = layoutInfo.layoutState
            if (state == 5 && !layoutInfo.layoutPending && !layoutInfo.measurePending && !node.isDeactivated && node.isPlaced()) {
                val head = node.nodeChain.head as ModifierNode
                // The head's aggregate covers the whole chain, so a chain without bit 0x100 is
                // skipped without walking it.
                if ((head.aggregateKindSet and 0x100) != 0) {
                    var current: ModifierNode? = head
                    while (current != null) {
                        if ((current.kindSet and 0x100) != 0) {
                            // Depth-first over delegates: if exactly one delegate has the bit, it
                            // becomes the next node directly. If more do, all of them go on the
                            // stack and popNext picks the next one. Example: delegates D1 and D3
                            // with the bit and D2 without gives D1 pending first, then D3 pushes
                            // D1 and itself.
                            var pending: ModifierNode? = current
                            var stack: NodeVector? = null
                            while (pending != null) {
                                if (pending is PositionedNode) {
                                    pending.onPositioned(NodeUtils.requireCoordinator(pending, 256))
                                } else if ((pending.kindSet and 0x100) != 0 && pending is DelegatingNode) {
                                    var delegate: ModifierNode? = pending.delegateHead
                                    var count = 0
                                    while (delegate != null) {
                                        if ((delegate.kindSet and 0x100) != 0) {
                                            if (++count == 1) {
                                                pending = delegate
                                            } else {
                                                if (stack == null) {
                                                    stack = NodeVector(arrayOfNulls<ModifierNode>(16))
                                                }
                                                if (pending != null) {
                                                    stack.add(pending)
                                                    pending = null
                                                }
                                                stack.add(delegate)
                                            }
                                        }
                                        delegate = delegate.child
                                    }
                                    if (count == 1) {
                                        continue
                                    }
                                }
                                pending = NodeUtils.popNext(stack)
                            }
                        }
                        // Once the rest of the chain's aggregate lacks the bit, no later node can
                        // match, so the walk stops.
                        if ((current.aggregateKindSet and 0x100) == 0) {
                            break
                        }
                        current = current.child
                    }
                }
            }
            node.positionDispatchPending = false
            val children = node.childNodes()
            val size = children.size
            if (size > 0) {
                val content = children.content
                var index = 0
                // The do-while is entered only when size is above zero, and the recursion is as
                // deep as the tree.
                do {
                    dispatchOnPositioned(content[index] as TreeNode)
                } while (++index < size)
            }
        }

        /**
         * Example: "com.x.Foo" gives com.x._Foo_DslJsonConverter,
         * dsl_json.com.x._Foo_DslJsonConverter and dsl_json.com.x.FooDslJsonConverter. A name
         * without a dot, such as "Foo", gives only _Foo_DslJsonConverter.
         */
        @JvmStatic
        fun converterClassNames(name: String): Array<String> {
            val separatorIndex: Int = name.lastIndexOf('.')
            if (separatorIndex == -1) {
                return arrayOf("_" + name + "_DslJsonConverter")
            }
            val packageName: String = name.substring(0, separatorIndex)
            val simpleName: String = name.substring(separatorIndex + 1)
            return arrayOf(
                packageName + "._" + simpleName + "_DslJsonConverter",
                "dsl_json." + packageName + "._" + simpleName + "_DslJsonConverter",
                "dsl_json." + packageName + "." + simpleName + "DslJsonConverter"
            )
        }
    }
}
