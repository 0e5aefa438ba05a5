// Replacement for the android-wheel picker library (not served by any registry here).
package kankan.wheel.widget;

/** Told when the user starts and finishes dragging the wheel. */
public interface OnWheelScrollListener
{
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
