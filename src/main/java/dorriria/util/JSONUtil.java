package dorriria.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONUtil {

    /**
     * Reads a JSON object into a mutable map and closes the reader.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> readMap(Reader reader) throws IOException, ParseException {
        try (Reader r = reader) {
            return new HashMap<String, String>((Map<String, String>) new JSONParser().parse(r));
        }
    }

    /**
     * Writes o as JSON and closes the writer.
     */
    public static void writeObject(Writer writer, Object o) throws IOException {
        try (Writer w = writer) {
            JSONValue.writeJSONString(o, w);
        }
    }
}
