package src.standingmobile;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One test a job of the MIDlet, each driving TTMIDlet in the Headless emulator against the stand-in. */
public class JobsTest {
    Emulator emu;

    @Before
    public void start() throws Exception {
        emu = new Emulator();
    }

    @After
    public void stop() {
        emu.stop();
    }

    @Test
    public void firstStartShowsLogin() {
        assertEquals("Login", emu.current().getTitle());
    }
}
