/*
 * Enumerates the pieces of a string split on a delimiter string. Empty pieces between adjacent
 * delimiters are returned, but a trailing delimiter adds no empty last piece, so a|b|| split on |
 * yields a, b and an empty string. nextElement after the end throws, because findNextIndex returns
 * -1 and substring rejects it.
 */
package unnamed;

import java.util.Enumeration;

public final class Tokenizer implements Enumeration {

    private int position;

    private String source;
    private String delimiter;

    public Tokenizer(String source, char c) {
        this(source, String.valueOf(c));

    }

    public Tokenizer(String source, String delimiter) {

        this.position = 0;

        this.source = source;
        this.delimiter = delimiter;
    }

    private boolean hasNext() {
        if (findNextIndex() != -1) {
            return true;
        } else {
            return false;
        }
    }

    private int findNextIndex() {

        if (this.position >= this.source.length()) {
            return -1;
        }

        final int tMatchIndex = (!this.source.startsWith(this.delimiter, this.position) ? this.source.indexOf(this.delimiter, this.position) : this.position);

        return (tMatchIndex != -1 ? tMatchIndex : this.source.length());
    }

    private String readToken() {

        final int index = findNextIndex();
        final String token = this.source.substring(this.position, index);

        // Skipping the delimiter can move position past the end, which findNextIndex treats as
        // finished.
        this.position = index + this.delimiter.length();

        return token;
    }

    public final boolean hasMoreElements() {

        return hasNext();
    }

    public final Object nextElement() {

        return readToken();
    }
}
