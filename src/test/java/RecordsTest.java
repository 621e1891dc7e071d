/*
 * Calls MainApp's record helpers directly, and drives the score forms through them, in one
 * emulator started once for the class. It covers typed records rewritten in place, the ten-entry
 * high-score table, the three best times per level and the best level kept only when higher.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record code the save, score and time jobs rest on. */
public class RecordsTest {
    static MainApp app;
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
        app = GameDriver.app;
        game = GameDriver.game;
    }

    @Test
    public void writeAppendsOrReplacesAndReadsBack() throws Exception {
        // Type codes, one per field; initRecordStore fills the requested number of records with
        // empty values, which for these types decode as 0, an empty string and 0.
        byte[] types = {3, 6, 5};
        app.initRecordStore("Probe", types, 2);
        app.initRecordStore("Probe", types, 5); // already open: left as it is
        // Indexes are 0-based and the count is an upper bound, so asking for 5 from index 0
        // returns the 2 records made.
        assertEquals(2, app.readRecords("Probe", 0, 5).length);
        assertEquals("[0, , 0]", app.decodeRecord(app.readRecords("Probe", 1, 1)[0], types).toString());

        Vector row = new Vector();
        row.addElement(new Integer(-7));
        row.addElement("Level 3");
        row.addElement(new Short((short) 12));
        app.writeRecord("Probe", 1, row, types);
        // Index 1 rewrites the second record, while index 2, one past the end, appends a third.
        app.writeRecord("Probe", 2, row, types);
        byte[][] records = app.readRecords("Probe", 1, 2);
        assertEquals(2, records.length);
        assertEquals(row, app.decodeRecord(records[0], types));
        assertEquals(row, app.decodeRecord(records[1], types));
        assertEquals(1, app.readRecords("Probe", 2, 5).length);

        // unsigned byte and short fields decode to Integers and are written back as they were read
        byte[] unsigned = {7, 8};
        // Type 7 is an unsigned byte and type 8 an unsigned short: 0xFF 0xFE gives 255 * 256 + 254
        // = 65534.
        Vector wide = app.decodeRecord(new byte[] {(byte) 200, (byte) 0xFF, (byte) 0xFE}, unsigned);
        assertEquals("[200, 65534]", wide.toString());
        app.initRecordStore("Unsigned", unsigned, 1);
        app.writeRecord("Unsigned", 0, wide, unsigned);
        assertEquals(wide, app.decodeRecord(app.readRecords("Unsigned", 0, 1)[0], unsigned));
    }

    static void score(long points, String name) throws Exception {
        game.totalScore = points;
        game.showHighScoreForm("GAME OVER");
        GameDriver.ok(name);
    }

    @Test
    public void highScoresShiftDownAndOnlyTheTopTenEnter() throws Exception {
        game.level = 2;
        // Scores arrive out of order, so 200 must be inserted between 300 and 100; level 2 shows
        // as lv3.
        score(300, "A");
        score(100, "C");
        score(200, "B");
        assertEquals("A,lv3,300", GameDriver.record("ScoreDatas", 1, "UUI"));
        assertEquals("B,lv3,200", GameDriver.record("ScoreDatas", 2, "UUI"));
        assertEquals("C,lv3,100", GameDriver.record("ScoreDatas", 3, "UUI"));
        for (int i = 0; i < 7; i++) {
            score(50, "D");
        }
        assertEquals("D,lv3,50", GameDriver.record("ScoreDatas", 10, "UUI"));
        // With ten entries of at least 50, a score of 40 does not enter: its form has no name
        // field and the table stays at ten records.
        game.totalScore = 40;
        game.showHighScoreForm("GAME OVER");
        assertEquals(1, GameDriver.form().size());
        GameDriver.ok(null);
        assertEquals("D,lv3,50", GameDriver.record("ScoreDatas", 10, "UUI"));
        assertEquals(10, app.readRecords("ScoreDatas", 0, 10).length);
    }

    static void time(long left, String name) throws Exception {
        game.totalScore = left;
        game.showTimeResult("GAME END");
        GameDriver.ok(name);
    }

    @Test
    public void timesKeepTheThreeBestPerLevel() throws Exception {
        // the Ok command stores times only in time attack
        java.lang.reflect.Field mode = GameScreen.class.getDeclaredField("timeAttackMode");
        mode.setAccessible(true);
        mode.setBoolean(game, true);
        game.level = 4;
        // Larger times rank first, whatever order they arrive in.
        time(20, "X");
        time(40, "Y");
        time(30, "Z");
        // A fourth time below all three gets a form with no name field and stores nothing.
        game.totalScore = 10;
        game.showTimeResult("GAME END");
        assertEquals(1, GameDriver.form().size());
        GameDriver.ok(null);
        assertEquals("Y,40", GameDriver.record("TimeScoreDatas4", 1, "UI"));
        assertEquals("Z,30", GameDriver.record("TimeScoreDatas4", 2, "UI"));
        assertEquals("X,20", GameDriver.record("TimeScoreDatas4", 3, "UI"));
        mode.setBoolean(game, false);
    }

    @Test
    public void bestLevelIsSavedOnlyWhenHigher() throws Exception {
        game.level = 5;
        // Saving level 3 after level 5 keeps 5, both in the field and in the first LevelData
        // record.
        game.saveBestLevel();
        game.level = 3;
        game.saveBestLevel();
        assertEquals(5, game.bestLevel);
        assertEquals(5, ((Short) app.decodeRecord(app.readRecords("LevelData", 0, 1)[0], new byte[] {5}).elementAt(0)).intValue());
    }
}
