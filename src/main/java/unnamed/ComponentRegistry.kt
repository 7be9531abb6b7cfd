/*
 * Backed by a ConcurrentHashMap; a later put under a class replaces the earlier component.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap

/**
 * The process-wide components, each under the class it is looked up by.
 */
internal object ComponentRegistry {
    val components: MutableMap<Class<*>, Any> = ConcurrentHashMap()
}
