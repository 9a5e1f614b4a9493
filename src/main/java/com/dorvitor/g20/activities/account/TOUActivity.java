/*
 * Shows the terms-of-use screen. callMe starts it from a Context, onCreate only inflates
 * activity_tou, and getActivityId reports ActivitiesId.TOU to the base activity.
 */
package com.dorvitor.g20.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.tools.ActivitiesId;

public class TOUActivity extends BaseFragmentActivity
{
	public static void callMe(final Context ctx)
	{
		final Intent intent = new Intent(ctx, TOUActivity.class);
		ctx.startActivity(intent);
	}

	@Override
	public int getActivityId()
	{
		return ActivitiesId.TOU;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tou);
	}
}
