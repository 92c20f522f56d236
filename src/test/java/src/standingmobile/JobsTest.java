/*
 * Acceptance tests drive TTMIDlet through the emulator as a user would, one user job per test.
 * Before each test a new Emulator starts a local HTTP service on a free port, points the MIDlet at
 * it and waits for the first screen; after it the server is stopped. Screens change on the
 * MIDlet's own threads, so the tests wait for titles, row counts or alerts rather than asserting
 * at once. Posts by other users go straight to the service through Emulator.as, and their effects
 * are then checked in the MIDlet's lists and fields.
 */
package src.standingmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** One test a job of the MIDlet (JOBS.md), each driving TTMIDlet in the Headless emulator against the stand-in. */
public class JobsTest {
    /**
     * A new Emulator for each test, so no test sees another's posts on the service.
     */
    Emulator emu;

    @Before
    public void start() throws Exception {
        // Blocks until the MIDlet shows its first screen, so each test starts on the Login form.
        emu = new Emulator();
    }

    @After
    public void stop() {
        // Stops the HTTP server with no grace delay.
        emu.stop();
    }

    /** Logs bob in, posts as alice and has bob Update, so the friends list shows alice's statuses. */
    private void friendsOf(String... statuses) throws Exception {
        // bob logs in first, then alice posts in the order given, so the last status passed is the
        // newest. updateFriends waits for the redrawn List, so its rows are ready.
        emu.login("bob");
        for (String status : statuses) {
            emu.post("alice", status);
        }
        emu.updateFriends();
    }

    /**
     * Item 0 of the form shown is taken to be its ChoiceGroup; tick and untick set or clear one
     * row of it.
     */
    private void tick(int row) {
        ((ChoiceGroup) ((Form) emu.current()).get(0)).setSelectedIndex(row, true);
    }

    private void untick(int row) {
        ((ChoiceGroup) ((Form) emu.current()).get(0)).setSelectedIndex(row, false);
    }

    /**
     * Returns the box so a test can still change its text after alerts have come and gone.
     */
    private TextBox typeTweet(String text) {
        emu.command("Tweet");
        emu.waitForTitle("What are you doing?");
        TextBox box = (TextBox) emu.current();
        box.setString(text);
        return box;
    }

    /** The text of the MIDlet's wait screen, which comes and goes too fast to catch on the display. */
    private String waitMessage() throws Exception {
        // The label is private, so reflection reads it; the screen itself is replaced too fast to
        // be seen.
        java.lang.reflect.Field message = TTMIDlet.class.getDeclaredField("messageLabel");
        message.setAccessible(true);
        return ((StringItem) message.get(emu.midlet)).getText();
    }

    @Test
    public void job01Login() throws Exception {
        assertEquals("Login", emu.current().getTitle());
        emu.command("Done");
        // Done with both fields empty gives this alert, and the Login form comes back after
        // dismissal.
        assertEquals("You need to set your twitter username and password...", emu.alert());
        emu.dismiss();
        emu.waitForTitle("Login");
        emu.command("Cancel");
        assertEquals("You need to set your twitter username and password...", emu.alert());
        emu.dismiss();
        emu.waitForTitle("Login");
        emu.login("bob");
        assertEquals("<no tweets fetched yet - select [Update] from the [Menu]>", emu.row(0));
        // A fresh UserInfo reads back what login stored: the name, the password and settings of
        // 0x03. job13UiSettings unticks rows 0 and 1 of UI Settings and reads 0.
        UserInfo stored = new UserInfo();
        stored.getUser();
        assertEquals("bob", stored.userName);
        assertEquals("secret", stored.password);
        assertEquals(0x03, stored.settings);
        emu.command("Credentials");
        emu.waitForTitle("Login");
    }

