/*
 * Tests Utility's share and clipboard calls, which take text as UTF-16BE byte arrays and decode it
 * before use. An empty body starts no share. Otherwise a chooser is started that wraps an
 * ACTION_SEND text intent with the subject and body.
 */
package com.brarotra.platform;

import static org.junit.Assert.*;

import android.content.*;

import com.brarotra.GameTestBase;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UtilityTest extends GameTestBase {
    private static byte[] utf16(String text) {
        // Big-endian UTF-16 with no byte-order mark.
        return text.getBytes(StandardCharsets.UTF_16BE);
    }

    @Test
    public void shareContentOffersTheTextToShareTargets() {
        // The body is empty, so no chooser may be started.
        Utility.shareContent(utf16("Title"), new byte[0]);
        received();
        assertNull(shadow.getNextStartedActivity());
        Utility.shareContent(utf16("Title"), utf16("Play with me"));
        received();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clipboardHoldsTheDecodedText() {
        // The clipboard must hold the decoded string, not the raw bytes.
        Utility.setClipboardContent(utf16("code 42"));
        received();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
