/*
 * Presents a range of a source string as a CharSequence without copying it. correct() can also cut
 * out the run of spaces just before a final ellipsis, so "ab  …" reads as "ab…". set() chooses the
 * range and clears any hole, so correct() has to be called after set() for the hole to apply. The
 * hole is kept as source indices [m_nHoleStart, m_nHoleEnd). length, charAt, subSequence and
 * toString all skip over it, shifting any index at or past its start by its width.
 */
package com.torleno.torleno;

/**
 * Provides a substring view of an existing (and usually much longer) string, optionally hiding the spaces in front of a trailing ellipsis.
 */
class EllipsisCorrectingStringWindow implements CharSequence {
    /**
     * Source string; every index field below is an absolute index into it, not an offset into the
     * window.
     */
    String m_strSrc;
    int m_nStart=0;
    int m_nEnd=0;
    /**
     * Hole bounds in source indices; equal values mean there is no hole.
     */
    int m_nHoleStart=0;
    int m_nHoleEnd=0;

    public void set(String str) {
        set(str,0,str.length());
    }

    public void set(String str, int nStart, int nEnd) {
        m_strSrc = str;
        m_nStart = nStart;
        m_nEnd = nEnd;
        m_nHoleStart = 0;
        m_nHoleEnd = 0;
    }

    public void correct() {
        m_nHoleStart = 0;
        m_nHoleEnd = 0;
        // Both the ellipsis and at least one space are needed, so shorter windows keep no hole.
        if (length()< 2)
            return;

        if (m_strSrc.charAt(m_nEnd -1)== '\u2026' && m_strSrc.charAt(m_nEnd -2)== ' ') {
            // Worked example: for "ab  …" over 0..5 the hole first becomes [4,4). The decrement
            // and loop then widen it to [2,4), giving length 3 and the text "ab…". The loop stops
            // at m_nStart, so spaces before the window are never hidden.
            m_nHoleStart = m_nHoleEnd = m_nEnd -1;
            --m_nHoleStart;
            while (m_nHoleStart > m_nStart && m_strSrc.charAt(m_nHoleStart -1)== ' ')
                --m_nHoleStart;
        }
    }

    public EllipsisCorrectingStringWindow() { }

    @Override
    public int length() {
        return m_nEnd-m_nStart-(m_nHoleEnd-m_nHoleStart);
    }

    @Override
    public char charAt(int index) {
        index += m_nStart;
        if (m_nHoleStart < m_nHoleEnd)
            if (index >= m_nHoleStart)
                index += m_nHoleEnd-m_nHoleStart;
        return m_strSrc.charAt(index);
    }

    @Override
    public CharSequence subSequence(int nStart, int nEnd) {
        EllipsisCorrectingStringWindow obj = new EllipsisCorrectingStringWindow();
        obj.m_strSrc = m_strSrc;
        obj.m_nStart = nStart+ m_nStart;
        obj.m_nEnd = nEnd+ m_nStart;
        // Indices at or past the hole start jump over its width, as in charAt.
        if (m_nHoleStart < m_nHoleEnd) {
            if (obj.m_nStart >= m_nHoleStart)
                obj.m_nStart += m_nHoleEnd-m_nHoleStart;
            if (obj.m_nEnd >= m_nHoleStart)
                obj.m_nEnd += m_nHoleEnd-m_nHoleStart;
        }
        obj.m_nHoleStart = m_nHoleStart;
        obj.m_nHoleEnd = m_nHoleEnd;
        // Clamping the inherited hole into the new range leaves an empty hole when the slice does
        // not reach it.
        if (obj.m_nHoleStart < obj.m_nStart)
            obj.m_nHoleStart = obj.m_nStart;
        if (obj.m_nHoleStart > obj.m_nEnd)
            obj.m_nHoleStart = obj.m_nEnd;
        if (obj.m_nHoleEnd < obj.m_nStart)
            obj.m_nHoleEnd = obj.m_nStart;
        if (obj.m_nHoleEnd > obj.m_nEnd)
            obj.m_nHoleEnd = obj.m_nEnd;
        return obj;
    }

    @Override
    public String toString() {
        if (m_nHoleStart >= m_nHoleEnd) {
            // No hole case
            return m_strSrc.substring(m_nStart, m_nEnd);
        }

        if (m_nHoleEnd >= m_nEnd) {
            // Hole at end case
            return m_strSrc.substring(m_nStart, m_nHoleStart);
        }

        if (m_nHoleStart <= m_nStart) {
            // Hole at start case
            return m_strSrc.substring(m_nHoleEnd, m_nEnd);
        }

        // Hole in the middle case
        char[] a = new char[length()];
        // Copies through charAt so the hole in the middle is skipped.
        for (int i=0;i<a.length;i++)
            a[i] = charAt(i);
        return new String(a);
    }
}