    @Test
    public void job02RestoreAtStart() throws Exception {
        // The list is saved on Exit, and restart keeps the in-memory record stores of the same
        // emulator.
        friendsOf("kept over a restart");
        emu.command("Exit");
        emu.restart();
        emu.waitForTitle("Last updated");
        // The wait label still holds its last text, the restore message, after the list appears.
        assertTrue(waitMessage().startsWith("Restoring"));
        assertTrue(emu.row(0).startsWith("alice: kept over a restart\n"));
        assertEquals(1, emu.midlet.friendsToTweet.myFriends.size());
    }

    @Test
    public void job03UpdateListsNewStatusesNewestFirst() throws Exception {
        friendsOf("first", "second");
        emu.command("Inbox");
        emu.waitForTitle("Inbox");
        emu.command("Done"); // the list is drawn anew a moment later
        emu.waitForTitle("Last updated");
        // The second row line is either "N secs ago" or a date ending in a four-digit year,
        // followed by " from web".
        assertTrue(emu.row(0), emu.row(0).matches("alice: second\n(\\d+ secs ago|.*\\d{4}) from web\n"));
        assertTrue(emu.row(1).startsWith("alice: first\n"));
        emu.post("alice", "third");
        emu.updateFriends();
        // Three rows: the new status merged above the two already held.
        assertEquals(3, emu.rows());
        assertTrue(emu.row(0).startsWith("alice: third"));
    }

    @Test
    public void job04SelectingARowShowsTheTweetDetail() throws Exception {
        friendsOf("look at this");
        // select highlights row 0 and then fires the list's select command at the MIDlet.
        emu.select(0);
        assertTrue(emu.alert().startsWith("alice: look at this\n"));
        assertEquals("Tweet Detail", emu.current().getTitle());
    }

    @Test
    public void job05Tweet() throws Exception {
        emu.login("bob");
        // An empty box gives an alert, and the box comes back.
        TextBox box = typeTweet("");
        emu.command("Send");
        assertEquals("oops, there is nothing to send...", emu.alert());
        emu.dismiss();
        emu.waitForTitle("What are you doing?");
        box.setString("typo");
        emu.command("Clear");
        assertEquals("", box.getString());
        box.setString("unsent");
        emu.command("Done");
        assertEquals("Oops, looks like you have something to send...", emu.alert());
        emu.dismiss();
        emu.waitForTitle("What are you doing?");
        // Non-ASCII text checks that the status survives the UTF-8 and URL encoding on its way to
        // the service.
        box.setString("hello w\u00f6rld \u20ac");
        emu.command("Send");
        // A different TextBox stands after sending, so the old box reference no longer matches.
        Emulator.waitFor(() -> emu.current() instanceof TextBox && emu.current() != box);
        assertEquals("Cool! Tweet sent: hello w\u00f6rld \u20ac", emu.midlet.recentTweet.getString());
        // Another user reads bob's timeline to see that the exact text arrived.
        assertTrue(emu.as("alice", "/statuses/user_timeline/bob.xml", null).contains("<text>hello w\u00f6rld \u20ac</text>"));
    }

    @Test
    public void refusedRequestsShowTheirError() throws Exception {
        // The MIDlet's "wrong" password is then refused by the service with 401.
        emu.as("bob", "/statuses/friends.xml", null); // signs bob up with another password
        Form login = (Form) emu.current();
        ((TextField) login.get(0)).setString("bob");
        ((TextField) login.get(1)).setString("wrong");
        emu.command("Done");
        // Login itself does not check credentials; the first refusal comes with Update.
        emu.waitForTitle("Friends");
        emu.command("Update");
        // read throws "HTTP 401 ..." and the MIDlet shows it after its own prefix.
        assertTrue(emu.alert().startsWith("network exception: HTTP 401"));
        emu.dismiss();
        emu.waitForTitle("Friends");
        typeTweet("lost");
        emu.command("Send");
        // update returns false on the 401, which gives this alert rather than an exception
        // message.
        assertEquals("oops... your tweet didn't make it, please try again", emu.alert());
    }

