/*
 * Shows the payment-success screen by inflating its layout into the content frame from the
 * MainActivity base; it reads no intent data.
 */
package com.cyrinix.book.housingapp;

import android.os.Bundle;
import android.widget.FrameLayout;

public class PaymentSuccessfulActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_paymentsuccess, contentFrameLayout);
    }
}
