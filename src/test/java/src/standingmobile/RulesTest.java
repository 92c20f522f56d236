/*
 * Unit tests of the pieces the jobs rely on, sharing one emulator for the whole class. Before each
 * test the MIDlet gets a fresh Friends and a Statuses bound to it, so hide flags and held statuses
 * never carry over. Statuses are built in code with created_at derived from their id, then merged,
 * sorted, parsed, listed, saved and restored through the MIDlet's own classes. date() yields
 * created_at in the layout the service sends, as tested by getTicks.
 */
package src.standingmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: ordering and merging, parsing, time, encoding, friends and record stores. */
public class RulesTest {
    /**
     * Static so that one emulator serves every test in the class.
     */
    static Emulator emu;
    TTMIDlet midlet;

    @BeforeClass
    public static void host() throws Exception {
        emu = new Emulator();
    }

    @AfterClass
    public static void down() {
        emu.stop();
    }

    @Before
    public void fresh() {
        midlet = emu.midlet;
        // Statuses takes the Friends, which is how hidden users reach the merge.
        midlet.friendsToTweet = new Friends();
        midlet.statuses = new Statuses(midlet.friendsToTweet);
    }

    static String date(long millis) {
        // US locale keeps day and month names in English; GMT matches the fixed "+0000". Example:
        // date(0) gives "Thu Jan 01 00:00:00 +0000 1970".
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss '+0000' yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(millis);
    }

    static Status status(long id, long userId, String created_at) {
        Status s = new Status();
        s.id = id;
        s.created_at = created_at;
        // Text "text <id>" and user "user<userId>" let row assertions name the status and its
        // author.
        s.text = "text " + id;
        s.thisUser = user(userId, "user" + userId);
        return s;
    }

    static User user(long id, String name) {
        User u = new User();
        u.id = new Long(id);
        u.name = name;
        u.screen_name = name.toLowerCase();
        return u;
    }

    /**
     * A 50-slot array filled from the front and null after it. Each id doubles as its time in
     * seconds, so a higher id is also later: batch(4, 6) gives ids 4 and 6 at 4000 and 6000 ms,
     * then 48 nulls.
     */
    static Status[] batch(long... ids) {
        Status[] batch = new Status[50];
        for (int i = 0; i < ids.length; i++) {
            batch[i] = status(ids[i], 1, date(ids[i] * 1000));
        }
        return batch;
    }

    /**
     * Escaped text and a padded screen name check that the parser unescapes entities and trims
     * values.
     */
    static String statusXml(long id, String source, long userId, String name) {
        return "<status>\n<created_at>" + date(id * 1000) + "</created_at>\n<id>" + id + "</id>\n<text>says &lt;" + id
            + "&gt;</text>\n<source>" + source + "</source>\n<user>\n<id>" + userId + "</id>\n<name>" + name
            + "</name>\n<screen_name> " + name.toLowerCase() + " </screen_name>\n<profile_image_url>http://i/" + userId
            + "</profile_image_url>\n</user>\n</status>\n";
    }

