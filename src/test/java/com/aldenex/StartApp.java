package com.aldenex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (not part of the test run): `mvn -q test -Dtest=StartApp` starts the backup
 * server and device contacts stand-ins and the app, prints the texts of the first screen after the
 * splash and draws it to target/start-screen.png. The server knows the user alice / secret.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase
{
	@Test
	public void start() throws Exception
	{
		startServer("1.4.7");
		startApp();
		View screen = waitForScreen((byte) 2).m_mainLayout;

		for (TextView text : views(TextView.class))
			System.out.println("[" + text.getClass().getSimpleName() + "] " + text.getText());

		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF000000);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen drawn to " + png.getAbsolutePath());
	}
}
