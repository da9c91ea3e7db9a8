// Stand-in for the StartApp ad SDK's splash listener, which can't be had here.
package com.startapp.android.publish.splash;

public interface SplashHideListener {

    void splashHidden();
}
