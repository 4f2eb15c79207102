/*
 * Bridges one Android View to a native widget identified by the handle m_pIWidget, forwarding
 * focus, key, touch, hover, scroll and drawing callbacks to native methods. It also supplies the
 * soft-keyboard side: input flags and an InputConnection that turns IME edits into native text
 * calls. The InputConnection tracks a composing region and a batch-edit depth in fields shared
 * with ResetIMM and UpdateIMMSelection. Motion events are packed into one static direct buffer
 * shared by every instance. Destroy zeroes the handle, and the IME callbacks check for zero before
 * calling native code.
 */
package com.torleno.torleno;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextPaint;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Each instance is registered with its owner at construction, so the owner can route view
 * callbacks back to it.
 */
public class WidgetBase
{
	/**
	 * Set through SetNeedKB; this class only stores them, and Destroy clears the hide flag.
	 */
	public boolean m_bShowKBOnFocus = false;
	public boolean m_bHideKBOnLostFocus = false;

	/**
	 * Keyboard mode switches read by GetInputFlags and GetInputConnection; zero means off, and a
	 * number mode of 2 or more also asks for decimals.
	 */
	int m_nNumMode = 0;
	int m_nPWMode = 0;
	int m_nSuggMode = 0;
	int m_nMultilineMode = 0;
	
	/**
	 * When true, ACTION_MOVE events carry their batched history samples to native code instead of
	 * only the latest position.
	 */
	boolean m_bSplitMoveEvents = false;
	
	protected TextPaint m_Paint;
	protected Canvas m_Canvas;
	
	protected int      m_nFontSize = 14;
	protected String   m_strFontName = "sans-serif";
	protected boolean  m_bFontBold = false;

	/**
	 * Native widget handle passed to every native call; zero after Destroy.
	 */
	long m_pIWidget;
	View m_Outer;
	WidgetContainer m_objOwner;
	
	/**
	 * Composing region start and end in the native text, -1 when there is none. The batch depth is
	 * -1 while no InputConnection is open, so beginBatchEdit refuses.
	 */
	int m_nCompRgnS = -1;
	int m_nCompRgnE = -1;
	int m_nBatch    = -1;
	
	public WidgetBase(View Outer, long pIWidget, WidgetContainer objOwner)
	{
		m_objOwner = objOwner;
		m_Outer = Outer;
		m_pIWidget = pIWidget;
		
		objOwner.AddChild(this, Outer);
		
		AttachListeners();
	}
	
	/**
	 * Same as the other constructor, except that registration with the owner happens only when
	 * AddTo is non-null, and AddTo is the view registered.
	 */
	public WidgetBase(View Outer, long pIWidget, WidgetContainer objOwner, View AddTo)
	{
		m_objOwner = objOwner;
		m_Outer = Outer;
		m_pIWidget = pIWidget;
		
		if (AddTo != null)
			objOwner.AddChild(this, AddTo);
		
		AttachListeners();
	}
	
