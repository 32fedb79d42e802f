/*
 * Shows the privacy policy title and body from string resources in the activity_user_privacy
 * layout. The title and content are set here in code, and the back button only closes the screen.
 */
package com.melmeno.scannerpro.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melmeno.scannerpro.R;

/**
 * 隐私政策
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_privacy);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.label_title_privacy_policy);
        ((TextView) findViewById(R.id.tv_content)).setText(R.string.string_privacy_policy_content);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
