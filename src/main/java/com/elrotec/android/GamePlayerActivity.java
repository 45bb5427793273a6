/*
 * Game activity that, after base setup, registers itself as NativeUtility's context and clears the
 * show-when-locked and dismiss-keyguard window flags, so it does not appear over the lock screen.
 */
package com.elrotec.android;

import android.os.Bundle;

import com.velritia.game.GameActivity;

/**
 * 游戏Activity
 */
public class GamePlayerActivity extends GameActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置NativeUtility的当前Context
        NativeUtility.mCurrentContext = this;
        
        // 清除锁屏上显示及解除锁屏的窗口标志
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
}
