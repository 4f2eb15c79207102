/*
 * Checks the rich view's InputConnection, the input flags, keyboard showing, and the edit and text
 * boxes against the text the core keeps. setUp starts MainActivity with window focus and picks
 * widgets by child index from the core's window: the rich view at 8, the scroll views holding the
 * edit box at 9 and the text box at 10, and index 3 used only to move focus away. Results are read
 * back through the connection, through WidgetBase fields such as m_nCompRgnS and m_nBatch, or
 * through the native log.
 */
package com.torleno.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 7 and 8: edit and text boxes, and the rich view's input connection against the core's text. */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest
{
    MainActivity m_Activity;
    WidgetWindow m_Window;
    WidgetRichView m_Rich;
    WidgetBase m_Base;

    @Before
    public void setUp()
    {
        m_Activity = NativeLog.start().windowFocusChanged(true).get();
        m_Window = NativeLog.window(m_Activity);
        m_Rich = (WidgetRichView)m_Window.getChildAt(8);
        m_Base = m_Rich.GetWidgetBase();
    }

    boolean KeyboardShown()
    {
        return shadowOf((InputMethodManager)m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    static String Text(InputConnection ic)
    {
        return ic.getTextBeforeCursor(1000, 0) + "|" + ic.getTextAfterCursor(1000, 0);
    }

    @Test
    public void composingAndCommitEditTheCoreText()
    {
        m_Base.SetNeedKB(true, true, 0, 0, 1, 0);
        EditorInfo ei = new EditorInfo();
        InputConnection ic = m_Rich.onCreateInputConnection(ei);
        int nLen = ic.getTextBeforeCursor(1000, 0).length();
        // A fresh connection puts the caret at the end of the current core text, with an empty
        // selection.
        assertEquals(nLen, ei.initialSelStart);
        assertEquals(nLen, ei.initialSelEnd);
        assertEquals(InputType.TYPE_CLASS_TEXT, ei.inputType);

        assertTrue(ic.performContextMenuAction(android.R.id.selectAll));
        assertEquals(nLen, ic.getSelectedText(0).length());
        // Committing over the full selection replaces all core text, so the checks that follow
        // start from "hi".
        ic.commitText("hi", 1);
        assertEquals("hi|", Text(ic));
        ic.setComposingText("wo", 1);
        ic.setComposingText("wor", 1);
        // Each setComposingText replaces the previous composing span, so only "wor" remains when
        // composing ends.
        ic.finishComposingText();
        assertEquals("hiwor|", Text(ic));
        ic.setComposingRegion(3, 5);
        // The caret sits at 5 after "hiwor", so deleting 3 before it removes [2,5), which is
        // "wor".
        ic.deleteSurroundingText(3, 0);
        assertEquals("hi|", Text(ic));
        // the composing region [3,5) lay in the deleted [2,5): both ends move to its start
        assertEquals(2, m_Base.m_nCompRgnS);
        assertEquals(2, m_Base.m_nCompRgnE);
        ic.finishComposingText();
        ic.commitText("x\uD83D\uDE00", 1);
        // The emoji is a surrogate pair, so removing one code point takes two chars and leaves
        // "hix".
        assertTrue(ic.deleteSurroundingTextInCodePoints(1, 0));
        assertEquals("hix|", Text(ic));
        // A newCursorPosition of 0 leaves the caret before the inserted text.
        ic.commitText("yz", 0);
        assertEquals("hix|yz", Text(ic));
        // One char on each side of the caret is removed: x before it and y after it.
        ic.deleteSurroundingText(1, 1);
        assertEquals("hi|z", Text(ic));
    }

    @Test
    public void contextActionsBatchesAndEditorActionReachTheCore()
    {
        InputConnection ic = m_Rich.onCreateInputConnection(new EditorInfo());
        ic.performContextMenuAction(android.R.id.selectAll);
        ic.commitText("abc", 1);
        ic.setSelection(0, 2);
        assertEquals("ab", ic.getSelectedText(0));
        // Cutting "ab" from "abc" puts "ab" on the clipboard and leaves the caret at 0 before "c";
        // the paste then restores "ab|c".
        assertTrue(ic.performContextMenuAction(android.R.id.cut));
        assertEquals("ab", WidgetBase.TextFromClipboard(m_Activity));
        assertEquals("|c", Text(ic));
        assertTrue(ic.performContextMenuAction(android.R.id.paste));
        assertTrue(ic.performContextMenuAction(android.R.id.copy));
        assertEquals("ab|c", Text(ic));
        assertFalse(ic.performContextMenuAction(android.R.id.undo));
        assertFalse(ic.performContextMenuAction(android.R.id.startSelectingText));

        // selection updates pause for the outermost batch and resume when it ends
        assertTrue(ic.beginBatchEdit() && ic.beginBatchEdit());
        ShadowLog.clear();
        ic.commitText("d", 1);
        assertTrue(ic.endBatchEdit());
        assertFalse(NativeLog.has("IMMLog 10 us,"));
        assertFalse(ic.endBatchEdit());
        // The logged 3,3 is the caret after "abd", and it is sent only when the outer batch
        // closes.
        assertTrue(NativeLog.has("IMMLog 10 us,3,3,false"));

        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // The Done action reaches the core as a key down and then a key up with code 66,
        // KEYCODE_ENTER.
        assertTrue(NativeLog.has("OnKeyEvent 10 1 66") && NativeLog.has("OnKeyEvent 10 0 66"));
        ic.closeConnection();
        assertFalse(ic.beginBatchEdit());
        m_Rich.SetReadOnly(true);
        assertFalse(m_Rich.onCheckIsTextEditor());

        // a connection still held after the widget is destroyed reaches the core no more
        ic = m_Rich.onCreateInputConnection(new EditorInfo());
        ic.setSelection(1, 1);
        m_Base.Destroy();
        ic.setSelection(0, 3);
        assertEquals(null, ic.getSelectedText(0));
        assertFalse(ic.performContextMenuAction(android.R.id.selectAll));
        // Selections pack the end in the high 32 bits and the start in the low ones; the core
        // still holds the caret at 1 set before Destroy, as (1 << 32) | 1.
        assertEquals((1L << 32) | 1, m_Base.IMMGetSelection(10));
    }

    @Test
    public void inputFlagsFollowTheModes()
    {
        // SetNeedKB(false, false, 2, 1, 0, 1) yields a decimal number password on several lines
        // and turns off personalized learning; with 0, 1 in the middle it becomes a text password,
        // and all zeros give plain text without suggestions.
        m_Base.SetNeedKB(false, false, 2, 1, 0, 1);
        EditorInfo ei = new EditorInfo();
        m_Rich.onCreateInputConnection(ei);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                     | InputType.TYPE_TEXT_FLAG_MULTI_LINE, ei.inputType);
        assertTrue((ei.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0);
        m_Base.SetNeedKB(false, false, 0, 1, 0, 0);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, m_Base.GetInputFlags());
        m_Base.SetNeedKB(false, false, 0, 0, 0, 0);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, m_Base.GetInputFlags());
    }

    @Test
    public void focusShowsAndHidesTheKeyboardAndKeysTypeIntoTheRichView()
    {
        m_Base.SetNeedKB(true, true, 0, 0, 1, 0);
        m_Rich.requestFocus();
        assertTrue(KeyboardShown());
        InputConnection ic = m_Rich.onCreateInputConnection(new EditorInfo());
        String before = Text(ic);
        // Keys typed into the focused rich view edit the core text: q lands at the caret and DEL
        // removes it.
        m_Rich.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
        m_Rich.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q));
        assertEquals(before.replace("|", "q|"), Text(ic));
        m_Rich.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(before, Text(ic));
        m_Window.getChildAt(3).requestFocus();
        assertFalse(KeyboardShown());

        m_Base.SetNeedKB(false, false, 0, 0, 1, 0);
        m_Rich.requestFocus();
        assertFalse(KeyboardShown());
        m_Base.m_nBatch = 2;
        // ResetIMM sets the batch depth to -1, and a selection update with true as its third
        // argument clears the composing region.
        m_Base.ResetIMM();
        assertEquals(-1, m_Base.m_nBatch);
        m_Base.m_nCompRgnS = 4;
        m_Base.UpdateIMMSelection(1, 2, true);
        assertEquals(-1, m_Base.m_nCompRgnS);
    }

    @Test
    public void editBoxSizesThroughItsScrollViewAndEditsItsSelection()
    {
        WidgetEditBox eb = (WidgetEditBox)((ViewGroup)m_Window.getChildAt(9)).getChildAt(0);
        // The outer_ methods work on the enclosing scroll view, which reports the window as its
        // parent and gets the 152 measured width.
        assertSame(m_Window, eb.outer_getParent());
        assertEquals(152, eb.outer_getMeasuredWidth());
        eb.outer_setVisibility(View.GONE);
        assertEquals(View.GONE, eb.outer_getVisibility());
        // SetMaxChars(3) cuts later text to 3 chars, and 0 removes the limit for the file names
        // that follow.
        eb.SetMaxChars(3);
        eb.setText("abcdef");
        assertEquals("abc", eb.getTextInner());
        eb.SetMaxChars(0);
        // SelectFile is expected to select the name before the last extension: "movie" of
        // movie.mkv (5) and "x.tar" of x.tar.gz (5). a.verylongext, .hidden and name. are selected
        // whole, and each expected value is end << 32 with a start of 0.
        String[][] files = { { "movie.mkv", "5" }, { "a.verylongext", "13" }, { ".hidden", "7" }, { "name.", "5" }, { "x.tar.gz", "5" } };
        for (String[] f : files)
        {
            eb.setText(f[0]);
            eb.SelectFile();
            assertEquals(f[0], (Long.parseLong(f[1]) << 32), eb.GetSelection());
        }
        eb.setText("abcdef");
        eb.SetSelection(4, 1);
        // Selection 4,1 covers "bcd" whatever the order of its ends; the replacement leaves
        // "aXYef" with the caret after "XY" at 3.
        eb.ReplaceSelection("XY");
        assertEquals("aXYef", eb.getTextInner());
        assertEquals((3L << 32) | 3, eb.GetSelection());
        // -1, -1 puts the caret at the end of the text, which is 5 here.
        eb.SetSelection(-1, -1);
        assertEquals((5L << 32) | 5, eb.GetSelection());
        eb.SetEditable(0);
        assertFalse(eb.isEnabled());
        eb.SetPWMode();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, eb.getInputType());
        eb.SetFont("serif", 20, true);
        assertEquals(20 * eb.getResources().getDisplayMetrics().scaledDensity, eb.getTextSize(), 0.01);
        eb.Destroy();
        assertEquals(14, m_Window.getChildCount());
    }

    @Test
    public void textBoxSizesThroughItsScrollViewAndShowsTheKeyboardOnFocus()
    {
        WidgetTextBox tb = (WidgetTextBox)((ViewGroup)m_Window.getChildAt(10)).getChildAt(0);
        assertSame(m_Window, tb.outer_getParent());
        assertEquals(54, tb.outer_getMeasuredHeight());
        tb.SetMaxChars(4);
        tb.setText("line\nline");
        // The 4-char limit keeps "line" and drops the newline and the rest.
        assertEquals("line", tb.getTextInner());
        tb.SetFont("serif", 9, false);
        assertEquals(9 * tb.getResources().getDisplayMetrics().scaledDensity, tb.getTextSize(), 0.01);
        tb.requestFocus();
        assertTrue(KeyboardShown());
        m_Window.getChildAt(3).requestFocus();
        assertFalse(KeyboardShown());
        tb.Destroy();
        assertEquals(14, m_Window.getChildCount());
    }

    @Test
    public void replaceSelectionUnderMaxCharsPutsTheCaretAfterWhatWasKept()
    {
        WidgetEditBox eb = (WidgetEditBox)((ViewGroup)m_Window.getChildAt(9)).getChildAt(0);
        eb.SetMaxChars(10);
        eb.setText("trip");
        eb.SetSelection(4, 4);
        // Of the 13 inserted chars, only 6 fit after "trip" under the limit of 10, and the caret
        // goes to 10, after the kept part.
        eb.ReplaceSelection("-to-the-coast");
        assertEquals("trip-to-th", eb.getTextInner());
        assertEquals((10L << 32) | 10, eb.GetSelection());
    }
}
