/*
 * Animates leaf images falling down the view. The constructor scales one decoded picture to three
 * widths. The first onDraw starts a RunThread that runs until onDetachedFromWindow clears
 * isRunning. Every few milliseconds that thread moves each leaf down by a speed set by its size,
 * sways it sideways along a sine of the distance it has fallen, turns it, adds new leaves, and
 * asks for a redraw. The thread and onDraw share the leaves list and lock on it. isDrawing makes
 * the thread hold off while a frame is being drawn.
 */
package com.jaldarel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class LeafView extends View {
	Bitmap[] leafPic;
	Random rand = new Random();
	public static final int BIG = 55;
	public static final int MIDDLE = 45;
	public static final int LITTLE = 35;
	public static final float v0 = 0.7f;
	public static final float v1 = 1.0f;
	public static final float v2 = 1.3f;
	Paint mPaint;
	List<Leaf> leaves = new ArrayList<Leaf>();
	volatile boolean isRunning;
	volatile boolean isDrawing;
	LeafFactory mLeafFactory;

	class Leaf {
		/**
		 * 0 is LITTLE,1 is MIDDLE,2 is BIG
		 */
		int size;
		float rotateAngle;
		float startRotateAngle;
		float x;
		float y;
		float startX;
		float startY;
		float w;// 角速度
		int a;// X=a*sin(wt)
	}

	class LeafFactory {
		public Leaf generateLeaf() {
			Leaf leaf = new Leaf();
			leaf.size = rand.nextInt(3);
			leaf.startRotateAngle = rand.nextInt(90);
			leaf.rotateAngle = leaf.startRotateAngle;
			// Amplitude runs from -width/2 to width/2-1, and its sign sets the first sway
			// direction; for example, width 400 gives -200..199.
			leaf.a = rand.nextInt(getWidth()) - getWidth() / 2;
			// One full sway takes 2, 4 or 6 view heights of fall; for example, height 800 and a
			// draw of 0 give a period of 1600 px.
			leaf.w = (float) ((2 * Math.PI) / (getHeight() * 2 * (rand
					.nextInt(3) + 1)));
			leaf.startX = rand.nextInt(getWidth());
			leaf.x = leaf.startX;
			leaf.startY = (int) (0.08f * getHeight());
			leaf.y = leaf.startY;
			return leaf;
		}
	}

	public LeafView(Context context, String iconUri) {
		super(context);
		Bitmap rawBitmap = BitmapFactory.decodeFile(iconUri);
		leafPic = new Bitmap[3];
		leafPic[0] = scaleTo(rawBitmap, LITTLE);
		leafPic[1] = scaleTo(rawBitmap, MIDDLE);
		leafPic[2] = scaleTo(rawBitmap, BIG);
		// A picture as wide as a leaf size is that leaf itself, and stays.
		if (rawBitmap != leafPic[0] && rawBitmap != leafPic[1] && rawBitmap != leafPic[2]) {
			rawBitmap.recycle();
		}
		mLeafFactory = new LeafFactory();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The thread starts only at the first draw, after layout, so generateLeaf sees a nonzero
		// width and height.
		if (!isRunning) {
			isRunning = true;
			new Thread(new RunThread()).start();
		}
		isDrawing = true;
		canvas.drawARGB(0, 225, 225, 225);
		// The lock keeps the thread from changing the list while it is drawn and pruned.
		synchronized (leaves) {
			for (int i = 0; i < leaves.size(); ++i) {
				drawLeaf(leaves.get(i), canvas);
			}
			clearLeaves();
		}
		isDrawing = false;
		super.onDraw(canvas);
	}

	@Override
	protected void onDetachedFromWindow() {
		isRunning = false;
		super.onDetachedFromWindow();
	}

	private void clearLeaves() {
		for (Iterator<Leaf> it = leaves.iterator(); it.hasNext();) {
			Leaf leaf = it.next();
			// The 20 px margin lets a leaf fully leave the view before it is removed.
			if (leaf.y > getHeight() + 20 || leaf.x < -20
					|| leaf.x > getWidth() + 20) {
				it.remove();
			}
		}
	}

	private void drawLeaf(Leaf leaf, Canvas canvas) {
		Matrix matrix = new Matrix();
		// The bitmap turns about its top-left corner, then moves to the leaf's position.
		matrix.postRotate(-leaf.rotateAngle);
		matrix.postTranslate(leaf.x, leaf.y);
		canvas.drawBitmap(leafPic[leaf.size], matrix, mPaint);
	}

	private Bitmap scaleTo(Bitmap rawBitmap, int width) {
		Matrix matrix = new Matrix();
		float scale = ((float) width) / rawBitmap.getWidth();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(),
				rawBitmap.getHeight(), matrix, true);
	}

	class RunThread implements Runnable {
		/**
		 * Starting at 0 makes the first refresh add leaves at once.
		 */
		long lastTime;

		@Override
		public void run() {
			while (isRunning) {
				sleep(10);
				while (isDrawing) {
					sleep(10);
				}
				synchronized (leaves) {
					refresh();
				}
			}
		}

		private void refresh() {
			for (int i = 0; i < leaves.size(); ++i) {
				Leaf leaf = leaves.get(i);
				calculateY(leaf);
				calculateX(leaf);
				calculateRotate(leaf);
			}
			addLeaf();
			// postInvalidate is needed because this runs off the UI thread.
			postInvalidate();
		}

		private void addLeaf() {
			// Every 1500 ms or more, 1 to 3 leaves are added.
			if (System.currentTimeMillis() - lastTime >= 1500) {
				int leafCounter = rand.nextInt(3) + 1;
				for (int i = 0; i < leafCounter; ++i) {
					leaves.add(mLeafFactory.generateLeaf());
				}
				lastTime = System.currentTimeMillis();
			}
		}

		private void calculateY(Leaf leaf) {
			leaf.y += getLeafV(leaf);
		}

		private float getLeafV(Leaf leaf) {
			switch (leaf.size) {
			case 0:
				return v0;
			case 1:
				return v1;
			default:
				return v2;
			}
		}

		/**
		 * The sway follows distance fallen, not time, so faster leaves sway faster per frame.
		 */
		private void calculateX(Leaf leaf) {
			float horizontalX = (float) (leaf.a * Math.sin(leaf.w
					* (leaf.y - leaf.startY)));
			leaf.x = leaf.startX + horizontalX;
		}

		private void calculateRotate(Leaf leaf) {
			if (leaf.rotateAngle > 360) {
				leaf.rotateAngle = 0;
			}
			// num is the frames needed to fall the height; subtracting start/num each frame brings
			// the angle near zero by the bottom. For example, height 800, startY 64 and speed 1.0
			// give 736 frames, and a start of 72 drops by about 0.098 per frame.
			float remainDistance = getHeight() - leaf.startY;
			float num = remainDistance / getLeafV(leaf);
			leaf.rotateAngle -= (leaf.startRotateAngle / num);
		}

		/**
		 * An interrupt is only printed, and the loop goes on.
		 */
		private void sleep(int ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
