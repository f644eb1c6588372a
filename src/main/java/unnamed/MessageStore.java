/*
 * An inbox kept in memory and backed by two record stores: MSG_SUBJECTS holds Message2 subjects
 * keyed by messageId, and MSG_BODYS holds Message bodies keyed by subject key. subjectKeys orders
 * keys for paging, subjects and bodies map keys to objects, and bodyList holds the same bodies
 * sorted by descending id. The constructor loads both stores, after which addSubject and
 * saveMessage write through to storage. When a store passes 2048 bytes or lacks space, older
 * records are trimmed first. pageIndex, pageSize and count drive paging.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public final class MessageStore
{
    /**
     * Keys are kept in descending numeric order by insertSubjectKey. A key here may have no loaded
     * subject, and getMissingKeys reports such keys.
     */
    public Vector subjectKeys = null;

    public Hashtable subjects = null;
    /**
     * Holds at most one body per subject key, and every body here is also in bodyList.
     */
    public Hashtable bodies = null;

    public int pageIndex = 0;
    public Vector bodyList = null;

    /**
     * This is the total used for paging. In this class it only changes in removeSubject.
     */
    public int count = 0;

    private int pageSize;

    public MessageStore( int pageSize )
    {
        this.subjectKeys = new Vector();
        this.loadFromStorage();
        this.pageSize = pageSize;
    }

    /**
     * Returns null for an index out of range or for a key whose subject is not loaded.
     */
    public final synchronized Message2 getSubject( int index )
    {
        if ( ( index < 0 ) || ( index > this.subjectKeys.size() - 1 ) )
        {
            return null;
        }

        Message2 subject = null;

        String key = (String) this.subjectKeys.elementAt( index );
        if ( key != null )
        {
            subject = (Message2) this.subjects.get( key );
        }

        return subject;
    }

    /**
     * The start index and page size are clamped to subjectKeys. For example, with 10 keys, index 8
     * and pageSize 5, the size becomes 2 and keys 8 and 9 are checked. With no keys, the index
     * clamps to 0, the size to 0, and an empty vector is returned.
     */
    public final Vector getMissingKeys( int index, int pageSize )
    {
        if ( index > ( this.subjectKeys.size() - 1 ) )
        {
            index = ( this.subjectKeys.size() - 1 );
        }

        if ( index < 0 )
        {
            index = 0;
        }

        if ( ( index + pageSize ) > this.subjectKeys.size() )
        {
            pageSize = ( this.subjectKeys.size() - index );
        }

        Vector missing = new Vector();

        for ( int i = index; ( i < ( index + pageSize ) ) && ( i < this.subjectKeys
                .size() ); i++ )
        {
            // An index that falls past the end is skipped rather than thrown.
            try
            {
                String key = (String) this.subjectKeys.elementAt( i );
                if ( this.subjects.get( key ) == null )
                {
                    missing.addElement( key );
                }
            }
            catch ( ArrayIndexOutOfBoundsException ex )
            {
            }
        }

        return missing;
    }

    /**
     * The key must parse as a long, or NumberFormatException is thrown. It goes before the first
     * smaller key, and an equal key leaves the list unchanged. For example, inserting 25 into [30,
     * 20, 10] puts it at index 1.
     */
    public final void insertSubjectKey( String subjectKey )
    {
        long id = Long.parseLong( subjectKey );

        synchronized ( this.subjectKeys )
        {
            for ( int i = 0; i < this.subjectKeys.size(); i++ )
            {
                String existingKey = (String) this.subjectKeys.elementAt( i );
                if ( id > Long.parseLong( existingKey ) )
                {
                    this.subjectKeys.insertElementAt( subjectKey, i );
                    return;
                }
                else if ( id == Long.parseLong( existingKey ) )
                {
                    return;
                }
            }

            this.subjectKeys.addElement( subjectKey );
        }
    }

    /**
     * Any body with the same subject key is replaced. Only a body whose id is -1 gets a new id and
     * is written to MSG_BODYS. Bodies parsed during loading keep their stored ids, so they are
     * placed in memory without being written again.
     */
    public final void saveMessage( Message m )
    {
        if ( m == null )
        {
            return;
        }

        if ( this.bodies.get( m.subjectKey ) != null )
        {
            synchronized ( this.bodyList )
            {
                for ( int i = 0; i < this.bodyList.size(); i++ )
                {
                    Message mm = (Message) this.bodyList.elementAt( i );
                    if ( mm.subjectKey.equals( m.subjectKey ) )
                    {
                        this.bodyList.removeElementAt( i );
                        break;
                    }
                }
            }

            this.bodies.remove( m.subjectKey );
        }

        if ( m.id == -1 )
        {
            m.id = Message.nextId();
            this.saveBody( m );
        }

        // Keep the body list ordered by descending id.
        synchronized ( this.bodyList )
        {
            boolean inserted = false;

            for ( int i = 0; i < this.bodyList.size(); i++ )
            {
                Message test = (Message) this.bodyList.elementAt( i );
                // The >= test puts a body ahead of any with an equal id. For example, inserting id
                // 5 into [9, 5, 2] places it at index 1.
                if ( m.id >= test.id )
                {
                    this.bodyList.insertElementAt( m, i );
                    inserted = true;
                    break;
                }
            }

            if ( inserted == false )
            {
                this.bodyList.addElement( m );
            }

            this.bodies.put( m.subjectKey, m );
        }
    }

    /**
     * listValues returns null on any error or on a record without a separator. An unreadable
     * subject store deletes both stores and loads nothing. An unreadable body store deletes only
     * that store and keeps the subjects. subjectKeys is not filled here.
     */
    private void loadFromStorage()
    {
        this.subjects = new Hashtable();
        this.bodyList = new Vector();
        this.bodies = new Hashtable();
        Vector subjects = RecordStores.listValues( "MSG_SUBJECTS" );
        if ( subjects == null )
        {
            RecordStores.deleteStore( "MSG_SUBJECTS" );
            RecordStores.deleteStore( "MSG_BODYS" );
            return;
        }

        for ( int i = 0; i < subjects.size(); i++ )
        {
            String str = (String) subjects.elementAt( i );
            Message2 subject = Message2.decode( str );
            this.subjects.put( subject.messageId, subject );
        }

        Vector bodyList = RecordStores.listValues( "MSG_BODYS" );
        if ( bodyList == null )
        {
            RecordStores.deleteStore( "MSG_BODYS" );
            return;
        }

        int commitId = 0;
        for ( int i = 0; i < bodyList.size(); i++ )
        {
            String str = (String) bodyList.elementAt( i );
            Message m = Message.parse( str );
            this.saveMessage( m );

            if ( m.id > commitId )
            {
                commitId = m.id;
            }
        }

        // nextId pre-increments the counter. If the highest stored id is 7, the counter becomes 8
        // and the next id is 9. With no bodies, the next id is 2.
        Message.idCounter = ( commitId + 1 );
    }

    /**
     * When the store is over 2048 bytes, or its free space is at most twice the encoded size,
     * everything is trimmed to 50 subjects and 20 bodies before the add. addKeyedRecord replaces
     * any record with the same key. A store error deletes the whole subject store.
     */
    private synchronized void saveSubject( Message2 subject )
    {
        try
        {
            if ( !RecordStores.hasRoomFor(
                    "MSG_SUBJECTS",
                    2048,
                    Message2.encode( subject ) ) )
            {
                this.trimOldest( 50, 20 );
            }

            RecordStores.addKeyedRecord(
                    "MSG_SUBJECTS",
                    subject.messageId,
                    Message2.encode( subject ) );
        }
        catch ( RecordStoreException e )
        {
            RecordStores.deleteStore( "MSG_SUBJECTS" );
        }
    }

    /**
     * Because bodyList is sorted by descending id, the element at maxBodies is the newest body to
     * drop. Stored bodies with an id at or below it are deleted. For example, with 25 bodies and
     * maxBodies 20, the entries at indices 20 to 24 are dropped.
     */
    private void trimOldest( int maxSubjects, int maxBodies )
    {
        if ( maxBodies < this.bodyList.size() )
        {
            Message boundary = (Message) this.bodyList.elementAt( maxBodies );
            final int cutoffId = boundary.id;
            try
            {
                RecordStores.deleteMatching(
                        "MSG_BODYS",
                        new RecordFilter()
                        {
                            public boolean matches( byte[] rec )
                            {
                                String str = RecordStores.decodeUtf8(
                                        rec );
                                Message m = Message.parse( str );
                                return m.id <= cutoffId;
                            }
                        } );
            }
            catch ( RecordStoreException e )
            {
                RecordStores.deleteStore( "MSG_BODYS" );
            }

            // The map entries are removed before setSize cuts the tail, while those bodies can
            // still be reached.
            for ( int i = maxBodies; i < this.bodyList.size(); i++ )
            {
                Message m = (Message) this.bodyList.elementAt( i );
                this.bodies.remove( m.subjectKey );
            }

            this.bodyList.setSize( maxBodies );
        }

        // The cutoff is the key at maxSubjects in subjectKeys, so the test counts those keys.
        if ( maxSubjects < this.subjectKeys.size() )
        {
            String tmpStr = (String) this.subjectKeys.elementAt( maxSubjects );
            final long cutoff = Long.parseLong( tmpStr );
            try
            {
                RecordStores.deleteMatching(
                        "MSG_SUBJECTS",
                        new RecordFilter()
                        {
                            public boolean matches( byte[] rec )
                            {
                                String tmpStr = RecordStores
                                        .decodeUtf8( rec );
                                Message2 subject = Message2
                                        .decode( tmpStr );
                                long id = Long.parseLong( subject.messageId );
                                // The strict < test keeps the subject at the cutoff. For example,
                                // with 60 keys, the keys at indices 0 to 50 remain, which is 51
                                // subjects.
                                return id < cutoff;
                            }
                        } );
            }
            catch ( RecordStoreException e )
            {
                RecordStores.deleteStore( "MSG_SUBJECTS" );
            }

            Enumeration e = this.subjects.elements();
            // The stale keys are removed after the enumeration, since removing entries from a
            // Hashtable while enumerating it can skip elements.
            Vector stale = new Vector();
            while ( e.hasMoreElements() )
            {
                Message2 subject = (Message2) e.nextElement();
                long id = Long.parseLong( subject.messageId );
                if ( id < cutoff )
                {
                    stale.addElement( subject.messageId );
                }
            }
            for ( int i = 0; i < stale.size(); i++ )
            {
                this.subjects.remove( stale.elementAt( i ) );
            }
        }
    }

    // It is invoked in this class.
    private synchronized void saveBody( Message message )
    {
        try
        {
            // This is the same room check as in saveSubject. A RecordStoreException leaves the
            // body in memory only.
            if ( !RecordStores.hasRoomFor(
                    "MSG_BODYS",
                    2048,
                    Message.serialize( message ) ) )
            {
                this.trimOldest( 50, 20 );
            }

            RecordStores.addKeyedRecord(
                    "MSG_BODYS",
                    message.subjectKey,
                    Message.serialize( message ) );
        }
        catch ( RecordStoreException e )
        {
        }
    }

    /*** Add a new message subject into the Inbox. */
    public final void addSubject(
            String id,
            long senderId,
            String sender,
            String text,
            String body,
            boolean unread,
            boolean isConversation,
            long bodyTimestamp )
    {
        // Only subjects, MSG_SUBJECTS and, when a body is given, the body collections change here.
        // subjectKeys and count are not touched.
        Message2 subject = new Message2();
        subject.messageId = id;
        subject.messageSenderName = sender;
        subject.messageSenderId = senderId;
        subject.unread = unread;
        subject.messageSubject = text;
        subject.mine = isConversation;
        // Either creating a new Message subject or updating one in the Inbox
        // will all put a new pair of (key, value) in the Hashtable.
        this.subjects.put( subject.messageId, subject );
        // Save the subject.
        this.saveSubject( subject );

        if ( body != null )
        {
            Message message = new Message();
            // The new body keeps its id of -1, so saveMessage assigns the next id and writes it to
            // MSG_BODYS.
            message.subjectKey = id;
            message.body = body;
            message.timestamp = bodyTimestamp;

            this.saveMessage( message );
        }
    }

    public final boolean nextPage()
    {
        // The page advances only if at least one item lies past the current page. For example,
        // with pageSize 10 and count 25, page 1 moves to 2 because 20 < 25, but page 2 stays
        // because 30 < 25 is false.
        if ( ( ( this.pageIndex + 1 ) * this.pageSize ) < this.count )
        {
            this.pageIndex++;
            return true;
        }

        return false;
    }

    public final boolean previousPage()
    {
        if ( this.pageIndex > 0 )
        {
            this.pageIndex--;
            return true;
        }

        return false;
    }

    public final void removeSubject( String key )
    {
        this.subjectKeys.removeElement( key );
        this.count--;

        // The page steps back when it no longer holds any item. For example, with pageSize 10 and
        // count falling from 21 to 20, page 2 starts at 20, which is past the last index 19, so
        // pageIndex becomes 1.
        if ( ( ( this.pageIndex * this.pageSize ) > ( this.count - 1 ) )
                && ( this.pageIndex > 0 ) )
        {
            this.pageIndex--;
        }

        if ( this.subjects.get( key ) != null )
        {
            this.subjects.remove( key );
            try
            {
                // A storage error is ignored, and the in-memory removal stands.
                RecordStores.removeKeyedRecords( "MSG_SUBJECTS", key );
            }
            catch ( RecordStoreException e )
            {
            }
        }

        Message m = (Message) this.bodies.get( key );

        if ( m != null )
        {
            this.bodies.remove( key );
            this.bodyList.removeElement( m );

            try
            {
                RecordStores.removeKeyedRecords( "MSG_BODYS", key );
            }
            catch ( RecordStoreException e )
            {
            }
        }
    }

    public final void markNewest( Message body )
    {
        // Resetting the id makes saveMessage assign the highest id and store the body again, which
        // moves it to the front of bodyList.
        body.id = -1;
        this.saveMessage( body );
    }
}
