/*
 * Reads and writes whole files as UTF-8 text, and copies one stream into another through an
 * 8192-byte buffer.
 */
package dorriria.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtil {

    public static String fileToString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void stringToFile(String s, File file) throws IOException {
        // Files.write creates or truncates the file but does not create missing parent folders.
        Files.write(file.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies all bytes from in to out. Neither stream is closed.
     */
    public static void pipeKeepOpen(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // Writes only the n bytes just read, since a read may fill only part of buf.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
