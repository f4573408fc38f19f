/*
 * Shows customer-facing text on a secondary display: onCreate inflates the layout and finds the
 * welcome, message and cart total views, and updateContent fills them from a JSON string.
 * updateContent uses those views, so it only works after onCreate has run.
 */
package com.aldanor.widererp;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class CustomerPresentation extends Presentation {

    private TextView tvWelcome;
    private TextView tvMessage;
    private TextView tvCartTotal;
    private LinearLayout layoutCartSummary;

    public CustomerPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation_customer);
        tvWelcome = findViewById(R.id.tv_welcome);
        tvMessage = findViewById(R.id.tv_message);
        tvCartTotal = findViewById(R.id.tv_cart_total);
        layoutCartSummary = findViewById(R.id.layout_cart_summary);
    }

    public void updateContent(String jsonInfo) {
        try {
            Gson gson = new Gson();
            // Any failure while parsing or reading a value is caught below and only printed,
            // leaving the views as they were.
            JsonObject json = gson.fromJson(jsonInfo, JsonObject.class);
            
            // Keys that are absent leave the earlier text in place.
            if (json.has("welcome_text")) tvWelcome.setText(json.get("welcome_text").getAsString());
            if (json.has("message")) tvMessage.setText(json.get("message").getAsString());
            
            // Cart Display Logic
            if (json.has("total")) {
                layoutCartSummary.setVisibility(View.VISIBLE);
                tvCartTotal.setText("Total: " + json.get("total").getAsString());
            } else {
                layoutCartSummary.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
