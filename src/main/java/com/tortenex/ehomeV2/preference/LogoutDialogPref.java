/*
 * Preference dialog that confirms logout using a fixed layout. On a positive close it calls the
 * FCM helper's unregistration with the service passed to setService. It then blanks the stored
 * account username and password and passes true to the change listener.
 */
package com.tortenex.ehomeV2.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.PreferencesWrap;
import com.tortenex.service.CoreService;
import com.tortenex.service.fcm.FcmHelper;

public class LogoutDialogPref extends DialogPreference
{
    private Context _context;
    private CoreService _service;

    private PreferencesWrap _prefs;

    public LogoutDialogPref(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _context = context;
        _prefs = new PreferencesWrap(context);
    }

    /**
     * Must be set before a positive close, because the FcmHelper is built from this reference at
     * that point.
     */
    public void setService(CoreService service)
    {
        _service = service;
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView()
    {
        LayoutInflater inflater = LayoutInflater.from(_context);

        return inflater.inflate(R.layout.pref_logout, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if(!positiveResult)
            return;

        new FcmHelper(_service).unRegistration(_context);

        // These fixed keys are set to empty strings rather than removed, and only after the
        // unregistration call has returned.
        _prefs.putString("key_cfg_system_account_username", "");
        _prefs.putString("key_cfg_system_account_password", "");
        _prefs.commit();

        callChangeListener(true);
    }
}
