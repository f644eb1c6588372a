package unnamed;

public final class Contact {

    public String name;
    public String displayName;

    public String sortKey;

    public long userId;
    public boolean online;

    public int type;

    /**
     * A negative result puts this contact first. Type 1 sorts ahead of everything, then online
     * contacts come next. Type 3 sorts after the others, and remaining ties fall to sortKey.
     */
    public final int compareWith(Contact contact) {

        if ((type == 1 || contact.type == 1) && type != contact.type) {

            return (type == 1 ? -1 : 1);

        }
        if ((online || contact.online) && online != contact.online) {
            return (online ? -1 : 1);
        } else if ((type == 3 || contact.type == 3) && type != contact.type) {
            return (type == 3 ? 1 : -1);
        } else {
            return sortKey.compareTo(contact.sortKey);
        }
    }
}
