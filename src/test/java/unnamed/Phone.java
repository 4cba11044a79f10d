package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.welbeno.random.GameScreen;

import vserv.TrackingServer;

/**
 * Boots TP in MicroEmulator's Headless host, in this JVM, with the tracking stand-in as the
 * JVM's HTTP proxy, and reaches into the game where no call can.
 */
final class Phone {

    static TrackingServer tracker;

    /**
     * The MIDP Canvas game-action codes.
     */
    static final int FIRE = 8, LEFT = 2, RIGHT = 5, UP = 1, DOWN = 6;

    static FruitMatchGame boot() throws Exception {
        // Port 0 lets the system pick a free port; port() gives the one bound.
        tracker = new TrackingServer(0, System.out);
        // Set before Headless starts, so the agent's HTTP requests go through the tracker.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + tracker.port());
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/TropicalPunch.jad", "unnamed.TP" });
        TP tp = (TP) MIDletBridge.getCurrentMIDlet();
        // Waits up to 5 s for the game screen to become current.
        for (int i = 0; i < 100 && !(Display.getDisplay(tp).getCurrent() instanceof FruitMatchGame); i++) {
            Thread.sleep(50);
        }
        FruitMatchGame game = (FruitMatchGame) Display.getDisplay(tp).getCurrent();
        GameScreen.shutdown(); // the test drives tick() itself
        Thread.sleep(200);
        return game;
    }

    /** Presses a key: a digit, '*' or '#'. */
    static void press(FruitMatchGame game, char key) {
        game.handleKey(key);
    }

    /** Presses the key of a game action (UP, LEFT, RIGHT, DOWN, FIRE). */
    static void action(FruitMatchGame game, int gameAction) {
        game.handleKey(game.getKeyCode(gameAction));
    }

    static void ticks(FruitMatchGame game, int count) {
        for (int i = 0; i < count; i++) {
            game.tick();
        }
    }

    /** A field of the object, or a static one where the target is a class. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // A Class target stands for its static field; each superclass is tried, since
        // getDeclaredField sees only a class's own fields.
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        // No class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }
}
