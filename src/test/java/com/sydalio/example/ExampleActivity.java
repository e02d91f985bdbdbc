/*
 * A minimal host app: onCreate starts the SDK, then builds a text and a Report issue button whose
 * click files an issue through the SDK's worker.
 */
package com.sydalio.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalio.android.Sydalio;

/** An app that embeds the SDK: it starts it, and files a Jira issue from a button. */
public class ExampleActivity extends Activity {

    /**
     * Package-private so ExampleRun can click it.
     */
    Button reportButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init keeps an existing instance, so a recreated activity does not start a second one.
        Sydalio.init(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Sydalio example: shake for the draft-mode overlay.");
        reportButton = new Button(this);
        reportButton.setText("Report issue");
        reportButton.setOnClickListener(v -> Sydalio.createJiraIssue("Reported from the example",
                "The example's Report issue button was pressed."));
        layout.addView(text);
        layout.addView(reportButton);
        setContentView(layout);
    }
}
