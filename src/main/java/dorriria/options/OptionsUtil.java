/*
 * Reads, prints and fills an options object through reflection on its public fields. formatOptions
 * lists every option with its type and the default taken from a fresh instance. formatOptionValues
 * lists the current values of a given instance. interpret writes command-line style arguments into
 * the fields and returns error messages. Both formatters use displayOrder, which puts fields named
 * in a DisplayOrder annotation first and the rest alphabetically, with null entries marking blank
 * separators; fields marked Required are collected by required and checked after interpret has
 * applied every argument.
 */
package dorriria.options;

import dorriria.util.CollectionUtil;
import dorriria.util.SafeCallable;
import dorriria.util.StringUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class OptionsUtil {

    /**
     * True only when the first argument is exactly "?"; an empty array gives false.
     */
    public static boolean isPrintOptions(String[] args) {
        return args.length >= 1 && "?".equals(args[0]);
    }

    /**
     * getField finds only public fields, including inherited ones. A missing name becomes an Error
     * naming the field, and any other reflective failure is wrapped in an Error.
     */
    public static Object getValue(Object optionsObj, final String fieldName) {
        Class optionsClass = optionsObj.getClass();
        try {
            Field field = optionsClass.getField(fieldName);
            return field.get(optionsObj);
        }
        catch (NoSuchFieldException e) {
            throw new Error("No such field: " + fieldName);
        }
        catch (Exception e) {
            throw new Error(e);
        }
    }

    /**
     * Needs an accessible no-argument constructor; the instance supplies the default values shown
     * by formatOptions.
     */
    private static Object newDefault(Class optionsClass) {
        try {
            return optionsClass.newInstance();
        }
        catch (Exception e) {
            throw new Error("Could not instantiate options object", e);
        }
    }

    /**
     * Returns a new mutable set, so interpret can remove the names it saw without affecting later
     * calls.
     */
    private static Collection<String> required(Class optionsClass) {
        Collection<String> r = new HashSet<String>();
        Field[] fields = optionsClass.getFields();
        for (Field f : fields) {
            if (f.getAnnotation(Required.class) != null) {
                r.add(f.getName());
            }
        }
        return r;
    }

    /**
     * Builds the print order: annotated names first, in annotation order, with each empty name
     * turned into a null separator; then one null; then all other accepted fields alphabetically.
     * Example with DisplayOrder {"b", "", "a"} and fields a, b, c: [b, null, a, null, c]. Names
     * the filter rejects are never looked up, but an accepted name with no public field throws an
     * Error.
     */
    private static List<Field> displayOrder(Class optionsClass, CollectionUtil.Filter<String> filter) {
        DisplayOrder displayOrderAnnotation = (DisplayOrder) optionsClass.getAnnotation(DisplayOrder.class);
        String[] displayOrder = new String[0];
        if (displayOrderAnnotation != null) {
            displayOrder = displayOrderAnnotation.value();
        }

        Field[] fields = optionsClass.getFields();

        // Sort fields alphabetically by name.
        Arrays.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field o1, Field o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        List<Field> r = new ArrayList<Field>(displayOrder.length + fields.length);
        // Holds the fields already placed so the alphabetical pass does not list them again.
        Set<Field> done = new HashSet<Field>(displayOrder.length);

        for (String fieldName : displayOrder) {
            if ("".equals(fieldName)) {
                r.add(null);
            }
            else if (filter.accept(fieldName)) {
                try {
                    Field f = optionsClass.getField(fieldName);
                    r.add(f);
                    done.add(f);
                }
                catch (Exception e) {
                    throw new Error("No such field '" + fieldName + "'", e);
                }
            }
        }

        // Separates annotated fields from the rest. If every field was already placed, this null
        // is last, and the formatters print nothing for a trailing null because it only sets their
        // flag.
        if (displayOrder.length > 0 && fields.length > 0) {
            r.add(null);
        }

        for (Field f : fields) {
            if (filter.accept(f.getName()) && !done.contains(f)) {
                r.add(f);
            }
        }

        return r;
    }

    /**
     * Formats the available options, showing their names, types and defaults.
     */
    public static String formatOptions(Class optionsClass) {
        return formatOptions(optionsClass, CollectionUtil.ACCEPT_ALL);
    }

    public static String formatOptions(final Class optionsClass, final CollectionUtil.Filter<String> filter) {
        // Defaults come from this freshly constructed instance, not from any instance the caller
        // holds.
        final Object optionsDefault = newDefault(optionsClass);
        final StringBuilder sb = new StringBuilder();
        sb.append("Available Options:-\n");

        return new SafeCallable<String>() {
            public String run() {
                List<Field> displayOrder = OptionsUtil.displayOrder(optionsClass, filter);

                // A run of nulls sets the flag once, so several separators in a row give a single
                // blank line, and only when another field follows.
                boolean seperate = false;
                for (Field f : displayOrder) {
                    if (f == null) {
                        seperate = true;
                    }
                    else {
                        if (seperate) {
                            sb.append("\n");
                            seperate = false;
                        }
                        format(f);
                    }
                }
                return sb.toString();
            }

            public boolean format(Field f) {
                try {
                    // Each line is the dashed name passed through StringUtil.lpad with width 20,
                    // then "=<SimpleTypeName>", then "*" for a Required field or "/default"
                    // otherwise. Example: a non-required int field whose default is 3 ends in
                    // "=<int>/3".
                    Object default_ = f.get(optionsDefault);
                    if (!filter.accept(f.getName())) return false;

                    sb.append(StringUtil.lpad(20, StringUtil.camelCaseToDashed(f.getName())));
                    sb.append("=<" + f.getType().getSimpleName() + ">");
                    if (f.getAnnotation(Required.class) != null) {
                        sb.append("*");
                    }
                    else if (!StringUtil.isEmptyString(default_)) {
                        sb.append("/" + default_);
                    }

                    sb.append("\n");

                    return true;
                }
                catch (Exception e) {
                    throw new Error("Unable to format option field '" + f.getName() + "'", e);
                }
            }
        }.run();

    }

    public static String formatOptionValues(Object optionsObj) {
        return formatOptionValues(optionsObj, CollectionUtil.ACCEPT_ALL);
    }

    /**
     * Uses the same order and separator rules as formatOptions, but shows the values currently
     * held by optionsObj, prefixes each line with "//// " and writes separators as "////".
     */
    public static String formatOptionValues(final Object optionsObj, final CollectionUtil.Filter<String> filter) {
        final Class optionsClass = optionsObj.getClass();

        return new SafeCallable<String>() {
            StringBuilder sb = new StringBuilder();

            public String run() {
                List<Field> displayOrder = OptionsUtil.displayOrder(optionsClass, filter);

                boolean seperate = false;
                for (Field f : displayOrder) {
                    if (f == null) {
                        seperate = true;
                    }
                    else {
                        if (seperate) {
                            sb.append("////\n");
                            seperate = false;
                        }
                        format(f);
                    }
                }

                return sb.toString();
            }

            public void format(Field f) {
                try {
                    Object v = f.get(optionsObj);

                    sb.append("//// ");
                    sb.append(StringUtil.lpad(20, StringUtil.camelCaseToDashed(f.getName())));

                    sb.append(": ");
                    // Concatenation with "" prints a null field as "null" instead of throwing.
                    sb.append(v + "");
                    sb.append("\n");
                }
                catch (Exception e) {
                    throw new Error("Unable to format option field '" + f.getName() + "'", e);
                }
            }
        }.run();

    }

    /**
     * Applies each argument in order to the matching public field and returns every problem found
     * as a message; an empty list means all arguments applied and all Required fields were given.
     * A later argument for the same field overwrites an earlier one.
     */
    public static List<String> interpret(Object optionsObj, final String[] args) {

        final Class optionsClass = optionsObj.getClass();

        return new SafeCallable<List<String>>() {

            List<String> errors = new LinkedList<String>();
            Set<String> keys = new HashSet<String>(args.length);

            public List<String> run() throws RuntimeException {

                for (String s : args) {

                    // Splits on the first "=" only, so "a=b=c" gives key "a" and value "b=c"; a
                    // bare key such as "verbose" is treated as "verbose=true".
                    String[] ss = s.split("=", 2);

                    if (ss.length == 1) {
                        String key = ss[0];
                        translate(StringUtil.camelCaseFromDashed(key), "true");
                    }
                    else if (ss.length == 2) {
                        String key = ss[0];
                        String value = ss[1];
                        translate(StringUtil.camelCaseFromDashed(key), value);
                    }
                    else {
                        errors.add("Properties should be supplied as arguments of the form {key}={value}, got: " + s);
                    }
                }

                // Takes the Required names minus the keys that received a non-empty value; each
                // name left over becomes one error.
                Collection<String> missing = OptionsUtil.required(optionsClass);
                missing.removeAll(keys);
                for (String key : missing) {
                    errors.add("Required field '" + key + "' not set");
                }

                return errors;
            }

            // Keys arrive already converted from dashed form to camelCase and must match a public
            // field name exactly.
            private void translate(String key, String value) {

                Field f;

                try {
                    f = optionsClass.getField(key);
                }
                catch (NoSuchFieldException e) {
                    errors.add("Invalid configuration property: " + key);
                    return;
                }

                // An empty value leaves the field at its current value and does not count as
                // setting it, so "name=" for a Required field still reports that field as missing.
                boolean hasValue = !StringUtil.isEmptyString(value);
                if (!hasValue) return;

                // The key is recorded before parsing, so a Required field with an unparsable value
                // is not also reported as missing; the parse failure is reported instead.
                keys.add(key);

                try {
                    Class type = f.getType();

                    if (boolean.class == type) {
                        // Boolean.parseBoolean never fails: any text other than "true", in any
                        // case, yields false.
                        boolean b = Boolean.parseBoolean(value);
                        f.setBoolean(optionsObj, b);
                    }
                    else if (int.class == type) {
                        // A non-numeric value throws NumberFormatException, whose message the
                        // catch below adds to errors.
                        int i = Integer.parseInt(value);
                        f.setInt(optionsObj, i);
                    }
                    else if (type.isEnum()) {
                        setEnum(type, f, value);
                    }
                    else if (File.class == type) {
                        f.set(optionsObj, new File(value));
                    }
                    else if (String.class == type) {
                        f.set(optionsObj, value);
                    }
                    else {
                        // An Error is not an Exception, so the catch below does not turn this into
                        // a message; it propagates out of interpret.
                        throw new Error("Unsupported type: " + type.getName());
                    }
                }
                catch (Exception e) {
                    errors.add(e.getMessage());
                }
            }

            // Matches the constant name exactly and case-sensitively. With no match the field
            // keeps its value and the error lists all constants.
            private void setEnum(Class enumClass, Field f, String value) throws IllegalAccessException {
                //noinspection unchecked
                for (Enum e : (Enum[]) enumClass.getEnumConstants()) {
                    if (e.name().equals(value)) {
                        f.set(optionsObj, e);
                        return;
                    }
                }

                String list = StringUtil.join(",", enumClass.getEnumConstants());
                errors.add("Expected one of '" + list + "' property '" + f.getName() + "'");
            }
        }.run();
    }
}
