package com.valmevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmevia.activities.ActivityContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way Android does, with Robolectric as the host and the stand-in content server
 * behind it: the launcher activity, the looper run until the app settles, then the activity on
 * screen, its texts, and a picture of it in target/start-screen.png. Not part of the test run; the
 * README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppTestSupport.freshApp();
		System.out.println("content server: " + AppTestSupport.stub().base());
		ActivityContainer container = AppTestSupport.launchApp();
		Activity onScreen = container;
		if (shadowOf(container).peekNextStartedActivity() != null) {
			onScreen = Robolectric.buildActivity(Class.forName(shadowOf(container).getNextStartedActivity().getComponent().getClassName())
					.asSubclass(Activity.class)).setup().get();
		}
		System.out.println("on screen: " + onScreen.getClass().getName());
		View root = onScreen.getWindow().getDecorView();
		printTexts(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1280, 800);
		Bitmap picture = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved in " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text.length() > 0 || hint != null) {System.out.println("  text: " + (text.length() > 0 ? text : "[" + hint + "]"));}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {printTexts(((ViewGroup) view).getChildAt(i));}
		}
	}
}
