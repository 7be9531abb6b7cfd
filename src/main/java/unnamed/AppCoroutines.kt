/*
 * One process-wide scope on Dispatchers.Default; SupervisorJob keeps one failed child from
 * cancelling the rest.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object AppCoroutines {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun scope(): CoroutineScope = scope
}
