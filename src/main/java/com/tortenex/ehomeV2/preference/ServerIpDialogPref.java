/*
 * Preference dialog that edits a single server address string stored under a key the caller
 * chooses. SetPrefKey supplies the key and an optional hint id before the dialog opens. A positive
 * close stores the typed text and passes it to the change listener.
 */
package com.tortenex.ehomeV2.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.tortenex.common.Define;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.PreferencesWrap;

public class ServerIpDialogPref extends DialogPreference
{
    private Context mContext;

    private EditText mEdit;
    private String mKey;
    private int mHintKey;
    private PreferencesWrap mPrefs;


    public ServerIpDialogPref(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;
        mPrefs = new PreferencesWrap(mContext);
    }

    /**
     * A hintKey of -1 means no hint is shown. Any other value is used as a string resource id.
     */
    public void SetPrefKey(String key, int hintKey)
    {
        mKey = key;
        mHintKey = hintKey;
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView()
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        View layout = inflater.inflate(R.layout.pref_server_ip, null);
        mEdit = (EditText)layout.findViewById(R.id.edit_server_ip);
        // Falls back to Define.SERVER_IP when nothing has been stored under the key yet.
        mEdit.setText(mPrefs.getString(mKey, Define.SERVER_IP));

        if(mHintKey != -1)
            mEdit.setHint(mHintKey);

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if(!positiveResult)
        {
            return;
        }
        String ip = mEdit.getText().toString();

        // The text is stored as typed, even when empty, and is committed before the listener sees
        // it.
        mPrefs.putString(mKey, ip);
        mPrefs.commit();

        callChangeListener(ip);
    }
}
