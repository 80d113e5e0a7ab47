/*
 * Plain holder for a path and two times; the duration is derived rather than stored.
 */
package unnamed;

/**
 * The video being edited and the slice of it that is kept, in milliseconds.
 */
public class VideoTrimInfo {
    private String videoPath;
    private int startTime;
    private int endTime;

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    /**
     * End minus start, with no check: 1000 to 5000 gives 4000, and an end before the start gives a
     * negative value.
     */
    public int getDuration() {
        return endTime - startTime;
    }
}
