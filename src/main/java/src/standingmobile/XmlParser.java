/*
 * Parses XML response strings with a KXml pull parser into Status and User objects, then passes
 * the results to the owning TTMIDlet. Each public parse method wraps the string in a Reader,
 * requires the expected root element, and calls a matching private reader once per child element.
 * Those readers fill a fixed-size array, using a per-kind counter field that the public method
 * resets to zero first. Timeline results go to parent.statuses.orderStatuses, direct messages to
 * orderInbox, and replies to orderReplies. Friends go one by one to
 * parent.friendsToTweet.addFriend, and the user timeline array is returned unchanged.
 */
package src.standingmobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
    /**
     * Owning midlet, reached for statuses, friendsToTweet and playSound, so it must be set before
     * any parse method runs.
     */
    TTMIDlet parent;
    public XmlParser(TTMIDlet parent){
        this.parent=parent;
    }
    /**
     * Each counter is the next free slot in the array of the parse in progress. count and
     * inboxCount stop inserting at 50, userTimelineCount and repliesCount at 20. Because they are
     * instance fields, two parses of the same kind running at once on one instance would share a
     * counter.
     */
    private int count = 0, inboxCount = 0, userTimelineCount=0, repliesCount=0;
    
    /**
     * Returns whatever orderStatuses returns for the collected array. Any parse or number error is
     * logged and rethrown before orderStatuses is reached.
     */
    public int parseXML(String str) throws Exception{
        System.out.println(str);
        // Slots past the last accepted status stay null, so orderStatuses receives trailing nulls
        // whenever fewer than 50 statuses are kept.
        Status[] currentStatuses =new Status[50];
        count = 0;
        
        try{
            // Converts the string to bytes and back through a reader, using the platform default
            // charset in both steps, because KXmlParser takes a Reader rather than a String.
            byte[] bts = str.getBytes();
            ByteArrayInputStream bais = new ByteArrayInputStream(bts);
            InputStreamReader isr = new InputStreamReader(bais);
            //KXmlParser allows for access to get input stream implementation
            KXmlParser parser=new KXmlParser();
            parser.setInput(isr);
            
            // nextTag skips leading whitespace text and stops on the first tag, which must be the
            // opening statuses element or require throws.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "statuses");
    		
            // Each pass sits on a child start tag and ends when the closing statuses tag is
            // reached. The child reader must consume its element through its end tag, or this
            // nextTag lands in the wrong place.
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                readXMLData(parser, currentStatuses);
    		}
    		parser.require(XmlPullParser.END_TAG, null, "statuses");
            // Moves past the root end tag; require then throws unless the parser has reached the
            // end of the document.
            parser.next();
    		parser.require(XmlPullParser.END_DOCUMENT, null, null);
            return parent.statuses.orderStatuses(currentStatuses);
        } catch (Exception e) {
            System.out.println("text content: " + e.getMessage()); 
            throw e;
        }
    }


    /**
     * Expects the parser on a status start tag and leaves it on the matching end tag. A user child
     * is read as a nested element; every other child must hold only text.
     */
    private void readXMLData(KXmlParser parser, Status[] currentStatuses) throws IOException, XmlPullParserException {
        Status newStatus = new Status();
        parser.require(XmlPullParser.START_TAG, null, "status");
        // nextText throws on any child that has nested elements, so user is the only element
        // allowed to nest here.
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            if(parser.getName().equals("user")){
                //nested element user
                User user=new User();
                newStatus.thisUser=user;
                System.out.println("nested");
                parser.require(XmlPullParser.START_TAG, null, "user");
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, null);
                    String name = parser.getName();
                    // nextText returns the element's text and leaves the parser on that element's
                    // END_TAG, which the require below checks.
                    String text = parser.nextText();
                    if (name.equals("screen_name")) {
                        user.screen_name=text.trim();
                    } else if (name.equals("name")) {
                        user.name=text;
                    } else if (name.equals("profile_image_url")) {
                        user.profile_image_url=text;
                    } else if (name.equals("id")) {
                        // Stored as a boxed Long, so a user element without an id leaves the field
                        // null.
                        user.id=new Long(Long.parseLong(text));
                    }
                    parser.require(XmlPullParser.END_TAG, null, name);
                }
                parser.require(XmlPullParser.END_TAG, null, "user");
            }	else{
                parser.require(XmlPullParser.START_TAG, null, null);
                String name = parser.getName();
                String text = parser.nextText();
                    
                if (name.equals("created_at")) {
                    newStatus.created_at=text;
                }else if (name.equals("text")) {
                    newStatus.text=text;
                }else if (name.equals("id")) {
                    // Long.parseLong throws NumberFormatException on non-numeric text; it is
                    // unchecked, so it passes through to the caller of parseXML.
                    newStatus.id=Long.parseLong(text);
                }else if (name.equals("source")) {
                    // Keeps only the link text of an anchor. For "<a href='x'>Web</a>", the first
                    // '>' is at 11 and "</a>" starts at 15, so substring(12,15) gives "Web". If
                    // "</a>" is absent, endingTagPos is -1, substring throws, the exception is
                    // swallowed, and text stays unchanged.
                    if(text.startsWith("<a")){
                        int startingTagPos=text.indexOf(">");
                        int endingTagPos=text.indexOf("</a>");
                        try{
                            text=text.substring(startingTagPos+1,endingTagPos);
                        }catch(Exception e){}
                    }
                    newStatus.source=text;
                }
                    
                parser.require(XmlPullParser.END_TAG, null, name);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "status");
        // Logs the source as read and after UTF8Decode. Both calls dereference newStatus.source,
        // so every status must carry a source element or a NullPointerException escapes.
        System.out.println("*******SOURCE: "+newStatus.source);
        System.out.println("*******SOURCE: "+EncodeURL.UTF8Decode(newStatus.source.toCharArray(),0, newStatus.source.length()));
        
        // The status is dropped once 50 are stored or when hideFriend returns true for its user
        // id. That call reads thisUser, so each status must contain a user element.
        if(count<50 && !parent.friendsToTweet.hideFriend(newStatus.thisUser.id)){
           currentStatuses[count]=newStatus;
           count++;
        }
    }
    
    /**
     * An empty string returns at once; inboxCount keeps its old value and orderInbox is not
     * called. Otherwise the direct_message children of direct-messages are collected, up to 50.
     */
    public void parseInboxXML(String str) throws Exception{
        if(str.length()==0)return;
        // Unfilled slots stay null when the array is handed to orderInbox.
        Status[] inbox =new Status[50];
        inboxCount = 0;
        
        try{
            byte[] bts = str.getBytes();
            ByteArrayInputStream bais = new ByteArrayInputStream(bts);
            InputStreamReader isr = new InputStreamReader(bais);
            //KXmlParser allows for access to get input stream implementation
            KXmlParser parser=new KXmlParser();
            parser.setInput(isr);
            parser.nextTag();
    		parser.require(XmlPullParser.START_TAG, null, "direct-messages");
    		
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                readInboxXMLData(parser, inbox);
    		}
    		parser.require(XmlPullParser.END_TAG, null, "direct-messages");
            parser.next();
    		parser.require(XmlPullParser.END_DOCUMENT, null, null);
            // playSound runs only when orderInbox returns a positive number.
            int res=parent.statuses.orderInbox(inbox);
            if (res>0) parent.playSound();    
        } catch (Exception e) {
            // Rethrown without logging, unlike the other parse methods.
            throw e;
        }
    }


    /**
     * The sender User is attached before any child is read, because sender_id and
     * sender_screen_name appear as direct children of direct_message rather than inside sender. A
     * message therefore always has a non-null thisUser.
     */
    private void readInboxXMLData(KXmlParser parser, Status[] inbox) throws IOException, XmlPullParserException {
        Status inboxMessage = new Status();
        User sender=new User();
        inboxMessage.thisUser=sender;
        parser.require(XmlPullParser.START_TAG, null, "direct_message");
        
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            // Within the nested sender element, only sender_name is kept; its other children are
            // read and ignored.
            if(parser.getName().equals("sender")){
                //nested element sender
                parser.require(XmlPullParser.START_TAG, null, "sender");
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, null);
                    String name = parser.getName();
                    String text = parser.nextText();
                    if (name.equals("sender_name")) {
                        sender.name=text;
                    }
                    parser.require(XmlPullParser.END_TAG, null, name);
                }
                parser.require(XmlPullParser.END_TAG, null, "sender");
            }else if(parser.getName().equals("recipient")){
                //nested element recipient, skipped
                parser.require(XmlPullParser.START_TAG, null, "recipient");
                // Each recipient child is consumed with nextText, which leaves the parser on its
                // end tag so the next nextTag moves to the following sibling.
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, null);
                    parser.nextText();
                }
                parser.require(XmlPullParser.END_TAG, null, "recipient");
            }else{
                parser.require(XmlPullParser.START_TAG, null, null);
                String name = parser.getName();
                String text = parser.nextText();
                if (name.equals("created_at")) {
                    inboxMessage.created_at=text;
                }else if (name.equals("text")) {
                    inboxMessage.text=text;
                }else if (name.equals("id")) {
                    inboxMessage.id=Long.parseLong(text);
                }else if (name.equals("sender_id")) {
                    sender.id=new Long(Long.parseLong(text));
                }else if (name.equals("sender_screen_name")) {
                    sender.screen_name=text.trim();
                }
                parser.require(XmlPullParser.END_TAG, null, name);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "direct_message");
        
        // Unlike the status readers, no hidden-friend check is applied; messages past the 50th are
        // parsed but discarded.
        if(inboxCount<50){
            inbox[inboxCount]=inboxMessage;
            inboxCount++;
        }
    }
    
    /**
     * Has no result. Each user element is handed to addFriend as soon as it is read, so users
     * before a parse error are already added when the exception propagates. An empty string is not
     * special-cased and goes straight to the parser.
     */
    public void parseFriendsXML(String str) throws Exception{
        try{
            byte[] bts = str.getBytes();
            ByteArrayInputStream bais = new ByteArrayInputStream(bts);
            InputStreamReader isr = new InputStreamReader(bais);
            //KXmlParser allows for access to get input stream implementation
            KXmlParser parser=new KXmlParser();
            parser.setInput(isr);
            
            parser.nextTag();
    		parser.require(XmlPullParser.START_TAG, null, "users");
    		
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                readFriendsXMLData(parser);
    		}
    		parser.require(XmlPullParser.END_TAG, null, "users");
            parser.next();
    		parser.require(XmlPullParser.END_DOCUMENT, null, null);
        } catch (Exception e) {
            System.out.println("text content: " + e.getMessage()); 
            throw e;
        }
    }
    
    /**
     * Expects the parser on a user start tag. Only leaf children fill the User; the nested status
     * element is consumed without keeping anything.
     */
    private void readFriendsXMLData(KXmlParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "user");
        User friend=new User();
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            if(parser.getName().equals("status")){
                //nested element status, skipped
                parser.require(XmlPullParser.START_TAG, null, "status");
                // Each status child is read and discarded, but its end tag is still checked, so a
                // malformed status element still throws.
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, null);
                    String name = parser.getName();
                    parser.nextText();
                    
                    parser.require(XmlPullParser.END_TAG, null, name);
                }
                parser.require(XmlPullParser.END_TAG, null, "status");
            } else{
                parser.require(XmlPullParser.START_TAG, null, null);
                String name = parser.getName();
                String text = parser.nextText();
                
                if (name.equals("id")) {
                    friend.id=new Long(Long.parseLong(text));
                }else if (name.equals("name")) {
                    friend.name=text;
                }else if (name.equals("screen_name")) {
                    friend.screen_name=text.trim();
                }else if(name.equals("location")){
                    friend.location=text;
                }else if(name.equals("description")){
                    friend.description=text;
                }else if(name.equals("profile_image_url")){
                    friend.profile_image_url=text;
                }else if(name.equals("url")){
                    friend.url=text;
                }
                parser.require(XmlPullParser.END_TAG, null, name);
            }
        }
        
        // addFriend runs before the closing user tag is checked, so a friend whose closing tag is
        // wrong has already been added when require throws.
        parent.friendsToTweet.addFriend(friend);
        parser.require(XmlPullParser.END_TAG, null, "user");
    }
    
    /**
     * Returns the 20-slot array directly, with no ordering and no hidden-friend filtering. Slots
     * past the last status stay null.
     */
    public Status[] parseUserTimeline(String str) throws Exception{
        Status[] currentStatuses =new Status[20];
        userTimelineCount = 0;
        
        try{
            byte[] bts = str.getBytes();
            ByteArrayInputStream bais = new ByteArrayInputStream(bts);
            InputStreamReader isr = new InputStreamReader(bais);
            //KXmlParser allows for access to get input stream implementation
            KXmlParser parser=new KXmlParser();
            parser.setInput(isr);
            
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "statuses");
    		
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                readUserTimelineData(parser, currentStatuses);
    		}
    		parser.require(XmlPullParser.END_TAG, null, "statuses");
            parser.next();
    		parser.require(XmlPullParser.END_DOCUMENT, null, null);
            return currentStatuses;
        } catch (Exception e) {
            System.out.println("text content: " + e.getMessage()); 
            throw e;
        }
    }
    
    /**
     * Uses the same field mapping and source stripping as readXMLData. It does not log or
     * dereference source, so statuses without source or user elements are accepted; it stops
     * storing after 20.
     */
    private void readUserTimelineData(KXmlParser parser, Status[] timeline) throws IOException, XmlPullParserException {
        Status thisStatus = new Status();
        parser.require(XmlPullParser.START_TAG, null, "status");
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            if(parser.getName().equals("user")){
                //nested element user
                User user=new User();
                thisStatus.thisUser=user;
                System.out.println("nested");
                parser.require(XmlPullParser.START_TAG, null, "user");
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, null);
                    String name = parser.getName();
                    String text = parser.nextText();
                    if (name.equals("screen_name")) {
                        user.screen_name=text.trim();
                    } else if (name.equals("name")) {
                        user.name=text;
                    } else if (name.equals("profile_image_url")) {
                        user.profile_image_url=text;
                    } else if (name.equals("id")) {
                        user.id=new Long(Long.parseLong(text));
                    }
                    parser.require(XmlPullParser.END_TAG, null, name);
                }
                parser.require(XmlPullParser.END_TAG, null, "user");
            }	else{
                parser.require(XmlPullParser.START_TAG, null, null);
                String name = parser.getName();
                String text = parser.nextText();
                    
                if (name.equals("created_at")) {
                    thisStatus.created_at=text;
                }else if (name.equals("text")) {
                    thisStatus.text=text;
                }else if (name.equals("id")) {
                    thisStatus.id=Long.parseLong(text);
                }else if (name.equals("source")) {
                    if(text.startsWith("<a")){
                        int startingTagPos=text.indexOf(">");
                        int endingTagPos=text.indexOf("</a>");
                        try{
                            text=text.substring(startingTagPos+1,endingTagPos);
                        }catch(Exception e){}
                    }
                    thisStatus.source=text;
                }
                    
                parser.require(XmlPullParser.END_TAG, null, name);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "status");
        if(userTimelineCount<20){
           timeline[userTimelineCount]=thisStatus;
           userTimelineCount++;
        }
    }
    
    public void parseRepliesXML(String str) throws Exception{
        // An empty response returns before parsing, and orderReplies is not called.
        if(str.length()==0)return;
        // The array has 50 slots, but readRepliesData stops storing at 20, so at most the first 20
        // slots are filled and the rest stay null.
        Status[] replies =new Status[50];
        repliesCount = 0;
        try{
            byte[] bts = str.getBytes();
            ByteArrayInputStream bais = new ByteArrayInputStream(bts);
            InputStreamReader isr = new InputStreamReader(bais);
            //KXmlParser allows for access to get input stream implementation
            KXmlParser parser=new KXmlParser();
            parser.setInput(isr);
            
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "statuses");
    		
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                readRepliesData(parser, replies);
    		}
    		parser.require(XmlPullParser.END_TAG, null, "statuses");
            parser.next();
    		parser.require(XmlPullParser.END_DOCUMENT, null, null);
            
            // Called only after the whole document parsed. An error anywhere in it skips
            // orderReplies entirely.
            parent.statuses.orderReplies(replies);
        } catch (Exception e) {
            System.out.println("text content: " + e.getMessage()); 
            throw e;
        }
    }
    
    /**
     * Same field mapping and source stripping as readUserTimelineData; it writes into the replies
     * array through repliesCount.
     */
    private void readRepliesData(KXmlParser parser, Status[] replies) throws IOException, XmlPullParserException {
        Status thisStatus = new Status();
        parser.require(XmlPullParser.START_TAG, null, "status");
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            if(parser.getName().equals("user")){
                //nested element user
                User user=new User();
                thisStatus.thisUser=user;
                System.out.println("nested");
                parser.require(XmlPullParser.START_TAG, null, "user");
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, null);
                    String name = parser.getName();
                    String text = parser.nextText();
                    if (name.equals("screen_name")) {
                        user.screen_name=text.trim();
                    } else if (name.equals("name")) {
                        user.name=text;
                    } else if (name.equals("profile_image_url")) {
                        user.profile_image_url=text;
                    } else if (name.equals("id")) {
                        user.id=new Long(Long.parseLong(text));
                    }
                    parser.require(XmlPullParser.END_TAG, null, name);
                }
                parser.require(XmlPullParser.END_TAG, null, "user");
            }	else{
                parser.require(XmlPullParser.START_TAG, null, null);
                String name = parser.getName();
                String text = parser.nextText();
                    
                if (name.equals("created_at")) {
                    thisStatus.created_at=text;
                }else if (name.equals("text")) {
                    thisStatus.text=text;
                }else if (name.equals("id")) {
                    thisStatus.id=Long.parseLong(text);
                }else if (name.equals("source")) {
                    if(text.startsWith("<a")){
                        int startingTagPos=text.indexOf(">");
                        int endingTagPos=text.indexOf("</a>");
                        try{
                            text=text.substring(startingTagPos+1,endingTagPos);
                        }catch(Exception e){}
                    }
                    thisStatus.source=text;
                }
                    
                parser.require(XmlPullParser.END_TAG, null, name);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "status");
        // Replies after the 20th are parsed to keep the parser in step, but they are not stored.
        if(repliesCount<20){
           replies[repliesCount]=thisStatus;
           repliesCount++;
        }
    }
}
