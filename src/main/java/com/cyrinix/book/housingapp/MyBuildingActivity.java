package com.cyrinix.book.housingapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The member's "My building" screen, opened from the dashboard. Its layout is inflated into
 * MainActivity's content frame, and its two buttons open the building's bank details and its
 * rules. Both of those screens come back here on back.
 */
public class MyBuildingActivity extends MainActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_mybuilding, contentFrameLayout);

        ((Button) findViewById(R.id.btnbankdetails)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnrules)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnbankdetails:
                // The next screen reopens this one on back, so this one finishes and does not
                // stay on the back stack.
                Intent bank = new Intent(MyBuildingActivity.this, BuldingBankActivity.class);
                startActivity(bank);
                finish();
                break;
            case R.id.btnrules:
                Intent rules = new Intent(MyBuildingActivity.this, RulesRegulationsActivity.class);
                startActivity(rules);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always leads to a fresh DashboardActivity, and this screen finishes.
        super.onBackPressed();
        Intent intent = new Intent(MyBuildingActivity.this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }
}
