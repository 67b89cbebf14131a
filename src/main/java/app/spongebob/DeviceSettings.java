package app.spongebob;

/**
 * What differs between handsets.
 */
public final class DeviceSettings {
    /** True on handsets where the music must not be prepared ahead of playing. */
    public static final boolean skipSoundPrepare = false;
}