    @Test
    public void job06DirectTweetGoesToTheScreenNameOfEachFriendChecked() throws Exception {
        // Both users post before bob logs in; the recipient form then lists them as "name (screen
        // name)".
        emu.post("alice", "hi");
        emu.post("carol", "hi");
        emu.login("bob");
        typeTweet("");
        // Direct Tweet on an empty box alerts before any recipient form is shown.
        emu.command("Direct Tweet");
        assertTrue(emu.alert().startsWith("Hang on, you gotta enter your message first"));
        emu.dismiss();
        emu.waitForTitle("What are you doing?");
        ((TextBox) emu.current()).setString("psst");
        emu.command("Direct Tweet");
        emu.waitForTitle("Direct Tweet");
        ChoiceGroup recipients = (ChoiceGroup) ((Form) emu.current()).get(0);
        assertEquals("alice (alice)", recipients.getString(0));
        assertEquals("carol (carol)", recipients.getString(1));
        emu.command("Send");
        assertTrue(emu.alert().startsWith("oops, there are no recipients"));
        emu.dismiss();
        emu.waitForTitle("Direct Tweet");
        // Only carol's row is ticked, so only carol's messages gain the text and alice's stay
        // without it.
        tick(1);
        emu.command("Send");
        emu.waitForTitle("What are you doing?");
        assertEquals("Cool! Direct tweet sent: psst", emu.midlet.recentTweet.getString());
        assertTrue(emu.as("carol", "/direct_messages.xml", null).contains("<text>psst</text>"));
        assertFalse(emu.as("alice", "/direct_messages.xml", null).contains("psst"));
    }

    @Test
    public void job07ReplyAddressesTheAuthorOfTheRowSelected() throws Exception {
        friendsOf("reply to me");
        emu.command("Reply");
        emu.waitForTitle("What are you doing?");
        // Reply fills the box with "@" and the author's screen name of the highlighted row.
        assertEquals("@alice ", ((TextBox) emu.current()).getString());
        emu.command("Cancel");
        emu.waitForTitle("Last updated");
        emu.command("User Timeline");
        emu.waitForTitle("UserTimeline");
        emu.command("Reply");
        emu.waitForTitle("What are you doing?");
        assertEquals("@alice ", ((TextBox) emu.current()).getString());
        emu.post("alice", "D bob a message");
        Thread.sleep(1100); // the reply stands a second later, above the message
        emu.post("carol", "@bob a reply");
        emu.command("Cancel");
        emu.waitForTitle("Last updated");
        emu.command("Inbox");
        emu.waitForTitle("Inbox");
        emu.command("Update");
        // Row 1 holds alice's message, so row 0, the one Reply uses, is carol's newer reply; Reply
        // there gives "D carol ".
        Emulator.waitFor(() -> emu.rows() == 2 && emu.row(1).contains("a message"));
        emu.command("Reply");
        emu.waitForTitle("What are you doing?");
        assertEquals("D carol ", ((TextBox) emu.current()).getString());
    }

    @Test
    public void job08InboxMergesMessagesAndReplies() throws Exception {
        emu.login("bob");
        emu.command("UI Settings");
        emu.waitForTitle("UISettings");
        // The third UI option is ticked before the inbox is first opened.
        tick(2);
        emu.command("Done");
        emu.waitForTitle("Friends");
        emu.command("Inbox");
        emu.waitForTitle("Inbox");
        // An empty inbox shows one placeholder row.
        assertEquals("<your inbox is empty>", emu.row(0));
        emu.as("bob", "/statuses/friends.xml", null); // signs bob up, so that alice can write to him
        emu.post("alice", "@bob a reply");
        emu.post("alice", "D bob a message");
        emu.command("Update");
        Emulator.waitFor(() -> emu.rows() == 2);
        // The message was posted after the reply, so it stands first; both rows begin with ">".
        assertEquals(">alice: a message\n", emu.row(0));
        assertEquals(">alice: @bob a reply\n", emu.row(1));
        emu.select(0);
        assertEquals(">alice: a message\n", emu.alert());
        // Inbox rows open a detail screen of their own title.
        assertEquals("Private Tweet Detail", emu.current().getTitle());
    }

