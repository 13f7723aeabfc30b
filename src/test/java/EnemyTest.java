/*
 * Plays one game on hard with every stage and move unlocked by the cheat, checking enemy
 * toughness, melee moves, stage objects, the results and two stage-2 enemies through the game's
 * state as read by Phone. The tests run in name order and carry on one game: the kill count goes
 * 1, 2, 3 across tests d and e, and test g checks those same totals. The helpers find enemies by
 * where their patrol starts, play a melee move by holding a key until the player's animation shows
 * it, and turn the player left.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Enemies on hard: stage 1 (melee moves, the burst enemy, the console, the touch bonus, the door,
 * the results) and stage 2 (the grenadier, the spawner), after the cheat (all stages and moves
 * unlocked); one game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
    @BeforeClass
    public static void start() {
        Phone.bootToMainMenu();
        Phone.cheat();
    }

    static Object player() {
        return Phone.get("Actor.player");
    }

    /** The enemy whose patrol starts at x (px). */
    static Object enemyAt(int x) {
        for (Object enemy : Phone.actors(19211)) {
            // Variable 5 is the start of the patrol in 1/256 px; unlike x it does not change while
            // the enemy moves, so one enemy can be found again in later tests.
            if (Phone.vars(enemy)[5] >> 8 == x) {
                return enemy;
            }
        }
        throw new AssertionError("no enemy at " + x);
    }

    /** Holds the key until the player plays the move, and returns the enemy's animation then. */
    static int move(int key, int anim, Object enemy) {
        Phone.key("keyPressed", key);
        // The key is held until the player's animation is the move's; the enemy's animation read
        // at that moment shows how the move took it, and after the release a 250 ms wait passes
        // before the next step.
        Phone.until("move " + anim, 2000, () -> Phone.of(player(), "animIndex") == anim);
        int enemyAnim = Phone.of(enemy, "animIndex");
        Phone.key("keyReleased", key);
        Phone.sleep(250);
        return enemyAnim;
    }

    static void faceLeft() {
        // Setting bit 0 of the player's flags is how these tests turn the player left.
        Phone.setOf(player(), "flags", Phone.of(player(), "flags") | 1);
    }

    @Test
    public void a_hardChosenInTheOptionsMakesEnemiesHalfAsToughAgain() {
        // Menus 4, 5 and 25 lead to difficulty 1; the two right soft keys go back up to the main
        // menu before choosing 2 and 12 starts stage 1.
        Phone.choose(4);
        Phone.waitMenu(1, 2000);
        Phone.choose(5);
        Phone.waitMenu(2, 2000);
        Phone.choose(25);
        assertEquals(1, Phone.i("difficulty"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(1, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(0, 2000);
        Phone.choose(2);
        Phone.waitState(12, 2000);
        Phone.choose(12);
        Phone.play();
        assertEquals(1, Phone.i("levelStage"));
        // On hard, enemy hp is 1.5 times the base: 10 becomes 15 and 20 becomes 30.
        assertEquals("unarmed: 10 x 1.5", 15, Phone.of(enemyAt(560), "hp"));
        assertEquals("burst: 20 x 1.5", 30, Phone.of(enemyAt(656), "hp"));
    }

    @Test
    public void b_fireOnTheConsolePlaysItsCutscene() {
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.until("the cutscene", 3000, () -> Phone.b("inCutscene"));
        assertEquals(0, Phone.i("cutsceneId"));
        Phone.until("skipped", 5000, () -> {
            Phone.press(Phone.SOFT_LEFT);
            return !Phone.b("inCutscene");
        });
    }

    @Test
    public void c_theBonusIsTakenByTouchAndShowsItsSign() {
        Object sign = Phone.actors(1028).get(0);
        // Bit 0x800000 of the sign's flags keeps it hidden until the bonus is taken.
        assertTrue("hidden", (Phone.of(sign, "flags") & 0x800000) != 0);
        Phone.until("walking onto the bonus", 5000, () -> {
            Phone.press(Phone.LEFT);
            // The bonus is taken once no actor of type 1040 is left.
            return Phone.actors(1040).isEmpty();
        });
        assertEquals("shown by command 112", 0, Phone.of(sign, "flags") & 0x800000);
    }

    @Test
    public void d_theBurstEnemyStrikesAndFiresBurstsAndFireInItsWindUpCountersIt() {
        Object enemy = enemyAt(656);
        Phone.place(43, 10);
        faceLeft();
        Phone.settle();
        // The one-element array lets the lambda keep the hp of the last poll before the hit
        // animation 37, so the difference is the damage of one strike, 15.
        int[] before = new int[1];
        Phone.until("its strike hits", 8000, () -> {
            boolean hit = Phone.of(player(), "animIndex") == 37;
            if (!hit) before[0] = Phone.of(player(), "hp");
            return hit;
        });
        Phone.waitPlayer(1, 3000);
        int hp = Phone.of(player(), "hp");
        assertEquals("one strike, one hit", before[0] - 15, hp);
        Phone.until("a burst", 8000, () -> Phone.of(enemy, "animIndex") == 65);
        // Three burst shots take 30 hp off the hp left after the strike, 10 each.
        Phone.until("3 shots hit", 3000, () -> Phone.of(player(), "hp") == hp - 30);
        Phone.until("its wind-up, the player upright", 8000,
            () -> Phone.of(enemy, "animIndex") == 60 && Phone.of(player(), "animIndex") == 0);
        // Fire during the wind-up (enemy animation 60) plays move 35, which turns the enemy to
        // animation 61 and takes it from 30 hp to 0.
        assertEquals("countered", 61, move(Phone.FIRE, 35, enemy));
        assertEquals(0, Phone.of(enemy, "hp"));
        Phone.until("killed", 3000, () -> Phone.i("hitCount") == 1);
    }

    @Test
    public void e_theBackKeyTakesDownAnEnemyBehindAndFireOneFacingAway() {
        Object behind = enemyAt(560);
        Phone.place(37, 10);
        // With the enemy at 560 px behind the player at column 37, the back key plays move 28 and
        // the enemy shows animation 55.
        assertEquals("the rear takedown", 55, move(Phone.LEFT, 28, behind));
        Phone.until("killed", 3000, () -> Phone.i("hitCount") == 2);

        Object away = enemyAt(448);
        Phone.place(30, 10);
        faceLeft();
        // The enemy at 448 px faces away from the player turned left at column 30, so fire plays
        // move 27 and the enemy shows animation 56.
        assertEquals("the takedown", 56, move(Phone.FIRE, 27, away));
        Phone.until("killed", 3000, () -> Phone.i("hitCount") == 3);
    }

    @Test
    public void f_theLeverOpensTheDoorAndTheTriggerPastItClosesItAgain() {
        Object door = Phone.actors(1045).get(0);
        Phone.place(22, 10);
        Phone.settle();
        Phone.press(Phone.FIRE);
        // Fire at column 22 works the lever; state 4 is the open door, and state 0 is it closed
        // again.
        Phone.until("the door opens", 3000, () -> Phone.of(door, "state") == 4);
        Phone.place(17, 10);
        faceLeft();
        Phone.settle();
        Phone.until("walking through to the trigger", 15000, () -> {
            Phone.press(Phone.LEFT);
            // The trigger lies at or before column 7, past the door.
            return Phone.of(player(), "x") >> 12 <= 7;
        });
        Phone.until("the door closes", 3000, () -> Phone.of(door, "state") == 0);
    }

    @Test
    public void g_theKillsAndMeleeMovesReachTheResults() {
        Phone.press(Phone.STAR);
        Phone.waitState(19, 10000);
        // Four enemies were on stage 1 (the two fields together), three of them killed, all by
        // melee moves.
        assertEquals("enemies", 4, Phone.i("totalShotsA") + Phone.i("totalShotsB"));
        assertEquals("killed", 3, Phone.i("hitCount"));
        assertEquals("melee", 3, Phone.i("comboCount"));
        // Worked out: 3 of 4 enemies gives 7500 of 10000, three melee moves 900, so 2000 + 7500 +
        // 900 + 20000 = 30400, and 30400 x 1.5 = 45600.
        assertEquals("(2000 + 3/4 of 10000 + 3 x 300 + 20000) x 1.5", 45600, Phone.i("levelScore"));
    }

    @Test
    public void h_theGrenadiersGrenadeHurtsAndAStrikeTakesItDown() {
        Phone.press(Phone.FIRE);
        Phone.play();
        assertEquals(2, Phone.i("levelStage"));
        Object grenadier = enemyAt(368);
        Phone.place(28, 11);
        faceLeft();
        Phone.settle();
        Phone.until("a grenade blast", 10000, () -> Phone.of(player(), "hp") < 100);
        // One grenade blast takes the player from 100 to 30 hp.
        assertEquals(30, Phone.of(player(), "hp"));
        Phone.waitPlayer(1, 3000);
        Phone.until("within reach", 3000, () -> {
            Phone.press(Phone.LEFT);
            // 3 x 4096 is three columns of 16 px (48 px) in units of 1/256 px.
            return Phone.of(player(), "x") - Phone.of(grenadier, "x") <= 3 * 4096;
        });
        assertEquals("the strike", 54, move(Phone.FIRE, 26, grenadier));
        assertEquals(0, Phone.of(grenadier, "hp"));
        Phone.until("its last grenade has gone off", 5000, () -> {
            // Waits until no shot object is collidable, so a grenade still in flight cannot hurt
            // the player in the next test.
            for (Object grenade : (Object[]) Phone.get("shotObjects")) {
                if (Phone.flag(grenade, "collidable")) {
                    return false;
                }
            }
            return true;
        });
        Phone.waitPlayer(1, 3000);
    }

    @Test
    public void i_theTriggerStartsTheSpawnerWhichLocksTheCameraUntilItsEnemiesAreDown() {
        Object spawner = Phone.actors(17420).get(0);
        Phone.place(29, 11);
        Phone.settle();
        // The floor colour at (64, 120) turns to 0 when the bars are drawn and comes back when
        // they slide out.
        assertEquals("floor", 0x997766, Phone.pixel(64, 120));
        Phone.press(Phone.RIGHT);
        Phone.until("the camera locks", 2000, () -> Phone.b("cameraLocked"));
        Phone.until("the bars", 2000, () -> Phone.pixel(64, 120) == 0);
        int kills = Phone.i("hitCount");
        Phone.until("two enemies, one at a time, are shot down", 30000, () -> {
            int alive = 0;
            for (Object enemy : Phone.actors(19211)) {
                // Counts live enemies from the spawner, whose patrols start at 544 px; at most one
                // at a time shows that they come one after the other.
                alive += Phone.vars(enemy)[5] >> 8 == 544 && Phone.of(enemy, "hp") > 0 ? 1 : 0;
            }
            assertTrue(alive <= 1);
            assertTrue("alive", Phone.of(player(), "hp") > 0);
            Phone.press(Phone.FIRE);
            return Phone.i("hitCount") == kills + 2;
        });
        // The spawner's hp counts the enemies it has left to send, so 0 means all of them came.
        assertEquals("its count used up", 0, Phone.of(spawner, "hp"));
        Phone.until("the camera lets go", 3000, () -> !Phone.b("cameraLocked"));
        Phone.until("the bars slide out", 2000, () -> Phone.pixel(64, 120) == 0x997766);
    }
}
