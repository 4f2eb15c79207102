/*
 * Caches up to eight typefaces keyed by family name and bold flag. A lookup scans every slot; a
 * miss creates the typeface and writes it into the next slot in turn.
 */
package com.torleno.torleno;

import android.graphics.Typeface;

class ShallowFontCache
{
    Font[] m_vFonts = new Font[8];
    int m_nNextIns = 0;

    class Font
    {
        String m_strN;
        boolean m_bBold;
        Typeface m_tf;
    }

    // Small round-robin cache of recently used typefaces; the oldest slot is overwritten on a miss.
    Typeface getTypeface(String strN, boolean bBold)
    {
        for (int i = 0; i < 8; i++)
        {
            Font f = m_vFonts[i];
            if (f != null && f.m_bBold == bBold && strN.equals(f.m_strN))
                return f.m_tf;
        }
        Typeface tf = Typeface.create(strN, bBold ? Typeface.BOLD : Typeface.NORMAL);
        if (m_vFonts[m_nNextIns] == null)
            m_vFonts[m_nNextIns] = new Font();
        Font f = m_vFonts[m_nNextIns];
        f.m_strN = strN;
        f.m_bBold = bBold;
        f.m_tf = tf;
        // The index wraps from 7 back to 0, so the ninth distinct font overwrites the first one
        // stored.
        m_nNextIns = (m_nNextIns + 1) % 8;
        return tf;
    }
}
