/*
 * Starts MainActivity with a real picture path in the intent, then finds the LeafView used as
 * content and draws the window into an offscreen canvas. The refresh thread runs alongside the
 * test, so waitFor polls the leaf list and a leaf's y until they change. Destroying the activity
 * must leave isRunning false.
 */
package com.jaldarel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The poll gives up with a failure after 20 s and checks again every 10 ms.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	@Test
	public void startShowsLeavesOfThePictureFalling() throws Exception {
		Intent intent = new Intent().putExtra("iconUri", LeafViewTest.writePicture(folder, 110));
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		LeafView view = (LeafView) ((ViewGroup) activity
				.findViewById(android.R.id.content)).getChildAt(0);
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(),
				decor.getHeight(), Bitmap.Config.ARGB_8888));
		try {
			// Drawing is what starts the refresh thread here, since isRunning is still false.
			decor.draw(canvas);
			waitFor(() -> !view.leaves.isEmpty());
			assertTrue(view.leaves.size() <= 3);
			LeafView.Leaf leaf = view.leaves.get(0);
			float y = leaf.y;
			// A second batch, together with the same leaf moving down, shows that the thread keeps
			// running.
			waitFor(() -> view.leaves.size() >= 2 && leaf.y > y);
			decor.draw(canvas);
		} finally {
			// Destroy runs even after a timeout, so the animation thread does not outlive the
			// test.
			controller.destroy();
		}
		assertFalse(view.isRunning);
	}
}
