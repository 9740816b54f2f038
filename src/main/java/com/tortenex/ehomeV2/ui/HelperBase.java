/*
 * Common base for UI helpers: it holds the context and UITools, and release() hands off to the
 * subclass's onDestroy().
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;

import com.tortenex.common.StkLog;

public abstract class HelperBase
{
    protected UITools _uiTools;
    protected Context _context;
    protected StkLog Log = new StkLog(this);

    public HelperBase(Context context, UITools uiTools)
    {
        _context = context;
        _uiTools = uiTools;
    }

    public void release()
    {
        onDestroy();
    }

    protected abstract void onDestroy();
}
