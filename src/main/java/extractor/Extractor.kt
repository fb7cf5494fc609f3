package extractor

import java.lang.reflect.Constructor

interface ContainerExtractor

/** Loads [className] as a ContainerExtractor; a missing class throws ClassNotFoundException. */
class ExtractorConstructorLoader(private val className: String, private vararg val parameterTypes: Class<*>) {
    fun loadConstructor(): Constructor<out ContainerExtractor> =
        Class.forName(className).asSubclass(ContainerExtractor::class.java).getConstructor(*parameterTypes)
}
