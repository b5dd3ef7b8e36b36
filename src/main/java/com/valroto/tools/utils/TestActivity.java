/*
 * Test screen that runs the text typed into its input field as a root command when the button is
 * pressed, then shows the command's output, or "error", in the text view.
 */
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
                // The command is read on the UI thread before the worker starts, because views may
                // be accessed only from that thread.
                final String command = inputEditText.getText().toString();
                // su can take seconds, so it runs off the UI thread and the output is posted back.
                new Thread() {
                    @Override
                    public void run() {
                        final String output = ShellUtils.runAsRootForOutput(command);
                        // post runs the update on the UI thread, the only thread allowed to change
                        // the TextView.
                        resultView.post(new Runnable() {
                            @Override
                            public void run() {
                                resultView.setText(output);
                            }
                        });
                    }
                }.start();
            }
        });
    }
}
