/*
 * Pins how tokens are pulled from link URLs and install referrers.
 */
package com.welralor.link

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TokensTest {
    @Test
    fun linkTokenFromUrl() {
        // A /l/ in the query or fragment never counts, and only the segment right after the first
        // /l/ is taken.
        assertEquals("tok", linkTokenFromUrl("https://s.example/l/tok?x=/l/other#frag"))
        assertEquals("tok", linkTokenFromUrl("https://s.example/l/tok#a?b"))
        assertEquals("tok", linkTokenFromUrl("https://s.example/a/l/tok/x/l/other"))
        assertNull(linkTokenFromUrl("https://s.example/l//x"))
        assertNull(linkTokenFromUrl("https://s.example/x?l=/l/tok"))
        assertNull(linkTokenFromUrl(""))
    }

    @Test
    fun linkTokenFromReferrer() {
        assertEquals("tok", linkTokenFromReferrer("utm_source=x&zlink=tok&utm_medium=y"))
        // The pair may arrive percent-encoded as %3D or %3d, yet the value keeps its own escapes.
        assertEquals("ab%26c", linkTokenFromReferrer("zlink%3Dab%26c"))
        assertEquals("tok", linkTokenFromReferrer("zlink%3dtok"))
        assertNull(linkTokenFromReferrer("utm_source=x&xzlink=tok"))
        assertNull(linkTokenFromReferrer("zlink=&utm_source=x"))
        assertNull(linkTokenFromReferrer(null))
    }
}