    @Test
    public void job09UserTimeline() throws Exception {
        emu.post("carol", "not alice");
        friendsOf("by alice");
        // Both statuses may carry the same second, so the test finds alice's row rather than
        // assume its place.
        emu.highlight(emu.row(0).startsWith("alice") ? 0 : 1);
        emu.command("User Timeline");
        emu.waitForTitle("UserTimeline");
        // The user timeline holds only alice's status, not carol's.
        emu.waitForRows(1);
        assertTrue(emu.row(0).endsWith("alice: by alice\n"));
        emu.post("alice", "later");
        emu.command("Update");
        emu.waitForRows(2);
        assertTrue(emu.row(0).endsWith("alice: later\n"));
    }

    @Test
    public void job10LinksAreHandedToTheDevice() throws Exception {
        List<String> requests = new Vector<String>();
        // Vector is synchronized; the listener is called from the threads that hand each link on.
        Message.addListener((level, title, text, e) -> requests.add(text));
        friendsOf("see http://a.example/x and http://b.example/y");
        emu.command("Access Links");
        emu.waitForTitle("Tweet Links");
        assertEquals("http://a.example/x", emu.row(0));
        assertEquals("http://b.example/y", emu.row(1));
        emu.command("View Link");
        // View Link hands on the highlighted row 0 and selecting row 1 hands on the other, so two
        // requests are expected.
        emu.select(1);
        Emulator.waitFor(() -> requests.size() == 2);
        Collections.sort(requests); // each request is handed on by a thread of its own
        assertTrue(requests.get(0).endsWith(" http://a.example/x"));
        assertTrue(requests.get(1).endsWith(" http://b.example/y"));
        emu.command("Done");
        emu.waitForTitle("Last updated");
        emu.command("User Timeline");
        emu.waitForTitle("UserTimeline");
        emu.waitForRows(1);
        emu.command("Access Links");
        emu.waitForTitle("Tweet Links");
        emu.command("Done");
        // Done goes back to the list that Access Links was opened from.
        emu.waitForTitle("UserTimeline");
    }

    @Test
    public void job11DeleteHidesStatuses() throws Exception {
        friendsOf("one", "two", "three");
        // Rows stand newest first (three, two, one), so row 1 is "two".
        emu.highlight(1);
        emu.command("Delete");
        emu.waitForRows(2);
        assertTrue(emu.row(0).startsWith("alice: three"));
        assertTrue(emu.row(1).startsWith("alice: one"));
        emu.command("Delete All");
        // Delete All leaves zero rows, not a placeholder row.
        emu.waitForRows(0);
    }

    @Test
    public void job12HiddenFriendsStatusesAreDropped() throws Exception {
        emu.post("carol", "hello");
        friendsOf("hello too");
        emu.command("Hide Friends");
        emu.waitForTitle("Hide Friends");
        ChoiceGroup friends = (ChoiceGroup) ((Form) emu.current()).get(0);
        assertEquals("alice (alice)", friends.getString(0));
        tick(0);
        emu.command("Done");
        emu.waitForTitle("Last updated");
        emu.post("alice", "hidden");
        emu.post("carol", "shown");
        emu.updateFriends();
        // Only carol's two rows remain: alice's new status is dropped and so is her earlier "hello
        // too".
        assertEquals(2, emu.rows());
        assertTrue(emu.row(0).startsWith("carol: shown"));
        assertTrue(emu.row(1).startsWith("carol: hello"));
        emu.command("Hide Friends");
        emu.waitForTitle("Hide Friends");
        // The hide tick is kept when the form opens again.
        assertTrue(((ChoiceGroup) ((Form) emu.current()).get(0)).isSelected(0));
    }

