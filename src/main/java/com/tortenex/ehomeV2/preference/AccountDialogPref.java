/*
 * Preference dialog that edits a username and password pair stored in PreferencesWrap under keys
 * the caller chooses. SetPrefKey must run before the dialog opens, because onCreateDialogView
 * reads those keys and hint ids to fill both fields. onDialogClosed writes the edited text back
 * under the same keys and then notifies the change listener.
 */
package com.tortenex.ehomeV2.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.PreferencesWrap;

public class AccountDialogPref extends DialogPreference
{
    private Context mContext;

    private EditText mEditUsername;
    private EditText mEditPassword;
    private String mUsernameKey;
    private String mPasswordKey;
    /**
     * String resource ids passed to setHint(int), not preference keys.
     */
    private int mUsernameHintKey;
    private int mPasswordHintKey;
    private PreferencesWrap mPrefs;

    public AccountDialogPref(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;
        mPrefs = new PreferencesWrap(mContext);
    }

    public void SetPrefKey(String usernameKey, String passwordKey, int usernameHintKey, int passwordHintKey)
    {
        mUsernameKey = usernameKey;
        mPasswordKey = passwordKey;
        mUsernameHintKey = usernameHintKey;
        mPasswordHintKey = passwordHintKey;
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView()
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        View layout = inflater.inflate(R.layout.pref_account, null);
        mEditUsername = (EditText)layout.findViewById(R.id.edit_account);
        // A value that was never stored shows as an empty field.
        mEditUsername.setText(mPrefs.getString(mUsernameKey, ""));
        mEditUsername.setHint(mUsernameHintKey);
        mEditPassword = (EditText)layout.findViewById(R.id.edit_password);
        mEditPassword.setText(mPrefs.getString(mPasswordKey, ""));
        mEditPassword.setHint(mPasswordHintKey);

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        // Cancel or dismiss leaves both stored values as they were.
        if(!positiveResult)
        {
            return;
        }
        String username = mEditUsername.getText().toString();
        String password = mEditPassword.getText().toString();

        mPrefs.putString(mUsernameKey, username);
        mPrefs.putString(mPasswordKey, password);
        mPrefs.commit();

        // Both values are already committed at this point, so the listener's return value cannot
        // undo the save. The listener gets the two values joined by a comma, e.g. "user,pass1".
        callChangeListener(username + "," + password);
    }
}
