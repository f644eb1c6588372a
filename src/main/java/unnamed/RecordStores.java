/*
 * Static helpers over MIDP record stores that hold keyed string records: each record is the UTF-8
 * text of a key, a two-character separator and a value, and lookups match on that
 * key-plus-separator prefix. Every store method opens the named store, creating it if needed, does
 * its work, and closes it. closeStore deletes a store that is left with no records. The
 * synchronized methods lock the class, so their store operations do not interleave.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStores
{
    private static RecordStore openStore( String name )
            throws RecordStoreException
    {
        // Passing true creates the store if it does not exist yet.
        return RecordStore.openRecordStore( name, true );
    }

    private static void closeStore( RecordStore store )
            throws RecordStoreException
    {
        // An empty store is deleted on close. Its name is read first because the store object
        // cannot be used after closing.
        if ( store.getNumRecords() == 0 )
        {
            String name = store.getName();
            store.closeRecordStore();
            RecordStore.deleteRecordStore( name );
        }
        else
        {
            store.closeRecordStore();
        }
    }

    public static synchronized void deleteStore( String name )
    {
        try
        {
            // Errors are ignored, including the case where the store does not exist.
            RecordStore.deleteRecordStore( name );
        }
        catch ( Exception e )
        {

        }
    }

    public static synchronized void addKeyedRecord(
            String name,
            String key,
            String value )
            throws RecordStoreException
    {
        // Records are stored as key, the separator U+FF00 '1', then the value.
        String tmpStr = new StringBuffer().append( key ).append(
                (char) 0xFF00 ).append( '1' ).append( value ).toString();

        // Removing first keeps at most one record per key, which the single-match checks in
        // getKeyedValue and updateKeyedRecord depend on.
        RecordStores.removeKeyedRecords( name, key );
        RecordStore store = RecordStores.openStore( name );
        byte[] record = RecordStores.encodeUtf8( tmpStr );
        try
        {
            // (offset = 0, numBytes = record.length)
            store.addRecord( record, 0, record.length );
        }
        finally
        {
            RecordStores.closeStore( store );
        }
    }

    /**
     * Deletes every record whose text starts with the key followed by the separator. For example,
     * key "12" matches a record for "12" but not one for "123", because the separator must follow
     * the key directly.
     */
    public static synchronized void removeKeyedRecords( String name, final String key )
            throws RecordStoreException
    {
        RecordStore store = null;
        RecordEnumeration e = null;

        store = RecordStores.openStore( name );

        try
        {
            e = store.enumerateRecords(
                     new RecordFilter()
                     {
                         private String prefix = new StringBuffer()
                                 .append( key )
                                 .append( (char) 0xFF00 )
                                 .append( '1' )
                                 .toString();

                         public boolean matches( byte[] rec )
                         {
                             String candidate = RecordStores
                                     .decodeUtf8( rec );

                             int pos = candidate.indexOf( prefix );

                             return ( candidate.length() >= prefix
                                     .length() )
                                     && ( pos == 0 );
                         }
                     },
                     null,
                     false );

            while ( e.hasNextElement() )
            {
                store.deleteRecord( e.nextRecordId() );
            }
        }
        finally
        {
            // The enumeration is destroyed before the store is closed.
            if ( e != null ) e.destroy();
            RecordStores.closeStore( store );
        }
    }

    /**
     * Returns the value only when exactly one record matches. No match, or several, gives null.
     */
    public static synchronized String getKeyedValue( String name, final String key )
            throws RecordStoreException
    {
        String keyValue = null;

        RecordStore store = null;

        RecordEnumeration e = null;

        store = RecordStores.openStore( name );

        try
        {
            e = store.enumerateRecords(
                    new RecordFilter()
                    {
                        private String prefix = new StringBuffer()
                                .append( key )
                                .append( (char) 0xFF00 )
                                .append( '1' )
                                .toString();

                        public boolean matches( byte[] rec )
                        {
                            String candidate = RecordStores.decodeUtf8( rec );

                            int pos = candidate.indexOf( prefix );

                            return ( candidate.length() >= prefix.length() )
                                    && ( pos == 0 );
                        }
                    },
                    null,
                    false );

            if ( e.numRecords() == 1 )
            {
                byte[] rec = e.nextRecord();
                String rec2 = RecordStores.decodeUtf8( rec );
                // Skipping key.length() + 2 characters passes the key and the two-character
                // separator.
                keyValue = rec2.substring(
                        key.length() + 2,
                        rec2.length() );
            }
        }
        finally
        {
            if ( e != null ) e.destroy();
            RecordStores.closeStore( store );
        }

        return keyValue;
    }

    /**
     * Returns the values of all records in enumeration order, with no sort applied. An empty store
     * gives an empty vector. Any exception, or a record without the separator, gives null.
     */
    public static synchronized Vector listValues( String name )
    {
        RecordStore store = null;

        RecordEnumeration e = null;

        Vector values = null;

        try
        {
            store = RecordStores.openStore( name );
            e = store.enumerateRecords( null, null, false );

            if ( e != null )
            {
                values = new Vector( e.numRecords() );

                while ( e.hasNextElement() )
                {
                    byte[] rec = e.nextRecord();
                    String tmp = RecordStores.decodeUtf8( rec );

                    int pos = tmp.indexOf( new StringBuffer().append( (char) 0xFF00 )
                            .append(
                                    '1' ).toString() );

                    if ( pos < 0 )
                    {
                        // Returning here still runs the finally block, so the store is closed.
                        return null;
                    }

                    // Adding 2 skips the two separator characters.
                    String value = tmp.substring( pos
                            + 2, tmp.length() );

                    values.addElement( value );
                }
            }
        }
        catch ( Exception e2 )
        {
            values = null;
        }
        finally
        {
            try
            {
                if ( store != null )
                {
                    RecordStores.closeStore( store );
                }
            }
            catch ( Exception e3 )
            {

            }
        }

        return values;
    }

    /**
     * Deletes every record the filter accepts, then closes the store, which deletes it if it is
     * left empty.
     */
    public static synchronized void deleteMatching(
                String name, RecordFilter filter )
            throws RecordStoreException
    {
        RecordStore store = RecordStores.openStore( name );

        RecordEnumeration e = null;

        try
        {
            e = store.enumerateRecords( filter, null, false );

            while ( e.hasNextElement() )
            {
                store.deleteRecord( e.nextRecordId() );
            }
        }
        finally
        {
            if ( e != null ) e.destroy();
            RecordStores.closeStore( store );
        }
    }

    /**
     * Decodes the bytes as UTF-8, and tries the lowercase charset name if the first name is
     * rejected. If neither works, it throws a RuntimeException.
     */
    public static String decodeUtf8( byte[] data )
    {
        String encoded = null;

        try
        {
            encoded = new String( data, "UTF-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            try
            {
                encoded = new String( data, "utf-8" );
            }
            catch ( UnsupportedEncodingException ex )
            {
                throw new RuntimeException(
                        "This phone doesn't support UTF-8 encoding." );
            }
        }

        return encoded;
    }

    /**
     * Encodes the string the same way as decodeUtf8 decodes, with the same lowercase fallback and
     * RuntimeException.
     */
    private static byte[] encodeUtf8( String data )
    {
        byte[] encoded = null;

        try
        {
            encoded = data.getBytes( "UTF-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            try
            {
                encoded = data
                        .getBytes( "utf-8" );
            }
            catch ( UnsupportedEncodingException ex )
            {
                throw new RuntimeException(
                        "Phone doesn't support utf-8 encoding." );
            }
        }

        return encoded;
    }

    /**
     * With exactly one match, the record is overwritten in place and keeps its record id. With no
     * match, or several, addKeyedRecord removes all matches and adds one new record.
     */
    public static void updateKeyedRecord( String name, final String key, String value )
            throws RecordStoreException
    {
        boolean overwritten = false;

        RecordStore store = RecordStores.openStore( name );

        try
        {
            RecordEnumeration e = store.enumerateRecords(
                     new RecordFilter()
                     {
                        private String prefix = new StringBuffer()
                                .append( key )
                                .append( (char) 0xFF00 )
                                .append( '1' )
                                .toString();

                public boolean matches( byte[] rec )
                {
                    String candidate = RecordStores
                            .decodeUtf8( rec );

                    int pos = candidate.indexOf( prefix );

                    return ( candidate.length() >= prefix
                            .length() )
                            && ( pos == 0 );
                }
            },
                    null,
                    false );

            if ( e.numRecords() == 1 )
            {
                int id = e.nextRecordId();

                byte[] data = RecordStores
                        .encodeUtf8( new StringBuffer()
                                .append( key )
                                .append( (char) 0xFF00 )
                                .append( '1' )
                                .append( value )
                                .toString() );

                store.setRecord( id, data, 0, data.length );

                overwritten = true;
            }
        }
        catch ( RecordStoreException e )
        {
            // A failed overwrite is passed on; the fallback below would delete the stored value
            // before adding it again.
            throw e;
        }
        finally
        {
            RecordStores.closeStore( store );
        }

        if ( overwritten == false )
        {
            RecordStores.addKeyedRecord( name, key, value );
        }
    }

    /**
     * Returns false if the store's size in bytes is over maxSize. Otherwise it returns true only
     * when the free space exceeds twice the value's UTF-8 length. For example, with size 1500,
     * maxSize 2048, a 100-byte value and 150 bytes free, the result is false because 150 is not
     * above 200.
     */
    public static boolean hasRoomFor( String name, int maxSize, String val )
            throws RecordStoreException
    {
        RecordStore store = RecordStores.openStore( name );
        int size = store.getSize();
        int free = store.getSizeAvailable();

        // The store is closed right after its sizes are read, and the checks below use the saved
        // numbers.
        RecordStores.closeStore( store );

        if ( size > maxSize )
        {
            return false;
        }

        byte[] data = RecordStores.encodeUtf8( val );
        if ( free > ( 2 * data.length ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
