package com.galnovan.popdiary;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovan.utils.Utils;

/**
 * Base of the app's screens: sets up the shared state (Utils.init) before anything else.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.init(this);
        super.onCreate(savedInstanceState);
    }
}
