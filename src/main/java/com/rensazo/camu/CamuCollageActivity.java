package com.rensazo.camu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the photos passed in extra "files" as one grid collage; Save stores it as a new photo and
 * closes the screen.
 */
public class CamuCollageActivity extends ActionBarActivity {

	/**
	 * Side of one square grid cell, in px.
	 */
	public static final int CELL_SIZE = 512;

	/**
	 * Space between cells and around the grid, in px.
	 */
	public static final int GAP = 8;

	private ImageView mImage;
	private Bitmap mCollage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collage);

		getSupportActionBar().setTitle(R.string.collage_title);

		mImage = (ImageView) findViewById(R.id.collage_image);
		buildCollage();
	}

	/**
	 * Started SINGLE_TOP | REORDER_TO_FRONT, so a running instance gets the new selection here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		buildCollage();
	}

	private void buildCollage() {
		mCollage = composeCollage(getIntent().getStringArrayListExtra("files"));
		mImage.setImageBitmap(mCollage);
	}

	/**
	 * Save button (onClick in collage.xml): stores the collage as a new photo and closes.
	 */
	public void saveBtnClicked(View v) {
		if (CamuMediaStore.storeBitmap(this, mCollage) == null) {
			CamuUIHelpers.showError(this, getResources().getString(R.string.collage_save_failed));
			return;
		}
		finish();
	}

	/**
	 * Lays the photos out row by row in a grid of ceil(sqrt(n)) columns on white, each turned
	 * upright by its stored rotation and centre-cropped into a square cell of CELL_SIZE px, with
	 * GAP px between cells and around the grid. A photo that cannot be decoded leaves its cell
	 * white.
	 */
	private static Bitmap composeCollage(ArrayList<String> files) {
		int n = files.size();
		int cols = (int) Math.ceil(Math.sqrt(n));
		int rows = (n + cols - 1) / cols;

		Bitmap result = Bitmap.createBitmap(cols * CELL_SIZE + (cols + 1) * GAP,
				rows * CELL_SIZE + (rows + 1) * GAP, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		for (int i = 0; i < n; i++) {
			String path = files.get(i);
			Bitmap photo;
			int rotation;
			try {
				photo = CamuImageUtils.decodeFile(new File(path), CELL_SIZE, null);
				rotation = CamuImageUtils.getImageRotation(path);
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}

			if (rotation != 0) {
				Matrix m = new Matrix();
				m.postRotate(rotation);
				Bitmap turned = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true);
				if (turned != photo) photo.recycle();
				photo = turned;
			}

			// Centre square of the photo, scaled into the cell.
			int w = photo.getWidth();
			int h = photo.getHeight();
			int side = Math.min(w, h);
			Rect src = new Rect((w - side) / 2, (h - side) / 2, (w - side) / 2 + side, (h - side) / 2 + side);
			int x = GAP + (i % cols) * (CELL_SIZE + GAP);
			int y = GAP + (i / cols) * (CELL_SIZE + GAP);
			canvas.drawBitmap(photo, src, new Rect(x, y, x + CELL_SIZE, y + CELL_SIZE), paint);
			photo.recycle();
		}
		return result;
	}
}
