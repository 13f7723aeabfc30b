/*
 * Moves the player through stage 0 by setting its position with Phone.place and then sending key
 * presses. Each test checks the column, row and state that the game's movement rules lead to. Each
 * test starts from a placed spot, but all run in one game in name order. So the hint setting
 * turned off in test g, and the deaths counted in tests h and i, carry forward. The helpers shift
 * the player's fixed-point fields 12 bits to get columns and rows, and they take state 1 as the
 * sign that a move has ended. How long a key is held decides whether the game sees a quick tap or
 * a held key, which is why tap and move differ.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Moving through stage 0 (Harbour), its hints, and dying in its pit; one game, in order. The
 * player is placed at the start of each section, then moves with keys. x is the column the player
 * stands on with the one before it, as the game counts it (Actor.x >> 12).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveTest {
    @BeforeClass
    public static void start() {
        // Boots past the sound prompt and starts stage 0 through label 2 of the main menu,
        // skipping its briefing and opening cutscene.
        Phone.bootToMainMenu();
        Phone.choose(2);
        Phone.play();
    }

    static Object player() {
        return Phone.get("Actor.player");
    }

    /**
     * Joins the three values into one string, so a failure shows all of them at once; each 4096
     * units of x or y is one tile.
     */
    static void assertPlayer(int x, int row, int state) {
        Object player = player();
        assertEquals("x, row, state", x + ", " + row + ", " + state,
            (Phone.of(player, "x") >> 12) + ", " + (Phone.of(player, "y") >> 12) + ", " + Phone.of(player, "state"));
    }

    /**
     * Bit 0 of flags is read as facing left; place clears it, and ObjectsTest sets it to turn the
     * player.
     */
    static boolean facingLeft() {
        return (Phone.of(player(), "flags") & 1) != 0;
    }

    /** Presses the key, then waits until the player stands again. */
    static void move(int key) {
        // press holds the key 250 ms and then rests 250 ms more; the wait then allows three
        // seconds for the move to end.
        Phone.press(key);
        Phone.waitPlayer(1, 3000);
    }

    /**
     * Taps the key count times, each for one frame with one frame between (a fresh press each
     * time, as a quick thumb does), then waits until the player stands; returns the player states
     * seen as bits.
     */
    static int tap(int key, int count) {
        // seen collects 1 << state for each player state sampled, so callers test a state by its
        // bit, such as 1 << 6 for the walk.
        int seen = 0;
        // One five-second deadline covers both the taps and the final wait, so a frame counter
        // that stops cannot hang the test.
        long end = System.currentTimeMillis() + 5000;
        // Even steps press and odd steps release, so count taps take 2 * count steps; each step
        // lasts until frameTicks changes, which is one game frame per edge.
        for (int n = 0; n < 2 * count; n++) {
            Phone.key(n % 2 == 0 ? "keyPressed" : "keyReleased", key);
            int tick = Phone.i("frameTicks");
            while (Phone.i("frameTicks") == tick && System.currentTimeMillis() < end) {
                seen |= 1 << Phone.of(player(), "state");
                Phone.sleep(5);
            }
        }
        // After the last release, sampling goes on until the player stands or the deadline passes;
        // the bits are returned either way, so the callers' assertions catch a timeout.
        while (Phone.of(player(), "state") != 1 && System.currentTimeMillis() < end) {
            seen |= 1 << Phone.of(player(), "state");
            Phone.sleep(5);
        }
        return seen;
    }

    @Test
    public void a_quickPressesWalkAndABackPressTurns() {
        // From column 46, two quick taps right walk two columns to 48, and the walk state 6 must
        // appear among the states seen.
        Phone.place(46, 6);
        assertTrue("walked", (tap(Phone.RIGHT, 2) & 1 << 6) != 0);
        assertPlayer(48, 6, 1);
        // A press the other way only turns the player: the column stays 48 and bit 0 of flags is
        // set.
        move(Phone.LEFT);
        assertPlayer(48, 6, 1);
        assertTrue("turned", facingLeft());
    }

    @Test
    public void aa_holdingForwardWalksOnTileByTileUntilLetGo() {
        Phone.place(46, 6);
        // Holding right keeps walking tile by tile; releasing once column 49 is reached lets the
        // player stop there, still standing at 49 half a second later.
        Phone.key("keyPressed", Phone.RIGHT);
        Phone.until("walking on", 3000, () -> Phone.of(player(), "x") >> 12 == 49);
        Phone.key("keyReleased", Phone.RIGHT);
        Phone.sleep(500);
        assertPlayer(49, 6, 1);
    }

    @Test
    public void b_upClimbsAStepTwoForwardPressesDropOffItAndTheCameraFollows() {
        // From column 7, UP climbs the step to column 9, row 11, one RIGHT steps to 10, and the
        // next RIGHT goes off the edge, down to column 12, row 12.
        Phone.place(7, 12);
        move(Phone.UP);
        assertPlayer(9, 11, 1);
        move(Phone.RIGHT);
        assertPlayer(10, 11, 1);
        move(Phone.RIGHT);
        assertPlayer(12, 12, 1);
        Phone.sleep(1000);
        int lead = Phone.of(player(), "x") + Phone.of(Phone.get("camera"), "x");
        // 15872 is 62 * 256, so one pixel is 256 of these units, and the check allows 1024 units,
        // four pixels, either way.
        assertEquals("the view leads the player by 62 pixels", 15872, lead, 1024);
    }

    @Test
    public void c_aHighLedgeIsClimbedToAHangPulledUpAndLetGoOnTheFarSide() {
        Phone.place(25, 12);
        // A 40 ms hold of UP at column 25 leaves the player in state 10 on the same spot; the next
        // UP pulls it up onto the ledge at column 27, row 8.
        Phone.hold(Phone.UP, 40);
        Phone.waitPlayer(10, 3000);
        assertPlayer(25, 12, 10);
        move(Phone.UP);
        assertPlayer(27, 8, 1);
        // The second press right, off the far edge, drops the player into state 10 at column 30,
        // row 12, and a short DOWN lets go there.
        move(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.waitPlayer(10, 3000);
        assertPlayer(30, 12, 10);
        Phone.hold(Phone.DOWN, 40);
        Phone.waitPlayer(1, 3000);
        assertPlayer(30, 12, 1);
    }

    @Test
    public void d_downCrouchesAndForwardCrawlsThroughTheTunnel() {
        Phone.place(69, 12);
        // A 300 ms hold of DOWN crouches in place by setting flag bit 0x20000, without changing
        // the column or state 1.
        Phone.hold(Phone.DOWN, 300);
        assertPlayer(69, 12, 1);
        assertTrue("crouched", (Phone.of(player(), "flags") & 0x20000) != 0);
        // The first tap right starts the crawl, state 7, moving to 70; four more moves reach 74 at
        // the tunnel's end, where a short UP clears the bit again.
        assertTrue("crawled", (tap(Phone.RIGHT, 1) & 1 << 7) != 0);
        for (int n = 0; n < 4; n++) {
            move(Phone.RIGHT);
        }
        assertPlayer(74, 12, 1);
        Phone.hold(Phone.UP, 40);
        Phone.sleep(300);
        assertPlayer(74, 12, 1);
        assertEquals("stood up", 0, Phone.of(player(), "flags") & 0x20000);
    }

    @Test
    public void e_laddersAreClimbedDescendedJumpedOffAndCaughtWhileFalling() {
        Phone.place(45, 12);
        Phone.press(Phone.UP);
        Phone.waitPlayer(11, 3000);
        // The ladder centre is the column's start plus 2048, half of a 4096-unit tile.
        assertEquals("on the ladder's centre", (45 << 12) + 2048, Phone.of(player(), "x"));
        for (int n = 0; n < 6; n++) {
            Phone.press(Phone.UP);
        }
        // Six more presses leave the player on the ladder at row 9; the next UP tops out onto the
        // floor at column 46, row 6.
        assertPlayer(45, 9, 11);
        move(Phone.UP);
        assertPlayer(46, 6, 1);
        // From the top, a 400 ms DOWN climbs back on; four presses bring the player to row 11, and
        // RIGHT jumps off to land at column 47.
        Phone.hold(Phone.DOWN, 400);
        Phone.waitPlayer(11, 3000);
        for (int n = 0; n < 4; n++) {
            Phone.press(Phone.DOWN);
        }
        assertPlayer(45, 11, 11);
        move(Phone.RIGHT);
        assertPlayer(47, 12, 1);
        // Held, DOWN climbs on and slides the three tiles to the ladder's foot.
        Phone.place(46, 6);
        Phone.hold(Phone.DOWN, 1500);
        assertPlayer(45, 12, 1);

        // From column 50, a second press right runs off an edge into state 10 at column 52, row
        // 10; a short DOWN catches the ladder there, and one more DOWN reaches its foot at row 12.
        Phone.place(50, 6);
        move(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.waitPlayer(10, 3000);
        assertPlayer(52, 10, 10);
        Phone.hold(Phone.DOWN, 40);
        Phone.waitPlayer(11, 3000);
        assertEquals("caught ladder 52", 52, Phone.of(player(), "x") >> 12);
        move(Phone.DOWN);
        assertPlayer(52, 12, 1);
    }

    @Test
    public void f_upJumpsFourColumnsAcrossTheLadderOpening() {
        Phone.place(40, 6);
        // One tap of UP at column 40 must pass through state 9 and land standing four columns on,
        // at 44.
        assertTrue("jumped", (tap(Phone.UP, 1) & 1 << 9) != 0);
        assertPlayer(44, 6, 1);
    }

    /** From the step at columns 8-10, back down into the start's hint zone (columns 3-7). */
    static void dropIntoTheStartZone() {
        // Three moves left take the player off the step at column 10, row 11, down to column 7,
        // row 12.
        Phone.place(10, 11);
        move(Phone.LEFT);
        move(Phone.LEFT);
        move(Phone.LEFT);
        assertPlayer(7, 12, 1);
    }

    @Test
    public void g_hintZonesShowTheirBannerOnlyWhileInsideAndOnlyWithHintsOn() {
        // hintIndex is -1 with no hint shown; entering the zone sets it to 7 and paints the banner
        // colour at 2, 30.
        assertEquals(-1, Phone.i("hintIndex"));
        dropIntoTheStartZone();
        assertEquals("the zone's text", 7, Phone.i("hintIndex"));
        assertEquals("banner", 0x2B210F, Phone.pixel(2, 30));
        // After STAR, the banner's top at row 2 must still show its colour.
        Phone.press(Phone.STAR);
        assertEquals("the banner's top stays over a HUD redraw", 0x2B210F, Phone.pixel(2, 2));
        // Climbing back onto the step leaves the zone, so hintIndex returns to -1 and both banner
        // pixels lose the colour.
        move(Phone.RIGHT);
        move(Phone.UP);
        move(Phone.RIGHT);
        assertPlayer(10, 11, 1);
        assertEquals(-1, Phone.i("hintIndex"));
        assertNotEquals(0x2B210F, Phone.pixel(2, 30));
        assertNotEquals("the banner's top is cleared", 0x2B210F, Phone.pixel(2, 2));

        // In the options opened from the pause menu, the difficulty item carries 0x20000; label 21
        // turns subtitles off, and with that setting off, entering the zone again shows no hint.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(3, 2000);
        Phone.choose(5);
        Phone.waitMenu(2, 2000);
        assertTrue("no difficulty in play", (Phone.ints("menuItems")[3] & 0x20000) != 0);
        Phone.choose(21);
        assertFalse(Phone.b("subtitlesOn"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(3, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        // Two right soft keys back out of options and the pause menu into play, state 16.
        Phone.waitState(16, 2000);
        dropIntoTheStartZone();
        assertEquals(-1, Phone.i("hintIndex"));
        assertNotEquals(0x2B210F, Phone.pixel(2, 30));
    }

    @Test
    public void h_pauseResumesShowsHelpAndRestartsTheStageAfterAsking() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(3, 2000);
        // Label 37 resumes play, label 7 opens the two help pages, and label 38 asks in menu 140,
        // with label 45 preselected, before restarting.
        Phone.choose(37);
        Phone.waitState(16, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(3, 2000);
        Phone.choose(7);
        Phone.waitState(9, 2000);
        assertEquals("two help pages", 1, Phone.i("menuLast"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(3, 2000);
        Phone.choose(38);
        Phone.waitMenu(140, 2000);
        assertEquals("No is preselected", 45, Phone.item());
        Phone.press(Phone.FIRE);
        Phone.waitMenu(3, 2000);
        Phone.choose(38);
        Phone.waitMenu(140, 2000);
        // Confirming restarts stage 0 with its opening cutscene and counts one death; once the
        // cutscene is skipped, the player is back at column 5, row 12.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitState(16, 2000);
        assertTrue("the opening cutscene plays again", Phone.b("inCutscene"));
        assertEquals("a restart counts a death", 1, Phone.i("deathCount"));
        Phone.skipCutscene();
        assertPlayer(5, 12, 1);
    }

    /** The pit at columns 1-2 goes down through the bottom of the map. */
    static void fallIntoThePit() {
        // Two moves left reach the pit's edge, and a third press steps off, falling to row 16 in
        // state 10; a short DOWN follows, and the death menu, 10, must come up.
        Phone.place(5, 12);
        move(Phone.LEFT);
        move(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.waitPlayer(10, 3000);
        assertPlayer(2, 16, 10);
        Phone.hold(Phone.DOWN, 40);
        Phone.waitMenu(10, 5000);
    }

    @Test
    public void i_aFallOutOfTheMapKillsAndRetryRestartsTheStage() {
        fallIntoThePit();
        // Death leaves the canvas in state 17 and the player at 0 hp in state 2, with the cursor
        // on label 55.
        assertEquals(17, Phone.i("state"));
        assertEquals(0, Phone.of(player(), "hp"));
        assertEquals(2, Phone.of(player(), "state"));
        assertEquals("Retry", 55, Phone.item());
        // Retry restarts the stage with 100 hp and counts a second death, after the restart in
        // test h.
        Phone.press(Phone.FIRE);
        Phone.waitState(16, 2000);
        assertEquals("a retry counts a death", 2, Phone.i("deathCount"));
        Phone.skipCutscene();
        assertPlayer(5, 12, 1);
        assertEquals(100, Phone.of(player(), "hp"));
    }

    @Test
    public void j_quitOnTheDeathMenuReturnsToTheMainMenu() {
        fallIntoThePit();
        // Label 0 on the death menu quits to the main menu, state 6, so this test comes last.
        Phone.choose(0);
        Phone.waitMenu(0, 5000);
        assertEquals(6, Phone.i("state"));
    }
}
