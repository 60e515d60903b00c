/*
 * Copies text to the system clipboard and pastes text from it through the Activity held by
 * Repository, confirming each action with a toast. The ClipboardManager is cached in a static
 * field: copyToClipboard fetches it again on every call, while pasting reuses the cached one
 * through getClipboardManager.
 */
package com.telnolor.adgwmsapp.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.telnolor.adgwmsapp.repository.Repository;
import com.shashank.sony.fancytoastlib.FancyToast;

public class Clipboard extends Repository {

    /**
     * This is assigned by copyToClipboard, or on first use by getClipboardManager.
     */
    private static ClipboardManager clipboardManager;

    public static void copyToClipboard(String sentText) {

        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is plain text with the label "text".
        ClipData clipData = ClipData.newPlainText("text", sentText);
        clipboardManager.setPrimaryClip(clipData);
        FancyToast.makeText(getActivity(),"Texto copiado", FancyToast.LENGTH_LONG,FancyToast.SUCCESS,false).show();
    }

    /**
     * @return The pasted text from the clipboard
     */
    public static String pasteFromClipboard() {

        // Gets the clipboard as text.
        ClipData.Item item = getClipboardManager().getPrimaryClip().getItemAt(0);

        // Only the first item of the primary clip is read and converted to a String.
        String pasteData = item.getText().toString();
        FancyToast.makeText(getActivity(),"Texto pegado", FancyToast.LENGTH_LONG,FancyToast.SUCCESS,false).show();

        return pasteData;
    }

    private static ClipboardManager getClipboardManager() {
        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        }
        return clipboardManager;
    }

}
