package unnamed;

/**
 * Device settings and the player's options (the options are saved with the game record).
 */
public final class Config {

    public static short screenWidth = 176;
    public static short screenHeight = 220;

    public static int languageIndex = -1;
    public static String[] languages = {"English"};
    private static final String[] languageCodes = {"en"};

    public static boolean soundOn = false;
    public static boolean musicOn = false;
    public static boolean vibrationOn = true;
    public static boolean hintsOn = true;
    public static boolean extraOn = false;

    /** The device has no soft keys of its own: '*' and '#' act as them and are shown. */
    public static boolean showMarkers = false;
    public static boolean keepSplash = false;

    // Volume levels (0-100) of the sound groups.
    public static int musicVolume = 60;
    public static int effectsVolume = 80;
    public static int jingleVolume = 100;
    public static int explosionVolume = 90;

    /** The Clear key, which deletes in text fields. */
    public static int cancelKey = -8;

    public static String languageCode() {
        return languageCodes[languageIndex < 0 || languageIndex >= languageCodes.length ? 0 : languageIndex];
    }
}