    @Test
    public void job13UiSettings() throws Exception {
        friendsOf("with icon");
        // The ticker shows recentTweet, and icons are 16 pixels wide, with both options ticked.
        assertEquals(emu.midlet.recentTweet, emu.current().getTicker());
        assertEquals(16, ((javax.microedition.lcdui.List) emu.current()).getImage(0).getWidth());
        emu.command("UI Settings");
        emu.waitForTitle("UISettings");
        untick(0);
        untick(1);
        emu.command("Done");
        emu.waitForTitle("Last updated");
        assertNull(emu.current().getTicker());
        Image icon = ((javax.microedition.lcdui.List) emu.current()).getImage(0);
        // With both unticked, a row either has no image and its text starts with ">", or shows an
        // image not 16 wide.
        assertTrue(icon == null ? emu.row(0).startsWith(">alice: with icon") : icon.getWidth() != 16);
        UserInfo stored = new UserInfo();
        stored.getUser();
        assertEquals(0, stored.settings);
    }

    @Test
    public void job14SyncFetchesAtThePeriodChosen() throws Exception {
        emu.login("bob");
        emu.command("Sync Settings");
        emu.waitForTitle("SyncSettings");
        tick(4);
        emu.command("Done");
        emu.waitForTitle("Friends");
        emu.post("alice", "synced");
        // one worker at the hour chosen syncs; one at half of it must not (carol would sign up)
        new FriendsWorker(emu.midlet, "bob", "secret", 60 * 60, 0);
        new FriendsWorker(emu.midlet, "carol", "secret", 30 * 60, 0);
        // Waits over a minute for the workers before looking at the list.
        Thread.sleep(61000);
        emu.waitForTitle("Last updated");
        assertTrue(emu.row(0).startsWith("alice: synced"));
        // alice's friends list still lacks carol, so the half-hour worker sent no request as
        // carol.
        assertFalse(emu.as("alice", "/statuses/friends.xml", null).contains("carol"));
    }

    @Test
    public void job15FontSettings() throws Exception {
        friendsOf("big");
        emu.command("Font Settings");
        emu.waitForTitle("FontSettings");
        tick(2);
        emu.command("Done");
        emu.waitForTitle("Last updated");
        assertTrue(emu.row(0).startsWith("alice: big"));
        // MicroEmulator 2.0.4 applies no font of another height to a List row, so the rows can't
        // show it here; the choice stands when the form is opened again
        emu.command("Font Settings");
        emu.waitForTitle("FontSettings");
        // The choice made, index 2, is shown again when the form reopens.
        assertEquals(2, ((ChoiceGroup) ((Form) emu.current()).get(0)).getSelectedIndex());
    }

    @Test
    public void job16ProfileImagesShowFromTheNextRedraw() throws Exception {
        friendsOf("picture");
        // Waits until the image for the first status's user is held; only then does a redraw show
        // the 24-pixel image.
        Emulator.waitFor(() -> emu.midlet.friendsImages.getUserImage(emu.midlet.statuses.friendStatuses[0].thisUser) != null);
        emu.updateFriends();
        assertEquals(24, ((javax.microedition.lcdui.List) emu.current()).getImage(0).getWidth());
    }

    @Test
    public void job17MinimizeAndResumeWithoutLogin() throws Exception {
        friendsOf("still here");
        emu.command("Minimize");
        // Calls startApp directly, as the device does on resume; the friends list comes back
        // without the Login form.
        MIDletBridge.getMIDletAccess(emu.midlet).startApp();
        assertTrue(emu.current().getTitle().startsWith("Last updated"));
        assertTrue(emu.row(0).startsWith("alice: still here"));
    }

    @Test
    public void job18ExitSavesStatusesAndFriends() throws Exception {
        friendsOf("saved");
        emu.command("Exit");
        // Waits until the MIDlet has gone, so the stores have been written before they are read.
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != emu.midlet);
        assertTrue(waitMessage().startsWith("Saving your followers"));
        Statuses statuses = new Statuses(new Friends());
        statuses.getStatuses();
        statuses.getStatusInfo();
        assertEquals("saved", statuses.friendStatuses[0].text);
        assertTrue(statuses.lastFriendUpdate > 0);
        Friends friends = new Friends();
        friends.getFriends();
        assertEquals("alice", ((User) friends.myFriends.elementAt(0)).screen_name);
    }
}
