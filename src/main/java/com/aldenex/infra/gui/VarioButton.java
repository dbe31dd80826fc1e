package com.aldenex.infra.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.aldenex.turkcellbackuprestore.R;

/**
 * A styled button, in the manner of Textfield.
 */
public class VarioButton extends Button
{
	/**
	 * Shared by all buttons; it only swaps the background of the view it is given.
	 */
	private static OnFocusChangeListener s_onFocusChangeListener = new OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			v.setBackgroundResource(hasFocus ? R.drawable.button_focus : R.drawable.button);
		}
	};

	public VarioButton(Context context)
	{
		super(context);

		setBackgroundResource(R.drawable.button);
		setOnFocusChangeListener(s_onFocusChangeListener);
		setTextColor(Color.WHITE);
		setTypeface(AppGuiParams.FONT);
		setTextSize(18);
	}
}
