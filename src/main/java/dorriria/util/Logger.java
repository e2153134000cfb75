package dorriria.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import dorriria.api.log.ILogger;
import dorriria.api.log.ISwitch;

/**
 * Writes to System.out. Output of a sub-logger goes through its parent, so pending headings and
 * name lines of the ancestors are printed first.
 */
public class Logger implements ILogger {

    private final Logger parent;
    /** Shown once before the first line of a named sub-logger; null otherwise. */
    private final String name;
    /** Null means always on. */
    private final ISwitch on;
    /** Prefix added to each line passed to the parent. */
    private final String indent;

    private boolean namePrinted;
    private String heading;

    private Logger(Logger parent, String name, ISwitch on, String indent) {
        this.parent = parent;
        this.name = name;
        this.on = on;
        this.indent = indent;
    }

    public static Logger newRootLogger() {
        return new Logger(null, null, null, "");
    }

    @Override
    public Logger newSubLogger(String name) {
        return new Logger(this, name, null, "  ");
    }

    @Override
    public Logger newSubLogger(ISwitch on) {
        return new Logger(this, null, on, "");
    }

    private boolean isOn() {
        return (on == null || on.isOn()) && (parent == null || parent.isOn());
    }

    @Override
    public void log(String msg) {
        if (!isOn()) return;
        printPending();
        for (String line : String.valueOf(msg).split("\\r?\\n", -1)) {
            write(line);
        }
    }

    @Override
    public void log(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw, true));
        String trace = sw.toString();
        if (trace.endsWith("\n")) {
            trace = trace.substring(0, trace.length() - 1);
        }
        log(trace);
    }

    @Override
    public void setProvisionalHeading(String heading) {
        this.heading = heading;
    }

    @Override
    public void prime() {
        heading = null;
        System.out.flush();
    }

    /** Prints the ancestors' and then this logger's pending name line and heading. */
    private void printPending() {
        if (parent != null) {
            parent.printPending();
            if (name != null && !namePrinted) {
                namePrinted = true;
                parent.write("--- " + name + " ---");
            }
        }
        if (heading != null) {
            String h = heading;
            heading = null;
            for (String line : h.split("\\r?\\n", -1)) {
                write(line);
            }
        }
    }

    /** Writes one line at this logger's indentation. Empty lines stay empty. */
    private void write(String line) {
        if (parent == null) {
            System.out.println(line);
        }
        else {
            parent.write(line.isEmpty() ? line : indent + line);
        }
    }
}