	/**
	 * Every listener reads m_pIWidget at event time, so after Destroy the handle is zero. Hover
	 * events are returned as unhandled so they pass on to the view.
	 */
	void AttachListeners() {
		m_Outer.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				long pIWidget = m_pIWidget;
				if (hasFocus)
					OnFocusIn(pIWidget);
				else
					OnFocusOut(pIWidget);
			}
		});
		
		m_Outer.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				return HandleKeyEvent(event);
			}
		});
		
		m_Outer.setOnHoverListener(new View.OnHoverListener()
		{
			@Override
			public boolean onHover(View v, MotionEvent event) {
				return false;
			}
		});
		
		m_Outer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return ProcessMotionEvent(event);
			}
		});
		
		m_Outer.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				return ProcessMotionEvent(event);
			}
		});
	}
	
	/**
	 * Zeroing the handle first makes the InputConnection methods return early from then on.
	 * Detaching the listeners stops further view callbacks.
	 */
	void Destroy()
	{
		m_pIWidget = 0;
		m_bHideKBOnLostFocus = false;
		
		m_Outer.setOnFocusChangeListener(null);
		m_Outer.setOnKeyListener(null);
		m_Outer.setOnHoverListener(null);
		m_Outer.setOnTouchListener(null);
		m_Outer.setOnGenericMotionListener(null);
	}
	
	boolean HandleKeyEvent(KeyEvent event)
	{
		// An empty string is sent when the event maps to no character.
		String Unicode = new String();
		// A dead key sets the combining-accent bit, which is masked off so that the accent itself
		// is sent.
		int nUnicode = event.getUnicodeChar() & KeyCharacterMap.COMBINING_ACCENT_MASK;
		// The character is built from a code point array, so values above the 16-bit range become
		// a surrogate pair.
		if (nUnicode != 0)
		{
			int[] uni = new int[1];
			uni[0] = nUnicode;
			Unicode = new String(uni, 0, 1);
		}

		// Only down and up reach native code; ACTION_MULTIPLE and others are reported as
		// unhandled. A held key arrives as repeated downs with the repeat flag set.
		if ((event.getAction() == KeyEvent.ACTION_UP) || (event.getAction() == KeyEvent.ACTION_DOWN))
			return OnKeyEvent(m_pIWidget, (event.getAction() == KeyEvent.ACTION_DOWN), event.getKeyCode(), Unicode, event.isShiftPressed(), event.isCtrlPressed(), event.isAltPressed(), (event.getRepeatCount() > 0));
		
		return false;
	}
	
	public long GetIWidget()
	{
		return m_pIWidget;
	}
	
	public View GetOuter()
	{
		return m_Outer;
	}
	
	public TextPaint GetPaint()
	{
		return m_Paint;
	}
	
	/**
	 * Applies the stored font to the shared paint before returning it. The size is treated as sp,
	 * so 14 at a scaledDensity of 2.0 gives a 28 px text size.
	 */
	public TextPaint GetPaintWithFont()
	{
		if (m_Paint != null)
		{
			m_Paint.setTypeface(Typeface.create(GetFontName(), (GetFontBold())?Typeface.BOLD:Typeface.NORMAL));
			float flSize = GetFontSize() * GetOuter().getResources().getDisplayMetrics().scaledDensity;
			m_Paint.setTextSize(flSize);
		}
		
		return m_Paint;
	}
	
	public Canvas GetCanvas()
	{
		return m_Canvas;
	}
	
	public void OnOuterClose()
	{
		OnClose(m_pIWidget);
	}
	
	/**
	 * Recurses depth first so that every descendant of a ViewGroup is redrawn, not just the outer
	 * view.
	 */
	static void Invalidate_Inner(View v)
	{
		v.invalidate();
		if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)v;
			int nChild = vg.getChildCount();
			for (int i = 0; i < nChild; i++)
			{
				View vChild = vg.getChildAt(i);
				Invalidate_Inner(vChild);
			}
		}
	}
	
	public void Invalidate()
	{
		Invalidate_Inner(m_Outer);
	}

	/**
	 * The canvas is published only for the length of DoDraw, so GetCanvas returns null outside a
	 * draw pass.
	 */
	public void OnDraw(Canvas canvas)
	{
		m_Canvas = canvas;
		DoDraw(m_pIWidget);
		m_Canvas = null;
	}
	
	/**
	 * 7200 bytes give room for 1800 ints. ProcessMotionEvent writes at most 1116: 10 header ints,
	 * 5 pointer ids, the sample count, and 100 samples of 11 ints each.
	 */
	private static final ByteBuffer m_DirectBuffer = ByteBuffer.allocateDirect(7200);
	private static final IntBuffer m_IntView;
	
	static
	{
		// Native byte order lets native code read the ints directly without swapping.
		m_DirectBuffer.order(ByteOrder.nativeOrder());
		m_IntView = m_DirectBuffer.asIntBuffer();
	}
	
	public int GetFontSize()
	{
		return m_nFontSize;
	}
	
	public String GetFontName()
	{
		return m_strFontName;
	}
	
	public boolean GetFontBold()
	{
		return m_bFontBold;
	}
	
	public void SetFont(String strFontName, int nFontSize, boolean bFontBold)
	{
		m_strFontName = strFontName;
		m_nFontSize = nFontSize;
		m_bFontBold = bFontBold;
	}
	
	public void SetWantDetailedMouseMoves(boolean bWantDetailedMM)
	{
		m_bSplitMoveEvents = bWantDetailedMM;
	}
	
	/**
	 * X goes in the high 32 bits and Y in the low 32. Masking Y keeps a negative Y from filling
	 * the high half with sign bits.
	 */
	public long GetOnScreenLocation()
	{
		int nCoords[] = new int[2];
		m_Outer.getLocationOnScreen(nCoords);
		return (((long)nCoords[0]) << 32) | (((long)nCoords[1]) & 0xffffffffl);
	}
	
	/**
	 * Packed like the location: width in the high half and height in the low half.
	 */
	public long GetOnScreenSize()
	{
		return ((((long)m_Outer.getWidth()) << 32) | (((long)m_Outer.getHeight()) & 0x00000000ffffffffl));
	}
	
	/**
	 * Reads the drawable state instead of hasFocus, so the answer follows the focused state the
	 * view currently shows.
	 */
	public boolean IsFocus()
	{
		int[] nStates = m_Outer.getDrawableState();
		for (final int nState : nStates)
			if (nState == android.R.attr.state_focused) return true;
		return false;
	}
	
	/**
	 * True only when a different view that is a text editor holds focus and the input method is
	 * serving it. No focus, or focus on this view, gives false.
	 */
	public boolean CheckForFocusDefer()
	{
		// Does another view have focus?
		View CurrentFocus = m_objOwner.GetMainActivity().getCurrentFocus();
		if ((CurrentFocus == null) || (CurrentFocus == m_Outer))
			return false;
		
		// Is the focus an textedit?
		if (!CurrentFocus.onCheckIsTextEditor()) return false;

		// is the input manager active on this?
		InputMethodManager imm = (InputMethodManager) m_objOwner.GetMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.isActive(CurrentFocus);
	}
	
	/**
	 * SHOW_FORCED keeps the keyboard up until it is hidden explicitly, not only until focus moves.
	 */
	public void ShowKB()
	{
		final InputMethodManager imm = (InputMethodManager) m_objOwner.GetContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(m_Outer, InputMethodManager.SHOW_FORCED);
		Log.d("wb", "ShowKB " + m_Outer.getWindowToken());
	}
	
	public void HideKB()
	{
		final InputMethodManager imm = (InputMethodManager) m_objOwner.GetContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_Outer.getWindowToken(), 0);
		Log.d("wb", "HideKB " + m_Outer.getWindowToken());
	}
	
	/**
	 * Stores settings only. They reach the IME the next time GetInputConnection runs, for example
	 * after ResetIMM.
	 */
	public void SetNeedKB(boolean bHideKB, boolean bShowKB, int nNumMode, int nPWMode, int nSuggMode, int nMultiline)
	{
		m_bHideKBOnLostFocus = bHideKB;
		m_bShowKBOnFocus = bShowKB;
		
		m_nNumMode = nNumMode;
		m_nPWMode = nPWMode;
		m_nSuggMode = nSuggMode;
		m_nMultilineMode = nMultiline;
	}

	public native void OnFocusIn(long pIWidget);
	public native void OnFocusOut(long pIWidget);
	public native void OnClose(long pIWidget);
	public native boolean OnKeyEvent(long pIWidget, boolean UpDown, int nKey, String Unicode, boolean bLShift, boolean bLCtrl, boolean bLAlt, boolean bLRepeat);
	public native void DoDraw(long pIWidget);
    public native long IMMGetSelection(long pIWidget);
    public native String IMMGetSelectionText(long pIWidget);
    public native String IMMGetTextBeforeCursor(long pIWidget, int n);
    public native String IMMGetTextAfterCursor(long pIWidget, int n);
    public native void IMMSetSelection(long pIWidget, int s, int e);
    public native int IMMCalcCodePointBeforePos(long pIWidget, int nPos, int n);
    public native int IMMCalcCodePointAfterPos(long pIWidget, int nPos, int n);
    public native int IMMGetCursorPos(long pIWidget);
    public native void IMMDeleteSurroundingText(long pIWidget, int nBefore, int nAfter);
    public native boolean IMMPerformContextAction(long pIWidget, int id);
    public native void IMMReplaceText(long pIWidget, String strText, int nDelBeforeCursor, int nDelAfterCursor, int nCursorPos);
    public native void IMMLog(long pIWidget, String szMsg);
    public native void IMMStartSelectionUpdates(long pIWidget, boolean bShouldStart);
    public native void IMMStopSelectionUpdates(long pIWidget);
    public native void OnClicked(long pIWidget);
    public native boolean OnScrollEvent(long pIWidget, long nEventTime, int nX, int nY, int nXLoc, int nYLoc, int nXOnScreen, int nYOnScreen, int nMetaState);
    
    native boolean OnMotionEvent(long pIWidget, ByteBuffer bb);
    
	public void SetToolTip(String ttip)
	{
		m_Outer.setTooltipText(ttip);
	}
	
	public void SetPointer(int nPointerID)
	{
		m_Outer.setPointerIcon(PointerIcon.getSystemIcon(m_Outer.getContext(), nPointerID));
	}
	
    /**
     * Clears the composing region and marks no connection open before restartInput, because
     * restarting makes the framework close the old connection and ask the view for a new one.
     */
    public void ResetIMM()
    {
		final InputMethodManager imm = (InputMethodManager) m_objOwner.GetContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	m_nCompRgnS = -1;
    	m_nCompRgnE = -1;
    	m_nBatch = -1;
		IMMLog("rst");
    	imm.restartInput(m_Outer);
    }
    
    /**
     * Passing -1 for both composing values tells the IME there is no composing region.
     */
    public void UpdateIMMSelection(int nSelS, int nSelE, boolean bClearCompRgn)
    {
		IMMLog("us," + nSelS + "," + nSelE + "," + bClearCompRgn);
    	if (bClearCompRgn)
    	{
        	m_nCompRgnS = -1;
        	m_nCompRgnE = -1;
    	}
    	
		final InputMethodManager imm = (InputMethodManager) m_objOwner.GetContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.updateSelection(m_Outer, nSelS, nSelE, m_nCompRgnS, m_nCompRgnE);
    }
    
	void IMMLog(String szMsg)
	{
		if (m_pIWidget != 0)
			IMMLog(m_pIWidget, szMsg);
	}
	
	/**
	 * NumMode 2 with password and suggestions off gives CLASS_NUMBER | NUMBER_FLAG_DECIMAL.
	 * NumMode 0 with both modes off gives CLASS_TEXT | NO_SUGGESTIONS. The multi-line flag is
	 * added whatever the class.
	 */
	public int GetInputFlags()
	{
		int nReturn = 0;
		
		if (m_nNumMode != 0)
			nReturn |= InputType.TYPE_CLASS_NUMBER;
		else
			nReturn |= InputType.TYPE_CLASS_TEXT;
		
		if (m_nNumMode >= 2)
			nReturn |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		
		if (m_nPWMode != 0)
		{
			if (m_nNumMode != 0)
				nReturn |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			else
				nReturn |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		else if ((m_nNumMode == 0) && (m_nSuggMode == 0))
			nReturn |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		
		if (m_nMultilineMode != 0)
			nReturn |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		
		return nReturn;
	}
    
	/**
	 * Resets composing state and opens batch tracking at depth 0. It fills outAttrs from the
	 * current modes and the native selection, then returns a connection whose methods all forward
	 * to native code through m_pIWidget.
	 */
	public InputConnection GetInputConnection(EditorInfo outAttrs)
	{
		m_nCompRgnS = -1;
		m_nCompRgnE = -1;
		m_nBatch = 0;
		
		outAttrs.inputType = GetInputFlags();
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
		                    | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		
		// NO_PERSONALIZED_LEARNING exists from API 26. It is set for passwords, numbers, or when
		// suggestions are off.
		if (Build.VERSION.SDK_INT >= 26)
			if (m_nPWMode != 0 || (m_nNumMode != 0) || (m_nSuggMode == 0))
				outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
		
		// Native code packs the selection end in the high 32 bits and the start in the low 32.
		long t = IMMGetSelection(m_pIWidget);
		outAttrs.initialSelEnd = (int)((t >> 32) & 0x00000000ffffffffl);
		outAttrs.initialSelStart = (int)(t & 0x00000000ffffffffl);

		// Selection updates start off here. endBatchEdit turns them on when the outermost batch
		// closes.
		IMMStartSelectionUpdates(m_pIWidget, false);
		IMMLog("gic," + outAttrs.initialSelStart + "," + outAttrs.initialSelEnd + "," + outAttrs.inputType);

		return new InputConnection()
		{
			@Override
			public int getCursorCapsMode(int reqModes)
			{
				// The caps mode flags share their values with the input type's caps flags.
				return GetInputFlags() & reqModes;
			}
			
		    @Override
		    public CharSequence getTextBeforeCursor(int n, int flags)
		    {
		    	if (m_pIWidget == 0)
		    	{
		    		IMMLog("gtbc," + n + "," + flags + ":n");
		    		return null;
		    	}
		    	
		    	String szReturn = IMMGetTextBeforeCursor(m_pIWidget, n);
		    	IMMLog("gtbc" + n + "," + flags + ":" + szReturn);
		    	return szReturn;
		    }

		    @Override
		    public CharSequence getTextAfterCursor(int n, int flags)
		    {
		    	if (m_pIWidget == 0)
		    	{
		    		IMMLog("gtac," + n + "," + flags + ":n");
		    		return null;
		    	}
		    	
		    	String szReturn = IMMGetTextAfterCursor(m_pIWidget, n);
		    	IMMLog("gtac" + n + "," + flags + ":" + szReturn);
		    	return szReturn;
		    }
		    
		    @Override
		    public boolean deleteSurroundingText(int nBefore, int nAfter) {
		    	IMMLog("dst," + nBefore + "," + nAfter);
		    	if (m_pIWidget == 0) return false;
		    	
		    	// Shifts the composing region to match the deletion. With the cursor at 10, 2
		    	// before and 1 after, the range is 8..11. A start of 9 inside it becomes 8, a
		    	// start of 12 past it becomes 9, and a start of 5 before it stays 5.
		    	int nCurPos = IMMGetCursorPos(m_pIWidget);
		    	int nFrom = nCurPos - nBefore;
		    	int nTo = nCurPos + nAfter;
		    	
		    	if (m_nCompRgnS >= nFrom)
		    		m_nCompRgnS = ((m_nCompRgnS < nTo)?(nFrom):(m_nCompRgnS - (nTo - nFrom)));
		    	if (m_nCompRgnE >= nFrom)
		    		m_nCompRgnE = ((m_nCompRgnE >= nTo)?(m_nCompRgnE - (nTo - nFrom)):(nFrom));
		    	
		    	IMMLog("dst+," + nBefore + "," + nAfter + "," + m_nCompRgnS + "," + m_nCompRgnE + "," + nCurPos);
		    	
		    	IMMDeleteSurroundingText(m_pIWidget, nBefore, nAfter);
		        
		        return true;
		    }
		    
		    @Override
		    public boolean deleteSurroundingTextInCodePoints(int nBefore, int nAfter)
		    {
		    	IMMLog("dstc," + nBefore + "," + nAfter);
		    	if (m_pIWidget == 0) return false;
		    	
		    	int nCurPos = IMMGetCursorPos(m_pIWidget);
		    	// Native code converts code point counts into character counts around the cursor,
		    	// and the result goes through the ordinary delete path so the region is adjusted
		    	// the same way.
		    	return deleteSurroundingText(IMMCalcCodePointBeforePos(m_pIWidget, nCurPos, nBefore), IMMCalcCodePointAfterPos(m_pIWidget, nCurPos, nAfter));
		    }

		    @Override
		    public boolean setComposingRegion(int start, int end) {
		    	// Only records the region. Native text is not touched until the next
		    	// setComposingText.
		    	m_nCompRgnS = start;
		    	m_nCompRgnE = end;
		    	IMMLog("scr," + m_nCompRgnS + "," + m_nCompRgnE);
		        return true;
		    }
		    
		    @Override
		    public boolean setComposingText(CharSequence text, int newCursorPosition)
		    {
		    	IMMLog("sct," + newCursorPosition + ",>" + text + "<");
		    	if (m_pIWidget == 0) return false;
		    	// With a region, the new text replaces it and the region is resized to the text.
		    	// Region 4..7 with "ab" becomes 4..6. An end below the start is raised to the
		    	// start first.
		    	if (m_nCompRgnS >= 0)
		    	{
		    		if (m_nCompRgnE < m_nCompRgnS)
		    			m_nCompRgnE = m_nCompRgnS;
		    		
		    		IMMLog("sct+," + m_nCompRgnS + "," + m_nCompRgnE + "," + newCursorPosition);
			    	IMMReplaceText(m_pIWidget, text.toString(), m_nCompRgnS, m_nCompRgnE, newCursorPosition);
			    	m_nCompRgnE = m_nCompRgnS + text.length();
		    	}
		    	else
		    	{
		    		// With no region, the low half is taken as the start and the high half as the
		    		// end, clamped so that 0 ≤ start ≤ end. A packed high 7 and low 3 replaces
		    		// 3..7 and leaves the region at 3..3+length.
		    		long sel = IMMGetSelection(m_pIWidget);
		    		int nSelS = (int)((sel >> 32) & 0x00000000ffffffffl);
		    		int nSelE = (int)(sel & 0x00000000ffffffffl);
		    		if (nSelE < 0)
		    			nSelE = 0;
		    		if (nSelS < nSelE)
		    			nSelS = nSelE;
		    		
		    		IMMLog("sct++," + nSelE + "," + nSelS + "," + newCursorPosition);
			    	IMMReplaceText(m_pIWidget, text.toString(), nSelE, nSelS, newCursorPosition);
			    	m_nCompRgnS = nSelE;
			    	m_nCompRgnE = nSelE + text.length();
		    	}
		        return true;
		    }

		    @Override
		    public boolean commitText(CharSequence text, int newCursorPosition) {
		    	IMMLog("ct," + newCursorPosition + ",>" + text + "<");
		    	
		    	// Commits by composing and then dropping the region, so the text lands where
		    	// composing text would and stays.
		    	setComposingText(text, newCursorPosition);
		    	m_nCompRgnS = -1;
		    	m_nCompRgnE = m_nCompRgnS;
		        return true;
		    }

		    @Override
		    public boolean finishComposingText() {
		    	IMMLog("fct," + m_nCompRgnS + "," + m_nCompRgnE);
		    	m_nCompRgnS = -1;
		    	m_nCompRgnE = m_nCompRgnS;
		        return true;
		    }
		    
		    @Override
		    public boolean performEditorAction(int editorAction) {
		    	IMMLog("pea," + editorAction);
		    	// Returns true without a widget, so the IME gets no error. Otherwise Enter down
		    	// and up are synthesised and sent through the normal key path.
		    	if (m_pIWidget == 0) return true;
				long ev = SystemClock.uptimeMillis();
		    	sendKeyEvent(new KeyEvent(ev, ev, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0, -1, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE | KeyEvent.FLAG_EDITOR_ACTION));
		    	sendKeyEvent(new KeyEvent(ev, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, -1, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE | KeyEvent.FLAG_EDITOR_ACTION));
		        return true;
		    }

		    @Override
		    public boolean sendKeyEvent(KeyEvent event) {
		    	IMMLog("ske");
		    	return HandleKeyEvent(event);
		    }

		    @Override
		    public boolean setSelection(int start, int end) {
		    	// Returns false once the widget is gone so the IME knows the call was not applied.
		    	IMMLog("ss," + start + "," + end);
		    	if (m_pIWidget == 0) return false;
		    	IMMSetSelection(m_pIWidget, start, end);
		        return true;
		    }
		    
		    @Override
		    public CharSequence getSelectedText(int flags) {
		    	if (m_pIWidget == 0) return null;
		    	String sel = IMMGetSelectionText(m_pIWidget);
		    	IMMLog("gst," + flags + ",>" + sel + "<");
		        return sel;
		    }

		    @Override
		    public void closeConnection() {
		    	IMMLog("cc");
		    	m_nCompRgnS = -1;
		    	m_nCompRgnE = -1;
		    	m_nBatch = -1;
		    	if (m_pIWidget != 0)
		    		IMMStopSelectionUpdates(m_pIWidget);
		    }

			// Depth -1 means closed. Going from 0 to 1 pauses native selection updates so that
			// nested edits are not reported piecemeal.
			@Override
			public boolean beginBatchEdit()
			{
				IMMLog("bbe," + m_nBatch);
				if (m_nBatch < 0)
					return false;
				
				if (m_nBatch == 0 && m_pIWidget != 0)
					IMMStopSelectionUpdates(m_pIWidget);
				
				m_nBatch++;
				return true;
			}

			// Returns true while batches stay open. Closing the outermost batch resumes selection
			// updates and returns false, as the interface requires.
			@Override
			public boolean endBatchEdit()
			{
				IMMLog("ebe," + m_nBatch);
				if (m_nBatch <= 0)
					return false;
				
				m_nBatch--;
				if (m_nBatch > 0)
					return true;

				if (m_pIWidget != 0)
					IMMStartSelectionUpdates(m_pIWidget, true);
				return false;
			}

			@Override
			public boolean commitCompletion(CompletionInfo text) {
				return true;
			}

			@Override
			public boolean performContextMenuAction(int id)
			{
				// Map the menu id to the native widget's action code
				int nAction = 0;
				// 101 to 106 are the native action codes for select all, cut, copy, paste, undo
				// and redo. Other ids are refused before the handle is checked.
				if (id == android.R.id.selectAll)
					nAction = 101;
				else if (id == android.R.id.cut)
					nAction = 102;
				else if (id == android.R.id.copy)
					nAction = 103;
				else if (id == android.R.id.paste)
					nAction = 104;
				else if (id == android.R.id.undo)
					nAction = 105;
				else if (id == android.R.id.redo)
					nAction = 106;
				else
					return false;
				
				if (m_pIWidget == 0) return false;
				return IMMPerformContextAction(m_pIWidget, nAction);
			}

			@Override
			public boolean clearMetaKeyStates(int states) {
				return true;
			}

			@Override
			public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
				return false;
			}

			@Override
			public boolean commitCorrection(CorrectionInfo correctionInfo) {
				IMMLog("ctc," + correctionInfo.toString());
				return false;
			}

			@Override
			public Handler getHandler()
			{
				// Null means the IME calls this connection on the view's own thread.
				return null;
			}

			@Override
			public boolean performPrivateCommand(String action, Bundle data)
			{
				return true;
			}

			@Override
			public boolean reportFullscreenMode(boolean enabled) {
				return true;
			}
			
			// Returning null gives the IME no extracted text, which matches the NO_EXTRACT_UI
			// option set above.
			@Override
			public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
				IMMLog("get," + flags + "," + request.toString());
				return null;
			}
			
			@Override
			public boolean requestCursorUpdates(int flags) {
				IMMLog("rcu," + flags);
				return false;
			}
		};
	}

	/**
	 * Scroll goes through its own native call. Every other action is serialised into the shared
	 * buffer and always reported as handled.
	 */
	boolean ProcessMotionEvent(MotionEvent event)
	{
		int nAction = event.getActionMasked();
		
		// Axis values are scaled by 1000 to keep three decimals as ints, so a vertical scroll of
		// 0.5 arrives as 500.
		if (nAction == MotionEvent.ACTION_SCROLL)
			return OnScrollEvent(m_pIWidget, event.getEventTime(),
					(int)(event.getAxisValue(MotionEvent.AXIS_HSCROLL) * 1000.0f),
					(int)(event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 1000.0f),
					(int)event.getX(), (int)event.getY(), (int)event.getRawX(), (int)event.getRawY(), event.getMetaState()); 
		else
		{
			int nSource = event.getSource();
			// On a mouse down, bits are added to the source when the device has no vertical scroll
			// axis, or when the tool under the action pointer is not a mouse.
			if (nAction == MotionEvent.ACTION_DOWN)
				if (nSource == InputDevice.SOURCE_MOUSE)
				{
					InputDevice id = event.getDevice();
					if (id != null)
					{
						if (id.getMotionRange(MotionEvent.AXIS_VSCROLL) == null)
							nSource |= 0x00000001;
						if (event.getToolType(event.getActionIndex()) != MotionEvent.TOOL_TYPE_MOUSE)
							nSource |= 0x00000005;
					}
				}

			((Buffer) m_IntView).clear();
			
			// Event times are cast to int, so only their low 32 bits of uptime milliseconds are
			// sent.
			m_IntView.put((int) event.getEventTime());
			m_IntView.put(event.getButtonState());
			m_IntView.put(event.getMetaState());
			m_IntView.put(nSource);
			m_IntView.put(event.getToolType(event.getActionIndex()));
			m_IntView.put(nAction);
			// Raw minus local coordinates give the view's screen offset, sent once instead of per
			// pointer.
			m_IntView.put(((int)event.getRawX()) - ((int)event.getX()));
			m_IntView.put(((int)event.getRawY()) - ((int)event.getY()));
			m_IntView.put(event.getActionIndex());

			// Only the first 5 pointers are sent. Later ids and coordinates are dropped.
			int nPointerInQueue = event.getPointerCount();
			if (nPointerInQueue > 5) nPointerInQueue = 5;
			m_IntView.put(nPointerInQueue);
			
			for (int i = 0; i < nPointerInQueue ; i++)
				m_IntView.put(event.getPointerId(i));

			// The sample count includes the current position. A move with 3 history samples and
			// splitting on sends 4, and the cap of 100 keeps the buffer within its size.
			int nHistSizeFlat = 1;
			if ((nAction == MotionEvent.ACTION_MOVE) && m_bSplitMoveEvents)
				nHistSizeFlat += event.getHistorySize();
			
			if (nHistSizeFlat > 100)
				nHistSizeFlat = 100;

			m_IntView.put(nHistSizeFlat);

			// Combine "history" pointers with current...
			for (int h = 0; h < (nHistSizeFlat - 1); h++)
			{
				// Each history sample is its time followed by x and y for each sent pointer,
				// oldest first.
				m_IntView.put((int)event.getHistoricalEventTime(h));
				for (int i = 0; i < nPointerInQueue; i++)
				{
					m_IntView.put((int)event.getHistoricalX(i, h));
					m_IntView.put((int)event.getHistoricalY(i, h));
				}
			}

			// Put current event last...
			m_IntView.put((int) event.getEventTime());
			// The current sample has the same shape as a history sample, so native code can read
			// all samples with one loop.
			for (int i = 0; i < nPointerInQueue; i++)
			{
				m_IntView.put((int) event.getX(i));
				m_IntView.put((int) event.getY(i));
			}

			// The buffer is static and shared, so its contents hold only until the next motion
			// event from any instance.
			OnMotionEvent(m_pIWidget, m_DirectBuffer);

			return true;			
		}
	}
	
	/**
	 * Does nothing when the clipboard service is unavailable.
	 */
	public static void TextToClipboard(Context c, String szClipboardText)
	{
	    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)c.getSystemService(Context.CLIPBOARD_SERVICE);
	    if (clipboard == null) return;
	    
		android.content.ClipData clip = android.content.ClipData.newPlainText("text", szClipboardText);
		clipboard.setPrimaryClip(clip);
	}
	
	/**
	 * Returns an empty string when there is no clipboard, no clip or no first item. coerceToText
	 * also turns URI and intent items into text.
	 */
	public static String TextFromClipboard(Context c)
	{
		String strRet = "";
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager)c.getSystemService(Context.CLIPBOARD_SERVICE);
	    if (clipboard == null) return strRet;

	    ClipData clip = clipboard.getPrimaryClip();
	    if (clip == null) return strRet;
	    
	    ClipData.Item item = clip.getItemAt(0);
	    if (item == null) return strRet;
	    
	    strRet = item.coerceToText(c).toString();
		return strRet;
	}
}
