/*
 * Shows an "expired" notice inside the content frame of the MainActivity base layout, then lets
 * the user open the web dashboard or reach the contact screen. onCreate reads the logged-in user
 * (stored as JSON) and a role code from default shared preferences. The role code decides which
 * extra view is shown: the view-plan button for role 1, the sub-message for role 4, and neither
 * for any other role. The notice says "subscription" when the user has a non-empty CurrentPlan and
 * "trial" otherwise.
 */
package com.cyrinix.book.housingapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

public class PlanOverActivity extends MainActivity implements View.OnClickListener {
    User loggeduser;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is inflated into the frame supplied by the parent activity's layout,
        // not set as the whole content view.
        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_planoverdashboard,contentFrameLayout);

        findViewById(R.id.btn_plan_viewplan).setOnClickListener(this);
        findViewById(R.id.btn_plan_contactus).setOnClickListener(this);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        String usrstr = sp.getString(Common.SP_LOGGED_USER,"");
        Gson g = new Gson();
        loggeduser = g.fromJson(usrstr,User.class);
        // Defaults to 0 when no role was saved, which matches neither branch, so only the layout's
        // default visibility applies.
        int rolecode = sp.getInt(Common.SP_LOGGED_USER_ROLECODE,0);
        if(rolecode == 1)
        {
            findViewById(R.id.btn_plan_viewplan).setVisibility(View.VISIBLE);
            // A non-empty CurrentPlan means a paid plan once existed, so the "subscription"
            // wording is used; null or "" gives the "trial" wording.
            if(loggeduser.CurrentPlan!=null && !loggeduser.CurrentPlan.isEmpty() )
            {
                ((TextView)findViewById(R.id.tv_plan_msg)).setText("Your subscription has expired.");
            }
            else
            {
                ((TextView)findViewById(R.id.tv_plan_msg)).setText("Your trial has expired.");
            }

        }
        else if(rolecode == 4){
            findViewById(R.id.tv_plan_msgsub).setVisibility(View.VISIBLE);
            if(loggeduser.CurrentPlan!=null && !loggeduser.CurrentPlan.isEmpty() )
            {
                ((TextView)findViewById(R.id.tv_plan_msg)).setText("Your subscription has expired.");
            }
            else
            {
                ((TextView)findViewById(R.id.tv_plan_msg)).setText("Your trial has expired.");
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.btn_plan_viewplan:
                // ACTION_VIEW with a web URI hands the dashboard address to whatever app handles
                // links, usually a browser, rather than showing it in this app.
                Uri webpage = Uri.parse(Common.BASE_URL + "Admin/Dashboard");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
                break;

            case R.id.btn_plan_contactus:
                Intent intent1 = new Intent(this,ContactUsActivity.class);
                startActivity(intent1);
                // finish() removes this screen, so pressing back from the contact screen does not
                // return here.
                finish();
                break;
        }
    }
}
