/*
 * Turns template strings such as "lib{-|ver}.jar" into a list of literal-text and variable tokens,
 * then fills those tokens from a Model. parse passes the string to the private Parser, which
 * splits it at '{' and '}' and, inside braces, at the first '|' into a prefix and a variable name.
 * apply walks the tokens in order. A variable writes its prefix only together with a value that
 * StringUtil.isEmptyString does not report empty, so ver = "1.0" turns the example into
 * "lib-1.0.jar", and an empty ver gives just "lib.jar". append, appendVar and appendText add to
 * the same token list.
 */
package dorriria.util;

import dorriria.core.DorriRiaException;
import dorriria.core.DorriRiaUtil;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

/**
 * Allows parsing file name templates from strings, and populating those from Models.
 */
public class NameTemplate {

    public interface Model {
        String getValue(String name);
    }

    /**
     * Tokens kept in order. The constructor keeps the given list itself rather than a copy, so the
     * append methods need it to be mutable, and later changes to that list show up here.
     */
    private final List<Token> tokens;

    public NameTemplate(List<Token> tokens) {
        this.tokens = tokens;
    }

    /**
     * Matches variables by name only and ignores any prefix. Text tokens never match.
     */
    public boolean hasVar(String name) {
        for (Token t : tokens) {
            if (t instanceof Token.Var && name.equals(((Token.Var) t).name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the other template's tokens to the end of this one and leaves the other template
     * unchanged.
     */
    public void append(NameTemplate s) {
        tokens.addAll(s.tokens);
    }

    public void appendVar(String prefix, String name) {
        tokens.add(new Token.Var(prefix, name));
    }

    public void appendText(String text) {
        tokens.add(new Token.Text(text));
    }

    public String apply(Model model) {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens) {
            t.process(sb, model);
        }
        return sb.toString();
    }

    /**
     * Reading from an in-memory StringReader is not expected to fail, so an IOException is
     * rethrown as an Error. Syntax errors become a DorriRiaException that quotes the whole
     * template.
     */
    public static NameTemplate parse(String template) throws DorriRiaException {
        try {
            Parser p = new Parser(new StringReader(template));
            p.parse();
            return new NameTemplate(p.tokens);
        } catch (IOException e) {
            throw new Error(e);
        } catch (ParseException e) {
            throw DorriRiaUtil.newProblem("Invalid expression '" + template + "': " + e.getMessage());
        }
    }

    private static abstract class Token {
        public abstract void process(StringBuilder sb, Model model);

        static class Text extends Token {
            final String value;

            Text(String value) {
                this.value = value;
            }

            @Override
            public void process(StringBuilder sb, Model model) {
                sb.append(value);
            }

            @Override
            public String toString() {
                return "(T)" + value;
            }
        }

        static class Var extends Token {
            final String prefix;
            final String name;

            Var(String prefix, String name) {
                this.prefix = prefix;
                this.name = name;
            }

            @Override
            public void process(StringBuilder sb, Model model) {
                // The prefix belongs to the value: for {_|arch} the "_" is written only when arch
                // has a non-empty value.
                String value = model.getValue(name);
                if (!StringUtil.isEmptyString(value)) {
                    if (prefix != null) {
                        sb.append(prefix);
                    }
                    sb.append(value);
                }
            }

            @Override
            public String toString() {
                // Debug form, e.g. (V){-|ver} for a prefixed variable and (V){ver} without a
                // prefix.
                return prefix == null ? "(V){" + name + "}" : "(V){" + prefix + "|" + name + "}";
            }
        }
    }

    private static class ParseException extends Exception {
        ParseException(String msg) {
            super(msg);
        }
    }

    /**
     * Recursive-descent scanner. parse peeks at the next character and calls parseVar on '{' or
     * parseText otherwise, and each call consumes exactly one token. acc is a scratch buffer that
     * all three token readers share, and each reader clears it when it starts.
     */
    private static class Parser {
        private final List<Token> tokens = new LinkedList<>();
        private final PushbackReader reader;
        private StringBuilder acc = new StringBuilder();

        Parser(Reader r) {
            this.reader = new PushbackReader(r);
        }

        private int read() throws IOException {
            return reader.read();
        }

        /**
         * PushbackReader is built here with its default one-character buffer. peek therefore works
         * only because every unread is followed by a read before the next unread.
         */
        private int peek() throws IOException {
            int c = read();
            reader.unread(c);
            return c;
        }

        /**
         * End of input is not pushed back, so the stream stays at its end.
         */
        private void unread(int i) throws IOException {
            if (i != -1) {
                reader.unread(i);
            }
        }

        private ParseException e(String msg) {
            return new ParseException(msg);
        }

        List<Token> parse() throws IOException, ParseException {
            int c;
            while ((c = peek()) != -1) {
                tokens.add(parseTextOrVar((char) c));
            }
            return tokens;
        }

        private Token parseTextOrVar(char c) throws IOException, ParseException {
            if (c == '{') {
                return parseVar();
            } else {
                return parseText();
            }
        }

        /**
         * Reads up to but not including the next '{' and pushes that brace back so the loop in
         * parse sees it. For example "a{x}" gives Text "a" and leaves "{x}" unread.
         */
        private Token parseText() throws IOException {
            acc.setLength(0);
            int c;
            while ((c = read()) != -1 && c != '{') {
                acc.append((char) c);
            }
            unread(c);
            return new Token.Text(acc.toString());
        }

        /**
         * Consumes the '{' that peek left in place, then reads up to the first '}' or '|'. Any
         * other character, including another '{', becomes part of the name. "{x}" gives Var(null,
         * "x"), and "{-|x}" passes "-" on as the prefix.
         */
        private Token parseVar() throws IOException, ParseException {
            acc.setLength(0);
            int c;
            c = read();
            assert ('{' == c);
            while ((c = read()) != -1) {
                if (c == '}') {
                    return new Token.Var(null, acc.toString());
                }
                if (c == '|') {
                    // The prefix string is taken from acc here, before parseVarAfterPrefix clears
                    // the buffer to collect the name.
                    return parseVarAfterPrefix(acc.toString());
                }
                acc.append((char) c);
            }
            throw e("Unterminated variable: {" + acc.toString());
        }

        /**
         * After the prefix only '}' ends the variable, so any further '|' becomes part of the
         * name: "{a|b|c}" yields prefix "a" and name "b|c".
         */
        private Token parseVarAfterPrefix(String prefix) throws IOException, ParseException {
            acc.setLength(0);
            int c;
            while ((c = read()) != -1) {
                if (c == '}') {
                    return new Token.Var(prefix, acc.toString());
                }
                acc.append((char) c);
            }
            throw e("Unterminated variable: {" + prefix + "|" + acc.toString());
        }
    }

}
