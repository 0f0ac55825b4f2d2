/*
 * Sets up a screen with a toolbar, an up arrow and a floating button whose tap only shows a
 * Snackbar with a fixed text and an "Action" label that has no click handler.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import id.konter.R;

public class CatalogActivity extends FontActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.catalog_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar snackbar = Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
            }
        });

        // The action bar here comes from the toolbar set as support action bar just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
