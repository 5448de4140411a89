/*
 * Edits a nickname. The screen is pre-filled from the "name" extra, and save returns RESULT_OK
 * with the trimmed text under "nick".
 */
package com.evdavan.lh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evdavan.lh.R;

/**
 * 修改昵称: edits the "name" extra and hands the text back as "nick". Back returns no result.
 */
public class EditNameActivity extends BaseActivity {
    private EditText et_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name);
        initStatusBar();
        et_name = (EditText) findViewById(R.id.et_name);
        et_name.setText(getIntent().getStringExtra("name"));
        // Puts the cursor after the pre-filled text. A missing extra gives empty text and position
        // 0.
        et_name.setSelection(et_name.getText().length());
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_save:
                Intent intent = new Intent();
                // Trimmed, so "  Tom " is returned as "Tom". An all-blank entry comes back as ""
                // with RESULT_OK.
                intent.putExtra("nick", et_name.getText().toString().trim());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
