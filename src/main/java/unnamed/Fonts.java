/*
 * One constant path inside the app's assets; nothing here loads it.
 */
package unnamed;

public class Fonts {
    /** Asset path of the app's font. */
    public static final String MAIN_FONT = "fonts/DejaVuSans.ttf";
}
