/*
 * Tracks unfinished work on a file with a marker file beside it, named after the file plus
 * ".inprogress". The marker is created before the file is produced and removed afterwards.
 * isComplete reports true only when the file exists and no marker is left.
 */
package dorriria.util;

import java.io.File;
import java.io.IOException;

public class WorkMarker {
    private final File file;
    private final File marker;

    public WorkMarker(File f) {
        this.file = f;
        this.marker = new File(f.getParent(), f.getName() + ".inprogress");
    }

    public boolean isComplete() {
        return file.exists() && !marker.exists();
    }

    public boolean isInProgress() {
        return marker.exists();
    }

    /**
     * Creates any missing parent directories first. Failures are raised as Error.
     */
    public void create() {
        try {
            marker.getAbsoluteFile().getParentFile().mkdirs();
            IOUtil.stringToFile("", marker);
        } catch (IOException e) {
            throw new Error("Could not create work marker: " + marker + "\n " + e.getMessage());
        }
    }

    public void remove() {
        if (!marker.delete()) {
            throw new Error("Could not delete work marker: " + marker);
        }
    }

}
