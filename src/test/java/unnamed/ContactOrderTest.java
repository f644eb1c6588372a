/*
 * Builds contacts from "name type [online]" strings and checks that sortItems puts requests (type
 * 1) first, then online friends, then offline friends (type 0), then invitations (type 3), each
 * group by sort key: Ann Wes, Ben Xia, Amy Yan, Bob Zed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContactOrderTest {

    @Test
    public void requestsThenOnlineFriendsThenTheOthersThenInvitationsEachByName() {
        SortedItemList list = new SortedItemList();
        String[] given = {"Bob 3", "Zed 3", "Yan 0", "Amy 0", "Xia 0 online", "Ben 0 online", "Wes 1", "Ann 1"};
        for (int i = 0; i < given.length; i++) {
            String[] w = given[i].split(" ");
            Contact c = new Contact();
            c.name = w[0];
            c.sortKey = w[0];
            c.type = Integer.parseInt(w[1]);
            c.online = w.length > 2;
            list.addItem(c);
        }
        list.sortItems();
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < list.items.size(); i++) order.append(list.getItem(i).name).append(' ');
        assertEquals("Ann Wes Ben Xia Amy Yan Bob Zed ", order.toString());
    }
}
