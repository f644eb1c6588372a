/*
 * Keeps parallel key and value Vectors aligned by index. add appends to both, removeAt and remove
 * delete from both, and swap exchanges entries in both, so position i pairs keys[i] with
 * values[i]. get looks up by position and indexOf by key, using a linear scan. The public extras
 * Vector is only created and cleared here; add, remove and swap leave it untouched.
 */
package unnamed;

import java.util.Vector;

public class PairList
{
	private Vector values = null;
	private Vector keys   = null;
	public  Vector extras = null;

	//--------------------------------------------------------------------------
	public PairList(int capacity)
	{
		values = new Vector(capacity);
		keys   = new Vector(capacity);
		extras = new Vector(capacity);
	}

	//--------------------------------------------------------------------------
	public void swap(int a, int b)
	{
		Object t = values.elementAt(b);
		values.setElementAt(values.elementAt(a), b);
		values.setElementAt(t, a);

		t = keys.elementAt(b);
		keys.setElementAt(keys.elementAt(a), b);
		keys.setElementAt(t, a);
	}


	//--------------------------------------------------------------------------
	public final String get(int index)
	{
		// An index at or past the end returns null rather than throwing.
		return (index >= values.size()) ? null : (String)values.elementAt(index);
	}


	//--------------------------------------------------------------------------
	public final int size() {return values.size();}


	//--------------------------------------------------------------------------
	public final synchronized void add(String key, String value)
	{
		keys.addElement(key);
		values.addElement(value);
	}


	//--------------------------------------------------------------------------
	public synchronized void removeAt(int index)
	{
		keys.removeElementAt(index);
		values.removeElementAt(index);
	}


	//--------------------------------------------------------------------------
	public final synchronized void remove(String key)
	{
		// An absent key returns here, so removeAt never receives the -1 that indexOf gives for a
		// missing key.
		if(!keys.contains(key)) return;
		removeAt(indexOf(key));
	}


	//--------------------------------------------------------------------------
	public final int indexOf(String key)
	{
		for(int i=0; i<values.size(); i++)
		{
			if(keys.elementAt(i).equals(key))   return i;
		}
		return -1;
	}


	//--------------------------------------------------------------------------
	public synchronized void clear()
	{
		keys.removeAllElements();  values.removeAllElements();  extras.removeAllElements();
	}
}
