package app.base;

import android.app.Application;

/** The application base that AppController extends. */
public class BaseApplication extends Application {
}
