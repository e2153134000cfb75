/*
 * Fetches URLs over HttpURLConnection, either into a file or parsed as JSON with json-simple. Both
 * go through open, which rejects any status but 200, and both disconnect the connection when they
 * finish or fail.
 */
package dorriria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class HttpUtil {

    /**
     * Downloads url to file, creating parent folders. A status other than 200 is an IOException.
     */
    public static void get(String url, File file) throws IOException {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            // The absolute form gives a parent even for a bare file name, so that name's folders
            // exist before writing.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // pipeKeepOpen closes nothing; the inner try closes the file first, then the outer
                // try closes the input stream.
                IOUtil.pipeKeepOpen(in, out);
            }
        }
        finally {
            c.disconnect();
        }
    }

    public static Object getJson(String url) throws IOException, ParseException {
        HttpURLConnection c = open(url);
        try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new JSONParser().parse(r);
        }
        finally {
            c.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request, so a bad status is found before any body is read.
        int status = c.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            // Disconnects here because the caller gets no connection to close on this path.
            c.disconnect();
            throw new IOException("HTTP status " + status + " for " + url);
        }
        return c;
    }
}
