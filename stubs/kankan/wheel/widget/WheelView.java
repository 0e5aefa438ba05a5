// Replacement for the android-wheel picker library (not served by any registry here): a small
// working wheel that shows its adapter's items and moves the current item by a vertical drag.
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a few items of its adapter, the current one in the middle row. Dragging up or down by one
 * row height moves the current item by one; the scrolling listeners are told when a drag starts
 * and ends, and the changing listeners each time the current item changes.
 */
public class WheelView extends View
{
	private ArrayWheelAdapter<?> m_adapter;
	private int m_visibleItems = 5;
	private int m_currentItem;
	private List<OnWheelChangedListener> m_changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> m_scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float m_lastY;
	private boolean m_scrolling;

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setVisibleItems(int count)
	{
		m_visibleItems = count;
		invalidate();
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter)
	{
		m_adapter = adapter;
		m_currentItem = 0;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener)
	{
		m_changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener)
	{
		m_scrollingListeners.add(listener);
	}

	public int getCurrentItem()
	{
		return m_currentItem;
	}

	public void setCurrentItem(int index)
	{
		if(m_adapter == null || index < 0 || index >= m_adapter.getItemsCount() || index == m_currentItem)
			return;
		int old = m_currentItem;
		m_currentItem = index;
		invalidate();
		for(OnWheelChangedListener listener : m_changingListeners)
			listener.onChanged(this, old, index);
	}

	private float getItemHeight()
	{
		return Math.max(1, getHeight() / (float)m_visibleItems);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(m_adapter == null)
			return false;
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			m_lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if(!m_scrolling)
			{
				m_scrolling = true;
				for(OnWheelScrollListener listener : m_scrollingListeners)
					listener.onScrollingStarted(this);
			}
			// dragging up brings the following items into the middle row
			int rows = (int)((m_lastY - event.getY()) / getItemHeight());
			if(rows != 0)
			{
				m_lastY -= rows * getItemHeight();
				setCurrentItem(Math.max(0, Math.min(m_adapter.getItemsCount() - 1, m_currentItem + rows)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(m_scrolling)
			{
				m_scrolling = false;
				for(OnWheelScrollListener listener : m_scrollingListeners)
					listener.onScrollingFinished(this);
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float rowHeight = getItemHeight();
		float middle = (m_visibleItems / 2) * rowHeight;
		m_paint.setColor(Color.LTGRAY);
		canvas.drawRect(0, middle, getWidth(), middle + rowHeight, m_paint);
		if(m_adapter == null)
			return;
		m_paint.setTextSize(rowHeight * 0.6f);
		for(int row = 0; row < m_visibleItems; row++)
		{
			int index = m_currentItem - m_visibleItems / 2 + row;
			if(index < 0 || index >= m_adapter.getItemsCount())
				continue;
			m_paint.setColor(index == m_currentItem ? Color.BLACK : Color.DKGRAY);
			canvas.drawText(m_adapter.getItemText(index).toString(), getWidth() / 2f,
					row * rowHeight + rowHeight * 0.75f, m_paint);
		}
	}
}
