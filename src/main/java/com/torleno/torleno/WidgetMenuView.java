/*
 * Hosts a menu as a ViewGroup placed inside a TwoDScrollView, which in turn is the content of a
 * PopupWindow. Measuring and child layout are handed to the native methods DoMeasureProc and
 * DoAllocProc along with the handle from the WidgetBase, and the measured size comes back packed
 * into one long. GetMetrics packs default text metrics into a long in the same way. Destroy has to
 * unwind that nesting: the view leaves the scroll view, the scroll view leaves its own parent, and
 * the popup is then dismissed and dropped.
 */
package com.torleno.torleno;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class WidgetMenuView extends ViewGroup {

	PopupWindow				m_Popup;
	WidgetBase				m_Widget;
	WidgetContainer			m_Cont;

	/*===============================================================================*/
	public WidgetMenuView(WidgetContainer AWidgCont, long APData)
	{
		super(AWidgCont.GetContext());

		// Layout transitions are off, so child items appear and disappear at once rather than
		// animated.
		this.setLayoutTransition(null);

		m_Popup = new PopupWindow(AWidgCont.GetContext());

		TwoDScrollView sv = new TwoDScrollView(AWidgCont.GetContext());
		sv.setMeasureMode(1);
		// The menu view is the scroll view's child, so getParent later returns the scroll view,
		// not the popup's own container.
		sv.addView(this);

		m_Popup.setContentView(sv);
		// The fourth argument is null here, whereas WidgetTextBox passes its scroll view in that
		// place.
		m_Widget = new WidgetBase(this, APData, AWidgCont, null);
		// This container is built on the menu view itself with the same handle and the outer
		// container, and it is what GetContainer returns.
		m_Cont = new WidgetContainer(this, APData, AWidgCont);
	}

	/*===============================================================================*/
	public void Destroy()
	{
		m_Widget.Destroy();
		ViewGroup parentsv = (ViewGroup)getParent();
		// This relies on the nesting built in the constructor: the direct parent is the scroll
		// view, and its parent is whatever the popup placed it in.
		ViewGroup parent = (ViewGroup)parentsv.getParent();
		parentsv.removeView(this);
		parent.removeView(parentsv);
		m_Popup.dismiss();
		m_Popup = null;
	}

	/*===============================================================================*/
	WidgetContainer GetContainer()
	{
		return m_Cont;
	}

	/*===============================================================================*/
	public WidgetBase GetWidgetBase()
	{
		return m_Widget;
	}

	/*===============================================================================*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Only the sizes are taken from the specs; their modes (exact, at most, unspecified) are
		// not passed to the native side.
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		long sizes = DoMeasureProc(GetWidgetBase().GetIWidget(), widthSize, heightSize);

		// width in the low 32 bits, height in the high 32 bits
		int width = (int)sizes;
		// Example: width 300 and height 120 arrive as (120 << 32) | 300; the int cast keeps the
		// low half, giving 300, and shifting right by 32 gives 120.
		int height = (int)(sizes >> 32);
		setMeasuredDimension(width, height);
	}

	/*===============================================================================*/
    public native long DoMeasureProc(long cExtPtr, int availableWidth, int availableHeight);

	/*===============================================================================*/
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Placement of the child items is left entirely to the native side, which receives this
		// view's bounds in its parent's coordinates.
		DoAllocProc(GetWidgetBase().GetIWidget(), l, t, r, b);
	}

	/*===============================================================================*/
    public native void DoAllocProc(long cExtPtr, int left, int top, int right, int bottom);

	/*===============================================================================*/
	public long GetMetrics()
	{
		// A throwaway TextView supplies the default text paint for this context, so the metrics
		// match ordinary text.
		TextView temp = new TextView(m_Cont.GetContext());
		String tempStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		// The result is the rounded width of the whole 62-character string, not of a single
		// character.
		float fwidth = temp.getPaint().measureText(tempStr);
		long tx = Math.round(fwidth);

		Paint.FontMetrics metrics;
		metrics = temp.getPaint().getFontMetrics();
		// Font metrics top lies above the baseline and is negative, so for example top -30.2 and
		// bottom 8.1 give 38.3, which rounds to 38.
		float flineheight = (metrics.bottom - metrics.top);
		long ty = Math.round(flineheight);

		// text width in the low 32 bits, line height in the high 32 bits
		tx |= (ty << 32);
		return tx;
	}
}
