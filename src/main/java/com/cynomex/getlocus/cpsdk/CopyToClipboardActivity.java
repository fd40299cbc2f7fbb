/*
 * Copies the starting intent's text extra to the clipboard through ClipboardUtil, then finishes
 * immediately without setting any layout.
 */
package com.cynomex.getlocus.cpsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CopyToClipboardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipboardUtil.copyToClipboard(this, getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT));
        finish();
    }
}
