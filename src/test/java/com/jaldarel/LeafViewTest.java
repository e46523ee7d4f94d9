/*
 * Tests LeafView under Robolectric with native graphics on a 480x1000 layout, using a red 110x60
 * PNG written to a temporary folder as the leaf picture. The tests check how the picture is
 * scaled, the random ranges of new leaves, per-step motion and batching through the private
 * refresh method, and how draw drops leaves that go past the margins.
 */
package com.jaldarel;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeafViewTest {
	static final int W = 480;
	static final int H = 1000;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes a red PNG 60 px high and gives its path. */
	static String writePicture(TemporaryFolder folder, int width) throws Exception {
		Bitmap picture = Bitmap.createBitmap(width, 60, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value is ignored and every opaque pixel reads back
			// as pure red.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	private LeafView newView() throws Exception {
		LeafView view = new LeafView(RuntimeEnvironment.getApplication(),
				writePicture(folder, 110));
		view.layout(0, 0, W, H);
		return view;
	}

	private static LeafView.Leaf leafAt(LeafView view, float x, float y) {
		// Leaf is an inner class, so it needs the view instance, and fields not set here keep
		// their defaults, such as size 0.
		LeafView.Leaf leaf = view.new Leaf();
		leaf.x = x;
		leaf.y = y;
		return leaf;
	}

	@Test
	public void pictureBecomesThreeLeafSizesKeepingItsAspect() throws Exception {
		Bitmap[] pics = newView().leafPic;
		// The 60/110 ratio is kept, so the biggest picture, 55 wide per the draw test, is 30 high.
		assertEquals(LeafView.LITTLE + "x19", pics[0].getWidth() + "x" + pics[0].getHeight());
		assertEquals(LeafView.MIDDLE + "x25", pics[1].getWidth() + "x" + pics[1].getHeight());
		assertEquals(LeafView.BIG + "x30", pics[2].getWidth() + "x" + pics[2].getHeight());
		// A picture that is already BIG wide needs no scaling, and its biggest leaf bitmap must
		// still be usable.
		pics = new LeafView(RuntimeEnvironment.getApplication(),
				writePicture(folder, LeafView.BIG)).leafPic;
		assertFalse(pics[2].isRecycled());
	}

	@Test
	public void newLeafLiesInItsRanges() throws Exception {
		LeafView view = newView();
		for (int i = 0; i < 500; ++i) {
			LeafView.Leaf leaf = view.mLeafFactory.generateLeaf();
			assertTrue(leaf.size >= 0 && leaf.size <= 2);
			assertTrue(leaf.startRotateAngle >= 0 && leaf.startRotateAngle < 90);
			// The swing amplitude a lies within half the width either side of zero, so it is at
			// most 240 px here.
			assertTrue(leaf.a >= -W / 2 && leaf.a < W / 2);
			assertTrue(leaf.startX >= 0 && leaf.startX < W);
			assertEquals(0.08f * H, leaf.startY, 0);
			// w must equal π/(k·H) for a whole k from 1 to 3, so the sideways sine makes k
			// half-swings over the full height; k = 2 gives w = π/2000.
			double k = Math.PI / (H * leaf.w);
			assertTrue(Math.abs(k - Math.round(k)) < 1e-3 && k > 0.9 && k < 3.1);
		}
	}

	@Test
	public void leavesFallSwingAndTurnAndComeInBatches() throws Exception {
		LeafView view = newView();
		LeafView.RunThread thread = view.new RunThread();
		// refresh is called directly through reflection, so each step can be checked without a
		// running thread.
		Method refresh = LeafView.RunThread.class.getDeclaredMethod("refresh");
		refresh.setAccessible(true);
		refresh.invoke(thread);
		assertTrue(view.leaves.size() >= 1 && view.leaves.size() <= 3);
		float[] speeds = { LeafView.v0, LeafView.v1, LeafView.v2 };
		LeafView.Leaf[] falling = new LeafView.Leaf[3];
		for (int size = 0; size < 3; ++size) {
			falling[size] = view.mLeafFactory.generateLeaf();
			falling[size].size = size;
			view.leaves.add(falling[size]);
		}
		// Each angle shrinks linearly, to 0 at the bottom, until the slowest leaf gets there.
		while (falling[0].y < H) {
			float[] ys = { falling[0].y, falling[1].y, falling[2].y };
			refresh.invoke(thread);
			for (LeafView.Leaf leaf : falling) {
				assertEquals(ys[leaf.size] + speeds[leaf.size], leaf.y, 1e-3);
				assertEquals(leaf.startX + leaf.a
						* Math.sin(leaf.w * (leaf.y - leaf.startY)), leaf.x, 1e-3);
				// With startY 80, a leaf at y 540 has covered half of the 920 px to the bottom, so
				// its angle is half of startRotateAngle.
				assertEquals(leaf.startRotateAngle * (H - leaf.y) / (H - leaf.startY),
						leaf.rotateAngle, 0.01);
			}
		}
		int count = view.leaves.size();
		// About a second since the last batch adds nothing, as the unchanged count shows, while
		// 1.5 s adds one new batch.
		thread.lastTime = System.currentTimeMillis() - 1000;
		refresh.invoke(thread);
		assertEquals(count, view.leaves.size());
		thread.lastTime -= 500;
		refresh.invoke(thread);
		assertTrue(view.leaves.size() - count >= 1 && view.leaves.size() - count <= 3);
	}

	@Test
	public void drawTurnsLeavesAboutTheirCornerAndDropsThoseBeyondTheMargins()
			throws Exception {
		LeafView view = newView();
		LeafView.Leaf turned = leafAt(view, 100, 200);
		turned.size = 2;
		turned.rotateAngle = 90;
		// Leaves exactly 20 px past the bottom, left or right edge are kept and keep their order,
		// while those 21 px past are removed.
		List<LeafView.Leaf> kept = Arrays.asList(turned, leafAt(view, W / 2, H + 20),
				leafAt(view, -20, H / 2), leafAt(view, W + 20, H / 2));
		view.leaves.addAll(kept);
		view.leaves.add(leafAt(view, W / 2, H + 21));
		view.leaves.add(leafAt(view, -21, H / 2));
		view.leaves.add(leafAt(view, W + 21, H / 2));
		Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		view.isRunning = true; // no refresh thread
		view.draw(new Canvas(screen));
		assertEquals(kept, view.leaves);
		// The 55x30 leaf turned a quarter left about its top-left corner stands above (100, 200).
		assertEquals(Color.RED, screen.getPixel(128, 147));
		assertEquals(Color.TRANSPARENT, screen.getPixel(115, 215));
	}
}
