/*
 * Encodes and decodes a delimited key-value text format in which each field is a type code, a
 * field separator, a payload and a closing field-end separator. decodeFields builds a Hashtable
 * whose values are empty strings, plain strings or Vectors of Hashtables, chosen by the code;
 * appendField and encodeList write the second and third kinds. Small helpers used by the screens
 * sit alongside: separator-terminated appends, a division that tolerates zero, and a date
 * formatter over one shared Calendar.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class KeyValueCodec {

    /**
     * Used as delimiters only; appendValue and appendInt end values with this one, and
     * decodeFields never splits on it.
     */
    private static final String MESSAGE_SEPARATOR = "\uf0001";
    private static final String TAG_MAP_SEPARATOR = "\uf0002";
    private static final String TUPLELIST_SEPARATOR = "\uf0003";
    private static final String TUPLEDATA_SEPARATOR = "\uf0004";
    private static final String TUPLE_SEPARATOR = "\uf0005";
    private static final String TUPLEDATA_NAMEVALUE_SEPARATOR = "\uf0006";
    private static final String FIELDDATA_SEPARATOR = "\uf0007";
    private static final String TUPLELIST_CODE_1 = "\uf0100";
    private static final String TUPLELIST_CODE_2 = "\uf0101";
    private static final String TUPLELIST_CODE_3 = "\uf0102";

    /**
     * Shared by every formatDate call, which is why that method is synchronized.
     */
    private static final Calendar calendar = Calendar.getInstance();
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public static Hashtable decodeFields(String encodedData) {

        Enumeration tagMapTokenizer;
        String tagMapItem;
        String value;

        final Hashtable decodedData = new Hashtable();
        final Enumeration tagMapTokenizers = new Tokenizer(encodedData, TAG_MAP_SEPARATOR);

        while (tagMapTokenizers.hasMoreElements()) {

            // Each field needs text after its field separator; otherwise the second nextElement
            // runs past the end and Tokenizer's substring call throws.
            tagMapTokenizer = new Tokenizer((String) tagMapTokenizers.nextElement(), FIELDDATA_SEPARATOR);
            tagMapItem = (String) tagMapTokenizer.nextElement();
            value = (String) tagMapTokenizer.nextElement();

            if (tagMapItem.equals(TUPLELIST_CODE_1)) {

                // Code 1 only marks a key as present, stored with an empty value.
                decodedData.put(value, "");

            } else if (tagMapItem.equals(TUPLELIST_CODE_2)) {

                final Enumeration tupleTokenizer = new Tokenizer(value, TUPLELIST_SEPARATOR);
                // Only the first two pieces are kept, so a value that itself contains the list
                // separator is cut at that point.
                decodedData.put(tupleTokenizer.nextElement(), tupleTokenizer.nextElement());

            } else if (tagMapItem.equals(TUPLELIST_CODE_3)) {

                final Enumeration tupleTokenizer = new Tokenizer(value, TUPLELIST_SEPARATOR);
                final Vector tupleList = new Vector();
                decodedData.put(tupleTokenizer.nextElement(), tupleList);

                // encodeList with no elements writes just the key and separator, which decodes
                // here as an empty Vector.
                if (tupleTokenizer.hasMoreElements()) {

                    final String tupleListValue = (String) tupleTokenizer.nextElement();
                    final Enumeration tupleTokenizers = new Tokenizer(tupleListValue, TUPLE_SEPARATOR);

                    while (tupleTokenizers.hasMoreElements()) {

                        final String tupleData = (String) tupleTokenizers.nextElement();
                        final Hashtable result = new Hashtable();
                        tupleList.addElement(result);

                        final Enumeration tupleDatas = new Tokenizer(tupleData, TUPLEDATA_SEPARATOR);

                        while (tupleDatas.hasMoreElements()) {

                            final String tupleDataItem = (String) tupleDatas.nextElement();
                            final Enumeration nameValueTokenizer = new Tokenizer(tupleDataItem, TUPLEDATA_NAMEVALUE_SEPARATOR);
                            final String tupleDataItemName = (String) nameValueTokenizer.nextElement();
                            // A name with no value separator is stored with an empty string.
                            final String tupleDataItemValue = (nameValueTokenizer.hasMoreElements() ? (String) nameValueTokenizer.nextElement() : "");
                            result.put(tupleDataItemName, tupleDataItemValue);
                        }
                    }
                }
            }
        }

        return decodedData;
    }

    public static void appendField(StringBuffer existingData, String key, String value) {

        existingData.append(TUPLELIST_CODE_2);
        existingData.append(FIELDDATA_SEPARATOR);
        existingData.append(key);
        existingData.append(TUPLELIST_SEPARATOR);
        existingData.append(value);
        existingData.append(TAG_MAP_SEPARATOR);
    }

    /**
     * Each element is appended through its string form. For decodeFields to rebuild the tuples, an
     * element must already be name/value pairs joined with the tuple-data separators.
     */
    public static String encodeList(String key, Enumeration values) {

        final StringBuffer valueBuffer = new StringBuffer();
        valueBuffer.append(TUPLELIST_CODE_3);
        valueBuffer.append(FIELDDATA_SEPARATOR);
        valueBuffer.append(key);
        valueBuffer.append(TUPLELIST_SEPARATOR);

        while (values.hasMoreElements()) {
            valueBuffer.append(values.nextElement());
            valueBuffer.append(TUPLE_SEPARATOR);
        }

        valueBuffer.append(TAG_MAP_SEPARATOR);
        return valueBuffer.toString();
    }

    public static void appendValue(StringBuffer sb, String data) {
        sb.append(data);
        sb.append(MESSAGE_SEPARATOR);
    }

    public static void appendInt(StringBuffer sb, int value) {
        sb.append(value);
        sb.append(MESSAGE_SEPARATOR);
    }

    /**
     * Truncated num / base, with num checked first: divide(0, 0) is 0, and any other num over a
     * base of 0 gives Integer.MAX_VALUE. For example, divide(7, 2) computes 7000 / 2 = 3500, then
     * 3500 / 1000 = 3. num * 1000 must fit in an int.
     */
    public static int divide(int num, int base) {

        if (num == 0) {
            return 0;
        } else {
            return (base == 0 ? 0x7fffffff : num * 1000 / base / 1000);
        }
    }

    /**
     * Writes hour, colon, two-digit minute, then AM or PM, a space, the month abbreviation, a dot
     * and the day. 14:05 on day 7 of the third month gives 2:05PM Mar.7. Calendar.HOUR shows noon
     * and midnight as 0.
     */
    public static synchronized String formatDate(Date date) {

        final StringBuffer sb = new StringBuffer();
        calendar.setTime(date);
        sb.append(calendar.get(Calendar.HOUR));
        sb.append(":");

        if (calendar.get(Calendar.MINUTE) < 10) {
            sb.append("0");
        }

        sb.append(calendar.get(Calendar.MINUTE));
        sb.append(calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
        sb.append(" ");
        sb.append(MONTHS[calendar.get(Calendar.MONTH)]);
        sb.append(".");
        sb.append(calendar.get(Calendar.DATE));

        return sb.toString();
    }
}
