/*
 * Checks that updateMember with a null status adds one member whose selected flag is false, which
 * the user list shows with the offline icon.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ChatSessionTest {

    @Test
    public void aMemberAnnouncedWithoutAStatusJoinsTheListOffline() {
        ChatSession session = new ChatSession();
        session.updateMember("dan", "Dan Brown", null);
        assertEquals(1, session.members.size());
        assertFalse(((ContactEntry) session.members.elementAt(0)).selected);
    }
}
