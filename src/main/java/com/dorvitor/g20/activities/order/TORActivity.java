/*
 * Starts a screen that only inflates the activity_tor layout and reports ActivitiesId.TOR as its
 * id; callMe launches it from any Context with a plain explicit intent carrying no extras.
 */
package com.dorvitor.g20.activities.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.tools.ActivitiesId;

public class TORActivity extends BaseFragmentActivity {

    public static void callMe(Context ctx) {
        Intent i = new Intent(ctx, TORActivity.class);
        ctx.startActivity(i);
    }
    @Override
    public int getActivityId() {
        return ActivitiesId.TOR;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tor);
    }
}
