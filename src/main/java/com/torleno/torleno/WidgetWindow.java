/*
 * Hosts a native widget, identified by a long handle, inside a TwoDScrollView. The window is
 * either embedded directly or, when a popup parent view is given, shown in a PopupWindow whose
 * content is a MainLayout. Measuring, layout and background colour are delegated to native
 * methods, while drawing goes through WidgetBase and then the child views. Touch and generic
 * motion outside a popup are passed up the chain of enclosing popups, or close the popup. The
 * geometry getters cast the parent to TwoDScrollView, so they hold only while this window is still
 * attached to its scroll view, between construction and Destroy.
 */
package com.torleno.torleno;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class WidgetWindow extends ViewGroup
{
	MainLayout m_Layout;
  TwoDScrollView m_sv;
	WidgetBase m_Widget;
	WidgetContainer m_Cont;
  PopupWindow m_Popup;
  View m_objPopupParent;

  View GetOutermostPopupParent()
  {
    // A non-popup window returns itself. A popup whose parent is another WidgetWindow recurses
    // into it; any other parent view is returned as is. The result is the anchor view used by
    // showAtLocation.
    return m_Popup == null ? this : (m_objPopupParent instanceof WidgetWindow ? ((WidgetWindow)m_objPopupParent).GetOutermostPopupParent() : m_objPopupParent);
  }

  boolean IsPopup()
  {
  return m_Popup != null;
  }

  //
  // Allow controlling the popup's modalness
  //
  public void setTouchModal(boolean modal)
  {
    if (m_Popup != null)
      m_Popup.setTouchModal(modal);
  }

  public WidgetWindow(WidgetContainer Cont, long pIWidget, View objPopupParent)
  {
    super(Cont.GetContext());
    setLayoutTransition(null);
    m_sv = new TwoDScrollView(Cont.GetContext());
    m_sv.setMeasureMode(1);
    // This window always becomes the scroll view's only added child, which is what makes the
    // TwoDScrollView casts on getParent below hold.
    m_sv.addView(this);
    m_objPopupParent = objPopupParent;
    // Only an embedded window hands the scroll view to WidgetBase; a popup passes null.
    m_Widget = new WidgetBase(this, pIWidget, Cont, m_objPopupParent == null ? m_sv : null);
    m_Widget.m_Paint = new TextPaint();
    m_Cont = new WidgetContainer(this, pIWidget, Cont);
    if (m_objPopupParent != null)
    {
      m_Popup = new PopupWindow(Cont.GetContext());
      m_Layout = new MainLayout(Cont.GetMainActivity());
      m_Popup.setContentView(m_Layout);
      m_Layout.addView(m_sv);
      m_Popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
      // Outside touches are still delivered to this popup, so the touch interceptor below sees
      // presses that land beyond its bounds.
      m_Popup.setOutsideTouchable(true);
      m_Popup.setFocusable(true);
      m_Popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      m_Popup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
        public void onDismiss()
        {
          // Dismissal by the popup itself is reported to the widget. Destroy clears this listener
          // before dismissing, so an explicit Destroy does not report it.
          m_Widget.OnOuterClose();
        }
        });
      m_Popup.setTouchInterceptor(new OnTouchListener()
        {
        public boolean onTouch(View v, MotionEvent ev)
          {
          return ProcessInterceptedMotionEvent(v, ev, false);
          }
        });
      // Generic motion (mouse, wheel) outside this popup takes the same path.
      m_Layout.setOnGenericMotionListener(new OnGenericMotionListener()
        {
        public boolean onGenericMotion(View v, MotionEvent ev)
          {
          return ProcessInterceptedMotionEvent(v, ev, true);
          }
        });
    }
  }

  //
  // Forwards events outside this popup to an enclosing popup that contains them,
  // or closes the popup when a press lands outside all of them.
  //
  boolean ProcessInterceptedMotionEvent(View v, MotionEvent ev, boolean bGeneric)
  {
  float x = ev.getX();
  float y = ev.getY();
  // Events inside this window's bounds return false and take normal dispatch; only events outside
  // it are handled here.
  if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())
    {
    int location[] = new int[2];
    v.getLocationOnScreen(location);
    Log.d("press", x + " " + location[0] + " " + (x + location[0]) + " " + y + " " + location[1] + " " + (y + location[1]) + "   " + this + " onTouch: " + ev);
    // Converts to screen coordinates by adding v's screen origin, e.g. x = -10 with v at screen x
    // 100 gives 90.
    x += location[0];
    y += location[1];
    WidgetWindow wwParent = this;
    // The assignment inside the condition advances wwParent one level per pass. The loop stops at
    // the first ancestor that is not a popup WidgetWindow.
    while (wwParent.m_objPopupParent != null && wwParent.m_objPopupParent instanceof WidgetWindow && (wwParent = ((WidgetWindow)wwParent.m_objPopupParent)).IsPopup())
      {
      int locationParent[] = new int[2];
      wwParent.getLocationOnScreen(locationParent);

      Log.d("press", "     " + x + " " + locationParent[0] + " " + (x - locationParent[0]) + " " + y + " " + locationParent[1] + " " + (y - locationParent[1]));

      // The screen point is made relative to the enclosing popup, e.g. 90 - 50 = 40. It is
      // forwarded only if that falls within the popup's width and height.
      float px = x - locationParent[0];
      float py = y - locationParent[1];
      if (px >= 0 && px < wwParent.getWidth() && py >= 0 && py < wwParent.getHeight())
        {
        // When we get here, the event is inside another popup's window.
        // We need to forward the event to that other popup.
        ev.setLocation(px, py);

        if (bGeneric)
          wwParent.dispatchGenericMotionEvent(ev);
        else
          wwParent.dispatchTouchEvent(ev);

        return true;
        }
      }
    // Only ACTION_DOWN closes the popup. Other outside events, including every generic motion
    // event, are consumed with no effect.
    if (ev.getAction() == MotionEvent.ACTION_DOWN)
      {
      //
      // A press outside of all enclosing popups closes this one.
      //
      m_Widget.OnOuterClose();
      }
    return true;
    }
  return false;
  }


  public int[] GetInsets()
  {
  // Popups report zero insets; embedded windows use the activity's insets.
  if (m_Popup != null)
    return new int[]{0, 0, 0, 0};
  return m_Cont.GetMainActivity().m_anInsets;
  }

  public void UpdateSBIcons(boolean bLightIcons)
  {
  m_Cont.GetMainActivity().UpdateSBIcons(bLightIcons);
  }

  public void Destroy()
  {
  // The listeners are cleared before the dismiss call so OnOuterClose is not fired a second time.
  // The views are detached from their parents before the popup is dismissed.
  m_Widget.Destroy();
  if (m_Popup != null)
    {
    m_Popup.setOnDismissListener(null);
    m_Popup.setTouchInterceptor(null);
    m_Popup.getContentView().setOnGenericMotionListener(null);
    }
  ((ViewGroup)getParent()).removeView(this);
  if (m_sv != null)
    ((ViewGroup)m_sv.getParent()).removeView(m_sv);
  if (m_Popup != null)
    m_Popup.dismiss();
  m_Popup = null;
  m_Layout = null;
  m_sv = null;
  }

  int GetWindowScrollX()
  {
  // These getters describe the scroll view's viewport, not the size of the scrolled content.
  return ((TwoDScrollView)getParent()).getScrollX();
  }

  int GetWindowScrollY()
  {
  return ((TwoDScrollView)getParent()).getScrollY();
  }

  int GetWindowW()
  {
  return ((TwoDScrollView)getParent()).getWidth();
  }

  int GetWindowH()
  {
  return ((TwoDScrollView)getParent()).getHeight();
  }

  int GetWindowX()
  {
  int location[] = new int[2];
  ((TwoDScrollView)getParent()).getLocationOnScreen(location);
  return location[0];
  }

  int GetWindowY()
  {
  int location[] = new int[2];
  ((TwoDScrollView)getParent()).getLocationOnScreen(location);
  return location[1];
  }

  int GetOuterWindowW()
  {
  // The outer size is taken from the root view above the scroll view. For a popup that root
  // belongs to the popup, and for an embedded window it belongs to the activity window.
  return ((View)((TwoDScrollView)getParent()).getParent()).getRootView().getWidth();
  }

  int GetOuterWindowH()
  {
  return ((View)((TwoDScrollView)getParent()).getParent()).getRootView().getHeight();
  }

  int GetOuterWindowX()
  {
  int location[] = new int[2];
  ((View)((TwoDScrollView)getParent()).getParent()).getRootView().getLocationOnScreen(location);
  return location[0];
  }

  int GetOuterWindowY()
  {
  int location[] = new int[2];
  ((View)((TwoDScrollView)getParent()).getParent()).getRootView().getLocationOnScreen(location);
  return location[1];
  }

  public void SetVEdgeFade(int h)
  {
  ((TwoDScrollView)getParent()).SetVEdgeFade(h);
  }

  public native int OnGetBGColor(long widget);

  @Override
  public int getSolidColor()
  {
  // Tells the framework that the window is opaque in the native background colour, which Android
  // uses when drawing fading edges.
  return OnGetBGColor(GetWidgetBase().GetIWidget());
  }

  void Popup(int x, int y, int w, int h, boolean bEmulateCursors)
  {
  int location[] = new int[2];
  ((View)getParent()).getLocationOnScreen(location);
  // A width or height of zero or less keeps the popup's current size.
  if (w > 0)
    m_Popup.setWidth(w);
  if (h > 0)
    m_Popup.setHeight(h);
  // Every nested popup is anchored at the same outermost non-popup view. x and y are offsets from
  // its window's top-left corner.
  m_Popup.showAtLocation(GetOutermostPopupParent(), Gravity.TOP | Gravity.LEFT, x, y);
  // Sends one synthetic DPAD_DOWN press to the layout, as if the down key had been pressed once
  // after the popup opened.
  if (bEmulateCursors)
    m_Layout.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
  }

  public void EnsureChildRectVisible(View vChild, int x, int y, int w, int h, boolean bImmediate)
  {
  m_sv.EnsureChildRectVisible(vChild, x, y, w, h, bImmediate);
  }

  public void EnsureChildVisible(View vChild, boolean bImmediate)
  {
  m_sv.EnsureChildVisible(vChild, bImmediate);
  }

  int GetClickSerial()
  {
  return m_sv.GetClickSerial();
  }

  long ScrollContent(int sx, int sy)
  {
  return m_sv.ScrollContent(sx, sy);
  }

  long GetScrollContentMax(int sx, int sy)
  {
  return m_sv.GetScrollContentMax(sx, sy);
  }

  int IsButtonDown()
  {
  return m_sv.IsButtonDown() ? 1 : 0;
  }

  WidgetContainer GetContainer()
  {
  return m_Cont;
  }

  public WidgetBase GetWidgetBase()
  {
  return m_Widget;
  }

  public native long DoMeasureProc(long widget, int rw, int rh);

  protected void onMeasure(int w, int h)
  {
  // Native returns a packed size with the width in the low 32 bits and the height in the high 32
  // bits. For example, 0x0000001E00000064 gives width 100 and height 30. Popups always request
  // 20x20 whatever the measure spec says.
  if (m_Popup != null)
    {
    // Popups are measured with a fixed small requested size.
    long sz = DoMeasureProc(GetWidgetBase().GetIWidget(), 20, 20);
    setMeasuredDimension((int)sz, (int)(sz >> 32));
    }
  else
    {
    // Only the spec sizes are passed on; the spec modes are dropped.
    long sz = DoMeasureProc(GetWidgetBase().GetIWidget(), MeasureSpec.getSize(w), MeasureSpec.getSize(h));
    setMeasuredDimension((int)sz, (int)(sz >> 32));
    }
  }

  public native void DoAllocProc(long widget, int x, int y, int r, int b);

  protected void onLayout(boolean bChanged, int x, int y, int r, int b)
  {
  // The bounds in parent coordinates go to native code, which lays out the content.
  DoAllocProc(GetWidgetBase().GetIWidget(), x, y, r, b);
  }

  protected void dispatchDraw(Canvas canvas)
  {
  // The widget's own content is drawn first, and the child views are drawn over it.
  m_Widget.OnDraw(canvas);
  super.dispatchDraw(canvas);
  }

  void BlockDrag(boolean bBlock)
  {
  m_sv.BlockDrag(bBlock);
  }

  void Activate()
  {
  // The scroll view is the node that sits in the parent, so it is the one brought to front. Once
  // Destroy has nulled m_sv, the window brings itself to front instead.
  if (m_sv != null)
    {
    m_sv.bringToFront();
    m_sv.invalidate();
    }
  else
    {
    bringToFront();
    invalidate();
    }
  }

  public long GetMetrics()
	{
	// get height and width of characters matched with text we use in this font
	TextPaint tp = m_Widget.GetPaint();
	// This reconfigures the widget's shared paint, which keeps the font afterwards. The point size
	// is scaled by scaledDensity, so 10 at a density of 2.0 gives 20 px.
	tp.setStyle(Paint.Style.FILL);
	Typeface type = Typeface.create(m_Widget.GetFontName(), m_Widget.GetFontBold() ? Typeface.BOLD : Typeface.NORMAL);
	tp.setTypeface(type);
	tp.setTextSize(m_Widget.GetFontSize() * getResources().getDisplayMetrics().scaledDensity);
	
	// The width is the rounded advance of the 62 letters and digits measured together.
	long l = Math.round(tp.measureText("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"));

	Paint.FontMetrics fm = m_Widget.GetPaint().getFontMetrics();
	
	// The line height, bottom minus top, goes into the high 32 bits, and the width stays in the
	// low 32 bits.
	l |= ((long)Math.round(fm.bottom - fm.top)) << 32;
		
	return l;
	}

  public long GetMetricsForFont(String sFontName, int nPointSize, boolean bBold)
  	{
  	// get height and width of characters matched with text we use in this font
  	TextPaint tp = m_Widget.GetPaint();
  	tp.setStyle(Paint.Style.FILL);
  	// This does the same as GetMetrics but for the given font. The shared paint is overwritten,
  	// while the widget's stored font settings are not changed.
  	Typeface type = Typeface.create(sFontName, bBold ? Typeface.BOLD : Typeface.NORMAL);
  	tp.setTypeface(type);
  	tp.setTextSize(nPointSize * getResources().getDisplayMetrics().scaledDensity);
  	
  	long l = Math.round(tp.measureText("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"));

  	Paint.FontMetrics fm = m_Widget.GetPaint().getFontMetrics();
  	
  	l |= ((long)Math.round(fm.bottom - fm.top)) << 32;
  		
  	return l;
  	}

  public void SetFont(String sFontName, int nPointSize, boolean bBold)
    {
    m_Widget.SetFont(sFontName, nPointSize, bBold);
    }
}
