/*
 * Plain mutable contact record; friend requests send its id.
 */
package unnamed;

//------------------------------------------------------------------------------
public final class ContactEntry
{
	public String  id;
	public String  label;
	public boolean selected;
}
