/*
 * Source of gestures fed with MotionEvents, reporting to an OnGestureListener.
 */
package images.gesture;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);
}
