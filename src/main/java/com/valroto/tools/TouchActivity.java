package com.valroto.tools;

import android.app.Activity;

/**
 * A shortcut target of ShortcutActivity; this tool has no screen of its own yet.
 */
public class TouchActivity extends Activity {
}
