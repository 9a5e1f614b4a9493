package com.dorvitor.g20;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;

import com.dorvitor.g20.activities.home.AdsActivity;
import com.dorvitor.g20.activities.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		AdsActivity ads = Robolectric.buildActivity(AdsActivity.class).setup().get();
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		Intent i = shadowOf(ads).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), i.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, i).setup().get();
		assertNotNull(home.findViewById(R.id.stores_category));
	}
}
