/*
 * A Dialog subclass built from a context, a theme resource and a title, which also implements
 * View.OnClickListener; DialogUtils creates each of its dialogs through it with a null title.
 */
package com.valroto.tools.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class CustomDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String title;

    public CustomDialog(Context context, int themeResId, String title) {
        super(context, themeResId);
        this.context = context;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
