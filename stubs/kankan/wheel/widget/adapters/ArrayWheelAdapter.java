// Replacement for the android-wheel picker library (not served by any registry here).
package kankan.wheel.widget.adapters;

import android.content.Context;

/** Gives the wheel its items from an array, each shown by its toString(). */
public class ArrayWheelAdapter<T>
{
	private T[] m_items;

	public ArrayWheelAdapter(Context context, T[] items)
	{
		m_items = items;
	}

	public int getItemsCount()
	{
		return m_items.length;
	}

	public CharSequence getItemText(int index)
	{
		return m_items[index].toString();
	}
}
