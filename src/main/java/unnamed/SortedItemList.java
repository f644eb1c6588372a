/*
 * A contact list kept in step with the PairList base class, which is given a capacity of 50. Every
 * change to items is made to the base list at the same index, so index i names the same contact in
 * both. sortItems orders contacts with Contact.compareWith and moves them through swap, which
 * keeps both lists aligned. Each method locks this object.
 */
package unnamed;

import java.util.Vector;

public final class SortedItemList
        extends PairList
{
    public Vector items = null;

    public SortedItemList()
    {
        super( 50 );
        this.items = new Vector( 50 );
    }

    public final void sortItems()
    {
        synchronized ( this )
        {
            boolean ordered = false;
            // shake grows by one on each pass, so the sorted tail is skipped. For example, with 4
            // items, the first pass compares pairs up to (2,3) and the second up to (1,2). Sorting
            // stops after a pass with no swaps.
            int shake = 1;

            while ( ordered == false )
            {
                ordered = true;

                for ( int i = 0; i < this.items.size() - shake; i++ )
                {
                    if ( ( (Contact) this.items.elementAt( i ) ).compareWith( (Contact) this.items
                            .elementAt( i + 1 ) ) > 0 )
                    {
                        ordered = false;
                        this.swap( i, i + 1 );
                    }
                }

                shake++;
            }
        }
    }

    public final void swap( int i, int j )
    {
        synchronized ( this )
        {
            Object tmp = this.items.elementAt( j );

            this.items.setElementAt( this.items.elementAt( i ), j );
            this.items.setElementAt( tmp, i );

            // The base list is swapped too, so its pairs stay at the same indices as the contacts.
            super.swap( i, j );
        }
    }

    public final void removeAt( int i )
    {
        synchronized ( this )
        {
            super.removeAt( i );
            this.items.removeElementAt( i );
        }
    }

    public final void clear()
    {
        synchronized ( this )
        {
            super.clear();
            this.items.removeAllElements();
        }
    }

    public final Contact findByKey( String key )
    {
        synchronized ( this )
        {
            // The index comes from the base list and is valid in items because the two lists stay
            // aligned.
            int i = super.indexOf( key );
            if ( i == -1 )
            {
                return null;
            }
            else
            {
                return (Contact) this.items.elementAt( i );
            }
        }
    }

    public final void addItem( Contact m )
    {
        synchronized ( this )
        {
            // The name and displayName pair goes to the base list at the same position as the
            // contact in items.
            super.add( m.name, m.displayName );
            this.items.addElement( m );
        }
    }

    public final Contact getItem( int i )
    {
        synchronized ( this )
        {
            // An index at or past the end gives null.
            if ( i >= this.items.size() )
            {
                return null;
            }
            else
            {
                return (Contact) this.items.elementAt( i );
            }
        }
    }
}
