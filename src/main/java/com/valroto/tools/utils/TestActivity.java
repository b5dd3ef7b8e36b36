package com.valroto.tools.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valroto.tools.R;

public class TestActivity extends Activity {
    EditText inputEditText;
    TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        inputEditText = findViewById(R.id.editText);
        resultView = findViewById(R.id.textView);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultView.setText(ShellUtils.runAsRootForOutput(inputEditText.getText().toString()));
            }
        });
    }
}
