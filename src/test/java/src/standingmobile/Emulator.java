package src.standingmobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/** Drives TTMIDlet in MicroEmulator's Headless host against the service stand-in, as a user would. */
class Emulator {
    final HttpServer server;
    final String url;
    TTMIDlet midlet;
    Display display;

    Emulator() throws Exception {
        server = service.StandInServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("standingmobile.service", url);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", TTMIDlet.class.getName()});
        started();
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record stores. */
    TTMIDlet restart() throws Exception {
        TTMIDlet old = midlet;
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old);
        midlet = null;
        display = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    private TTMIDlet started() {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof TTMIDlet && current() != null);
        midlet = (TTMIDlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        return midlet;
    }

    Displayable current() {
        return (display != null ? display : Display.getDisplay(MIDletBridge.getCurrentMIDlet())).getCurrent();
    }

    /** Signs in through the Login form and waits for the friends list. */
    Emulator login(String user) {
        Form login = (Form) current();
        ((TextField) login.get(0)).setString(user);
        ((TextField) login.get(1)).setString("secret");
        command("Done");
        waitForTitle("Friends");
        return this;
    }

    /** Update on the friends list, waiting for the list it draws anew. */
    void updateFriends() {
        Displayable before = current();
        command("Update");
        waitFor(() -> current() != before && current() instanceof List);
    }

    /** Picks the command with this label on the screen shown, as the user does from the menu. */
    void command(String label) {
        Displayable d = current();
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            commands.setAccessible(true);
            listener.setAccessible(true);
            for (Object c : (Vector<?>) commands.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        fail("no command " + label + " on " + d.getTitle());
    }

    /** Moves the cursor to row i of the list shown. */
    void highlight(int i) {
        ((List) current()).setSelectedIndex(i, true);
    }

    /** Selects row i of the list shown and presses select. */
    void select(int i) {
        highlight(i);
        midlet.commandAction(List.SELECT_COMMAND, current());
    }

    void waitForTitle(String prefix) {
        waitFor(() -> current() != null && current().getTitle() != null && current().getTitle().startsWith(prefix));
    }

    String alert() {
        waitFor(() -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    /** Dismisses the alert shown, back to the screen it stood over. */
    void dismiss() {
        command(Alert.DISMISS_COMMAND.getLabel());
    }

    String row(int i) {
        return ((List) current()).getString(i);
    }

    int rows() {
        return current() instanceof List ? ((List) current()).size() : -1;
    }

    /** Waits for the list shown to hold n rows. */
    void waitForRows(int n) {
        waitFor(() -> rows() == n);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A request to the stand-in as another user, the way curl does it. */
    String as(String user, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes("UTF-8")));
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        return body.toString("UTF-8");
    }

    String post(String user, String status) throws Exception {
        return as(user, "/statuses/update.xml", "status=" + java.net.URLEncoder.encode(status, "UTF-8"));
    }

    void stop() {
        server.stop(0);
    }
}
