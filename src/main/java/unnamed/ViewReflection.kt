/*
 * Tells whether any public method, inherited ones included, has that name.
 */
package unnamed

internal object ViewReflection {
    fun hasMethod(instance: Any, methodName: String): Boolean =
        instance.javaClass.methods.any { it.name == methodName }
}
