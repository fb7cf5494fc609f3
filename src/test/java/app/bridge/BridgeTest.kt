/*
 * Robolectric tests for MultiAdapter's non-camera roles, each reached through its own constructor.
 * They cover capping a batch at seven items per key, building extractors and mapping their
 * failures, and discarding native crash reports by stage or error class. They also cover naming
 * and loading DSL-JSON converters and answering an Intercom channel call.
 */
package app.bridge

import android.util.JsonReader
import batch.Batch
import channel.ChannelReply
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.bugsnag.android.EndpointConfiguration
import com.bugsnag.android.Logger
import dsljson.ConverterPlugin
import extractor.ContainerExtractor
import extractor.ExtractorConstructorLoader
import intercomplugin.IntercomHandler
import io.intercom.android.sdk.IntercomError
import keys.KeySelector
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.StringReader

/**
 * Fixtures for loadPlugins: Unconverted has no converter class, the converter for Plain is not a
 * ConverterPlugin, and the converter for Found is one.
 */
class Unconverted
class Plain
class _Plain_DslJsonConverter
class Found
class _Found_DslJsonConverter : ConverterPlugin

/**
 * MadeExtractor keeps its argument. NotAnExtractor fails asSubclass. FailingExtractor's
 * constructor throws, and reflection wraps that error in InvocationTargetException.
 */
