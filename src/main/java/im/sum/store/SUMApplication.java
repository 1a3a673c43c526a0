package im.sum.store;

import android.app.Application;

public class SUMApplication extends Application {

    private static SUMApplication instance;

    public static SUMApplication app() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
