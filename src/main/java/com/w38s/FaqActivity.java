/*
 * onCreate sets up the toolbar and calls loadFaq, which requests the "faq" block from the "get"
 * endpoint. On success each result row is inflated into its own item in the list, with the answer
 * rendered from HTML and shown or hidden by a tap on the item. An empty result shows the empty
 * view, and the progress bar is hidden whether the request succeeds or fails.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.blog.model.Session2;
import com.blog.util.MessageUtil;
import com.w38s.utils.ApiClient;

import id.konter.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop's questions and answers from the server; tapping a question shows or hides its answer.
 */
public class FaqActivity extends FontActivity {
    /**
     * Set in onCreate before loadFaq, since the callbacks use it to show messages.
     */
    private Context context;

    private void loadFaq() {
        Session2 session = Session2.getInstance(this);
        Map<String, String> params = session.getBaseParams();
        params.put("requests[0]", "faq");
        new ApiClient(this).request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // The progress bar is hidden on error too, so it does not keep spinning after a
                // failed request.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                MessageUtil.showMessage(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONArray results = json.getJSONObject("faq").getJSONArray("results");
                        LinearLayout list = findViewById(R.id.list);
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject row = results.getJSONObject(i);
                            // Inflated against list with attachToRoot false so the item gets the
                            // list's layout params, then attached explicitly by addView.
                            View item = getLayoutInflater().inflate(R.layout.faq_item, list, false);
                            ((TextView) item.findViewById(R.id.question)).setText(row.getString("question"));
                            // Declared final so the click listener captures this row's answer
                            // view; each item toggles only its own answer between VISIBLE and
                            // GONE.
                            final TextView answer = item.findViewById(R.id.answer);
                            // The answer string is parsed as HTML in legacy mode, so its tags
                            // become styled text rather than showing as raw markup.
                            answer.setText(HtmlCompat.fromHtml(row.getString("answer"), HtmlCompat.FROM_HTML_MODE_LEGACY));
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                }
                            });
                            list.addView(item);
                        }
                        // The empty view is shown only when the array has no rows; an error reply
                        // or bad JSON leaves it as the layout sets it.
                        if (results.length() == 0) findViewById(R.id.empty).setVisibility(View.VISIBLE);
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
        setContentView(R.layout.faq_activity);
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

        loadFaq();
    }
}
