/*
 * Application activity that keeps all of the inherited main activity behaviour; its create and
 * destroy lifecycle overrides only pass through to the superclass.
 */
package com.dalratix.tiw;

import android.os.Bundle;

import com.norvavik.dalratix.MainActivity;

public class TiwMainActivity extends MainActivity {
    private static final  byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