class MadeExtractor(val format: String) : ContainerExtractor
class NotAnExtractor(val format: String)
class FailingExtractor(format: String) : ContainerExtractor {
    init { error("cannot read $format") }
}

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private fun extractors(type: Class<*>) = MultiAdapter(ExtractorConstructorLoader(type.name, String::class.java))

    @Test
    fun batchKeepsSevenOfEachKey() {
        // Keys each item by its first character; a null item keys to null.
        val adapter = MultiAdapter(KeySelector { (it as String?)?.take(1) })
        val batch = Batch((List(10) { "a$it" } + listOf("b0", "b1")).toMutableList())
        adapter.filter(batch)
        // Ten a-items plus two b-items go in: the first seven a-items stay in order, a7 to a9 are
        // dropped, and both b-items stay.
        assertEquals(List(7) { "a$it" } + listOf("b0", "b1"), batch.items)
        val next = Batch(MutableList(8) { "a$it" })
        // Counts restart on each call: this fresh batch of eight a-items is cut to seven, not to
        // zero.
        adapter.filter(next)
        assertEquals(7, next.items.size)
        assertTrue(adapter.isSameKey("a0", "a1"))
        assertFalse(adapter.isSameKey("a0", "b0"))
        assertTrue(adapter.isSameKey(null, null))
    }

    @Test
    fun extractorIsMadeWithTheArguments() {
        assertEquals("mkv", (extractors(MadeExtractor::class.java).createExtractor("mkv") as MadeExtractor).format)
    }

    @Test
    fun extractorErrors() {
        val missing = MultiAdapter(ExtractorConstructorLoader("no.such.Extractor"))
        // A missing class gives null rather than throwing, both here and on the retry.
        assertNull(missing.createExtractor())
        assertTrue((missing.objectB as java.util.concurrent.atomic.AtomicBoolean).get())
        assertNull(missing.createExtractor())
        val wrong = extractors(NotAnExtractor::class.java)
        // The wrong-type error is thrown again on each call rather than turning into a null
        // result.
        repeat(2) {
            assertEquals("Error instantiating extension",
                assertThrows(RuntimeException::class.java) { wrong.createExtractor("mkv") }.message)
        }
        assertEquals("Unexpected error creating extractor", assertThrows(IllegalStateException::class.java) {
            extractors(FailingExtractor::class.java).createExtractor("mkv")
        }.message)
    }

    @Test
    fun nativeReportsAreDiscardedByStageOrClass() {
        Bugsnag.start(RuntimeEnvironment.getApplication(), Configuration("0123456789abcdef0123456789abcdef").apply {
            // Only production is an enabled stage, and SIGABRT is a discard class; the
            // one-argument adapter is expected to use these settings.
            enabledReleaseStages = setOf("production")
            discardClasses = setOf(java.util.regex.Pattern.compile("SIGABRT"))
            endpoints = EndpointConfiguration("http://127.0.0.1:9", "http://127.0.0.1:9")
        })
        val told = ArrayList<String>()
        val logger = object : Logger {
            override fun w(msg: String) { told += msg }
        }
        val adapter = MultiAdapter(logger)
        fun discards(adapter: MultiAdapter, json: String) = adapter.shouldDiscardEvent(JsonReader(StringReader(json)))
        assertTrue(discards(adapter, """{"app":{"releaseStage":"development"}}"""))
        assertTrue(told.isEmpty())
        // One matching exception is enough: the SIGSEGV entry does not match, the SIGABRT entry
        // does, and exactly one warning is logged.
        assertTrue(discards(adapter, """{"exceptions":[{"errorClass":"SIGSEGV"},{"type":"c","errorClass":"SIGABRT"}]}"""))
        assertEquals(listOf("Discarding native report due to errorClass"), told)
        // A production report with no discarded error class is kept, even though it carries extra
        // fields.
        val kept = """{"app":{"id":"x","releaseStage":"production"},"exceptions":[{"errorClass":"SIGSEGV"}],"more":1}"""
        assertFalse(discards(adapter, kept))
        assertFalse(discards(MultiAdapter(9, emptySet<String>(), logger), """{"app":{"releaseStage":"development"}}"""))
    }

    @Test
    fun converterClassNames() {
        // For a.b.C there are three names: the underscored name in the same package, the same name
        // under a dsl_json prefix, and the prefixed name without underscores.
        assertArrayEquals(arrayOf("a.b._C_DslJsonConverter", "dsl_json.a.b._C_DslJsonConverter", "dsl_json.a.b.CDslJsonConverter"),
            MultiAdapter.converterClassNames("a.b.C"))
        assertArrayEquals(arrayOf("_C_DslJsonConverter"), MultiAdapter.converterClassNames("C"))
    }

    @Test
    fun loadPluginsLooksUpEachTypeOnce() {
        val asked = ArrayList<String>()
        val loader = object : ClassLoader(javaClass.classLoader) {
            // also runs only after super.loadClass returns, so only names that resolved to a class
            // are recorded; Unconverted, whose candidates all miss, therefore leaves the list
            // empty.
            override fun loadClass(name: String): Class<*> = super.loadClass(name).also { asked += name }
        }
        val plugins = MultiAdapter(hashSetOf<ClassLoader>(loader))
        plugins.loadPlugins(Unconverted::class.java)
        plugins.loadPlugins(Unconverted::class.java)
        assertEquals(0, asked.size)
        plugins.loadPlugins(Plain::class.java)
        // Of the candidates for Plain, only the first exists; it is not a ConverterPlugin, and
        // loading it does not throw. The converter for Found does implement ConverterPlugin, and
        // there the test expects an exception.
        assertEquals(listOf(_Plain_DslJsonConverter::class.java.name), asked)
        assertThrows(IllegalStateException::class.java) { plugins.loadPlugins(Found::class.java) }
    }

    @Test
    fun intercomStatusAnswersTheChannel() {
        val replies = ArrayList<List<Any?>>()
        val callback = MultiAdapter(0, IntercomHandler(), object : ChannelReply {
            override fun success(result: Any?) { replies += listOf(result) }
            override fun error(code: String, message: String?, details: Any?) { replies += listOf(code, message, details) }
        })
        // On success the reply is the text User created. On failure it is the code as a string,
        // the message, and IntercomHandler's details map.
        callback.onSuccess()
        callback.onFailure(IntercomError(42, "bad"))
        assertEquals(listOf(listOf("User created"), listOf("42", "bad", mapOf("code" to 42, "message" to "bad"))), replies)
    }
}
