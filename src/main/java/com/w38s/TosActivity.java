/*
 * Fetches the tos dataset from the get endpoint when the screen is created and renders its result
 * string as HTML in one text view. Either reply hides the progress bar. A refused request or bad
 * JSON shows a message and leaves the text view unchanged.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.blog.model.Session2;
import com.blog.util.MessageUtil;
import com.w38s.utils.ApiClient;

import id.konter.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the shop's terms of service, an HTML text from the server.
 */
public class TosActivity extends FontActivity {
    private Context context;

    private void loadTerms() {
        Session2 session = Session2.getInstance(this);
        Map<String, String> params = session.getBaseParams();
        params.put("requests[0]", "tos");
        new ApiClient(this).request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                MessageUtil.showMessage(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                // Hidden before parsing, so it also disappears when parsing fails.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        TextView content = findViewById(R.id.content);
                        // Legacy mode separates block elements such as paragraphs with blank
                        // lines.
                        content.setText(HtmlCompat.fromHtml(json.getJSONObject("tos").getString("result"), HtmlCompat.FROM_HTML_MODE_LEGACY));
                        // Without this movement method, links in the HTML would be styled but
                        // would not respond to taps.
                        content.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        MessageUtil.showMessage(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_activity);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loadTerms();
    }
}
