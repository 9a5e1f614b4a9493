package com.dorvitor.g20;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvitor.g20.activities.home.HomeActivity;

/**
 * The README's start command (mvn test -Dtest=StartApp): the replacement backend starts, Robolectric
 * creates G20App from the manifest and starts the launcher, which opens Home after its delay. Prints
 * what Home shows and saves a picture of it in target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		HomeActivity home = launch();
		System.out.println("Home screen, action bar: " + home.getString(R.string.app_name)
				+ (home.getSupportActionBar().isShowing() ? " (shown)" : " (hidden)"));
		for (int id : new int[] { R.id.mycart_category, R.id.stores_category, R.id.history_category, R.id.account_category }) {
			LinearLayout tile = (LinearLayout) home.findViewById(id);
			System.out.println("tile: " + ((TextView) tile.getChildAt(tile.getChildCount() - 1)).getText());
		}
		waitFor(() -> true);
		View root = home.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/home.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("picture of the Home screen: " + out.getAbsolutePath());
	}
}
