/*
 * Runs a small microblogging client as a MIDlet, with one object acting as lifecycle owner,
 * command listener and background task. The constructor builds the fixed screens. commandAction
 * picks a branch by the command's label text, sets the currentView string and usually starts `new
 * Thread(this)` behind a wait screen. run() then chooses its network task from that same string
 * and finishes by rebuilding and showing a screen. Cached statuses and friends live in the shared
 * statuses and friendsToTweet objects. The user, password and settings pass between the form
 * widgets and userInfo, with the three UI options packed as bits 0x01, 0x02 and 0x04.
 */
package src.standingmobile;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Each background job is a new Thread over this same object, so run() has no task argument. The
 * caller must assign currentView (or destroyingApp) before calling start(), because run() reads it
 * once at entry to choose its branch.
 */
public class TTMIDlet extends MIDlet implements CommandListener, Runnable, ItemStateListener {
    // here are the "main" variables for the tiny twitter app     
    Display display;
    /**
     * When true, run() saves data and exits whatever currentView holds. commandAction's catch-all
     * also stops showing error alerts once this is set.
     */
    boolean destroyingApp = false;
    /**
     * Set only in startApp when stored credentials are non-empty, and checked only on the first
     * start, when display is still null.
     */
    private boolean started = false;
    /**
     * Stays true until a friends list has been parsed by the hide-friends or direct-tweet branches
     * of run(). After that, those screens reuse friendsToTweet.myFriends without another request.
     */
    private boolean fetchFriends = true;
    /**
     * Mode string written by the UI thread and read by worker threads. Values used here include
     * startup, inputView, friendsView, inboxView, userTimelineView, userTimelineLinkListView,
     * linksView, directTweetView, directTweetViewFriendsUpdate, hideFriendsView, credentialsView
     * and the three settings views.
     */
    protected String currentView;
    
    // the user info 
    UserInfo userInfo = new UserInfo();

    // ticker
    Ticker recentTweet = new Ticker("Most recent tweet"); 

    // the form elements of this app
    TextBox input;

    // forms and stuff....
    private Form connectForm = new Form("Update"); 
    /**
     * Wait-screen text. Callers replace it just before each showing of connectForm, so the same
     * form serves every pending operation.
     */
    private StringItem messageLabel = new StringItem(null, "Updating twitter...\nPlease wait."); 
    Form login = new Form("Login");
    /**
     * The text of these two fields, not userInfo, is what every TTHttpConnection call sends.
     * startApp copies the stored values in when it restores a session.
     */
    TextField userName = new TextField("Username:","",50,TextField.ANY); 
    TextField password = new TextField("Pasword:","",50,TextField.PASSWORD); 

    Form uiSettings = new Form("UISettings");
    /**
     * Index 0 turns on the ticker, 1 turns on pictures and 2 turns on the alarm sound. These map
     * to bits 0x01, 0x02 and 0x04 of userInfo.settings.
     */
    protected ChoiceGroup selections = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

    Form fontSettings = new Form("FontSettings");
    /**
     * Index 0 is Small, 1 Medium and 2 Large. friendsUpdate changes the row font only for 0 and 2,
     * and the Done handler does not write this choice into userInfo.
     */
    protected ChoiceGroup fonts = new ChoiceGroup("Font", ChoiceGroup.EXCLUSIVE);

    Form syncSettings = new Form("SyncSettings");
    /**
     * Its selected index is saved as userInfo.syncSelection and selected again from it in
     * startApp.
     */
    protected ChoiceGroup autoSync = new ChoiceGroup("Automatic updates", ChoiceGroup.EXCLUSIVE);

    Form directTweet = new Form("Direct Tweet");
    /**
     * Rows are rebuilt in the same order as friendsToTweet.myFriends. run() relies on row i being
     * friend i when it builds each message.
     */
    protected ChoiceGroup directTweetRecipients = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

    Form hideFriends = new Form("Hide Friends");
    /**
     * Each row reads "name (screen_name)". The Done handler gets the screen name back by parsing
     * this text, so the format must stay in step with hideFriendsUpdate.
     */
    protected ChoiceGroup hideFriendsList = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

    /**
     * Filled by linksView with one URL per row. Selecting a row hands its trimmed text to
     * platformRequest.
     */
    protected List linksList = new List("Tweet Links",List.IMPLICIT);
    
    // workers
    private boolean friendsWorkerStarted = false;
    /**
     * Created at most once, guarded by friendsWorkerStarted, either in the startup branch or after
     * the first successful friends update. startApp raises its counters on resume, and destroyApp
     * calls quit.
     */
    private FriendsWorker friendsWorker = null;
    
    // the main windows
    private List friends = new List("My Friends",List.IMPLICIT);
    /**
     * Parallel to the rows of friends: element k is the Long status id shown on row k, or -1 for
     * the placeholder row. Reply, Delete, User Timeline and Access Links all read it.
     */
    private Vector friendsIds = new Vector();
    /**
     * Supplies the picture for each user and queues users whose picture is not yet available. It
     * is constructed with a reference back to this MIDlet.
     */
    protected TTImages friendsImages;
    
    // the statuses 
    protected Friends friendsToTweet = new Friends();
    /**
     * Built over friendsToTweet, so both objects share one friends collection.
     */
    protected Statuses statuses = new Statuses(friendsToTweet);

    private List inbox = new List("Inbox",List.IMPLICIT);
    /**
     * Parallel to the inbox rows: the merged Status shown on each row, or null for the empty
     * placeholder.
     */
    private Vector inboxStatuses = new Vector();
    
    private List userTimeline = new List("UserTimeline",List.IMPLICIT);    
    /**
     * Screen name whose timeline the userTimelineView branch fetches. Reply in that view also
     * addresses this name.
     */
    private String currentUserTimelineId = "exampleuser";
    /**
     * Kept after the fetch so getLinks can map a selected timeline row straight to its Status by
     * index.
     */
    private Status[] userTimelineStatuses = null;
    
    StringItem lastUpdate;
    
