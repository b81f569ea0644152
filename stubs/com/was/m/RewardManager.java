// Stand-in for an outside ad and reward service that is not rebuilt here: onCreate does nothing.
package com.was.m;

import android.app.Activity;

public class RewardManager {
    public static void onCreate(Activity activity) {
    }
}
