import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts BattleTanx in MicroEmulator's headless host and drives it with key presses, as a player would. */
public abstract class GameDriver {
    /**
     * These must match the values GameCanvas keeps in screenState.
     */
    static final byte TITLE = 0, PLAYING = 1, SCOREBOARD = 2, START = 3, SPLASH = 4, NEXT_STAGE = 5;
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    static final int KEY_PAUSE = Canvas.KEY_NUM0;

    static GameCanvas game() {
        return GameCanvas.instance;
    }

    static void startMidlet(String... hostArgs) throws Exception {
        // Record stores are kept in memory, so a run starts with no save unless a test in it wrote
        // one.
        List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory"));
        args.addAll(Arrays.asList(hostArgs));
        args.add("BattleTanx");
        Headless.main(args.toArray(new String[0]));
        // Key presses are only sent once resources are loaded.
        waitFor(() -> game() != null && game().resourcesLoaded);
    }

    /** Starts the MIDlet and takes the splash to the title menu. */
    static void startAtTitle() throws Exception {
        startMidlet();
        pressAction(FIRE);
        waitFor(() -> game().screenState == TITLE);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the game");
            Thread.sleep(5);
        }
    }

    static int keyOf(int action) {
        return game().getKeyCode(action);
    }

    /**
     * Calls the canvas directly on the test thread, with the release straight after the press.
     */
    static void press(int keyCode) {
        game().keyPressed(keyCode);
        game().keyReleased(keyCode);
    }

    static void pressAction(int action) {
        press(keyOf(action));
    }

    /** Holds a key down until the game shows the condition. */
    static void holdUntil(int action, BooleanSupplier condition) throws InterruptedException {
        game().keyPressed(keyOf(action));
        waitFor(condition);
        game().keyReleased(keyOf(action));
    }

    /** From the title: START, then fire on the stage intro once it takes keys. */
    static void playStage(int stage) throws InterruptedException {
        // Entry 0 of the title menu is START.
        game().optionSelection = 0;
        pressAction(FIRE);
        waitFor(() -> game().screenState == START && game().frameCount > 4);
        while (game().stage < stage) pressAction(RIGHT);
        pressAction(FIRE);
        waitFor(() -> game().screenState == PLAYING);
    }

    static void waitForPlayer() throws InterruptedException {
        // Slot 0 of the tank pool is the player. It counts as present once it is no longer
        // available.
        waitFor(() -> !game().tankPool.available[0]);
    }

    static GridSprite player() {
        return game().tankPool.entities[0];
    }

    /** Runs an action on the game's parts while its thread sleeps between two frames of play. */
    static void betweenFrames(Runnable action) throws InterruptedException {
        int tick = player().tick;
        waitFor(() -> player().tick != tick);
        Thread.sleep(20);
        action.run();
    }

    /** Hits every enemy on the field once, as a player bullet would, until the round ends. */
    static void destroyAllEnemies() throws InterruptedException {
        while (!game().roundOver) {
            betweenFrames(() -> {
                // Slots 1 to 7 are enemies. Each hit is credited to the player's owner, so it
                // scores as a player kill.
                for (int slot = 1; slot < 8; slot++) {
                    if (!game().tankPool.available[slot]) game().hitTank(game().tankPool.entities[slot].owner, player().owner);
                }
            });
        }
    }

    /** For the rules: the title reached, the game thread idle, and stage 1 loaded with an empty map. */
    static void idleWithEmptyMap() throws Exception {
        startAtTitle();
        game().initialized = false;
        game().loadLevel(1);
        clearMap();
    }

    static void clearMap() {
        Arrays.fill(game().tileTypes, (byte) 0);
        // Cell owners are cleared too, so no tank still holds a cell.
        Arrays.fill(game().cellOwners, (byte) 0);
    }

    static Graphics offscreen() {
        // A 176 by 176 image gives a Graphics for calls that need one.
        return Image.createImage(176, 176).getGraphics();
    }

    /** Every image the game holds, by field, array or part. */
    static List<Object> allImages() throws IllegalAccessException {
        // Null entries are kept, so a missing image shows up as null in the list.
        List<Object> images = new ArrayList<>();
        // Only public fields of type Image are found this way.
        for (Field f : GameCanvas.class.getFields()) {
            if (f.getType() == Image.class) images.add(f.get(game()));
        }
        images.addAll(Arrays.asList(game().tileImages));
        images.addAll(Arrays.asList(game().spriteSet));
        images.addAll(Arrays.asList(game().tankPool.images));
        images.addAll(Arrays.asList(game().numberRenderer.digits));
        return images;
    }

    /** Random numbers that keep enemies from firing (and chasing) but still vary lanes and kinds. */
    static void calmEnemies() {
        // Fills the table with 99, 199, 299 in turn, so i = 4 gets 199.
        for (int i = 0; i < RandomTable.table.length; i++) RandomTable.table[i] = 99 + 100 * (i % 3);
    }
}
