package com.aldenex;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's showDialog asks onPrepareDialog before the dialog has been created, unlike the
 * platform, where the app finds the dialog's views there. This runs the platform's own code.
 */
@Implements(Activity.class)
public class PlatformDialogsShadow extends ShadowActivity
{
	@RealObject
	private Activity m_activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(Platform.class, m_activity).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id)
	{
		reflector(Platform.class, m_activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Platform
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
