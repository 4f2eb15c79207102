/*
 * Provides a focusable rich text view whose drawing, font and keyboard input connection all come
 * from a WidgetBase built from the container and the long handle. SetReadOnly stores a flag that
 * onCheckIsTextEditor reads, so the framework treats the view as a text editor only while it is
 * writable. onCreateInputConnection returns whatever connection the helper builds from the editor
 * info. Destroy tears down the helper, cancels pending input events, and then detaches the view.
 */
package com.torleno.torleno;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class WidgetRichView extends View {
	WidgetBase				m_Widget;
	/*===============================================================================*/
	boolean					m_bReadOnly = false;

	/*===============================================================================*/
	public WidgetRichView(WidgetContainer AWidgCont, long APData)
	{
		super(AWidgCont.GetContext());
		m_Widget = new WidgetBase(this, APData, AWidgCont);
		m_Widget.m_Paint = new TextPaint();
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/*===============================================================================*/
	public void Destroy()
	{
		m_Widget.Destroy();

		// Input events still queued for this view are cancelled before it leaves the hierarchy, so
		// none of them reach it after the helper is gone.
		cancelPendingInputEvents();

		ViewGroup parent = (ViewGroup)getParent();
		parent.removeView(this);
	}

	/*===============================================================================*/
	public WidgetBase GetWidgetBase()
	{
		return m_Widget;
	}

	/*===============================================================================*/
	public void SetReadOnly(boolean AReadOnly)
	{
		// This only stores the flag, and its effect comes the next time the framework asks
		// onCheckIsTextEditor.
		m_bReadOnly = AReadOnly;
	}
	
	/*===============================================================================*/
	@Override
	public boolean onCheckIsTextEditor()
	{
		// While read-only this returns false, so the framework does not treat the view as a text
		// editor and does not bring up the soft keyboard for it.
		return !m_bReadOnly;
	}

	/*===============================================================================*/
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		return m_Widget.GetInputConnection(outAttrs);
	}

	/*===============================================================================*/
	@Override
	protected void onDraw(Canvas canvas)
	{
		m_Widget.OnDraw(canvas);
	}

	/*===============================================================================*/
	public void SetFont(String AFontName, int AFontSize, boolean ABold)
	{
		m_Widget.SetFont(AFontName, AFontSize, ABold);
	}

}
