// Stand-in for the host's extension loading: the extensions a plug-in descriptor registers.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import kotlin.reflect.KClass

/** Creates the extensions of [tag] that the plug-in descriptors (META-INF/plugin.xml) on the class path register. */
fun <T : Any> loadExtensions(tag: String, type: KClass<T>): List<T> {
    val descriptors = Thread.currentThread().contextClassLoader.getResources("META-INF/plugin.xml").toList()
    return descriptors.flatMap { url ->
        val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        val elements = document.getElementsByTagName(tag)
        (0 until elements.length).map { index ->
            val implementation = elements.item(index).attributes.getNamedItem("implementation").nodeValue
            type.javaObjectType.cast(Class.forName(implementation).getDeclaredConstructor().newInstance())
        }
    }
}
