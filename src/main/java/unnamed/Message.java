/*
 * A stored message body holding an id, the key of its subject, the text and a timestamp. serialize
 * and parse turn it into a KeyValueCodec string and back, using the field keys "s", "i", "b" and
 * "t". nextId hands out ids from a counter shared by all instances.
 */
package unnamed;

import java.util.Hashtable;

public final class Message
{
    /**
     * MessageStore sets this counter after loading, so new ids come after the stored ones.
     */
    public static int idCounter = 0;
    /**
     * -1 means no id has been assigned yet, and MessageStore.saveMessage relies on that.
     */
    public int id = -1;
    public String subjectKey = null;
    public String body = null;
    public long timestamp = -1L;
    
    public static final String serialize( Message message )
    {
        StringBuffer buffer = new StringBuffer();
        
        KeyValueCodec.appendField( buffer, "s", String.valueOf( message.id ) );
        KeyValueCodec.appendField( buffer, "i",
                message.subjectKey );
        KeyValueCodec.appendField( buffer, "b",
                message.body );
        KeyValueCodec.appendField( buffer, "t",
                String.valueOf( message.timestamp ) );

        return buffer.toString();
    }

    /**
     * The "s" and "t" fields must be present and numeric, or parseInt or parseLong throws
     * NumberFormatException.
     */
    public static final Message parse( String serial )
    {
        Message m = new Message();

        Hashtable fields = KeyValueCodec.decodeFields( serial );

        m.id = Integer.parseInt( (String) fields.get( "s" ) );
        m.subjectKey = (String) fields.get( "i" );
        m.body = (String) fields.get( "b" );
        m.timestamp = Long.parseLong( (String) fields.get( "t" ) );

        return m;
    }
    
    public static synchronized int nextId()
    {
        // The counter is pre-incremented: with idCounter at 5, this returns 6 and leaves the
        // counter at 6.
        return ++Message.idCounter;
    }
}
