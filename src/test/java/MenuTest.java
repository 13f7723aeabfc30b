/*
 * Checks the boot, main menu, help, records, about and options screens, plus the cheat's unlocking
 * and resetting. It also checks the game's text, run-length and resource readers, all in one game
 * started once. The class starts at the sound prompt, so test a must run first to reach the main
 * menu. Each later test returns there before it ends, and the name order fixed on the class keeps
 * that sequence. Menu items come from menuItems: the low 16 bits are a label index, 0x10000 marks
 * an item the cursor steps over, and 0x20000 marks one left out.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Boot and menus, answering No to the sound prompt; one game for the whole class, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        // Unlike the other classes, this one boots only to the sound prompt, so test a can answer
        // the prompt itself.
        Phone.boot();
    }

    /**
     * True when the item at that menu position has bit 0x10000 set, which the cursor passes over,
     * as tests c and e show.
     */
    static boolean disabled(int item) {
        return (Phone.ints("menuItems")[item] & 0x10000) != 0;
    }

    @Test
    public void a_noAtTheSoundPromptKeepsSoundOffAndOpensTheMainMenu() {
        // On the sound prompt the cursor starts at position 2, and FIRE there answers no, so sound
        // and menu music stay off.
        assertEquals(2, Phone.i("trackIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitMenu(0, 3000);
        assertFalse(Phone.b("soundEnabled"));
        assertFalse(Phone.b("musicPlaying"));
        // With one stage unlocked, Continue at position 1 carries the 0x20000 bit.
        assertTrue("Continue is hidden", (Phone.ints("menuItems")[1] & 0x20000) != 0);
        // Before the cheat, label 2 reads as text 2 of pack 1; test d shows it switching to text 3
        // once every stage is unlocked.
        assertEquals(Phone.text(1, 2), Phone.call("getMenuLabel", 2));
    }

    @Test
    public void b_helpRecordsAndAboutTurnPagesAndGoBack() {
        // Labels 4 then 7 open the help pages in state 9; menuLast 1 means two pages, 0 and 1.
        Phone.choose(4);
        Phone.waitMenu(1, 2000);
        Phone.choose(7);
        Phone.waitState(9, 2000);
        assertEquals(1, Phone.i("menuLast"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.i("menuIndex"));
        Phone.press(Phone.SOFT_LEFT);
        // The left soft key on the last page, 1, goes to page 0.
        assertEquals("pages wrap", 0, Phone.i("menuIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(1, 2000);

        Phone.choose(6);
        Phone.waitState(7, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(1, 2000);

        // Label 9 opens the about pages, also in state 9, with nine pages; LEFT from page 0 wraps
        // to page 8.
        Phone.choose(9);
        Phone.waitState(9, 2000);
        assertEquals(8, Phone.i("menuLast"));
        assertTrue(Phone.text(2, 109).indexOf('~') > 0);
        assertEquals("1.0.0", Phone.get("appVersion"));
        Phone.press(Phone.LEFT);
        assertEquals(8, Phone.i("menuIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(1, 2000);
        assertEquals(6, Phone.i("state"));
    }

    @Test
    public void c_optionsToggleAndAreSavedInTheRecordStore() {
        // Label 5 opens options, menu 2, where the difficulty item at position 3 carries the
        // 0x10000 bit at this point.
        Phone.choose(5);
        Phone.waitMenu(2, 2000);
        assertTrue("difficulty is locked", disabled(3));
        // Label 19 turns sound on and starts the menu music at once; label 21 turns subtitles off
        // and switches its own label to text 22 of pack 1.
        Phone.choose(19);
        assertTrue(Phone.b("soundEnabled"));
        assertTrue("menu music plays", Phone.b("musicPlaying"));
        Phone.choose(21);
        assertFalse(Phone.b("subtitlesOn"));
        assertEquals(Phone.text(1, 22), Phone.call("getMenuLabel", 21));
        // DOWN must not stop on the flagged difficulty item at position 3; it ends on position 1.
        Phone.press(Phone.DOWN);
        assertEquals("the locked difficulty is skipped", 1, Phone.i("trackIndex"));

        // The in-memory settings are flipped, then syncSettings(false) must bring back the saved
        // values, which shows that choosing each option wrote it to the record store at once.
        Phone.set("soundEnabled", Boolean.FALSE);
        Phone.set("subtitlesOn", Boolean.TRUE);
        Phone.call("syncSettings", Boolean.FALSE);
        assertTrue(Phone.b("soundEnabled"));
        assertFalse(Phone.b("subtitlesOn"));

        // Choosing both again puts sound and subtitles back to where the class began, with the
        // music stopped.
        Phone.choose(19);
        Phone.choose(21);
        assertFalse(Phone.b("musicPlaying"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(1, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(0, 2000);
    }

    @Test
    public void d_theCheatUnlocksEveryStageAndAgainResetsProgress() {
        // On the main menu the cheat sets six stages unlocked and difficultyUnlock to 13, shows
        // Continue and switches label 2 to text 3; syncSettings(false) shows the change was saved.
        Phone.cheat();
        assertEquals(6, Phone.i("unlockedCount"));
        assertEquals(13, Phone.i("difficultyUnlock"));
        assertEquals("Continue is shown", 0, Phone.ints("menuItems")[1] & 0x20000);
        assertEquals(Phone.text(1, 3), Phone.call("getMenuLabel", 2));
        Phone.call("syncSettings", Boolean.FALSE);
        assertEquals("saved", 6, Phone.i("unlockedCount"));

        // Entered again, the same sequence brings progress back to one unlocked stage and hides
        // Continue, and that too is saved.
        Phone.cheat();
        assertEquals(1, Phone.i("unlockedCount"));
        assertTrue((Phone.ints("menuItems")[1] & 0x20000) != 0);
        Phone.call("syncSettings", Boolean.FALSE);
        assertEquals("saved", 1, Phone.i("unlockedCount"));
    }

    @Test
    public void e_levelSelectOffersTheUnlockedStagesOnly() {
        // A third cheat unlocks everything again, then unlockedCount is cut to 3 in memory, so
        // level select, menu 9, flags positions 4 to 6.
        Phone.cheat();
        Phone.set("unlockedCount", Integer.valueOf(3));
        Phone.choose(2);
        Phone.waitState(12, 2000);
        assertEquals(9, Phone.i("menuId"));
        assertFalse(disabled(3));
        assertTrue(disabled(4) && disabled(5) && disabled(6));
        // Three DOWN presses end on position 1 because the cursor steps over the flagged positions
        // and wraps.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("the cursor wraps past the locked stages", 1, Phone.i("trackIndex"));
        assertEquals(Phone.text(1, 11), Phone.call("getMenuLabel", 11));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(0, 2000);
        // Entered once more, so the pair of calls in this test matches the pair in test d.
        Phone.cheat();
    }

    @Test
    public void f_packsTextsAndMapsAreReadAsWritten() {
        assertEquals("", Phone.text(2, 500));
        // Worked example from the expected cells: 0x82 copies the next two bytes, 7 and 8; 3 then
        // gives three cells of 1; the sixth cell, with no input left, stays 0.
        byte[] cells = (byte[]) Phone.call("decompressRle", new byte[] {(byte) 0x82, 7, 8, 3, 1}, 6);
        assertArrayEquals(new byte[] {7, 8, 1, 1, 1, 0}, cells);
        // resources gets one slot per offset in the pack's table; the slot after the last entry
        // stays null.
        Phone.call("loadResource", "/d2");
        byte[][] d2 = (byte[][]) Phone.get("resources");
        assertNotNull(d2[6]);
        assertNull("the last offset only marks the end", d2[d2.length - 1]);
        assertEquals(8, d2[6][1]);
        // Releases what loadResource filled before the class moves on.
        Phone.call("freeResources");
    }

    @Test
    public void z_exitAsksFirstThenSavesAndCloses() {
        // Exit, label 10, asks first in menu 132 with label 42 preselected; FIRE there returns to
        // the main menu, and UP then FIRE closes the game, state 0.
        Phone.choose(10);
        Phone.waitMenu(132, 2000);
        assertEquals("No is preselected", 42, Phone.item());
        Phone.press(Phone.FIRE);
        Phone.waitMenu(0, 2000);
        Phone.choose(10);
        Phone.waitMenu(132, 2000);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitState(0, 2000);
    }
}
