/*
 * Shows a slider as a focusable Android view whose painting is delegated to a WidgetBase built
 * from the container and the long handle. It has no SetFont, unlike its sibling widgets. Destroy
 * tears down the helper before detaching the view.
 */
package com.torleno.torleno;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

public class WidgetSlider extends View {
	WidgetBase				m_Widget;
	/*===============================================================================*/
	public WidgetSlider(WidgetContainer AWidgCont, long APData)
	{
		super(AWidgCont.GetContext());
		m_Widget = new WidgetBase(this, APData, AWidgCont);
		m_Widget.m_Paint = new TextPaint();
		// Focusable by keys and by touch, so a tap gives the slider focus.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/*===============================================================================*/
	public void Destroy()
	{
		m_Widget.Destroy();
		// Destroy expects the slider to be attached, because the parent is not null-checked.
		ViewGroup parent = (ViewGroup)getParent();
		parent.removeView(this);
	}

	/*===============================================================================*/
	public WidgetBase GetWidgetBase()
	{
		return m_Widget;
	}

	/*===============================================================================*/
	@Override
	protected void onDraw(Canvas canvas)
	{
		m_Widget.OnDraw(canvas);
	}

}
