/*
 * Feeds each intercepted touch event to TouchTracker's gesture detector, then dispatches it
 * unchanged, so tracking never alters touch delivery.
 */
package unnamed

import android.view.MotionEvent
import curtains.DispatchState
import curtains.TouchEventInterceptor

internal object TouchDispatchInterceptor : TouchEventInterceptor {
    override fun intercept(
        motionEvent: MotionEvent,
        dispatch: (MotionEvent) -> DispatchState
    ): DispatchState {
        TouchTracker.gestureDetector.onTouchEvent(motionEvent)
        return dispatch(motionEvent)
    }
}
