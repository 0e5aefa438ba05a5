// Replacement for the android-wheel picker library (not served by any registry here).
package kankan.wheel.widget;

/** Told when the wheel's current item changes. */
public interface OnWheelChangedListener
{
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
