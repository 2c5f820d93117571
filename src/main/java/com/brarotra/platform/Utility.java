/*
 * Gives callers two text actions: sharing a subject and body through the system chooser, and
 * putting text on the clipboard. Both take UTF-16BE byte arrays, which convertBytesToString turns
 * into strings. Each public method turns away null or empty content on the calling thread, then
 * does its work in a Runnable posted to the UI thread of UnityPlayer.currentActivity.
 */
package com.brarotra.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;

public class Utility
{
    public static void shareContent(final byte[] titleBytes, final byte[] contentBytes)
    {
        // Only the content is checked, so a null or empty title reaches the intent as a null
        // subject.
        if (contentBytes == null || contentBytes.length <= 0)
        {
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = UnityPlayer.currentActivity;
                if (activity == null)
                {
                    return;
                }

                // Any exception from building or starting the chooser is caught and ignored, such
                // as the one thrown when app_name is missing, so the caller never learns the share
                // failed.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, convertBytesToString(titleBytes));
                    intent.putExtra(Intent.EXTRA_TEXT, convertBytesToString(contentBytes));
                    // The chooser's title is the app_name string resource, looked up by name in
                    // the activity's package at run time.
                    activity.startActivity(Intent.createChooser(intent, activity.getString(activity.getResources().getIdentifier("app_name", "string", activity.getPackageName()))));
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    public static void setClipboardContent(final byte[] contentBytes)
    {
        if (contentBytes == null || contentBytes.length <= 0)
        {
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String text = convertBytesToString(contentBytes);
                ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, text);
                clipboard.setPrimaryClip(clipData);
            }
        });
    }

    // Decodes UTF-16BE text, falling back to the platform charset.
    private static String convertBytesToString(byte[] bytes)
    {
        if (bytes == null || bytes.length <= 0)
        {
            return null;
        }

        // For example, the bytes 0x00 0x48 0x00 0x69 decode to "Hi", with two bytes per character
        // and the high byte first.
        return Charset.isSupported("UTF-16BE") ? new String(bytes, Charset.forName("UTF-16BE")) : new String(bytes);
    }
}
