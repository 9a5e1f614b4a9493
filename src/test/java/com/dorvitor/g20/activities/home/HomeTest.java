package com.dorvitor.g20.activities.home;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvitor.g20.AppTest;
import com.dorvitor.g20.R;

public class HomeTest extends AppTest {

	@Test
	public void launcherOpensHomeWithFourTiles() {
		HomeActivity home = launch();
		String[] texts = new String[4];
		int[] ids = { R.id.mycart_category, R.id.stores_category, R.id.history_category, R.id.account_category };
		for (int i = 0; i < 4; i++) {
			LinearLayout tile = (LinearLayout) home.findViewById(ids[i]);
			texts[i] = ((TextView) tile.getChildAt(0)).getText().toString();
		}
		assertEquals("Mon drive|Magasins|Mes commandes|Mon compte", String.join("|", texts));
	}
}
