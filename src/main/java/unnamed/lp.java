package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

/** Reads what is left of a Reader. */
public final class lp {
    public static String r(Reader reader) throws IOException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        return text.toString();
    }
}
