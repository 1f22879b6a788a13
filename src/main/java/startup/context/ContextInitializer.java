package startup.context;

import android.content.Context;

/**
 * Keeps the base context that the application hands over before its onCreate.
 */
public class ContextInitializer {

    private static Context context;

    public static void initialize(Context base) {
        context = base;
    }

    public static Context getContext() {
        return context;
    }
}
