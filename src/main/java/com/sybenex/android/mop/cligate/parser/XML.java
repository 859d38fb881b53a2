/*
 * Converts between XML text and parser.JSONObject. toJSONObject runs parseContent and parseElement
 * recursively over a shared cursor. parseContent handles text, comments, CDATA and declarations,
 * while parseElement reads a tag and its attributes, then calls parseContent for the body up to
 * the matching end tag. unescape and stringToValue turn attribute values and text into Booleans,
 * numbers or strings. In the other direction, toString and appendElement write a Map back as
 * elements and escape leaf text.
 */
package com.sybenex.android.mop.cligate.parser;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * XML text to parser.JSONObject and back, after org.json's XML: an element holding only text
 * becomes "name":value, attributes and child elements become keys of a nested object (text beside
 * them goes under "content"), a repeated element becomes an array and an empty one "". Text that
 * reads as a boolean or a plain integer/decimal becomes that value.
 */
public class XML {

    /**
     * Matches, for example, "-0.5" and "12.30". It does not match "1e5", ".5" or "01.5", which
     * stay text.
     */
    private static final Pattern DECIMAL = Pattern.compile("-?(0|[1-9]\\d*)\\.\\d+");

    private XML() {
    }

    /**
     * @throws IllegalArgumentException when the text is not well-formed
     */
    public static JSONObject toJSONObject(String xml) {
        JSONObject result = new JSONObject();
        if (xml != null) {
            // The cursor is a one-element array so that each recursive parseContent and
            // parseElement call advances the same position.
            int[] pos = {0};
            parseContent(xml, pos, result, null);
        }
        return result;
    }

