/*
 * Stand-in for the AdinAction ad SDK's view, an ad service that can't be had here: a plain View
 * that shows nothing.
 */
package com.turkcellteknoloji.android.sdk.adinaction;

import android.content.Context;
import android.view.View;

public class AdinActionView extends View
{
	public AdinActionView(Context context)
	{
		super(context);
	}
}
