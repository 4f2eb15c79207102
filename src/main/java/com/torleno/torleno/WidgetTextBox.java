/*
 * Wraps an EditText as a multi-line text box that sits inside its own ScrollView. The outer_
 * methods let callers measure, lay out, show, hide, invalidate and find the parent of that scroll
 * view instead of the box itself. The WidgetBase is also handed the scroll view and is set to show
 * the keyboard on focus and hide it when focus leaves. SetFont updates both the helper and the
 * EditText's own typeface and size, SetMaxChars replaces the input filters, and Destroy detaches
 * the box from the scroll view and the scroll view from its parent.
 */
package com.torleno.torleno;

import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ScrollView;

public class WidgetTextBox extends EditText {

	WidgetBase				m_Widget;
	ScrollView				m_sv;

	/**
	 * The scroll view, not the text box, is the child of the surrounding layout, so placement and
	 * sizing must go through these wrappers to take effect.
	 */
	public void outer_layout(int l, int t, int r, int b) {
		m_sv.layout(l, t, r, b);
	}

	public void outer_measure(int widthMS, int heightMS) {
		m_sv.measure(widthMS, heightMS);
	}

	public int outer_getMeasuredWidth() {
		return m_sv.getMeasuredWidth();
	}

	public int outer_getMeasuredHeight() {
		return m_sv.getMeasuredHeight();
	}

	public void outer_setVisibility(int visibility) {
		m_sv.setVisibility(visibility);
	}
	
	public int outer_getVisibility() {
		return m_sv.getVisibility();
	}
	
	public void outer_invalidate() {
		m_sv.invalidate();
	}

	public ViewParent outer_getParent() {
		return m_sv.getParent();
	}

	/*===============================================================================*/
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

	/*===============================================================================*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/*===============================================================================*/
	public WidgetTextBox(WidgetContainer AWidgCont, long APData)
	{
		super(AWidgCont.GetContext());

		// The multi-line flag lets Enter insert line breaks instead of finishing the input.
		setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		setSingleLine(false);
		setVerticalScrollBarEnabled(true);
		// Long lines are kept unwrapped and scroll sideways inside the box, while vertical
		// scrolling is left to the outer scroll view.
		setHorizontallyScrolling(true);

		// Matching the parent in both directions, together with setFillViewport below, lets the
		// box cover the whole scroll view even when it holds little text.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);		
		setLayoutParams(lp);
		
		// the text box lives inside its own scroll view
		m_sv = new ScrollView(AWidgCont.GetContext());
		// Fill-viewport stretches the child to at least the scroll view's height when its content
		// is shorter.
		m_sv.setFillViewport(true);

		m_sv.addView(this);
		// Unlike most widgets, the helper also receives the scroll view as its fourth argument.
		m_Widget = new WidgetBase(this, APData, AWidgCont, m_sv);
		m_Widget.m_Paint = new TextPaint();
		m_Widget.m_bShowKBOnFocus = true;
		m_Widget.m_bHideKBOnLostFocus = true;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/*===============================================================================*/
	public void Destroy()
	{
		m_Widget.Destroy();
		// This relies on the nesting built in the constructor: the box's parent is the scroll
		// view, and its parent is the layout that holds it.
		ViewGroup parentsv = (ViewGroup)getParent();
		ViewGroup parent = (ViewGroup)parentsv.getParent();
		parentsv.removeView(this);
		parent.removeView(parentsv);
	}

	/*===============================================================================*/
	public void SetFont(String AFontName, int AFontSize, boolean ABold)
	{
		m_Widget.SetFont(AFontName, AFontSize, ABold);
		// The typeface is looked up by family name, with bold or normal style chosen from the
		// flag.
		setTypeface(Typeface.create(AFontName, ABold ? Typeface.BOLD : Typeface.NORMAL));
		// The int is passed to TextView's setTextSize, which treats it as scaled pixels, the
		// TextView default unit.
		setTextSize(AFontSize);
	}

	/*===============================================================================*/
	public void SetMaxChars(int ALength)
	{
		// zero means no length limit
		if(ALength == 0)
		{
			setFilters(new InputFilter[] {});
			return;
		}

        // Example: SetMaxChars(10) refuses input beyond 10 characters. setFilters replaces all
        // earlier filters, so a later call with 0 lifts the limit again.
        InputFilter lengthFilter = new InputFilter.LengthFilter(ALength);
        setFilters(new InputFilter[] {lengthFilter});
    }

	/*===============================================================================*/
	CharSequence getTextInner()
	{
		// toString copies the editable text, so later edits do not change the value a caller
		// already holds.
		return getText().toString();
	}

	/*===============================================================================*/
	public WidgetBase GetWidgetBase()
	{
		return m_Widget;
	}
}