    /** Escapes &amp; &lt; &gt; &quot; and &apos;. */
    public static String escape(String text) {
        // Escapes all five characters, so the result fits both element text and quoted attribute
        // values.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A map as a run of elements: each key is a tag, a nested map nests, an array or collection
     * repeats the tag and a null value gives an empty element. Any other value is escaped text.
     */
    public static String toString(Object value) {
        // Worked example: a map {a=1, b=null} gives "<a>1</a><b />". A value that is neither a Map
        // nor null comes back escaped. A null value gives "".
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                appendElement(sb, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value != null) {
            sb.append(escape(value.toString()));
        }
        return sb.toString();
    }

    private static void appendElement(StringBuilder sb, String tag, Object value) {
        // Each item repeats the tag. For example, a=[1,2] gives "<a>1</a><a>2</a>".
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                appendElement(sb, tag, item);
            }
        } else if (value != null && value.getClass().isArray()) {
            // Reflection through Array also walks arrays of primitives such as int[].
            for (int i = 0; i < Array.getLength(value); i++) {
                appendElement(sb, tag, Array.get(value, i));
            }
        } else if (value == null) {
            // A null value, including a null item inside a list, becomes a self-closed element.
            sb.append('<').append(tag).append(" />");
        } else {
            // The inner value goes back through toString, so a nested Map nests further and
            // anything else becomes escaped text.
            sb.append('<').append(tag).append('>').append(toString(value)).append("</").append(tag).append('>');
        }
    }

    /** Reads text and elements into target until the end tag of closing (or the end when null). */
    private static void parseContent(String xml, int[] pos, JSONObject target, String closing) {
        // With closing null, this is the top level. It reads to the end of the string, and any end
        // tag there throws.
        int len = xml.length();
        while (pos[0] < len) {
            int i = pos[0];
            if (xml.charAt(i) != '<') {
                int end = xml.indexOf('<', i);
                if (end < 0) {
                    end = len;
                }
                // Text is unescaped and then trimmed, so whitespace between elements is dropped.
                String text = unescape(xml.substring(i, end)).trim();
                if (text.length() > 0) {
                    // Several text runs in one element, for example around a child element, make
                    // "content" a JSONArray.
                    target.accumulate("content", stringToValue(text));
                }
                pos[0] = end;
            } else if (xml.startsWith("</", i)) {
                // Surrounding spaces inside the end tag are trimmed before the name is compared
                // with the open tag.
                int end = indexOrFail(xml, ">", i);
                String name = xml.substring(i + 2, end).trim();
                if (closing == null || !closing.equals(name)) {
                    throw new IllegalArgumentException("Mismatched close tag " + name + " at " + i);
                }
                // The cursor moves past '>' so the caller, parseElement, continues right after
                // this element.
                pos[0] = end + 1;
                return;
            } else if (xml.startsWith("<!--", i)) {
                // Comments are skipped and leave nothing in the result.
                pos[0] = indexOrFail(xml, "-->", i) + 3;
            } else if (xml.startsWith("<![CDATA[", i)) {
                // CDATA text is kept raw. It is not unescaped, trimmed or passed to stringToValue,
                // so "<![CDATA[5]]>" stays the string "5".
                int end = indexOrFail(xml, "]]>", i);
                // 9 is the length of "<![CDATA[".
                String text = xml.substring(i + 9, end);
                if (text.length() > 0) {
                    target.accumulate("content", text);
                }
                pos[0] = end + 3;
            } else if (xml.startsWith("<?", i)) {
                // Processing instructions such as "<?xml ...?>" are skipped.
                pos[0] = indexOrFail(xml, "?>", i) + 2;
            } else if (xml.startsWith("<!", i)) {
                // Other declarations, such as DOCTYPE, are skipped up to the first '>'.
                pos[0] = indexOrFail(xml, ">", i) + 1;
            } else {
                parseElement(xml, pos, target);
            }
        }
        // Reaching the end of the text while inside an element means its end tag never came.
        if (closing != null) {
            throw new IllegalArgumentException("Unclosed tag " + closing);
        }
    }

    private static void parseElement(String xml, int[] pos, JSONObject target) {
        int len = xml.length();
        // The name starts right after '<' and runs until whitespace, '>', '/' or '='.
        int i = pos[0] + 1;
        int start = i;
        while (i < len && !isNameEnd(xml.charAt(i))) {
            i++;
        }
        String name = xml.substring(start, i);
        // Text such as "< a>" or "<>" gives an empty name and is rejected.
        if (name.length() == 0) {
            throw new IllegalArgumentException("Misshaped element at " + pos[0]);
        }
        JSONObject element = new JSONObject();
        boolean empty = false;
        // Each pass reads one attribute or the end of the start tag, either '>' or "/>".
        while (true) {
            while (i < len && Character.isWhitespace(xml.charAt(i))) {
                i++;
            }
            if (i >= len) {
                throw new IllegalArgumentException("Unclosed tag " + name);
            }
            char c = xml.charAt(i);
            if (c == '>') {
                i++;
                break;
            }
            // For a self-closed tag, the body is not read, so the element holds only its
            // attributes.
            if (c == '/' && i + 1 < len && xml.charAt(i + 1) == '>') {
                i += 2;
                empty = true;
                break;
            }
            int attrStart = i;
            while (i < len && !isNameEnd(xml.charAt(i))) {
                i++;
            }
            String attr = xml.substring(attrStart, i);
            if (attr.length() == 0) {
                throw new IllegalArgumentException("Misshaped attribute in " + name);
            }
            while (i < len && Character.isWhitespace(xml.charAt(i))) {
                i++;
            }
            // An attribute written without '=' gets the value "".
            Object value = "";
            if (i < len && xml.charAt(i) == '=') {
                i++;
                while (i < len && Character.isWhitespace(xml.charAt(i))) {
                    i++;
                }
                // Values must be quoted, with either double or single quotes.
                if (i >= len || (xml.charAt(i) != '"' && xml.charAt(i) != '\'')) {
                    throw new IllegalArgumentException("Unquoted attribute " + attr + " in " + name);
                }
                // The value ends at the next occurrence of the same quote character, so the other
                // quote kind may appear inside it.
                int end = indexOrFail(xml, String.valueOf(xml.charAt(i)), i + 1);
                // Attribute values are unescaped and converted but not trimmed. For example, x="1"
                // gives the Integer 1.
                value = stringToValue(unescape(xml.substring(i + 1, end)));
                i = end + 1;
            }
            // A repeated attribute name becomes a JSONArray, the same as repeated child elements.
            element.accumulate(attr, value);
        }
        // The cursor now sits just past the start tag, where the body begins.
        pos[0] = i;
        if (!empty) {
            parseContent(xml, pos, element, name);
        }
        // Worked examples: "<a/>" gives "a":""; "<a>5</a>" gives "a":5; "<a x='1'>t</a>" gives
        // "a":{"x":1,"content":"t"}.
        if (element.length() == 0) {
            target.accumulate(name, "");
        } else if (element.length() == 1 && element.has("content")) {
            target.accumulate(name, element.opt("content"));
        } else {
            target.accumulate(name, element);
        }
    }

    private static boolean isNameEnd(char c) {
        return Character.isWhitespace(c) || c == '>' || c == '/' || c == '=';
    }

    private static int indexOrFail(String xml, String token, int from) {
        int index = xml.indexOf(token, from);
        if (index < 0) {
            throw new IllegalArgumentException("Expected " + token + " after " + from);
        }
        return index;
    }

    private static String unescape(String text) {
        // Text with no '&' is returned as it is, without copying.
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi = c == '&' ? text.indexOf(';', i) : -1;
            // An entity needs at least one character between '&' and ';'. An unknown or misshaped
            // entity is copied one character at a time, so it stays in the text unchanged.
            if (semi > i + 1) {
                String entity = text.substring(i + 1, semi);
                String replaced = null;
                if ("amp".equals(entity)) replaced = "&";
                else if ("lt".equals(entity)) replaced = "<";
                else if ("gt".equals(entity)) replaced = ">";
                else if ("quot".equals(entity)) replaced = "\"";
                else if ("apos".equals(entity)) replaced = "'";
                else if (entity.startsWith("#")) {
                    try {
                        // Both "&#65;" and "&#x41;" give "A".
                        int code = entity.startsWith("#x") || entity.startsWith("#X")
                                ? Integer.parseInt(entity.substring(2), 16)
                                : Integer.parseInt(entity.substring(1));
                        replaced = new String(Character.toChars(code));
                    } catch (IllegalArgumentException e) {
                        // A bad number or an invalid code point leaves the entity text in place.
                        replaced = null;
                    }
                }
                if (replaced != null) {
                    sb.append(replaced);
                    i = semi + 1;
                    continue;
                }
            }
            // This path copies plain characters, as well as each character of an entity that was
            // not replaced.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /** "true"/"false", then a plain integer (Integer or Long) or decimal (Double); else the text. */
    private static Object stringToValue(String text) {
        // The match ignores case, so "TRUE" and "False" also become Booleans.
        if ("true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        // Only text that starts with a digit or '-' is tried as a number.
        if (text.length() == 0 || !(Character.isDigit(text.charAt(0)) || text.charAt(0) == '-')) {
            return text;
        }
        try {
            long l = Long.parseLong(text);
            // The round-trip check keeps "007" and "-0" as text, because 7 and 0 print differently
            // from the input.
            if (String.valueOf(l).equals(text)) {
                // "42" gives the Integer 42, while "3000000000" does not fit an int and gives a
                // Long. A value beyond the long range throws NumberFormatException here and falls
                // through to the decimal check.
                if (l == (int) l) {
                    return Integer.valueOf((int) l);
                }
                return Long.valueOf(l);
            }
        } catch (NumberFormatException ignored) {
            // not an integer
        }
        // "1.50" gives the Double 1.5.
        if (DECIMAL.matcher(text).matches()) {
            double d = Double.parseDouble(text);
            // A decimal with enough digits parses to infinity, so that case keeps the original
            // text.
            if (!Double.isInfinite(d)) {
                return Double.valueOf(d);
            }
        }
        return text;
    }
}
