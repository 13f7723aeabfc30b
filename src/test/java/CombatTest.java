/*
 * Plays one game of stage 0 from the main menu and checks combat through the game's own state,
 * read by reflection through Phone. The setup boots, starts a game and skips the opening cutscene,
 * and the tests then run in name order, each going on from where the last one left the player. The
 * helpers read the player's weapon variables, find an actor by type and pixel column, and count
 * lit HUD pixels. Kill and credit counters keep rising from test to test, so each check compares
 * against a value read just before it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Weapons, shots, grenades, the barrier, the barrels, the checkpoint and the rifle enemy of stage 0
 * (Harbour), cheats off; one game, in order. Objects are found by their type and x in px.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    @BeforeClass
    public static void start() {
        // Choosing 2 and then pressing the left soft key leads to state 16; the cutscene must be
        // seen to start before it is skipped, or the skip key could be used up too early.
        Phone.bootToMainMenu();
        Phone.choose(2);
        Phone.waitState(29, 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(16, 3000);
        Phone.until("the opening cutscene", 8000, () -> Phone.b("inCutscene"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.until("play", 3000, () -> !Phone.b("inCutscene"));
    }

    static Object player() {
        return Phone.get("Actor.player");
    }

    /** Weapon slot, slots owned, weapon-2 rounds, grenades. */
    static String weapons() {
        // Variables 5, 6, 13 and 14 hold the slot, the owned mask, the weapon-2 rounds and the
        // grenades; the slot values 1, 2 and 4 are also the bits of the mask, so 3 is the pistol
        // and weapon 2, and 7 adds the grenades.
        int[] vars = Phone.vars(player());
        return vars[5] + ", " + vars[6] + ", " + vars[13] + ", " + vars[14];
    }

    static Object actor(int type, int x) {
        for (Object actor : Phone.actors(type)) {
            // x is kept in 1/256 px, so shifting by 8 gives whole pixels; the first match in the
            // game's actor order is returned, and null when none matches.
            if (Phone.of(actor, "x") >> 8 == x) {
                return actor;
            }
        }
        return null;
    }

    /** Lit pixels of the HUD's ammo count. */
    static int ammoPixels() {
        // Counts non-zero pixels in the 28 by 15 box from (100, 135), 420 in all; the result is
        // only compared for change and never against a fixed count.
        int lit = 0;
        for (int y = 135; y < 150; y++) {
            for (int x = 100; x < 128; x++) {
                lit += Phone.pixel(x, y) != 0 ? 1 : 0;
            }
        }
        return lit;
    }

    @Test
    public void a_weaponTwoFromItsCrateCountsRoundsOnTheHudThePistolNoneAndStarCyclesThem() {
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        // The crate is taken when the player holds weapon 2 (slot 2, mask 3) with 12 rounds.
        Phone.until("the crate is taken", 3000, () -> weapons().equals("2, 3, 12, 0"));
        Phone.waitPlayer(1, 3000);
        assertEquals("weapon-2 icon", 0x8899BB, Phone.pixel(91, 145));
        int twelve = ammoPixels();
        Phone.press(Phone.FIRE);
        assertEquals("2, 3, 11, 0", weapons());
        assertTrue("the HUD counts down", ammoPixels() != twelve);

        Phone.press(Phone.STAR);
        assertEquals("the pistol", "1, 3, 11, 0", weapons());
        assertEquals("pistol icon", 0xCCCCCC, Phone.pixel(91, 148));
        // A pistol shot uses no rounds, so the count of live attack objects is what shows that it
        // fired.
        int attacks = Phone.i("itemCount");
        Phone.press(Phone.FIRE);
        assertEquals("a pistol shot", attacks + 1, Phone.i("itemCount"));
        assertEquals("1, 3, 11, 0", weapons());
        Phone.press(Phone.STAR);
        assertEquals("2, 3, 11, 0", weapons());
    }

    @Test
    public void b_grenadesBlastTheBarrierTheLastFallsBackToWeaponTwoAndRetryRestoresTheCheckpoint() {
        // place takes columns of 16 px, since x shifted by 12 is x in px divided by 16; column 36
        // is left of the checkpoint zone, which one step right enters.
        Phone.place(36, 12);
        Phone.settle();
        Phone.press(Phone.RIGHT);
        assertEquals("the checkpoint zone", 1, Phone.ints("checkpointData")[0]);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.until("the grenade crate is taken", 3000, () -> weapons().equals("4, 7, 11, 4"));
        Phone.waitPlayer(1, 3000);
        Phone.press(Phone.FIRE);
        Phone.until("a grenade is thrown", 2000, () -> weapons().equals("4, 7, 11, 3"));
        // While the grenade flies, the camera follows an actor of type 28.
        assertEquals("the camera follows the grenade", 28, Phone.of(Phone.get("focusActor"), "type"));
        Phone.until("the blast breaks the barrier", 3000, () -> Phone.actors(1046).isEmpty());
        for (int left = 2; left >= 0; left--) {
            // The lambda below needs an effectively final copy of the loop counter.
            int grenades = left;
            Phone.waitPlayer(1, 3000);
            Phone.press(Phone.FIRE);
            Phone.until("another grenade", 3000, () -> Phone.vars(player())[14] == grenades);
        }
        Phone.waitPlayer(1, 3000);
        // Throwing the last of the 4 grenades leaves the count at 0 and the slot back on weapon 2,
        // with bit 4 still set in the mask.
        assertEquals("the last grenade selects weapon 2", "2, 7, 11, 0", weapons());
        Phone.press(Phone.STAR);
        assertEquals("star skips the empty grenade slot", "1, 7, 11, 0", weapons());

        Phone.call("handleCommand", 241, 100);
        Phone.waitMenu(10, 5000);
        Phone.choose(55);
        Phone.waitState(16, 3000);
        // Column 38 is where the checkpoint puts the player; the weapons go back to what was held
        // on entering the zone, so the grenade crate (x 608) and the barrier come back, while the
        // weapon-2 crate (x 112) stays in state 4.
        assertEquals("at the checkpoint", 38, Phone.of(player(), "x") >> 12);
        assertEquals("the weapons held there", "2, 3, 11, 0", weapons());
        assertEquals("the grenade crate is back", 0, Phone.of(actor(1040, 608), "state"));
        assertEquals("so is the barrier", 1, Phone.actors(1046).size());
        assertEquals("the weapon-2 crate stays taken", 4, Phone.of(actor(1040, 112), "state"));
    }

    @Test
    public void c_aPistolShotBreaksTheBarrierAndOneWeaponTwoShotSetsOffBothBarrels() {
        Phone.place(36, 12);
        // STAR cycles from weapon 2 to the pistol before the shot.
        Phone.press(Phone.STAR, Phone.FIRE);
        Phone.until("the shot breaks the barrier", 3000, () -> Phone.actors(1046).isEmpty());
        Phone.place(51, 12);
        Phone.settle();
        Phone.press(Phone.STAR, Phone.FIRE);
        // STAR goes back to weapon 2, and one shot takes 11 rounds down to 10.
        assertEquals("2, 3, 10, 0", weapons());
        Object green = actor(1047, 888);
        // The green barrel at x 888 leaving state 0 shows that the blast of the barrel hit by the
        // shot has reached it.
        Phone.until("the first barrel sets off the second", 2000, () -> Phone.of(green, "state") > 0);
        Phone.until("both explode", 3000, () -> Phone.actors(1047).isEmpty());
    }

    @Test
    public void d_theRifleEnemyPatrolsSpotsAndShootsFlinchesDiesAndDropsAHealthCrate() {
        // Index 1 of the list of type 19211 is the rifle enemy; its y of 207 px puts it on the
        // floor.
        Object enemy = Phone.actors(19211).get(1);
        assertEquals("the rifle enemy on the floor", 207, Phone.of(enemy, "y") >> 8);
        int x = Phone.of(enemy, "x");
        Phone.until("it patrols", 6000, () -> Phone.of(enemy, "x") != x);
        // Its patrol keeps it within 960 to 1000 px.
        assertTrue(Phone.of(enemy, "x") >> 8 >= 960 && Phone.of(enemy, "x") >> 8 <= 1000);

        Phone.place(56, 12);
        Phone.until("it spots the player and shoots", 8000, () -> Phone.of(player(), "hp") < 100);
        assertEquals(7, Phone.of(enemy, "state"));
        // One bullet takes 10 of the player's 100 hp; enemy state 7 is asserted at that moment.
        assertEquals("one bullet", 90, Phone.of(player(), "hp"));
        Phone.waitPlayer(1, 3000);
        Phone.press(Phone.STAR);
        assertEquals("the pistol", 1, Phone.vars(player())[5]);
        Phone.until("it aims", 5000, () -> Phone.of(enemy, "animIndex") == 53);
        // Fire is held from the aim until the hit, so the shot goes off while the enemy aims
        // (animation 53).
        Phone.key("keyPressed", Phone.FIRE);
        Phone.until("a pistol shot hits", 2000, () -> Phone.of(enemy, "hp") < 10);
        Phone.key("keyReleased", Phone.FIRE);
        assertEquals("it flinches", 5, Phone.of(enemy, "animIndex"));
        // One pistol shot takes the enemy from 10 down to 5 hp, and the hit plays animation 5.
        assertEquals(5, Phone.of(enemy, "hp"));
        int kills = Phone.i("hitCount");
        Phone.until("a second shot", 3000, () -> {
            // Fire is pressed again on each poll until a shot lands.
            Phone.press(Phone.FIRE);
            return Phone.of(enemy, "hp") <= 0;
        });
        Phone.until("it is counted and drops its item", 3000, () -> Phone.i("hitCount") == kills + 1);
        // The dropped crate lies at the enemy's pixel column; subState 4 marks it as health, and
        // taking it brings the player back to 100 hp.
        Object crate = actor(1040, Phone.of(enemy, "x") >> 8);
        assertEquals("a health crate", 4, Phone.of(crate, "subState"));
        Phone.place(Phone.of(crate, "x") >> 12, 12);
        Phone.press(Phone.FIRE);
        Phone.until("health refilled", 3000, () -> Phone.of(player(), "hp") == 100);
    }

    @Test
    public void e_aGrenadeIntoTwoEnemiesAtOnceGoesOffOnce() {
        Phone.place(51, 12);
        Phone.settle();
        int[] vars = Phone.vars(player());
        // Sets bit 4 in the owned mask, gives one grenade and selects slot 4, so the next fire
        // throws it without a crate.
        vars[6] |= 4;
        vars[14] = 1;
        vars[5] = 4;
        int kills = Phone.i("hitCount");
        int credits = Phone.i("itemsCollected");
        // Two unarmed enemies in one place 5 columns ahead, facing away, where the grenade comes down.
        for (int n = 0; n < 2; n++) {
            Phone.call("spawnActor", 19211, 1, 896, 207, new int[] {890, 900, -1, -1, 0, 1, 0, 0});
        }
        Phone.press(Phone.FIRE);
        Phone.until("the blast takes both down", 3000, () -> Phone.i("hitCount") == kills + 2);
        // The wait lets a second blast or credit happen if it would, before the credit count is
        // checked.
        Phone.sleep(500);
        assertEquals("one blast, credited once", credits + 1, Phone.i("itemsCollected"));
    }
}
