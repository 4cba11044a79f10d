package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.List;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.welbeno.random.GameScreen;

/** VservAgent reports the start and the end of each session to the tracking stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalyticsTest {

    static FruitMatchGame game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.boot();
    }

    private static Map<String, String> request(int index) throws InterruptedException {
        // Waits up to 200 × 50 ms, about 10 s, for the request with this index to arrive; if it
        // does not, the assert shows the requests seen.
        for (int i = 0; i < 200 && tracker.requests().size() <= index; i++) {
            Thread.sleep(50);
        }
        List<Map<String, String>> requests = tracker.requests();
        assertTrue("request " + index + " of " + requests, requests.size() > index);
        return requests.get(index);
    }

    private static String record(int id) throws Exception {
        // With false the store must already exist, or openRecordStore throws
        // RecordStoreNotFoundException.
        RecordStore store = RecordStore.openRecordStore("YOUR_PROP_ID_Tropical Punch", false);
        String value = new String(store.getRecord(id));
        store.closeRecordStore();
        return value;
    }

    /**
     * Runs first under NAME_ASCENDING: tests a, b and c read requests 0, 1 and 2 of one tracker,
     * in that order.
     */
    @Test
    public void a_theFirstStartSendsTheMidletsFieldsAndKeepsTheAnsweredId() throws Exception {
        Map<String, String> start = request(0);
        assertEquals("YOUR_PROP_ID", start.get("propId"));
        assertTrue(start.get("ua"), start.get("ua").startsWith("MicroEmulator"));
        assertEquals("SIM_CARD_1", start.get("mn"));
        assertEquals("Example Studio", start.get("mv"));
        assertEquals("0.0.10", start.get("vr"));
        // An empty uId makes the tracker hand out a new id, and its first is "1".
        assertEquals("", start.get("uId"));
        // Waits up to 5 s for the answered id to reach record 1.
        for (int i = 0; i < 100 && !record(1).equals("1"); i++) {
            Thread.sleep(50);
        }
        assertEquals("1", record(1));
    }

    @Test
    public void b_aLaterStartSendsTheKeptIdAndTheLastLength() throws Exception {
        RecordStore store = RecordStore.openRecordStore("YOUR_PROP_ID_Tropical Punch", false);
        store.setRecord(2, "4321".getBytes(), 0, 4); // the last session's length, as the agent saves it
        store.closeRecordStore();
        // a new run of the MIDlet finds the agent's statics as a new JVM has them
        set(VservAgent.class, "startTime", Long.valueOf(0));
        set(VservAgent.class, "analyticsId", "0");
        set(VservAgent.class, "timerArmed", Boolean.FALSE);
        ((TP) get(game, "midlet")).startApp();
        // As in Phone.boot, stops GameScreen again after startApp, so ticks stay with the test.
        GameScreen.shutdown();
        Map<String, String> start = request(1);
        assertEquals("1", start.get("uId"));
        assertEquals("4321", start.get("st"));
        assertEquals("0", record(2));
    }

    @Test
    public void c_exitSendsTheIdAndTheSessionLength() throws Exception {
        // The session must last at least 300 ms, as the last assert checks.
        Thread.sleep(300);
        game.setState(0);
        game.setMenuIndex(5);
        press(game, '5');
        Map<String, String> end = request(2);
        assertEquals("1", end.get("uId"));
        assertEquals(record(2), end.get("st"));
        assertTrue(end.get("st"), Long.parseLong(end.get("st")) >= 300);
    }
}
