/*
 * Runs the MIDlet lifecycle and keeps settings and progress in static fields. The first startApp
 * creates the game canvas and starts its thread; later calls show it again and resume it, and
 * pauseApp pauses it. saveProgress and loadProgress keep settings, open levels and scores as one
 * record in the "prefs" record store, written and read in the same field order. The score arrays
 * are allocated only in initialize, so it must run before loading, saving or clearing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Robinsons extends MIDlet implements GameView {
    public static boolean vibrateSupported;
    public static boolean soundSupported;
    public static Display display;
    public static GameDisplay canvas;
    public static Thread gameThread;

    public static boolean vibrationOn;
    public static boolean musicOn;
    public static int language;
    public static boolean gameOver;
    public static boolean tipsOn;
    public static boolean soundOn;

    public static int lastOpenStoryLevel;
    public static int lastOpenArcadeLevel;
    public static int[] scores;
    public static int[] arcadeScores;

    /**
     * An absent attribute reads as an empty string, so support is assumed unless the attribute
     * says off.
     */
    public Robinsons() {
        vibrateSupported = !readProperty("Vibrate-Support").equals("off");
        soundSupported = !readProperty("Sound-Support").equals("off");
    }

    public void startApp() {
        if (canvas != null) {
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            canvas.resumeGame();
        } else {
            canvas = new GameDisplay(this);
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    /**
     * Clearing canvas makes a later startApp build a new canvas and thread.
     */
    public void destroyApp(boolean unconditional) {
        clearReferences();
        gameThread = null;
    }

    public String readProperty(String key) {
        String value = getAppProperty(key);
        return (value != null) ? value.trim().toLowerCase() : "";
    }

    public void clearReferences() {
        display = null;
        canvas = null;
    }

    /**
     * Fresh defaults: story level 0 is open while the arcade level starts at -1, and
     * setAudioFlags(true) turns on sound and tips together.
     */
    public static void initialize() {
        scores = new int[4];
        arcadeScores = new int[4];
        vibrationOn = true;
        musicOn = false;
        language = 0;
        gameOver = false;
        setAudioFlags(true);
        lastOpenStoryLevel = 0;
        lastOpenArcadeLevel = -1;
        int i = 0;
        while (i < 4) {
            scores[i] = 0;
            arcadeScores[i] = 0;
            i++;
        }
    }

    /**
     * Layout: vibration, music, language byte and tips, then the two level ints and four
     * story/arcade score pairs, 44 bytes in all. The first save adds the record, and later saves
     * overwrite record 1. An exception ends the save without any report.
     */
    public static void saveProgress() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(vibrationOn);
            dos.writeBoolean(musicOn);
            dos.writeByte(language);
            dos.writeBoolean(tipsOn);
            dos.writeInt(lastOpenStoryLevel);
            dos.writeInt(lastOpenArcadeLevel);
            for (int i = 0; i < 4; i++) {
                dos.writeInt(scores[i]);
                dos.writeInt(arcadeScores[i]);
            }
            byte[] data = bos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("prefs", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void clearProgress() {
        lastOpenStoryLevel = 0;
        lastOpenArcadeLevel = -1;
        for (int i = 0; i < 4; i++) {
            scores[i] = 0;
            arcadeScores[i] = 0;
        }
        saveProgress();
    }

    /**
     * An empty store gets the current values written as defaults, and the method returns false.
     * Otherwise the fields are read in save order, with the tips boolean setting sound too; an
     * exception stops reading, and the method still returns true.
     */
    public static boolean loadProgress() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("prefs", true);
            if (rs.getNumRecords() == 0) {
                saveProgress();
                return false;
            }
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            vibrationOn = dis.readBoolean();
            musicOn = dis.readBoolean();
            // readByte sign-extends, so only languages 0–127 come back unchanged.
            language = dis.readByte();
            setAudioFlags(dis.readBoolean());
            lastOpenStoryLevel = dis.readInt();
            lastOpenArcadeLevel = dis.readInt();
            for (int i = 0; i < 4; i++) {
                scores[i] = dis.readInt();
                arcadeScores[i] = dis.readInt();
            }
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Sound and tips share one setting; only tipsOn is saved, so both are restored from it.
     */
    public static void setAudioFlags(boolean flag) {
        soundOn = flag;
        tipsOn = flag;
    }
}
