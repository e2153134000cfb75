/*
 * Wraps a File as a directory handle. mkdirs succeeds when the directory already exists and throws
 * if it cannot be created, and lookups resolve names relative to it. readFile requires a regular
 * file and returns an open FileReader that the caller must close.
 */
package dorriria.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class Directory {

    public final File f;

    public Directory(File f) {
        this.f = f;
    }

    public void mkdirs() throws IOException {
        if (!f.isDirectory()) {
            if (!f.mkdirs()) {
                throw new IOException("Unable to make dirs: " + f);
            }
        }
    }

    public File javaFile() {
        return f;
    }

    public String getName() {
        return f.getName();
    }

    public File getFile(String name) {
        return new File(f, name);
    }

    public boolean hasFile(String path) {
        return getFile(path).exists();
    }

    public Reader readFile(String name) throws IOException {
        File f = getFile(name);
        if (!f.isFile()) {
            throw new IOException(f + " does not exist");
        }
        else {
            return new FileReader(f);
        }
    }
}
