/*
 * Provides a single-line EditText with white 18sp text, a width of 140 and a background that
 * switches between two drawables as the field gains and loses focus.
 */
package com.aldenex.infra.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.aldenex.turkcellbackuprestore.R;

/**
 * A styled text field.
 */
public class Textfield extends EditText
{	
	/**
	 * One static listener serves every Textfield; it acts only on the view passed in, so it keeps
	 * no per-field state.
	 */
	private static OnFocusChangeListener s_onFocusChangeListener = new OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (hasFocus)
				v.setBackgroundResource(R.drawable.tf_focus);
			else
				v.setBackgroundResource(R.drawable.tf);
		}		
	};
	
	
	/**
	 * Constructs a text field.
	 */
	public Textfield(Context context)
	{		
		super(context);
		
		setBackgroundResource(R.drawable.tf);		
		setOnFocusChangeListener(s_onFocusChangeListener);		
		setTextColor(Color.WHITE);		
		setSingleLine();		
		// A default that callers may override; PasswordExpiredScreen sets 130.
		setWidth(140);		
		setTextSize(18);
	}
}
