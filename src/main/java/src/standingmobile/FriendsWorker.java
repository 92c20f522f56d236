/*
 * Runs a background thread, started by the constructor, that wakes once a minute. When the sync
 * period has passed, it fetches new friend statuses, inbox messages and replies, parses them into
 * the parent's statuses and redraws the current view. counter counts elapsed seconds toward the
 * period chosen in parent.autoSync. quit sets a flag that the loop checks after each sleep, so the
 * thread can take up to a minute to end.
 */
package src.standingmobile;

/**
 * Background thread to auto refresh the friends list every X minutes on a background thread
 * Also updates inbox and replies to keep them fresh
 *
 */
public class FriendsWorker implements Runnable {
  private volatile boolean quit = false;
  private TTMIDlet parent;
  private String userName;
  private String password;
  public int counter = 0;
  /**
   * Seconds since the last redraw between syncs. run resets it to 0 and each wake adds 60, so it
   * reaches 60 and redraws the friends view on every wake that does not sync.
   */
  public int refresh = 0;
  
  public FriendsWorker(TTMIDlet parent, String userName, String password, int counter, int refresh)
  {
    this.parent = parent;
    this.userName = userName;
    this.password = password;
    this.counter = counter;
    this.refresh = refresh;
    // The thread starts before the constructor returns, so every field must be assigned above this
    // line.
    new Thread(this).start();
  }
  
  public void run() {
    //initially refresh
    refresh = 0;
    //loop until we have quit the thread
    while(!quit) {
      try {
        //get the auto sync frequency in minutes
        int syncFrequency = 4;//may get changed, but has to have a value in case an exception is thrown
        try{
        	if(this.parent != null){
        		// autoSync index 2 means 15 minutes, 3 means 30 and 4 means 60. Any other index,
        		// or a failure reading the choice, keeps 4 minutes.
        		if(this.parent.autoSync.getSelectedIndex() == 2)
        			syncFrequency = 15;
        		else if(this.parent.autoSync.getSelectedIndex() == 3)
        			syncFrequency = 30;
        		else if(this.parent.autoSync.getSelectedIndex() == 4)
        			syncFrequency = 60;
        	}
        }
        catch(java.lang.Exception e){}
        
        //sleep a minute
        System.out.println("thread sleeping");
        // Example: with counter 0 and the 4-minute default, the first four wakes raise counter to
        // 60, 120, 180 and 240. The fifth wake finds 240 >= 240 and syncs, about five minutes
        // after start.
        Thread.sleep(60000);
        System.out.println("thread awake");
        //if we havent quit on exit really quickly
        if(!quit) {
          //if our counter is equal to or exceeds the user's auto sync frequency in minutes a sync is clearly in order
          if(this.counter >= syncFrequency * 60) {
            //reset the counter
            this.counter = 0;
            // counter is reset before any network call, so a failed sync waits a full period
            // before the next attempt.
            refresh = 0;
            //only do this if our current sync frequency isn't manual (index 0)
            if(parent != null && !parent.autoSync.isSelected(0)) {
              //get the user's friends and if we are already connected that gets displayed in
              //the friends view
              //Get already acquired tweets and returns just new tweets since last grab
              // Each request passes the created_at of the newest stored item (element 0), or an
              // empty string when there is none, so that only newer items come back.
              String friendsSince = "";
              if(parent.statuses.friendStatuses[0] != null) {
                friendsSince = parent.statuses.friendStatuses[0].created_at;
              }
              String friendsData = TTHttpConnection.friends(userName, password, friendsSince);
    
              //parse it, and get new "since update time"
              XmlParser parser = new XmlParser(parent);
              try {
                // Parse failures are ignored here, but an exception from a fetch call reaches the
                // outer catch and skips the rest of this sync.
                parser.parseXML(friendsData);
              } catch(Exception e) {
                //an exception will mean a network timeout, etc. calmly ignore it for the background updates
              }

              //Get already acquired tweets and returns just new tweets since last grab
              String inboxSince = "";
              if(parent.statuses.inbox[0] != null) {
                inboxSince = parent.statuses.inbox[0].created_at;
              }
              String inboxData = TTHttpConnection.inbox(userName, password, inboxSince);
    
              //parse it, and get new "since update time"
              try {
                parser.parseInboxXML(inboxData);
              } catch(Exception e) {
                //an exception will mean a network timeout, etc. calmly ignore it for the background updates
              }
              
              //Get already acquired tweets and returns just new tweets since last grab
              String repliesSince = "";
              if(parent.statuses.replies[0] != null) {
                repliesSince = parent.statuses.replies[0].created_at;
              }
              String repliesData = TTHttpConnection.replies(userName, password, repliesSince);
    
              //parse it, and get new "since update time"
              try {
                parser.parseRepliesXML(repliesData);
              } catch(Exception e) {
                //an exception will mean a network timeout, etc. calmly ignore it for the background updates
              }
                            
              //initialise the since update time with current time
              if(parent != null) {
                parent.statuses.lastFriendUpdate = System.currentTimeMillis();
              }
              //update the friends list on screen and its paging item display
              if(parent != null && parent.currentView == "friendsView") {
                parent.friendsView(true, true);
              } else if(parent != null && parent.currentView == "inboxView") {
                parent.inboxView();
              }
            }//end of if manual friends update
          } else {
            //increment counter by one minute
            this.counter += 60;
            //increment our refresh counter by 60 seconds
            this.refresh += 60;
            //need to refresh the progress indicator
            if(refresh >= 60 && parent != null && parent.currentView == "friendsView") {
              //reset refresh
              refresh = 0;
              //update the friends list on screen and its paging item display
              parent.friendsView(true, true);
            }
          }          
        }//end of if thread not asked to quit
      } catch(Exception e) {
        // Any other exception, including an interrupted sleep, is logged, and the loop goes on
        // with the next minute.
        System.out.println(e.getMessage());
      }
    }//end of while thread not asked to quit
    System.out.println("bye bye thread");
  }
  
  public void quit() {
    System.out.println("quit thread");
    //tell our thread it's time to quit
    this.quit = true;
  }

}
