package com.mimerel.lockscreen.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mimerel.lockscreen.R;

/**
 * A list whose custom entry (catUserDefined) asks for a text of the user's own, stored under the
 * preference's key plus CUSTOM_KEY_SUFFIX.
 */
public class CustomListPreference extends ListPreference {

	public static final String CUSTOM_KEY_SUFFIX = "_custom";

	/**
	 * The custom entry, as getCustomKey gives it.
	 */
	public static String customString;

	public CustomListPreference(Context context) {
		super(context);
		getCustomKey(context);
	}

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		getCustomKey(context);
	}

	public static String getCustomKey(Context context) {
		customString = context.getString(R.string.catUserDefined);
		return customString;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult || !customString.equals(getValue()))
			return;

		final EditText text = new EditText(getContext());
		text.setText(getSharedPreferences().getString(getKey() + CUSTOM_KEY_SUFFIX, ""));
		new AlertDialog.Builder(getContext()).setTitle(getTitle()).setView(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getSharedPreferences().edit().putString(getKey() + CUSTOM_KEY_SUFFIX, text.getText().toString()).commit();
					}
				}).show();
	}
}
