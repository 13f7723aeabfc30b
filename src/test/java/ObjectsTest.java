/*
 * Checks objects of stages 3 and 4: crates, lasers with their trigger and button, a camera-locking
 * arena, a walking bomb and a bomb dropper. Setup enters the cheat so that level select offers
 * stage 3, and test c moves on to stage 4. The tests therefore rely on running in name order in
 * one game. Objects are found by type number through Phone.actors and watched through their state
 * and vars. Phone.settle follows each long jump of the player, because objects update only while
 * in view.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The lasers of stage 3, then the arena, the walking bomb and the bomb dropper of stage 4, after
 * the cheat; one game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectsTest {
    @BeforeClass
    public static void start() {
        Phone.bootToMainMenu();
        // The cheat unlocks every stage, so label 16 of level select can start stage 3.
        Phone.cheat();
        Phone.choose(2);
        Phone.waitState(12, 2000);
        Phone.choose(16);
        Phone.play();
    }

    static Object player() {
        return Phone.get("Actor.player");
    }

    /**
     * Sets bit 0 of flags, which turns the player left without a key press that would also move
     * it.
     */
    static void faceLeft() {
        Phone.setOf(player(), "flags", Phone.of(player(), "flags") | 1);
    }

    @Test
    public void a_anAmmoCrateAddsFourGrenadesOnceGrenadesAreOwned() {
        assertEquals(3, Phone.i("levelStage"));
        // At column 9, FIRE uses the crate that first gives grenades, with ammo vars[14] reaching
        // 4; the crate at column 49 then adds four more, up to 8.
        Phone.place(9, 4);
        Phone.press(Phone.FIRE);
        Phone.until("the grenade crate", 3000, () -> Phone.vars(player())[14] == 4);
        Phone.place(49, 14);
        // The camera must reach the new spot first, since the crate only updates once it is in
        // view.
        Phone.settle();
        Phone.press(Phone.FIRE);
        Phone.until("the ammo crate", 3000, () -> Phone.vars(player())[14] == 8);
    }

    @Test
    public void b_theTriggerSwitchesTheLasersOnTheyCycleAndBurnAndTheButtonSwitchesThemOff() {
        // The lasers are found as types 1042 and 1053; vars[5] reads 1 while they are switched on.
        Object vertical = Phone.actors(1042).get(0);
        Object diagonal = Phone.actors(1053).get(0);
        Phone.place(36, 14);
        Phone.settle();
        // RIGHT is pressed inside the loop until the trigger switches the vertical laser on; the
        // diagonal laser must switch on with it.
        Phone.until("the trigger after the tunnel", 3000, () -> {
            Phone.press(Phone.RIGHT);
            return Phone.vars(vertical)[5] == 1;
        });
        assertEquals("both, by tag 130", 1, Phone.vars(diagonal)[5]);

        Phone.place(44, 14);
        // At column 44 the test waits for the beam's off phase, state 0, then for the beam to come
        // back on and cost exactly 20 hp.
        Phone.until("the beam is off", 8000, () -> Phone.of(vertical, "state") == 0);
        int hp = Phone.of(player(), "hp");
        Phone.until("the beam comes on and burns", 8000, () -> Phone.of(player(), "hp") < hp);
        assertEquals(hp - 20, Phone.of(player(), "hp"));
        assertTrue("on", Phone.of(vertical, "state") >= 2);

        Phone.place(54, 14);
        // At column 54, facing left, FIRE works the button, which must switch both lasers off
        // together.
        faceLeft();
        Phone.settle();
        Phone.press(Phone.FIRE);
        Phone.until("the button switches both off", 3000,
            () -> Phone.vars(vertical)[5] == 0 && Phone.vars(diagonal)[5] == 0);
    }

    @Test
    public void c_theArenaLocksTheCameraWithBarsUntilItsThreeEnemiesAreDown() {
        // STAR ends stage 3 through to the results, state 19, and FIRE with play() then starts
        // stage 4.
        Phone.press(Phone.STAR);
        Phone.waitState(19, 10000);
        Phone.press(Phone.FIRE);
        Phone.play();
        assertEquals(4, Phone.i("levelStage"));
        // Type 17421 is the spawner; pressing right from column 32 reaches the trigger that sets
        // cameraLocked, and the pixel at 64, 120 turns black while the bars are drawn.
        Object spawner = Phone.actors(17421).get(0);
        Phone.place(32, 8);
        Phone.settle();
        Phone.until("the lock trigger", 3000, () -> {
            Phone.press(Phone.RIGHT);
            return Phone.b("cameraLocked");
        });
        Phone.until("the bars", 2000, () -> Phone.pixel(64, 120) == 0);
        Phone.press(Phone.LEFT);
        // kills is hitCount as it stands now; the loop fires until three more enemies go down, and
        // notes whether any type 19211 enemy with vars[12] 2 was seen once the spawner reached 0
        // hp.
        int kills = Phone.i("hitCount");
        boolean[] grenadier = new boolean[1];
        Phone.until("three enemies are shot or struck down", 30000, () -> {
            for (Object enemy : Phone.actors(19211)) {
                grenadier[0] |= Phone.of(spawner, "hp") == 0 && Phone.vars(enemy)[12] == 2;
            }
            Phone.press(Phone.FIRE);
            return Phone.i("hitCount") == kills + 3;
        });
        assertTrue("the last is a grenadier", grenadier[0]);
        // Once the last enemy is down, the camera lets go and the pixel is no longer black.
        Phone.until("the camera lets go", 3000, () -> !Phone.b("cameraLocked"));
        Phone.until("the bars slide out", 2000, () -> Phone.pixel(64, 120) != 0);
    }

    @Test
    public void d_theWalkingBombRunsAtThePlayerIsKickedAwayAndGoesOffOnItsReturn() {
        // Type 14 is the walking bomb; the player waits at column 42 facing left while one LEFT
        // press draws the bomb into state 1 within four tiles.
        Object bomb = Phone.actors(14).get(0);
        Phone.place(42, 18);
        faceLeft();
        Phone.settle();
        int hp = Phone.of(player(), "hp");
        int kills = Phone.i("hitCount");
        Phone.press(Phone.LEFT);
        Phone.until("it runs at the player", 3000,
            () -> Phone.of(bomb, "state") == 1 && Math.abs(Phone.of(bomb, "x") - Phone.of(player(), "x")) < 4 * 4096);
        // FIRE is held until animation 48, the kick, plays, and the bomb must then be in state 6.
        Phone.key("keyPressed", Phone.FIRE);
        Phone.until("the kick", 2000, () -> Phone.of(player(), "animIndex") == 48);
        Phone.key("keyReleased", Phone.FIRE);
        assertEquals("it slides away", 6, Phone.of(bomb, "state"));
        // Walking left after it, the bomb comes back and goes off, adding one to hitCount and
        // taking 20 hp.
        Phone.until("walking after it, it comes back and goes off", 8000, () -> {
            Phone.press(Phone.LEFT);
            return Phone.i("hitCount") == kills + 1;
        });
        assertEquals(hp - 20, Phone.of(player(), "hp"));
    }

    @Test
    public void e_theTriggerStartsTheBomberWhichDropsThreeBombs() {
        // Type 1039 is the bomber; the crate at column 27, by its trigger, first brings hp back to
        // 100.
        Object bomber = Phone.actors(1039).get(0);
        Phone.place(27, 18);
        Phone.settle();
        Phone.press(Phone.FIRE);
        Phone.until("full health from the crate by the trigger", 3000, () -> Phone.of(player(), "hp") == 100);
        Phone.place(30, 18);
        faceLeft();
        int kills = Phone.i("hitCount");
        // Pressing left from column 30 reaches the trigger that puts the bomber in state 2; after
        // three blasts, hitCount has grown by three and the bomber's hp is 0.
        Phone.until("the trigger", 3000, () -> {
            Phone.press(Phone.LEFT);
            return Phone.of(bomber, "state") == 2;
        });
        Phone.until("three bombs are dropped and go off", 20000, () -> Phone.i("hitCount") == kills + 3);
        assertEquals(0, Phone.of(bomber, "hp"));
    }
}