    // the various menu commands      
    static final Command tweetCommand = new Command("Tweet", Command.SCREEN, 2);
    static final Command linkCommand = new Command("Access Links", Command.SCREEN, 3);
    static final Command replyCommand = new Command("Reply", Command.SCREEN, 4);
    static final Command deleteCommand = new Command("Delete", Command.SCREEN, 5);
    static final Command deleteAllCommand = new Command("Delete All", Command.SCREEN, 6);
    static final Command userTimelineCommand = new Command("User Timeline", Command.SCREEN, 7);
    static final Command inboxCommand = new Command("Inbox", Command.SCREEN, 8);
    static final Command hideFriendsCommand = new Command("Hide Friends", Command.SCREEN, 9);    
    static final Command credentialsCommand = new Command("Credentials", Command.SCREEN, 10);    
    static final Command uiSettingsCommand = new Command("UI Settings", Command.SCREEN, 11);
    static final Command syncSettingsCommand = new Command("Sync Settings", Command.SCREEN, 12);
    static final Command fontSettingsCommand = new Command("Font Settings", Command.SCREEN, 13);
    static final Command updateCommand = new Command("Update", Command.OK, 1);
    static final Command minimizeCommand = new Command("Minimize", Command.BACK, 134);
    static final Command directTweetCommand = new Command("Direct Tweet", Command.SCREEN, 2);
    static final Command clearCommand = new Command("Clear", Command.SCREEN, 3);
    static final Command sendCommand = new Command("Send", Command.OK, 1);    
    static final Command closeCommand = new Command("Exit", Command.SCREEN, 15);    
    /**
     * Labelled Done: this is the key for the handler that saves settings or returns from a screen,
     * depending on currentView.
     */
    static final Command backCommand = new Command("Done", Command.BACK, 2);
    static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);    
    static final Command viewLinkCommand = new Command("View Link", Command.OK, 1);
    
    /**
     * Builds every fixed screen once and registers this object as their listener. The input
     * TextBox and the friends List are not built here, because inputView and friendsUpdate create
     * them again on each showing.
     */
    public TTMIDlet() {
        System.out.println("constructor");   
        friendsImages = new TTImages(this); 

        // build out the connection form 
        connectForm.append(messageLabel); 
        // The wait form has only Done, which takes the generic Done path back to the friends list
        // while a thread may still be working.
        connectForm.addCommand(backCommand);
        connectForm.setCommandListener(this);
            
        // build out the direct tweet form 
        directTweet.append(directTweetRecipients); 
        directTweet.addCommand(sendCommand);
        directTweet.addCommand(cancelCommand);
        directTweet.setCommandListener(this);
        
        // build out the inbox form 
        inbox.addCommand(updateCommand);
        inbox.addCommand(backCommand);
        inbox.addCommand(replyCommand);
        inbox.setCommandListener(this);

        // build out the user timeline form 
        userTimeline.addCommand(updateCommand);
        userTimeline.addCommand(backCommand);
        userTimeline.addCommand(replyCommand);
        userTimeline.addCommand(linkCommand);
        userTimeline.setCommandListener(this);
        
        // build out the hide friends form 
        hideFriends.append(hideFriendsList); 
        hideFriends.addCommand(backCommand);
        hideFriends.addCommand(cancelCommand);
        hideFriends.setCommandListener(this);

        // build out the login form 
        login.append(userName); 
        login.append(password); 
        login.append("*Please check out www.twitter.com if you don't have an account!\n\n");
        login.addCommand(cancelCommand);
        login.addCommand(backCommand);
        login.addCommand(closeCommand);
        login.setCommandListener(this);
        
	    // Build out the selections form
        selections.append("Show last tweet ticker?", null);
        selections.append("Show images?", null);
        selections.append("Play sound on new direct message?", null);
        // Defaults are ticker on, pictures on and sound off. startApp replaces them from the
        // stored bit mask when credentials exist.
        selections.setSelectedIndex(0, true);
        selections.setSelectedIndex(1, true);
        selections.setSelectedIndex(2, false);
        uiSettings.append(selections);
        uiSettings.addCommand(cancelCommand);
        uiSettings.addCommand(backCommand);
        uiSettings.setCommandListener(this);
        
        // build out the sync settings
        autoSync.append("Never", null);
        autoSync.append("Every 4 minutes... my choice :)", null);
        autoSync.append("Every 15 minutes", null);
        autoSync.append("Every 30 minutes", null);
        autoSync.append("Every hour", null);
        // Index 0 is Never. startApp selects the stored index again on a restored session.
        autoSync.setSelectedIndex(0, true);
        syncSettings.append(autoSync);
        syncSettings.addCommand(cancelCommand);
        syncSettings.addCommand(backCommand);
        syncSettings.setCommandListener(this);
        
	    // Build out the fonts form
        fonts.append("Small", null);
        fonts.append("Medium", null);        
        fonts.append("Large", null);
        // Medium is the default, so friendsUpdate leaves font null and rows keep the device font.
        fonts.setSelectedIndex(1, true);
        fontSettings.append(fonts);
        fontSettings.addCommand(cancelCommand);
        fontSettings.addCommand(backCommand);
        fontSettings.setCommandListener(this);

        // links view content
        linksList.addCommand(viewLinkCommand);
        linksList.addCommand(backCommand);
        linksList.setCommandListener(this);
        
    }

    // Give the IO or networking something else to do
    public void run() {        
        // Exit takes priority over every mode. Otherwise exactly one branch below runs, chosen by
        // the currentView value set before this thread started.
        if(destroyingApp) {            
            // Saves the caches and calls notifyDestroyed from this worker thread rather than the
            // UI thread.
            destroyApp(true);
        } else  if(currentView.equals("inputView")) {
            try {
                String message = input.getString();
                // update returns false for a refused post. In that case the alert returns to the
                // same TextBox so the text is not lost.
                if(TTHttpConnection.update(userName.getString(), password.getString(), message)) {                    
                    // Reads the text again for the ticker before the box is emptied. Swapping this
                    // line with the next would show an empty message.
                    recentTweet.setString("Cool! Tweet sent: " + input.getString());                    
                    input.setString("");
                    // Opens a fresh, empty input box and resets currentView to inputView.
                    inputView("");
                } else {
                    Alert alert = new Alert("Error", "oops... your tweet didn't make it, please try again", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert,input); 
                }
            } catch (Exception  e) {
                System.out.println("network exception: " + e.getMessage());
                Alert alert = new Alert("Error", "doh... exception: " + e.getMessage(), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert,input); 
            }
        } else if(currentView.equals("startup")) {              
            // Each restore sits in its own try, so one failing load does not stop the others or
            // the screen from appearing.
            try {
                statuses.getStatuses();
            } catch (Exception e) {                
            }
            
            try {                
                statuses.getStatusInfo();
            } catch (Exception e) {                
            }
            
            try {              
                friendsToTweet.getFriends();
            } catch (Exception e) {                
            }            
            
            // true for relative times so the age labels match the current clock. false for images,
            // so no picture downloads are queued at startup.
            friendsView(true, false);
            
            try {                                      
                // The flag is set before construction, so the friendsView branch will not start a
                // second worker even if this constructor throws.
                friendsWorkerStarted = true;                
                friendsWorker = new FriendsWorker(this, 
                    userName.getString(), 
                    password.getString(),
                    0,
                    0);                
            } catch (Exception e) {                
            }     
        } else if(currentView.equals("directTweetView")) {
            try {
                // Sends one update per selected row and keeps going after a failure. ok records
                // whether any send failed. With three selected and the second failing, the first
                // and third are posted and the error alert still appears.
                int i = 0;
                boolean ok = true;
                while(i < directTweetRecipients.size()) {
                    if (directTweetRecipients.isSelected(i)) {                     
                        // Each direct message goes out as a separate update of the form "D
                        // <screen_name> <text>". Row i is friend i of myFriends.
                        String message = "D " + ((User) friendsToTweet.myFriends.elementAt(i)).screen_name + " " + input.getString();
                        
                        if(!TTHttpConnection.update(userName.getString(), 
                            password.getString(), 
                            message)) {
                            ok = false;
                        }
                    }
                    i++;
                }
                
                // On success the sent text goes into the ticker and a blank input box replaces the
                // recipient list.
                if(ok) {                    
                    recentTweet.setString("Cool! Direct tweet sent: " + input.getString());                    
                    inputView("");
                } else {
                    Alert alert = new Alert("Error", "oops... your direct tweet didn't make it, please try again", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert,directTweet); 
                }
            } catch (Exception  e) {
                System.out.println("doh... exception: " + e.getMessage());
                Alert alert = new Alert("Error", "doh... exception: " + e.getMessage(), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert,directTweet); 
            }
                        
        } else if (currentView.equals("friendsView")) {         
            try {                                
                System.out.println("getting the goods...");
                // Stays empty when nothing is cached. Otherwise the created_at of the first cached
                // status is sent with the friends request.
                String last_created_at = "";

                if(statuses.friendStatuses[0] != null) {     
                    last_created_at = statuses.friendStatuses[0].created_at;
                }
        
                String friendsResponse = TTHttpConnection.friends(
                userName.getString(),
                password.getString(), 
                last_created_at);                                    
                System.out.println("parsing...");

                // Now parse the xml
                XmlParser parser = new XmlParser(this);                
                // A parse failure is shown as an error below; the update time is not recorded.
                parser.parseXML(friendsResponse); 
                // Milliseconds since the epoch. displayLastFriendUpdateTime turns this into the
                // list title.
                statuses.lastFriendUpdate = System.currentTimeMillis(); 
                // Recomputes relative times and allows up to five picture downloads to be queued
                // for rows without images.
                friendsView(true, true);                
                // Starts the worker after the first successful update when the startup branch did
                // not already start one.
                if ( ! friendsWorkerStarted) {                     
                    friendsWorkerStarted = true;                
                    friendsWorker = new FriendsWorker(this, 
                        userName.getString(), 
                        password.getString(),
                        0,
                        0);                
                }                
            } catch (Exception e) {                
                System.out.println("network exception: " + e.getMessage());
                Alert alert = new Alert("Error", "network exception: " + e.getMessage(), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                // Any failure, including a parse error, leaves lastFriendUpdate unchanged and
                // returns to the old friends list.
                display.setCurrent(alert,friends); 
            }    
        } else if (currentView.equals("inboxView")) {    
            try {                                
                String last_created_at = "";

                // Makes two requests, one for direct messages and one for replies. Each parse has
                // its own try so a bad document still lets the inbox show. A failure in either
                // request jumps to the outer catch.
                if(statuses.inbox[0] != null) {     
                    last_created_at = statuses.inbox[0].created_at;
                }
        
                String inboxResponse = TTHttpConnection.inbox(
                userName.getString(),
                password.getString(), 
                last_created_at);                                    
                
                // Now parse the xml
                XmlParser parser = new XmlParser(this);                
                try {  
                    parser.parseInboxXML(inboxResponse); 
                } catch (Exception e) {                     
                }                  
                
                // Reset so the replies request does not inherit the inbox timestamp when no reply
                // is cached.
                last_created_at = "";

                if(statuses.replies[0] != null) {     
                    last_created_at = statuses.replies[0].created_at;
                }                
                String repliesResponse = TTHttpConnection.replies(
                    userName.getString(),
                    password.getString(), 
                    last_created_at);                                                    
                System.out.println("REPLIES " + repliesResponse);
                // Now parse the xml                
                try {                      
                    parser.parseRepliesXML(repliesResponse); 
                } catch (Exception e) {                        
                }               
                // Rebuilds and shows the merged inbox from the freshly parsed arrays.
                inboxView();
            } catch (Exception e) {                
                System.out.println("network exception: " + e.getMessage());
                Alert alert = new Alert("Error", "network exception: " + e.getMessage(), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                // Moves the mode back to the list being shown, so a later Update or Reply runs the
                // friends branch.
                currentView = "friendsView";
                display.setCurrent(alert,friends); 
            }    
        }  else if(currentView.equals("userTimelineView")) {            
            try {                                
                System.out.println("user timeline");
                // The timeline request always sends an empty since value, so the whole timeline is
                // fetched each time.
                String userTimelineResponse = TTHttpConnection.userTimeline(
                    userName.getString(),
                    password.getString(), 
                    "",
                    currentUserTimelineId); 

                System.out.println(userTimelineResponse);
                
                // Now parse the xml
                XmlParser parser = new XmlParser(this);                                
                // The parsed array is kept in a field before display, so Access Links can find the
                // selected row's status later.
                userTimelineStatuses = parser.parseUserTimeline(userTimelineResponse);                                                                                      
                userTimelineView(userTimelineStatuses);
            } catch (Exception e) {                
                System.out.println("network exception: " + e.getMessage());
                Alert alert = new Alert("Error", "network exception: " + e.getMessage(), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                currentView = "friendsView";
                display.setCurrent(alert,friends); 
            }    
        } else if(currentView.equals("hideFriendsView")) {            
            try {                                
                System.out.println("getting my friends...");
                String hideFriendsResponse = TTHttpConnection.myFriends(
                    userName.getString(),
                    password.getString());

                // Now parse the xml
                XmlParser parser = new XmlParser(this);                                
                parser.parseFriendsXML(hideFriendsResponse);                 
                System.out.println("parsing done");
                // Cleared only after a successful parse, so a failed fetch is tried again next
                // time.
                fetchFriends = false;                
                // false means show the screen and fill it, rather than only setting the mode.
                hideFriendsView(false);
            } catch (Exception e) {                
                System.out.println("network exception: " + e.getMessage());
                Alert alert = new Alert("Error", "network exception: " + e.getMessage(), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                currentView = "friendsView";
                display.setCurrent(alert,friends); 
            }   
            
        } else if(currentView.equals("directTweetViewFriendsUpdate")) {            
            try {                                
                System.out.println("getting my friends...");
                String myFriendsResponse = TTHttpConnection.myFriends(
                    userName.getString(),
                    password.getString());

                // Now parse the xml
                XmlParser parser = new XmlParser(this);                                
                parser.parseFriendsXML(myFriendsResponse);             
                System.out.println("parsing done");
                fetchFriends = false;                
                directTweetView(false);
            } catch (Exception e) {                
                System.out.println("network exception: " + e.getMessage());
                Alert alert = new Alert("Error", "network exception: " + e.getMessage(), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                // Returns to the message box so the typed direct message survives a failed friends
                // fetch.
                currentView = "inputView";
                display.setCurrent(alert,input); 
            }   
        }
    }

    public void startApp() throws MIDletStateChangeException {                 
        // startApp runs both at first launch and after a pause, and a non-null display tells the
        // two apart.
        try { 

            System.out.println("starting app..........");
            if (display != null) {
                System.out.println("display != null");
                if (friendsWorker != null) {
                    // On resume both worker fields are raised by 60. The friends list itself is
                    // not rebuilt here.
                    friendsWorker.counter += 60;
                    friendsWorker.refresh += 60;                
                }
            }

            // First launch only: acquire the Display and decide between restoring the session and
            // asking for credentials.
            if (display == null) {    
                System.out.println("display = null");
                display = Display.getDisplay(this);           

                if ( ! started) {        
                    System.out.println("login");
                    // Fills userInfo's userName, password, syncSelection and settings, which are
                    // read just below.
                    userInfo.getUser();      

                    System.out.println("user: " + userInfo.userName + " - " + userInfo.userName.length() + "");
                    System.out.println("password: *** - " + userInfo.password.length() + "");
                    
                    // Both strings must be non-empty to restore. Otherwise the login form is shown
                    // and no thread starts.
                    if(userInfo.userName.length() > 0 && userInfo.password.length() > 0) {    
                        started = true;      
                        userName.setString(userInfo.userName);
                        password.setString(userInfo.password);
                        autoSync.setSelectedIndex(userInfo.syncSelection, true);
                        // All three options are cleared first, so only bits present in the stored
                        // mask end up selected. For example, settings 5 (0x01|0x04) turns on the
                        // ticker and sound and leaves pictures off.
                        selections.setSelectedIndex(0, false);
                        selections.setSelectedIndex(1, false);
                        selections.setSelectedIndex(2, false);
                        
                         System.out.println("SETTINGS: " + userInfo.settings);
                          
                        if ((userInfo.settings & 0x01) == 0x01) { 
                            selections.setSelectedIndex(0, true);
                        }        

                        if ((userInfo.settings & 0x02) == 0x02) {            
                            selections.setSelectedIndex(1, true);
                        }            

                        if ((userInfo.settings & 0x04) == 0x04) {          
                            selections.setSelectedIndex(2, true);
                        }                             

                        messageLabel.setText("Restoring TinyTwitter from its nap...\nPlease wait a sec.");
                        // The wait screen goes up first. currentView is then set to startup before
                        // the thread starts, because run() reads it on entry.
                        display.setCurrent(connectForm);  
                        currentView = "startup";                        
                        (new Thread(this)).start();                       
                    } else {
                        credentialsView();                        
                    }                    
                } else {
                    System.out.println("startApp called following pause");
                }
            }  
        } catch (Exception e) {
            System.out.println("ooops... tiny twitter error: " + e.getMessage());
            Alert alert = new Alert("Error", "ooops... tiny twitter error: " + e.getMessage(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert,input); 
        }
    }

    public void pauseApp() {
        // Minimize also comes here. The following startApp sees a non-null display and takes the
        // resume path.
        notifyPaused();
    }

    /**
     * Each save is in its own try so one failure does not skip the others. The finally block
     * ensures notifyDestroyed runs even if the worker's quit throws.
     */
    public void destroyApp(boolean unconditional) {        
        try {            
            try {                 
                statuses.setStatusInfo();
            } catch (Exception e) {                
            }
            
            try {                
                System.out.println("Setting statuses...");
                statuses.setStatuses();
            } catch (Exception e) {                
            }

            try {                
                System.out.println("Setting friends...");
                friendsToTweet.setFriends();
            } catch (Exception e) {                
            }
            
            if(friendsWorker != null) {
                friendsWorker.quit();
            }
        } finally {                     
            notifyDestroyed();
        }      
    }    

    public void inputView(String value) {
        // A new TextBox is built on every call, which drops the previous box and its commands. The
        // small initial size is raised before any text is set.
        input = new TextBox("What are you doing?", "", 10, TextField.ANY);
        if (selections.isSelected(0)) {                    
            input.setTicker(recentTweet);
        }        
        // Must come before setString below, since TextBox.setString rejects text longer than the
        // current maximum. A reply prefix plus text over 10 characters would otherwise fail.
        input.setMaxSize(140);
        input.addCommand(sendCommand);
        input.addCommand(directTweetCommand);
        input.addCommand(backCommand);
        input.addCommand(clearCommand);
        input.addCommand(cancelCommand);
        input.setCommandListener(this);
        input.setString(value);
        display.setCurrent(input);
        // Set after the box is current. The Send, Done and Direct Tweet handlers all branch on
        // this value.
        currentView = "inputView";
    }
    
    /**
     * Shows the list first, then fills it, and sets the mode that Update, Reply and Access Links
     * check.
     */
    public void userTimelineView(Status[] timelineStatuses) {
        display.setCurrent(userTimeline);    
        currentView = "userTimelineView";   
        userTimelineUpdate(timelineStatuses);
    }    
    
    /**
     * Rebuilds the timeline rows from the array, stopping at the first null entry.
     */
    protected void userTimelineUpdate(Status[] timelineStatuses) {        
        // Deletes from the last index down, so each delete leaves the remaining indices valid.
        for (int i = userTimeline.size() -1; i >=0; i--) {
            userTimeline.delete(i);
        }    
        int i = 0;
        
        User user;                        
        Status statusFriend;                    
        Image image = null;
        String thisText = "";            

        // Locks the passed array itself, so it excludes only other code that synchronizes on the
        // same array object.
        synchronized(timelineStatuses) {              
            i = 0;
            while (i < timelineStatuses.length) {
                statusFriend = timelineStatuses[i];            
                if (statusFriend == null) {                    
                    break;
                }
                user = statusFriend.thisUser;                
                image = null;
                thisText = "";

                image = friendsImages.getUserImage(user);            

                thisText = user.screen_name 
                    + ": " + statusFriend.text
                    + "\n";                  

                if (image == null) {
                    // A leading > marks a row with no picture, so text-only rows are still
                    // distinguishable.
                    thisText = ">" + thisText;
                }

                userTimeline.append(thisText, image);
                i++;
            }
        }

        // i counts appended rows. Zero means the array was empty or began with null, so a
        // placeholder row is added.
        if (i == 0) {
            userTimeline.append("<no tweets to show>", null);
        }                            
    }

    public void inboxView() {
        display.setCurrent(inbox);    
        currentView = "inboxView";   
        inboxUpdate();
    }    
    
    /**
     * Rebuilds the inbox by merging statuses.inbox and statuses.replies by creation time, newest
     * first. Both rows and inboxStatuses are cleared first so they stay parallel.
     */
    protected void inboxUpdate() {        
        for (int i = inbox.size() -1; i >=0; i--) {
            inbox.delete(i);
        }    
        inboxStatuses.removeAllElements();
        
        int i = 0;
        int j = 0;
        
        User user;                  
        Status statusFriend;      
        Status statusReply = null;
        Status statusShown;
        Image image = null;
        String thisText = "";     
        
        // Only statuses.inbox is locked. statuses.replies is read under that same lock.
        synchronized(statuses.inbox) {                         
            i = 0;
            j = 0;
            // merge direct messages and replies, newest first, until both are used up
            while ((i < statuses.inbox.length) || (j < statuses.replies.length)) {                
                // The ternaries let a shorter array count as exhausted while the longer one
                // continues.
                statusFriend = i < statuses.inbox.length ? statuses.inbox[i] : null;
                statusReply = j < statuses.replies.length ? statuses.replies[j] : null;
                
                // Both sides are used up, or both have reached a null slot.
                if ((statusFriend == null) && (statusReply == null)) {                    
                    break;
                }
                                
                // Ties go to the direct message because of the >= test. For example, inbox times
                // 300 and 100 with one reply at 200 give the order 300, 200, 100.
                statusShown = null;
                if (statusFriend == null) {
                    statusShown = statusReply;
                    j++;
                } else if (statusReply == null) {
                    statusShown = statusFriend;
                    i++;
                } else if (TTTime.getTicks(statusFriend.created_at) >= TTTime.getTicks(statusReply.created_at)) {
                    statusShown = statusFriend;
                    i++;
                } else if (TTTime.getTicks(statusReply.created_at) > TTTime.getTicks(statusFriend.created_at)) {
                    statusShown = statusReply;
                    j++;
                }

                user = statusShown.thisUser;                
                image = null;
                thisText = "";

                image = friendsImages.getUserImage(user);            

                thisText = user.screen_name 
                    + ": " + statusShown.text

                    + "\n";                  

                if (image == null) {
                    thisText = ">" + thisText;
                }

                inbox.append(thisText, image);                
                // The row and its Status are added together, so the Reply handler can index
                // inboxStatuses by the list's selected row.
                inboxStatuses.addElement(statusShown);
            }
        }

        // Neither a message nor a reply was shown.
        if (i == 0 && j == 0) {
            // A null entry keeps inboxStatuses parallel with this placeholder row. Reply checks
            // for null and does nothing.
            inbox.append("<your inbox is empty>", null);
            inboxStatuses.addElement(null);
        }                            
    }    

    public void directTweetView(boolean ignoreUpdate) {                
        // The mode is set even when ignoreUpdate is true, so a following run() takes the
        // directTweetView branch.
        currentView = "directTweetView";
        
        if ( ! ignoreUpdate) {
            display.setCurrent(directTweet);                                    
            directTweetUpdate();
        }
    }
    
    /**
     * Rebuilding every row also clears earlier recipient selections. Row i is built from myFriends
     * element i, which the sending loop in run() depends on.
     */
    protected void directTweetUpdate() {        
        for (int i = directTweetRecipients.size() -1; i >=0; i--) {
            directTweetRecipients.delete(i);
        }
        
        Image image;
        User user;
        for (int i = 0; i < friendsToTweet.myFriends.size(); i++) {            
            user = (User)friendsToTweet.myFriends.elementAt(i);                            
            image = friendsImages.getUserImage(user);
            directTweetRecipients.append(user.name + " (" + user.screen_name + ")", image);            
        }                           
    }

    /**
     * hideFriendsView(true) only sets the mode before a fetch thread starts.
     * hideFriendsView(false) shows the screen and fills it.
     */
    public void hideFriendsView(boolean ignoreUpdate) {                
        currentView = "hideFriendsView";
        
        if ( ! ignoreUpdate) {
            display.setCurrent(hideFriends);                                    
            hideFriendsUpdate();
        }
    }
    
    /**
     * Rows are recreated with each friend's current hide flag preselected. The Done handler reads
     * the selections back by screen name.
     */
    protected void hideFriendsUpdate() {        
        for (int i = hideFriendsList.size() -1; i >=0; i--) {
            hideFriendsList.delete(i);
        }
        
        Image image;
        User user;        
        for (int i = 0; i < friendsToTweet.myFriends.size(); i++) {            
            user = (User) friendsToTweet.myFriends.elementAt(i);
            image = friendsImages.getUserImage(user);
            hideFriendsList.append(user.name + " (" + user.screen_name + ")", image);            
            if(user.hide) {
                hideFriendsList.setSelectedIndex(i, true);
            }        
        }                           
    }    

    /**
     * Rebuilds the friends List from statuses.friendStatuses. Unread statuses are listed, and the
     * highlight is kept on the same status id across the rebuild.
     */
    private void friendsUpdate(boolean updateRecents, boolean getImages) {     
        System.out.println("updating friends...");
        int i = 0;
        int j = 0;
        int queued = 0;
        // Default id 0 when nothing was selected. A status whose id is 0 would then become the
        // selection.
        Long selectedId = new Long(0);
        int selectedIndex = 0;
        User user;                  
        Status statusFriend;          
        Image image = null;
        String thisText = "";    
        Font font = null;        
        
        // Small maps to a proportional small font and Large to a system large font. Font failures
        // are ignored, leaving the device default.
        if(fonts.isSelected(0) || fonts.isSelected(2)) {                            
            try {
                if(fonts.isSelected(0)) {
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                } else {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                }
            } catch (Exception e) {                    
            }                    
        }
        
        synchronized(statuses.friendStatuses) {         
            try { 
                System.out.println("now..." + friends.getSelectedIndex());
                // Records the highlighted status id before the List object is replaced. This works
                // because friendsIds still maps the old rows.
                if ((friends.getSelectedIndex() >= 0)) {                    
                    selectedId = (Long)friendsIds.elementAt(friends.getSelectedIndex());
                } 
            }catch (Exception e) {               
            }
            // A new List replaces the old one, so friendsView must re-add the ticker, commands and
            // listener each time. It does so after this method returns.
            friends = new List("Friends",List.IMPLICIT);
            friendsIds.removeAllElements();

            i = 0;
            j = 0;
            while (i < statuses.friendStatuses.length) {
                statusFriend = statuses.friendStatuses[i];
                if (statusFriend == null) {        
                    System.out.println("STOPPING AT... " + i);
                    break;
                }
                user = statusFriend.thisUser;
                
                // Read statuses get no row. If the remembered id is read, the selection moves to
                // the next listed row, index j.
                if(statusFriend.read) {
                    // read statuses are not listed
                    if (statusFriend.id == selectedId.longValue()) {
                        selectedIndex = j;
                    }
                } else {         
                    // The unread match keeps its row index j, taken before j is incremented below.
                    if (statusFriend.id == selectedId.longValue()) {
                        selectedIndex = j;
                    }        

                    j++;
                    image = null;
                    thisText = "";

                    image = friendsImages.getUserImage(user);                    

                    // Without a picture, and with pictures enabled, the row gets the bundled
                    // default icon and its user may be queued for download.
                    if (image == null && selections.isSelected(1)) {
                        // if not, use the default icon next to the tweet          
                        try {                          
                            image = Image.createImage("/src/standingmobile/default.png");                            
                        } catch (Exception e) {
                        }
                        
                        // queued starts at 0 and passes the test for 0 through 4, so each rebuild
                        // queues at most five users.
                        if(getImages && queued <= 4) {
                            queued++; // only queue a few per update

                            // setup a queue to get the friends images one by one                        
                            friendsImages.queueUser(user);
                        }
                    }
                    
                    // When false, the previously stored relative text is shown even if it has
                    // grown stale.
                    if(updateRecents) {
                        statusFriend.relative_created_at = getRelativeUpdateTime(statusFriend.created_at);
                    }
                    
                    // start the addition here
                    thisText = user.screen_name 
                    + ": " + statusFriend.text

                    + "\n" + statusFriend.relative_created_at
                    + " from " + statusFriend.source

                    + "\n";                  

                    if (image == null) {
                        thisText = ">" + thisText;
                    }

                    friends.append(thisText, image);                    

                    // Added only for listed rows, keeping friendsIds aligned with the List's
                    // indices.
                    friendsIds.addElement(new Long(statusFriend.id));
                }

                // Reapplies the chosen font to every row built so far, at each pass through the
                // loop.
                if(font != null) {
                    try {   
                        int k = 0;

                        while (k < friends.size()) {                      
                            friends.setFont(k, font);
                            k++;
                        }
                    } catch (Exception e) {  
                        System.out.println("ERROR setting font " + e.getMessage());
                    }
                }

                i++;
            }    
        }   
        // i is zero only when the array is empty or its first slot is null. The placeholder's id
        // of -1 keeps friendsIds aligned.
        if (i == 0) {           
            friends.append("<no tweets fetched yet - select [Update] from the [Menu]>", null);
            friendsIds.addElement(new Long(-1));  
        } else {  
            try {   
                // set this to the old position
                if (selectedIndex >= -1) {
                    // Clamps to the last row. For example, a remembered index of 7 in a five-row
                    // list becomes 4. On an empty list this yields -1, and the resulting exception
                    // is caught below.
                    if (selectedIndex >= (friends.size())) {
                        selectedIndex = friends.size() -1;
                    }
                    friends.setSelectedIndex(selectedIndex, true);            
                }                        
            } catch (Exception e) {                    
            }        
            
            displayLastFriendUpdateTime();
        }         
    }    
    
    public String getRelativeUpdateTime(String created_at) {
        // created_at is returned unchanged when its time is not in the past or cannot be parsed.
        // getTicks is compared with System.currentTimeMillis, so both are treated as milliseconds.
        String returnString = created_at;
        try {
            if (System.currentTimeMillis() > TTTime.getTicks(created_at)) {
                String thisString;
                long deltaInSeconds = (System.currentTimeMillis() - TTTime.getTicks(created_at))/1000;            

                // Over one hour: 3725 s gives 3725/3600 = 1 hour and (3725%3600)/60 = 2 minutes,
                // so the text is 1 hrs, 2 mins ago. Exactly 3600 s falls to the next branch as 60
                // mins, 0 secs ago.
                if (deltaInSeconds > 3600) {
                    long hours = deltaInSeconds/3600;
                    long mins = (deltaInSeconds%3600)/60;
                    returnString = hours + " hrs, " + mins + " mins ago";
                } else if (deltaInSeconds > 60) {
                    // Over one minute: 125 s gives 2 mins, 5 secs ago. One minute or less is shown
                    // in seconds.
                    long mins = deltaInSeconds/60;
                    long secs = (deltaInSeconds%60);
                    returnString = mins + " mins, " + secs + " secs ago";
                } else {
                    thisString = deltaInSeconds + "";
                    returnString = thisString + " secs ago";
                }
            }
        } catch (Exception e) {        
           System.out.println("ERROR setting date relative date " + e.getMessage());                  
        }
        
        return returnString;        
    }

    /**
     * Writes the age of the last successful friends fetch into the list title, using the same
     * hour, minute and second buckets as getRelativeUpdateTime. The title is left alone when
     * lastFriendUpdate is not earlier than now.
     */
    private void displayLastFriendUpdateTime() {
        if (System.currentTimeMillis() > statuses.lastFriendUpdate) {
            String thisString;
            long deltaInSeconds = (System.currentTimeMillis() - statuses.lastFriendUpdate)/1000;            

            if (deltaInSeconds > 3600) {             
                long hours = deltaInSeconds/3600;
                long mins = (deltaInSeconds%3600)/60;
                friends.setTitle("Last updated " + hours + " hrs, " + mins + " mins ago.");    
            } else if (deltaInSeconds > 60) {
                long mins = deltaInSeconds/60;
                long secs = (deltaInSeconds%60);
                friends.setTitle("Last updated " + mins + " mins, " + secs + " secs ago.");    
            } else {
                thisString = deltaInSeconds + "";    
                friends.setTitle("Last updated " + thisString + " secs ago.");    
            }
        }
    }    
            
    /**
     * Replaces the rows with the given URLs and shows them. The mode records whether the list came
     * from the user timeline, so Done can return there instead of to the friends list.
     */
    private void linksView(Vector links)  {        
        for (int i = linksList.size() -1; i >=0; i--) {
            linksList.delete(i);
        }    
       
        String link = null;
        for(int i = 0; i < links.size(); i++) {
            link = (String) links.elementAt(i);
            linksList.append(link, null);
        }        
        
        display.setCurrent(linksList);    
        
        if (currentView == "userTimelineView")  {
            currentView = "userTimelineLinkListView";   
        } else {
            currentView = "linksView";
        }         
    }
    
    public void friendsView(boolean updateRecents, boolean getImages) {     
       // The friends screen is rebuilt only while the current screen is shown. When the app is in
       // the background, the worker's refresh calls are skipped. setCurrent may take effect later,
       // so at start there may be no current screen yet.
       if (display == null || (display.getCurrent() != null && ! display.getCurrent().isShown())) {
           return;
       } 
        
        // Exceptions from the rebuild are swallowed so the commands and listener are still
        // attached to whatever List friends now holds.
        try {
            friendsUpdate(updateRecents, getImages);
        } catch (Exception e) {                    
        }        

        if (selections.isSelected(0)) {
            friends.setTicker(recentTweet);    
        }
    
        // friends may be a freshly built List, so all commands are added again on every call.
        friends.addCommand(linkCommand);
        friends.addCommand(tweetCommand);                
        friends.addCommand(replyCommand);
        friends.addCommand(userTimelineCommand);
        friends.addCommand(deleteCommand);
        friends.addCommand(deleteAllCommand);
        friends.addCommand(updateCommand);                                                
        friends.addCommand(minimizeCommand);                                                
        friends.addCommand(hideFriendsCommand);                
        friends.addCommand(credentialsCommand);
        friends.addCommand(uiSettingsCommand);
        friends.addCommand(syncSettingsCommand);
        friends.addCommand(fontSettingsCommand);
        friends.addCommand(closeCommand);          
        friends.addCommand(inboxCommand);
        friends.setCommandListener(this);        
        // Showing the list and setting the mode happen after the rebuild, so the list is fully
        // built before it is displayed.
        display.setCurrent(friends);    
        currentView = "friendsView";        
    }     
    
    public void uiSettingsView() {
        // Shows the settings form and records the mode that the Done and Cancel handlers check.
        display.setCurrent(uiSettings);    
        currentView = "uiSettingsView";   
    }
    
    public void syncSettingsView() {
        display.setCurrent(syncSettings);    
        currentView = "syncSettingsView";   
    }
    

    public void fontSettingsView()  {
        display.setCurrent(fontSettings);    
        currentView = "fontSettingsView";   
    }       
    
    public void credentialsView()  {
        // The login form's Done saves the credentials and settings. Its Cancel needs non-empty
        // fields but saves nothing.
        display.setCurrent(login);    
        currentView = "credentialsView";   
    }
    
    public void itemStateChanged(Item item) {   
        // Shows the changed item's label in an alert with no next screen, so the display falls
        // back to the previous screen when it is dismissed.
        Alert alert = new Alert("item", item.getLabel(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);                 
    }

    public void commandAction(
        Command command, 
        Displayable displayable){
        try {
            // Dispatches on the command's label text. Only the implicit-list select at the end is
            // matched by object identity.
            String label = command.getLabel();        
            // Sets the exit flag before starting the thread, so run() saves and quits instead of
            // acting on currentView.
            if (label.equals("Exit")){
                messageLabel.setText("Saving your followers and your timelines so TinyTwitter will snap back into action next time.");
                display.setCurrent(connectForm); 

                // write out the followers and last update stuff
                destroyingApp = true;
                (new Thread(this)).start();                         
            } else if (label.equals("Done")) {
                System.out.println("back: " + currentView);
                // Done on the login form copies the fields into userInfo and packs the three
                // options into a bit mask. For example, ticker plus pictures gives 0x01|0x02 = 3.
                if (currentView.equals("credentialsView")) {
                    System.out.println("setting the user");
                    // set everything with the two values
                    userInfo.userName = userName.getString();
                    userInfo.password = password.getString();
                    userInfo.syncSelection = autoSync.getSelectedIndex();
                    int settings = 0;

                    if (selections.isSelected(0)) {
                        settings = settings | 0x01;
                    }

                    if (selections.isSelected(1)) {
                        settings = settings | 0x02;
                    }

                    if (selections.isSelected(2)) {
                        settings = settings | 0x04;
                    }   
                    
                    userInfo.settings = settings;
                    
                    // Empty credentials keep the user on the login form behind an alert, and
                    // setUser is not called.
                    if(userInfo.userName.length() == 0 || userInfo.password.length() == 0) {
                        Alert alert = new Alert("Credentials", "You need to set your twitter username and password...", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert); 
                    } else {                        
                        userInfo.setUser(); 
                        friendsView(false, true);
                    }
                } else if (currentView.equals("uiSettingsView") || currentView.equals("syncSettingsView")) {
                    System.out.println("setting the settings");
                    // set everything with the two values
                    userInfo.userName = userName.getString();
                    userInfo.password = password.getString();
                    userInfo.syncSelection = autoSync.getSelectedIndex();
                    int settings = 0;

                    if (selections.isSelected(0)) {
                        settings = settings | 0x01;
                    }

                    if (selections.isSelected(1)) {
                        settings = settings | 0x02;
                    }

                    if (selections.isSelected(2)) {
                        settings = settings | 0x04;
                    }   
                    
                    userInfo.settings = settings;
                    userInfo.setUser();         
                    
                    System.out.println("setting: " + settings);
                    friendsView(false, true);
                } else if (currentView.equals("hideFriendsView")) {    
                    System.out.println("hiding some ouf my friends");
                    String row;
                    String screenName;
                    // Sets each friend's hide flag from its row. Unchecked rows clear the flag, so
                    // every listed friend is updated.
                    for (int i = 0; i < hideFriendsList.size(); i++) {                        
                        row = hideFriendsList.getString(i);                                                
                        // For the row Ann (ann_b), the text after the last ( is ann_b); dropping
                        // the final character and trimming gives ann_b.
                        screenName = row.substring(row.lastIndexOf('(') + 1);                        
                        screenName = screenName.substring(0, screenName.length() -1).trim();
                        if (hideFriendsList.isSelected(i)) {                            
                            friendsToTweet.setHideFriendValue(screenName, true) ;                            
                        } else {
                            friendsToTweet.setHideFriendValue(screenName, false) ;
                        }
                        
                    }
                    friendsView(false, true);
                } else if (currentView.equals("inputView") && input.getString().length() > 0) {
                        Alert alert = new Alert("Tweet", "Oops, looks like you have something to send...", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert);                 
                } else if (currentView.equals("userTimelineLinkListView")) {  
                    display.setCurrent(userTimeline);  
                    currentView = "userTimelineView";  
                } else {                    
                    // The font settings, links list, inbox, wait screen and empty input all end up
                    // back on the friends list.
                    friendsView(false, true);
                }
            } else if (label.equals("Send")) {      
                // An empty box gets an alert. Non-empty text starts the inputView branch of run(),
                // which posts the text.
                if(currentView.equals("inputView") && input.getString().length() > 0) {                       
                    //the tiny input                    
                    (new Thread(this)).start();                                        
                    messageLabel.setText("Sending your tweet...\nPlease wait.");
                    display.setCurrent(connectForm); 
                } else if(currentView.equals("inputView") && input.getString().length() == 0) {                       
                        Alert alert = new Alert("Tweet", "oops, there is nothing to send...", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert);                 
                } else if(currentView.equals("directTweetView")) {                   
                    // Counts the selected rows scanning downward, so j ends at the lowest selected
                    // index. With rows 1 and 3 selected, count is 2 and j is 1.
                    int i = directTweetRecipients.size() - 1;
                    int j = 0;
                    int count = 0;
                    while (i >= 0) {
                        if (directTweetRecipients.isSelected(i)) {
                            count++;
                            j = i;
                        }
                        i--;
                    }
                    System.out.println("selectedcount/firstSelection: " + count + "/" + j);
                    if(count > 0) {
                        //the tiny input                    
                        (new Thread(this)).start();                              
                        // With a single recipient the wait text names that row. Otherwise it gives
                        // the number of recipients.
                        if(count == 1) {                            
                            String friend = "";
                            try { 
                                friend = directTweetRecipients.getString(j);                            
                            } catch (Exception e) {                    
                            }
                            if(friend.length() > 0) {
                                messageLabel.setText("Sending your direct tweet to " + friend + "...\nPlease wait.");
                            } else {
                                messageLabel.setText("Sending your direct tweet...\nPlease wait.");
                            }
                        } else {
                            messageLabel.setText("Sending your direct tweet to " + count + " friends...\nPlease wait.");
                        }
                        display.setCurrent(connectForm); 
                    } else {
                        Alert alert = new Alert("Tweet", "oops, there are no recipients, please add a friend or two...", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert);                                         
                    }
                }
            } else if (label.equals("Update")) {      
                // Update has an effect only on these three screens, and each reruns the run()
                // branch of the same name.
                if (currentView.equals("friendsView")) {                
                    (new Thread(this)).start();                                        
                    messageLabel.setText("Updating your friends timeline...\nPlease wait.");
                    display.setCurrent(connectForm);                 
                } else if (currentView.equals("inboxView")) {
                    (new Thread(this)).start();                                        
                    messageLabel.setText("Updating your inbox...\nPlease wait.");
                    display.setCurrent(connectForm);                     
                
                } else if (currentView.equals("userTimelineView")) {
                    (new Thread(this)).start();                                        
                    messageLabel.setText("Fetching " +  currentUserTimelineId + "'s timeline...\nPlease wait.");
                    display.setCurrent(connectForm);                     
                }
            } else if (label.equals("Cancel")) {                      
                // Leaving the login form needs both fields filled. The edited text stays in the
                // fields used for requests, but userInfo is not updated.
                if (currentView.equals("credentialsView")) {                    
                    if(userName.getString().length() == 0 || password.getString().length() == 0) {
                        Alert alert = new Alert("Credentials", "You need to set your twitter username and password...", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert); 
                    } else {                        
                        friendsView(false, true);
                    }               
                } else {
                    friendsView(false, true);
                }
            } else if (label.equals("UI Settings")) {                
                uiSettingsView();
            } else if (label.equals("Sync Settings")) {                
                syncSettingsView();             
            } else if (label.equals("Font Settings")) {
                fontSettingsView();
            } else if (label.equals("Credentials")) {
                credentialsView();
            } else if (label.equals("Clear")) {      
                input.setString("");
            }  else if (label.equals("Tweet")) {               
                inputView("");
            } else if (label.equals("Minimize")) {
                // Minimize only calls notifyPaused. The worker is not stopped.
                pauseApp();
            } else if (label.equals("Reply")) {               
                // Reply prefills the input box with a prefix chosen by screen: @name for a friends
                // or timeline status, and the D name direct form for an inbox row.
                if (currentView.equals("friendsView")) {                 
                   if (statuses.friendStatuses[0] != null) {                        
                       if ((friends.getSelectedIndex() >= 0)) {                    
                           // Maps the highlighted row to its status id through friendsIds, then
                           // looks the status up by id.
                           Long selected = (Long)friendsIds.elementAt(friends.getSelectedIndex());                            
                           Status statusFound = statuses.getStatus(selected);
                           if(statusFound != null) {
                               inputView("@" + statusFound.thisUser.screen_name + " ");
                           }
                       }
                   }
                } else if (currentView.equals("userTimelineView")) {   
                    inputView("@" + currentUserTimelineId + " ");
                } else if (currentView.equals("inboxView") && inbox.getSelectedIndex() >= 0) { 
                    // inboxStatuses holds the status shown on each inbox row.
                    Status inboxStatus = (Status) inboxStatuses.elementAt(inbox.getSelectedIndex());
                    if(inboxStatus != null) {
                        inputView("D " + inboxStatus.thisUser.screen_name + " ");
                    }
                }                 
            } else if (label.equals("Inbox")) {                
                inboxView();
            } else if (label.equals("User Timeline")) {        
                // Mode and screen name are set before the thread starts, so run() fetches the
                // chosen author's timeline.
                if (statuses.friendStatuses[0] != null) {                        
                   if ((friends.getSelectedIndex() >= 0)) {                    
                       Long selected = (Long)friendsIds.elementAt(friends.getSelectedIndex());                            
                       Status statusFound = statuses.getStatus(selected);
                       if(statusFound != null) {
                            currentView = "userTimelineView";
                            currentUserTimelineId = statusFound.thisUser.screen_name;

                           (new Thread(this)).start();                                        
                            messageLabel.setText("Fetching " +  currentUserTimelineId + "'s timeline...\nPlease wait.");
                            display.setCurrent(connectForm);                     
                       }
                   }
                }                
            } else if (label.equals("View Link")) {        
                try {
                    if(linksList.getSelectedIndex() >= 0) {
                        // The trimmed row text goes to the platform to open. Any exception, such
                        // as an unsupported request, is ignored.
                        this.platformRequest(linksList.getString(linksList.getSelectedIndex()).trim());                        
                    }
                } catch (Exception e) {
                }
            } else if (label.equals("Access Links")) {        
                getLinks();
            } else if (label.equals("Delete")) {                
                deleteStatus(false);
            } else if (label.equals("Delete All")) {                
                deleteStatus(true);
            } else if (label.equals("Direct Tweet")) {       
                System.out.println("direrct tweet");
                // The message is read from the input box when sending, so it must exist before
                // recipients are picked.
                if(input.getString().length() == 0) {
                    Alert alert = new Alert("Direct Tweet", "Hang on, you gotta enter your message first before selecting the recipients and sending your direct tweet...", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);                      
                } else {
                    System.out.println("Size of my friend list " + friendsToTweet.myFriends.size()); 
                    // The first use fetches the friends list through the
                    // directTweetViewFriendsUpdate branch. Later uses show the recipient screen
                    // directly.
                    if(fetchFriends) {
                        currentView = "directTweetViewFriendsUpdate";
                        (new Thread(this)).start();                                        
                        messageLabel.setText("Fetching your friends list...\nPlease wait.");
                        display.setCurrent(connectForm);      
                    } else {                     
                        directTweetView(false);
                    }
                }
            } else if (label.equals("Hide Friends")) {       
                System.out.println("hide friends...");
                System.out.println("Size of my friend list " + friendsToTweet.myFriends.size());                                 
                if(fetchFriends) {
                    // Only sets currentView before the thread starts, so run() takes the
                    // hideFriendsView branch and fills the screen itself.
                    hideFriendsView(true);
                    (new Thread(this)).start();                                        
                    messageLabel.setText("Fetching your friends list...\nPlease wait.");
                    display.setCurrent(connectForm);      
                } else {                     
                    hideFriendsView(false);
                }
            } else if (command == List.SELECT_COMMAND)  {               
                // Selecting a row opens an alert with that row's full text. In the links view it
                // opens the URL instead.
                if (currentView == "friendsView") {
                    System.out.println("showing detail...");
                    if(friends.getSelectedIndex() >= 0) {            
                        try { 
                            String selected = friends.getString(friends.getSelectedIndex());
                            System.out.println(selected);
                            Alert alert = new Alert("Tweet Detail", selected, null, AlertType.INFO);
                            alert.setTimeout(Alert.FOREVER);
                            display.setCurrent(alert);                
                        } catch (Exception e) {                    
                        }
                    }
                } else if (currentView == "inboxView") {
                    System.out.println("showing detail...");
                    if(inbox.getSelectedIndex() >= 0) {            
                        try { 
                            String selected = inbox.getString(inbox.getSelectedIndex());
                            System.out.println(selected);
                            Alert alert = new Alert("Private Tweet Detail", selected, null, AlertType.INFO);
                            alert.setTimeout(Alert.FOREVER);
                            display.setCurrent(alert);                
                        } catch (Exception e) {                    
                        }
                    }                    
                } else if (currentView == "linksView") {
                    try {
                        if(linksList.getSelectedIndex() >= 0) {
                            this.platformRequest(linksList.getString(linksList.getSelectedIndex()).trim());                        
                        }
                    } catch (Exception e) {
                    }
                }
            }            
        } catch (Exception e) {
            // Any uncaught exception moves the mode to friendsView and returns to the friends
            // list, unless the app is already exiting.
            System.out.println("ooops... tiny twitter error: " + e.getMessage());            
            if (!destroyingApp) {
                Alert alert = new Alert("Error", "ooops... tiny twitter error: " + e.getMessage(), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                currentView = "friendsView";
                display.setCurrent(alert,friends); 
            }
        }        
    }    

    /****** helper *****/
    private void deleteStatus(boolean all) {   
        // Delete All clears every cached status. Delete removes only the status under the
        // highlighted row, found through friendsIds. Both then rebuild the list.
        if(all){            
            statuses.deleteAllStatuses();
            friendsView(false, true);
        } else {
            if(statuses.friendStatuses[0] != null) {     
                if ((friends.getSelectedIndex() >= 0)) {                    
                    // Gives -1 when the list is empty or nothing is cached. The outer checks make
                    // this a valid row here.
                    int selectedIndex = getFriendsSelectedIndex();
                    Long selected = (Long)friendsIds.elementAt(selectedIndex);                                       
                    System.out.println("selectedindex..." + selectedIndex);
                    statuses.deleteStatus(selected);                    
                    friendsView(false, true);
                }
            }
        }
    }               

    private void getLinks() {
        // Finds the status under the highlight: by id on the friends list, or by array index on
        // the user timeline, where the rows follow the array's order.
        Status statusFound = null;
        if (currentView == "friendsView") {
           if (statuses.friendStatuses[0] != null) {                        
               if ((friends.getSelectedIndex() >= 0)) {                    
                   Long selected = (Long) friendsIds.elementAt(friends.getSelectedIndex());                            
                   statusFound = statuses.getStatus(selected);
               }
           }
        } else if (currentView == "userTimelineView") {              
           int index = userTimeline.getSelectedIndex();                    
           if (userTimelineStatuses != null && index >= 0) {               
               try {
                    statusFound = userTimelineStatuses[index];                               
               } catch (Exception e) {
               }
           }
        }
        
        if(statusFound != null) { 
            String text = statusFound.text;
            boolean loop = true;
            int startIndex = 0;
            int thisIndex = 0;
            int nextIndex = 0;
            Vector links = new Vector();
            while (loop) {    
                nextIndex = text.indexOf("http://", thisIndex);
                startIndex = text.indexOf(" ", nextIndex);
                
                if(nextIndex >= 0) {
                    String link = "";
                    if(startIndex > nextIndex) {    
                        link = text.substring(nextIndex, startIndex);
                        // Scanning resumes at the space after the link, so the same match is not
                        // found twice.
                        thisIndex = startIndex;
                    } else {                        
                        link = text.substring(nextIndex);
                        loop = false;
                    }      
                    
                    links.addElement(link);
                } else {
                    loop = false;
                }
            }
            
            // The links screen opens only when at least one link was found. Otherwise nothing
            // changes.
            if (!links.isEmpty()) {
                linksView(links);
            }
        }                 
    }
    
    public void playSound() {
        // Plays the alarm sound only when the third UI option is selected.
        if (selections.isSelected(2)) {
            AlertType.ALARM.playSound(display);                
        }
    }

    // use a temp to hold current index, friends could have switched since the view is being clicked
    public int getFriendsSelectedIndex() {
        // Returns -1 when the list has no rows or the first cached status slot is empty. Otherwise
        // it returns the list's current selection.
        int selectedIndex = -1;
        if(friends != null && friends.size() > 0) {     
            if(statuses.friendStatuses[0] != null) {     
                selectedIndex = friends.getSelectedIndex();
            }
        }

        return selectedIndex;
    }      
    
}
