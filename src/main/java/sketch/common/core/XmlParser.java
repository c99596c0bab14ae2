package sketch.common.core;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes language files in plain strings.xml form:
 * {@code <resources><string name="...">text</string>...</resources>}. The entries
 * "xmllanguagecode" and "xmlversion" name the file's language and version.
 */
public class XmlParser {

    /** The file's text again in plain form; throws IllegalArgumentException when it is no strings.xml. */
    public String parse(String xml) {
        return write(read(xml));
    }

    /** The string entries by name, in file order; throws IllegalArgumentException when it is no strings.xml. */
    public LinkedHashMap<String, String> read(String xml) {
        LinkedHashMap<String, String> strings = new LinkedHashMap<>();
        boolean resources = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("resources")) {
                    resources = true;
                } else if (parser.getName().equals("string")) {
                    String name = parser.getAttributeValue(null, "name");
                    strings.put(name, parser.nextText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException(e);
        }
        if (!resources) {
            throw new IllegalArgumentException("no <resources> element");
        }
        return strings;
    }

    public String write(Map<String, String> strings) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            xml.append("    <string name=\"").append(escape(entry.getKey())).append("\">")
                .append(escape(entry.getValue())).append("</string>\n");
        }
        return xml.append("</resources>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
