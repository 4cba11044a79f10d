package com.welbeno.random;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import unnamed.TP;

/**
 * Base canvas of the game: runs the game loop, draws the screens around the
 * play (menu, high scores, help, volume, about, pause, name entry), keeps the
 * high scores and loads the images and sounds of the jar.
 * 
 * The boolean that the draw methods take says whether the screen's text
 * stands on a panel of panelColor; without it, it stands on the background.
 */
public abstract class GameScreen extends Canvas implements Runnable {

    /**
     * Milliseconds of one frame: about 20 frames a second
     */
    private static final int FRAME_TIME = 50;

    private static final String[] MENU = { "PLAY", "HIGH SCORES", "HELP", "VOLUME", "ABOUT", "EXIT" };

    private static final String SCORE_STORE = "TPScores";

    private static final int MAX_SCORES = 5;

    /**
     * The one game thread; null when it is stopped
     */
    private static Thread loop;

    private final TP midlet;

    private boolean started;

    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private int state;

    private int menuIndex;

    private int choice;

    private int scroll;

    private int volume = 100;

    private boolean volumeChanged;

    private final String[] highNames = new String[MAX_SCORES];

    private final int[] highScores = new int[MAX_SCORES];

    private int highCount;

    protected boolean customColors;

    protected int panelColor;

    protected int textColor;

    /**
     * Pairs of key and what it does, shown by the help screen
     */
    protected String[] controlsText = new String[12];

    /**
     * Lines of the about screen
     */
    protected String[] aboutText = new String[14];

    protected int screenWidth;

    protected int screenHeight;

    protected int score;

    protected char[] letters = " ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    protected int letterCount = letters.length;

    protected int letterIndex;

    protected char[] playerName = new char[10];

    protected int nameCursor;

    public GameScreen(TP midlet) {
        this.midlet = midlet;
        for (int i = 0; i < aboutText.length; i++) {
            aboutText[i] = "";
        }
        resetNameEntry();
    }

    public abstract void initGame();

    public abstract void restartMusic();

    public abstract void tick();

    public abstract void render(Graphics graphics);

    public abstract void handleKey(int keyCode);

