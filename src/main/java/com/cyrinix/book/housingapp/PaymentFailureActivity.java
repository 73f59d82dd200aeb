/*
 * Shows the failed-payment screen inside the MainActivity content frame: a fixed heading, the
 * "price" string passed in the launching intent, and today's device date.
 */
package com.cyrinix.book.housingapp;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PaymentFailureActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_paymentfailure, contentFrameLayout);

        // Shown as is, with no formatting; a missing extra gives null, which the TextView shows as
        // empty.
        String p = getIntent().getStringExtra("price");

        TextView tvh=(TextView)findViewById(R.id.tvpmtfailhead);
        tvh.setText("Transaction failed!");

        TextView tva=(TextView)findViewById(R.id.tvpmtfailamount);

        tva.setText(p);

        Calendar c = Calendar.getInstance();
        // Two-digit day, short month name in the default locale, four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        String strDate = sdf.format(c.getTime());

        TextView tvd=(TextView)findViewById(R.id.tvpmtfaildate);
        tvd.setText(strDate);
    }
}