    @Test
    public void orderStatusesPutsNewOnesFirstThenUnreadShownOldOnes() {
        Statuses statuses = midlet.statuses;
        Friends friends = midlet.friendsToTweet;
        Status[] old = batch(3, 2, 1);
        old[1].read = true;
        old[2].thisUser = user(2, "Hidden");
        friends.addFriend(old[2].thisUser);
        friends.setHideFriendValue("hidden", true);
        System.arraycopy(old, 0, statuses.friendStatuses, 0, 3);
        // Held are 3, 2 (read) and 1 (hidden user); ids 4, 6 and 5 are new, so 3 is returned. The
        // result 6, 5, 4, 3 shows the read and the hidden old ones dropped.
        assertEquals(3, statuses.orderStatuses(batch(4, 6, 5, 3, 2)));
        long[] ids = {6, 5, 4, 3};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], statuses.friendStatuses[i].id);
        }
        assertNull(statuses.friendStatuses[4]);
        // Ids already held count as nothing new, and the order stays.
        assertEquals(0, statuses.orderStatuses(batch(6, 5)));
        assertEquals(6, statuses.friendStatuses[0].id);
        statuses.deleteAllStatuses(); // a shorter list leaves no old status behind it
        // Only 7 remains: none of 6, 5, 4, 3 is kept behind it.
        assertEquals(1, statuses.orderStatuses(batch(7)));
        assertNull(statuses.friendStatuses[1]);
        assertNull(statuses.friendStatuses[2]);
    }

    /**
     * The timeout turns a sort that never ends on equal ids into a failure.
     */
    @Test(timeout = 10000)
    public void quickSortOrdersByDescendingIdAlsoWithEqualIds() {
        List<Long> ids = new ArrayList<Long>();
        for (long id = 1; id <= 9; id++) {
            ids.add(id);
        }
        for (int round = 0; round < 400; round++) {
            if (round == 200) {
                // From round 200 on there are duplicate ids (9, 5, 5, 1), 13 in all; seeding the
                // shuffle with the round makes a failure repeat.
                ids.addAll(java.util.Arrays.asList(9L, 5L, 5L, 1L));
            }
            Collections.shuffle(ids, new java.util.Random(round));
            Status[] list = new Status[ids.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = status(ids.get(i), 1, "");
            }
            Statuses.quickSort(list, 0, list.length - 1);
            List<Long> sorted = new ArrayList<Long>(ids);
            sorted.sort(Collections.reverseOrder());
            for (int i = 0; i < list.length; i++) {
                assertEquals(ids.toString(), (long) sorted.get(i), list[i].id);
            }
        }
    }

    @Test
    public void inboxAndRepliesPrependWhatIsNew() {
        Statuses statuses = midlet.statuses;
        List<Function<Status[], Integer>> merges = new ArrayList<Function<Status[], Integer>>();
        merges.add(statuses::orderInbox);
        merges.add(statuses::orderReplies);
        Status[][] held = {statuses.inbox, statuses.replies};
        for (int m = 0; m < 2; m++) {
            // On each array: 2, 1 adds two; 4, 3, 2 adds 4 and 3; 4 again adds none. The array
            // ends 4, 3, 2, 1, null.
            assertEquals(2, (int) merges.get(m).apply(batch(2, 1)));
            assertEquals(2, (int) merges.get(m).apply(batch(4, 3, 2)));
            assertEquals(0, (int) merges.get(m).apply(batch(4)));
            for (int i = 0; i < 4; i++) {
                assertEquals(4 - i, held[m][i].id);
            }
            assertNull(held[m][4]);
        }
    }

    @Test
    public void inboxListsMessagesAndRepliesNewestFirstAndBothOnTheSameSecond() {
        // Rounded to whole seconds, since created_at holds no milliseconds.
        long now = System.currentTimeMillis() / 1000 * 1000;
        midlet.statuses.inbox[0] = status(10, 1, date(now));
        midlet.statuses.replies[0] = status(12, 2, date(now + 2000));
        midlet.statuses.replies[1] = status(11, 3, date(now));
        midlet.inboxView();
        emu.waitForTitle("Inbox");
        assertEquals(3, emu.rows());
        // Reply 12 is two seconds newer and comes first; message 10 and reply 11 share a second,
        // and the message comes before the reply.
        assertEquals(">user2: text 12\n", emu.row(0));
        assertEquals(">user1: text 10\n", emu.row(1));
        assertEquals(">user3: text 11\n", emu.row(2));
        // Fifty messages at now+5s plus two replies make 52 rows; reply 11, the oldest, is last.
        for (int i = 0; i < 50; i++) { // a full inbox, and a reply older than all of it
            midlet.statuses.inbox[i] = status(100 - i, 1, date(now + 5000));
        }
        midlet.inboxView();
        emu.waitForRows(52);
        assertEquals(">user3: text 11\n", emu.row(51));
    }

    @Test
    public void xmlParserReadsEachKindOfDocument() throws Exception {
        midlet.friendsToTweet.addFriend(user(3, "Carol"));
        midlet.friendsToTweet.setHideFriendValue("carol", true);
        XmlParser parser = new XmlParser(midlet);
        String statuses = "<?xml version=\"1.0\"?>\n<statuses>\n" + statusXml(8, "&lt;a href=\"x\"&gt;Phone&lt;/a&gt;", 1, "Alice")
            + statusXml(7, "web", 3, "Carol") + "</statuses>\n";
        // carol is hidden, so only alice's status counts and slot 1 stays null.
        assertEquals(1, parser.parseXML(statuses));
        Status read = midlet.statuses.friendStatuses[0];
        assertEquals(8, read.id);
        assertEquals("says <8>", read.text);
        // The escaped link in source is read as its link text alone.
        assertEquals("Phone", read.source);
        assertEquals(date(8000), read.created_at);
        assertEquals("alice", read.thisUser.screen_name);
        assertEquals("Alice", read.thisUser.name);
        assertEquals(new Long(1), read.thisUser.id);
        assertEquals("http://i/1", read.thisUser.profile_image_url);
        assertNull(midlet.statuses.friendStatuses[1]);
        String later = "<statuses>\n" + statusXml(10, "web", 1, "Alice") + "</statuses>\n";
        assertEquals(1, parser.parseXML(later)); // the same parser again
        assertEquals(10, midlet.statuses.friendStatuses[0].id);

        // The user timeline keeps carol's status despite the hide flag, and ends with null after
        // two entries.
        Status[] timeline = parser.parseUserTimeline(statuses);
        assertEquals("says <7>", timeline[1].text);
        assertEquals("carol", timeline[1].thisUser.screen_name);
        assertNull(timeline[2]);
        assertEquals(10, parser.parseUserTimeline(later)[0].id);

        parser.parseRepliesXML(statuses);
        // Replies also keep carol's status, at index 1 below alice's newer one.
        assertEquals(7, midlet.statuses.replies[1].id);
        parser.parseRepliesXML(later);
        assertEquals(10, midlet.statuses.replies[0].id);

        parser.parseInboxXML("<direct-messages>\n<direct_message>\n<id>9</id>\n<text>hi</text>\n<sender_id>4</sender_id>\n"
            + "<created_at>" + date(9000) + "</created_at>\n<sender_screen_name>dan</sender_screen_name>\n"
            + "<sender>\n<id>4</id>\n<sender_name>Dan</sender_name>\n</sender>\n<recipient>\n<id>1</id>\n</recipient>\n"
            + "</direct_message>\n</direct-messages>\n");
        Status message = midlet.statuses.inbox[0];
        assertEquals(9, message.id);
        assertEquals("hi", message.text);
        assertEquals(new Long(4), message.thisUser.id);
        assertEquals("dan", message.thisUser.screen_name);
        assertEquals("Dan", message.thisUser.name);
        // A message without text or sender name is still taken, and moves to the front.
        parser.parseInboxXML("<direct-messages>\n<direct_message>\n<id>11</id>\n<sender_id>4</sender_id>\n</direct_message>\n</direct-messages>\n");
        assertEquals(11, midlet.statuses.inbox[0].id);

        parser.parseFriendsXML("<users>\n<user>\n<id>5</id>\n<name>erin</name>\n<screen_name>erin</screen_name>\n<status>\n"
            + "<id>1</id>\n<text>skipped</text>\n</status>\n<url>http://erin</url>\n</user>\n</users>\n");
        // Friends stay in name order: alice, carol, erin. erin's url, after the nested status, is
        // still read, while the nested status is skipped.
        User erin = (User) midlet.friendsToTweet.myFriends.elementAt(2);
        assertEquals("erin", erin.screen_name);
        assertEquals("http://erin", erin.url);
    }

    @Test
    public void getTicksReadsTheFixedColumnsInGmt() {
        long[] seconds = {1797591600L, 1767616215L, 1772323259L, 1784764799L, 1798113600L};
        for (long s : seconds) {
            // Each value goes through date() and back through getTicks and must give the same
            // milliseconds.
            assertEquals(date(s * 1000), s * 1000, TTTime.getTicks(date(s * 1000)));
        }
    }

    @Test
    public void encodeUrlAndUtf8() {
        // Space becomes '+', 'é' its two UTF-8 bytes %C3%A9, and '/', '~' and ':' are escaped;
        // '_', '.', '-' and '*' stay as they are.
        assertEquals("a+b%2F%C3%A9%7E_.-*%3A", EncodeURL.encode("a b/\u00e9~_.-*:"));
        // One byte per char; as asserted, the trailing lone 0x80 decodes to '?'.
        char[] bytes = {'A', 0xC3, 0xA9, 0xE2, 0x82, 0xAC, 0x80};
        assertEquals("A\u00e9\u20ac?", EncodeURL.UTF8Decode(bytes, 0, bytes.length));
        assertEquals("\u00e9\u20ac", EncodeURL.UTF8Encode("\u00e9\u20ac"));
    }

    @Test
    public void friendsKeepNameOrderOneEntryAnIdAndHideFlags() {
        Friends friends = new Friends();
        friends.addFriend(user(2, "bob"));
        friends.addFriend(user(3, "Carol"));
        friends.addFriend(user(1, "Alice"));
        // Aaron repeats id 2 and Nobody has id -1; neither is added, so three entries remain, in
        // name order regardless of case.
        friends.addFriend(user(2, "Aaron"));
        friends.addFriend(user(-1, "Nobody"));
        assertEquals(3, friends.myFriends.size());
        assertEquals("Alice", ((User) friends.myFriends.elementAt(0)).name);
        assertEquals("bob", ((User) friends.myFriends.elementAt(1)).name);
        assertEquals("Carol", ((User) friends.myFriends.elementAt(2)).name);
        friends.setHideFriendValue("carol", true);
        // Hiding goes by screen name, which is lower case, so "Alice" matches nothing and id 1
        // stays shown; the unknown id 9 is not hidden.
        friends.setHideFriendValue("Alice", true);
        assertTrue(friends.hideFriend(new Long(3)));
        assertFalse(friends.hideFriend(new Long(1)));
        assertFalse(friends.hideFriend(new Long(9)));
    }

    @Test
    public void recordStoresHoldWhatExitSaves() throws Exception {
        Statuses statuses = midlet.statuses;
        System.arraycopy(batch(3, 2, 1), 0, statuses.friendStatuses, 0, 3);
        statuses.deleteAllStatuses();
        statuses.friendStatuses[1].read = false;
        statuses.lastFriendUpdate = 1234567;
        midlet.friendsToTweet.addFriend(user(7, "Gil"));
        midlet.friendsToTweet.setHideFriendValue("gil", true);
        // Saved in the same order as Exit: status info, statuses, then friends.
        statuses.setStatusInfo(); // as Exit saves them
        statuses.setStatuses();
        midlet.friendsToTweet.setFriends();

        Statuses restored = new Statuses(new Friends());
        restored.getStatuses();
        restored.getStatusInfo();
        assertEquals(3, restored.friendStatuses[0].id);
        // Slot 0 comes back read and slot 1, marked unread again, comes back with its user; slot
        // 2, the third status, comes back empty.
        assertTrue(restored.friendStatuses[0].read);
        assertEquals(2, restored.friendStatuses[1].id);
        assertEquals("user1", restored.friendStatuses[1].thisUser.name);
        assertNull(restored.friendStatuses[2]);
        assertEquals(1234567, restored.lastFriendUpdate);
        Friends friends = new Friends();
        friends.getFriends();
        assertEquals(1, friends.myFriends.size());
        assertTrue(friends.hideFriend(new Long(7)));

        statuses.friendStatuses[0].thisUser.name = null; // a save that fails part-way leaves nothing
        statuses.setStatuses();
        restored = new Statuses(new Friends());
        restored.getStatuses();
        // The failed save also removed what the earlier save had stored.
        assertNull(restored.friendStatuses[0]);
    }
}
