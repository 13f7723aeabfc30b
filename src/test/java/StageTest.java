/*
 * Plays one game session through stage 0 from the main menu: the briefing, skipping into the
 * opening cutscene, play, the HUD and the pause menu. The phone boots only once, so each test
 * starts from the state the previous one left, and the a_ to e_ prefixes with name-ascending order
 * keep that sequence. Each step presses keys or calls game methods, waits on a state or menu with
 * a timeout, then checks game fields or screen pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Starting stage 0: loading, briefing, opening cutscene, pause; one game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    @BeforeClass
    public static void start() {
        Phone.bootToMainMenu();
    }

    @Test
    public void a_briefingPagesTypeOutAndMenuGoesBackToTheMainMenu() {
        Phone.choose(2);
        Phone.waitState(15, 3000);
        Phone.waitState(29, 10000);
        assertEquals(0, Phone.i("levelStage"));
        // The first character of text 0 is a digit, and subtracting '0' gives its number, so a '4'
        // must match a lastTextPage of 4.
        assertEquals(Phone.text(3, 0).charAt(0) - '0', Phone.i("lastTextPage"));
        assertEquals(1, Phone.i("textPage"));
        assertTrue("typed out", Phone.i("revealedChars") < Phone.text(3, 1).length());
        Phone.press(Phone.FIRE);
        assertEquals("fire reveals the page", Phone.text(3, 1).length(), Phone.i("revealedChars"));
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertEquals("fire again ends the page", 2, Phone.i("textPage"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(0, 5000);
        assertEquals(6, Phone.i("state"));
    }

    @Test
    public void b_skipStartsStageZeroWithItsOpeningCutscene() {
        Phone.choose(2);
        Phone.waitState(29, 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(16, 3000);
        assertTrue(Phone.b("inCutscene"));
        assertNotNull(Phone.get("Actor.player"));
    }

    @Test
    public void c_theCutsceneShowsItsMessagesPansAndSkipReturnsControl() {
        // Polls every 50 ms for up to 8 seconds while messageIndex is negative; on timeout the
        // next assertion fails and reports the value it read.
        long end = System.currentTimeMillis() + 8000;
        while (Phone.i("messageIndex") < 0 && System.currentTimeMillis() < end) {
            Phone.sleep(50);
        }
        assertEquals("first message", 5, Phone.i("messageIndex"));
        assertTrue("bars are open", Phone.i("visibleCount") < 9);
        int cameraX = Phone.i("cutsceneCamX");
        Phone.press(Phone.FIRE);
        assertEquals("fire steps to the next message", 6, Phone.i("messageIndex"));
        assertTrue("the camera panned", Phone.i("cutsceneCamX") != cameraX);
        Phone.press(Phone.SOFT_LEFT);
        Phone.sleep(500);
        assertFalse(Phone.b("inCutscene"));
        Object player = Phone.get("Actor.player");
        int x = Phone.of(player, "x");
        Phone.press(Phone.RIGHT);
        Phone.sleep(500);
        // One right press must add exactly 4096 to x, the single tile step named in the message.
        assertEquals("the player steps one tile", x + 4096, Phone.of(player, "x"));
    }

    @Test
    public void d_theHudShowsTheHealthBarWeaponAndPauseIcon() {
        assertEquals("last health segment", 0x22DD22, Phone.pixel(79, 155));
        assertEquals("pistol icon", 0xCCCCCC, Phone.pixel(91, 148));
        Phone.call("handleCommand", 241, 50);
        Phone.sleep(400);
        assertEquals(50, Phone.of(Phone.get("Actor.player"), "hp"));
        // With hp at 50, the pixel at x 79 turns dark while the one at x 41 stays green, so the
        // bar empties from its right end.
        assertEquals("half the bar is left", 0x550000, Phone.pixel(79, 155));
        assertEquals(0x22DD22, Phone.pixel(41, 155));
    }

    @Test
    public void e_hidingTheCanvasPausesTheGameAndShowingItOpensThePauseMenu() {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing a blank Form hides the game canvas, and in MIDP that calls the canvas's
        // hideNotify, which is where the game has to pause.
        display.setCurrent(new Form(""));
        Phone.sleep(500);
        assertTrue(Phone.b("paused"));
        int ticks = Phone.i("frameTicks");
        Phone.sleep(500);
        // frameTicks staying the same across 500 ms shows that no frames ran while the game was
        // paused.
        assertEquals("the game stands still", ticks, Phone.i("frameTicks"));
        display.setCurrent((Displayable) Phone.get("GloftMI3.gameCanvas"));
        Phone.waitMenu(3, 2000);
        assertEquals(17, Phone.i("state"));
        assertFalse(Phone.b("paused"));
        Phone.choose(37);
        // Leaves the game back in state 16, the state it was in before the pause.
        Phone.waitState(16, 2000);
    }
}
