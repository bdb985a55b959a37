/*
 * Activity that passes onCreate and onResume straight to the framework and sets no content view.
 */
package com.fenvirix.appunion.sdk.video.fullscreenplaque;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class FullScreenActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
