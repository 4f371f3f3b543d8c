package so.rework.app.desktop;

/**
 * The build constants of the application, as its release build generates them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String OS_NAME = System.getProperty("os.name");
}
