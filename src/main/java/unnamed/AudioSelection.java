/*
 * Plain static fields, so a pick lasts only as long as the process does.
 */
package unnamed;

/**
 * The audio file picked in RingdroidSelectActivity, read by AddAudioInVideo when it resumes.
 * state is 1 once a file has been picked and 0 otherwise.
 */
public class AudioSelection {
    public static int state = 0;
    public static String path = "";
}
