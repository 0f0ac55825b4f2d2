/*
 * Edits receipt-printing preferences stored in the session's SharedPreferences: paper size,
 * header, footer and whether to show the form. onCreate fills the fields from the stored values,
 * falling back to "58mm", empty text and true, and offers the session's paper sizes as dropdown
 * choices. savePrintSettings writes all four keys in one editor and then leaves the screen. There
 * is no validation or server call.
 */
package com.w38s.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.w38s.FontActivity;
import com.blog.model.Session2;
import com.w38s.utils.Toaster;

import id.konter.R;

public class PrintReceiptActivity extends FontActivity {
    AutoCompleteTextView paperSize;
    TextInputEditText header, footer;
    MaterialCheckBox showForm;

    Session2 appSession;

    private void savePrintSettings() {
        // Null or empty header and footer are saved as "". An empty paper size falls back to
        // "58mm", the same default onCreate uses when loading. Text typed into the dropdown field
        // is saved even if it is not one of the listed sizes.
        String headerStr = header.getText() != null && header.getText().length() > 0 ? header.getText().toString() : "";
        String footerStr = footer.getText() != null && footer.getText().length() > 0 ? footer.getText().toString() : "";
        String sizeStr = paperSize.getText() != null && paperSize.getText().length() > 0 ? paperSize.getText().toString() : "58mm";
        boolean showFormBool = showForm.isChecked();

        SharedPreferences.Editor editor = appSession.getPreferences().edit();
        // All four keys go into one editor, so they are applied together. apply writes to disk
        // asynchronously and does not report failure.
        editor.putString("print_size", sizeStr).putString("print_header", headerStr).putString("print_footer", footerStr).putBoolean("print_show_form", showFormBool).apply();

        Toaster.make(this, getString(R.string.change_saved), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.activity_print_receipt);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrintReceiptActivity.this.onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        appSession = Session2.getInstance(this);
        paperSize = findViewById(R.id.paperSize);
        header = findViewById(R.id.header);
        footer = findViewById(R.id.footer);
        showForm = findViewById(R.id.checkbox);

        // These defaults must match the ones used in savePrintSettings. The show-form box starts
        // checked when nothing has been stored yet.
        paperSize.setText(appSession.getPreferences().getString("print_size", "58mm"));
        header.setText(appSession.getPreferences().getString("print_header", ""));
        footer.setText(appSession.getPreferences().getString("print_footer", ""));
        showForm.setChecked(appSession.getPreferences().getBoolean("print_show_form", true));

        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, appSession.getPaperSizes());
        paperSize.setAdapter(sizeAdapter);

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePrintSettings();
            }
        });
    }
}
