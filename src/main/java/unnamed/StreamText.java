/*
 * Offers small I/O helpers: write encodes text in the given charset onto a stream, and read drains
 * a Reader into a String.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;

public final class StreamText {
    public static void write(OutputStream stream, String text, Charset charset) throws IOException {
        stream.write(text.getBytes(charset));
    }

    /** Reads what is left of a Reader. */
    public static String read(Reader reader) throws IOException {
        StringWriter text = new StringWriter();
        // transferTo copies until end of stream and does not close the reader.
        reader.transferTo(text);
        return text.toString();
    }
}