    /**
     * Sets up the game the first time and runs the game thread, if it isn't
     * running already.
     */
    public void start() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        if (!started) {
            started = true;
            initGame();
            restartMusic();
        }
        synchronized (GameScreen.class) {
            if (loop == null) {
                loop = new Thread(this);
                loop.start();
            }
        }
    }

    /**
     * Stops the game thread.
     */
    public static void shutdown() {
        synchronized (GameScreen.class) {
            loop = null;
        }
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long begin = System.currentTimeMillis();
            synchronized (this) {
                tick();
            }
            repaint();
            serviceRepaints();
            long rest = FRAME_TIME - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics graphics) {
        render(graphics);
    }

    protected void keyPressed(int keyCode) {
        synchronized (this) {
            handleKey(keyCode);
        }
    }

    /**
     * Ends the MIDlet.
     */
    protected void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    public void setMenuIndex(int menuIndex) {
        this.menuIndex = menuIndex;
    }

    public int getMenuSize() {
        return MENU.length;
    }

    public int getChoice() {
        return choice;
    }

    public void setChoice(int choice) {
        this.choice = choice;
    }

    /**
     * Sets how far the text screens have scrolled.
     */
    public void setScroll(int scroll) {
        this.scroll = scroll;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Whether the volume was changed on this visit of the volume screen; the
     * screen says so.
     */
    public void setVolumeChanged(boolean volumeChanged) {
        this.volumeChanged = volumeChanged;
    }

    /**
     * Reads the high scores from the record store, best first.
     */
    public void loadHighScores() {
        highCount = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(SCORE_STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                highCount = in.readInt();
                for (int i = 0; i < highCount; i++) {
                    highNames[i] = in.readUTF();
                    highScores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Enters the score under the player's name in the high scores, best
     * first, and writes them to the record store.
     */
    public void saveScore() {
        loadHighScores();
        int at = highCount;
        while (at > 0 && highScores[at - 1] < score) {
            at--;
        }
        if (at == MAX_SCORES) {
            return;
        }
        if (highCount < MAX_SCORES) {
            highCount++;
        }
        for (int i = highCount - 1; i > at; i--) {
            highNames[i] = highNames[i - 1];
            highScores[i] = highScores[i - 1];
        }
        highNames[at] = new String(playerName).trim();
        highScores[at] = score;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(highCount);
            for (int i = 0; i < highCount; i++) {
                out.writeUTF(highNames[i]);
                out.writeInt(highScores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SCORE_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Blanks the player's name and puts the cursor on its first letter.
     */
    public void resetNameEntry() {
        letterIndex = 0;
        nameCursor = 0;
        for (int i = 0; i < playerName.length; i++) {
            playerName[i] = letters[0];
        }
    }

    /**
     * Makes a MIDI player of a file at the jar's root.
     */
    protected Player loadPlayer(String name, boolean loop) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name), "audio/midi");
            player.realize();
            player.prefetch();
            if (loop) {
                player.setLoopCount(-1);
            }
        } catch (Exception e) {
        }
        return player;
    }

    protected VolumeControl getVolumeControl(Player player) {
        return (VolumeControl) player.getControl("VolumeControl");
    }

    protected void applyVolume(VolumeControl control) {
        if (control != null) {
            control.setLevel(volume);
        }
    }

    protected void playSound(Player player) {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    protected void stopSound(Player player) {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    protected Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A sprite whose frames are cut from the image in the given columns and
     * rows.
     */
    protected Sprite loadSprite(String path, int columns, int rows) {
        Image image = loadImage(path);
        return new Sprite(image, image.getWidth() / columns, image.getHeight() / rows);
    }

    protected Sprite loadStaticSprite(String path) {
        return new Sprite(loadImage(path));
    }

    private int panel() {
        return customColors ? panelColor : 0x003366;
    }

    private int text() {
        return customColors ? textColor : 0xFFFFFF;
    }

    protected void drawBackground(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    protected void drawMenu(Graphics graphics, boolean panel) {
        drawLines(graphics, MENU, menuIndex, panel);
    }

    protected void drawHighScores(Graphics graphics, boolean panel) {
        String[] lines = new String[highCount + 2];
        lines[0] = "HIGH SCORES";
        lines[1] = highCount == 0 ? "NO SCORES YET" : "";
        for (int i = 0; i < highCount; i++) {
            lines[i + 2] = (i + 1) + ". " + highNames[i] + "  " + highScores[i];
        }
        drawLines(graphics, lines, -1, panel);
    }

    protected void drawHelp(Graphics graphics, boolean panel) {
        String[] lines = new String[controlsText.length / 2 + 2];
        lines[0] = "HELP";
        lines[1] = "";
        for (int i = 0; i < controlsText.length / 2; i++) {
            lines[i + 2] = controlsText[2 * i] + "  " + controlsText[2 * i + 1];
        }
        drawLines(graphics, lines, -1, panel);
    }

    protected void drawVolume(Graphics graphics, boolean panel) {
        drawLines(graphics, new String[] { "VOLUME", "", "< " + volume + " >", volumeChanged ? "CHANGED" : "" }, 2, panel);
    }

    protected void drawAbout(Graphics graphics, boolean panel) {
        drawLines(graphics, aboutText, -1, panel);
    }

    protected void drawPauseMenu(Graphics graphics, boolean panel) {
        drawLines(graphics, new String[] { "PAUSE", "", choice == 1 ? "[MENU]  RESUME" : "MENU  [RESUME]" }, -1, panel);
    }

    protected void drawMessage(Graphics graphics, String message, boolean panel) {
        drawLines(graphics, new String[] { message }, -1, panel);
    }

    protected void drawNameEntry(Graphics graphics, boolean panel) {
        StringBuffer name = new StringBuffer(new String(playerName).replace(' ', '_'));
        name.insert(nameCursor + 1, ']').insert(nameCursor, '[');
        drawLines(graphics, new String[] { "ENTER NAME", "", name.toString() }, -1, panel);
    }

    protected void drawGameComplete(Graphics graphics, boolean panel) {
        drawLines(graphics, new String[] { "GAME COMPLETE", "", "SCORE", "" + score }, -1, panel);
    }

    protected void drawCentered(Graphics graphics, Image image) {
        graphics.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    protected void drawNumber(Graphics graphics, int number, int x, int y) {
        graphics.setColor(text());
        graphics.setFont(font);
        graphics.drawString("" + number, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws lines of text centred on the screen, the selected one (-1 for
     * none) on a bar. Lines that don't fit scroll on their own.
     */
    private void drawLines(Graphics graphics, String[] lines, int selected, boolean panel) {
        int lineHeight = font.getHeight() + 4;
        int height = lines.length * lineHeight;
        int area = screenHeight - 20;
        int top = (screenHeight - height) / 2;
        if (height > area) {
            top = 10 - scroll / 2 % (height - area + lineHeight);
            scroll++;
        }
        if (panel) {
            graphics.setColor(panel());
            graphics.fillRect(10, Math.max(top, 10) - 5, screenWidth - 20, Math.min(height, area) + 10);
        }
        graphics.setClip(0, 10, screenWidth, area);
        graphics.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            int y = top + i * lineHeight;
            if (i == selected) {
                graphics.setColor(panel ? text() : panel());
                graphics.fillRect(20, y, screenWidth - 40, lineHeight);
                graphics.setColor(panel ? panel() : text());
            } else {
                graphics.setColor(text());
            }
            graphics.drawString(lines[i], screenWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}
