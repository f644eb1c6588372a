/*
 * STAND-IN helper: the client's wire format as the stand-in server reads and writes it. Records end
 * with U+F000 '8'; a record is a code, U+F000 '1', then items each ended by U+F000 '2'. An item is
 * a type (U+F010 '0' flag, '1' string, '2' list), U+F000 '7', the key, and for a string U+F000 '3'
 * and the value; a list holds tuples ended by U+F000 '5', of pairs split by U+F000 '4', each a name,
 * U+F000 '6' and a value. Nothing is escaped.
 */
package stubs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Wire {
    public static final String RS = "\uf0008";
    public static final String MS = "\uf0001";
    public static final String SK = "\uf0010";
    private static final String TM = "\uf0002";
    private static final String TL = "\uf0003";
    private static final String TD = "\uf0004";
    private static final String TS = "\uf0005";
    private static final String NV = "\uf0006";
    private static final String FD = "\uf0007";
    private static final String FLAG = "\uf0100";
    private static final String TEXT = "\uf0101";
    private static final String LIST = "\uf0102";

    private Wire() {
    }

    /** The non-empty pieces of text between separators. */
    public static List<String> split(String text, String separator) {
        List<String> parts = new ArrayList<String>();
        for (int start = 0; start < text.length();) {
            int end = text.indexOf(separator, start);
            if (end < 0) end = text.length();
            if (end > start) parts.add(text.substring(start, end));
            start = end + separator.length();
        }
        return parts;
    }

    /** One record's fields: strings, and for a list the first name of each tuple. */
    public static Map<String, Object> fields(String record) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        int ms = record.indexOf(MS);
        fields.put("", ms < 0 ? record : record.substring(0, ms));
        if (ms < 0) return fields;
        for (String item : split(record.substring(ms + MS.length()), TM)) {
            int fd = item.indexOf(FD);
            if (fd < 0) continue;
            String type = item.substring(0, fd);
            String body = item.substring(fd + FD.length());
            int tl = body.indexOf(TL);
            String key = tl < 0 ? body : body.substring(0, tl);
            String value = tl < 0 ? "" : body.substring(tl + TL.length());
            if (type.equals(LIST)) {
                List<String> ids = new ArrayList<String>();
                for (String tuple : split(value, TS)) ids.add(split(tuple, NV).get(0));
                fields.put(key, ids);
            } else {
                fields.put(key, type.equals(TEXT) ? value : "");
            }
        }
        return fields;
    }

    /** A record: the code, then each field; a string or a list of tuples (maps) per key. */
    public static String record(String code, Object... keysAndValues) {
        StringBuilder sb = new StringBuilder(code);
        if (keysAndValues.length > 0) sb.append(MS);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof List) {
                sb.append(LIST).append(FD).append(key).append(TL);
                for (Object tuple : (List<?>) value) {
                    for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) tuple).entrySet().iterator(); it.hasNext();) {
                        Map.Entry<?, ?> pair = it.next();
                        sb.append(pair.getKey()).append(NV).append(pair.getValue());
                        if (it.hasNext()) sb.append(TD);
                    }
                    sb.append(TS);
                }
            } else if (value == null || value.toString().length() == 0) {
                sb.append(FLAG).append(FD).append(key);
            } else {
                sb.append(TEXT).append(FD).append(key).append(TL).append(value);
            }
            sb.append(TM);
        }
        return sb.append(RS).toString();
    }

    /** A tuple for a list: names and values in turn. */
    public static Map<String, String> tuple(Object... namesAndValues) {
        Map<String, String> tuple = new LinkedHashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) tuple.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        return tuple;
    }
}
