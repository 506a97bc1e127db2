package photo.video.instasavedownloader;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
