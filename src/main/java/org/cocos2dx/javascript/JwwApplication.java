package org.cocos2dx.javascript;

import startup.context.ContextInitializer;

import android.app.Application;
import android.content.Context;

public class JwwApplication extends Application {

    /**
     * This runs before onCreate, so the initializer has the context before any onCreate code.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Hand the base context to the initializer right after it is attached
        ContextInitializer.initialize(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
