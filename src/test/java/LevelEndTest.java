/*
 * Drives one booted game through the end of stages, and each test goes on from the screen the
 * previous one left. The name-ascending order fixed on the class is what makes each step start in
 * the right place. Tests read and set the game's static fields by name through Phone, then wait on
 * its state and menu numbers. A failed wait ends the test with an AssertionError. Progress built
 * here carries from test to test: unlocked stages, best scores and the saved settings record. So
 * the final records check depends on the score the first test stored in row 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Finishing stages: the exit zone, unlock screens, results and scores, the next stage, Continue,
 * level select, the last stage, and leaving play from the pause menu; one game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    @BeforeClass
    public static void start() {
        // Boots past the sound prompt once for the whole class; every test below goes on in that
        // same running game.
        Phone.bootToMainMenu();
    }

    /**
     * The right soft key opens the pause menu from play, and the wait holds until menu 3 is up;
     * tests d and z choose their pause items from there.
     */
    static void pause() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(3, 2000);
    }

    @Test
    public void a_theExitZoneEndsStageZeroThenTheUnlockScreensAndResultsFollow() {
        // With only stage 0 unlocked, label 2 of the main menu leads into stage 0's briefing,
        // which play() skips along with any opening cutscene.
        Phone.choose(2);
        Phone.play();
        // Column 74 is where MoveTest's tunnel ends; one press right from here enters the exit
        // zone, as the wait for state 36 checks.
        Phone.place(74, 12);
        Phone.press(Phone.RIGHT);
        Phone.waitState(36, 3000);
        // cutsceneId -1 shows that no cutscene was started when stage 0 ended.
        assertEquals(-1, Phone.i("cutsceneId"));
        assertEquals("completion banner", 0x000077, Phone.pixel(2, 75));
        // By the unlock screen, state 31, unlockedCount has gone from 1 to 2, which opens stage 1.
        Phone.waitState(31, 5000);
        assertEquals("stage 1 unlocked", 2, Phone.i("unlockedCount"));
        // Each FIRE steps one screen on: 31 to 30, 30 to 32, then 32 to the results in state 19.
        Phone.press(Phone.FIRE);
        Phone.waitState(30, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitState(32, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitState(19, 2000);
        assertTrue(Phone.i("levelScore") > 0);
        // The first finish of stage 0 stores its score as that stage's best in row 0; test f adds
        // this row into the records total.
        assertEquals(Phone.i("levelScore"), Phone.ints("bestScores")[0]);
    }

    @Test
    public void b_theResultsLeadToTheNextStage() {
        // FIRE on the results leads straight to the next stage's briefing, state 29, so levelStage
        // must have moved from 0 to 1.
        Phone.press(Phone.FIRE);
        Phone.waitState(29, 10000);
        assertEquals(1, Phone.i("levelStage"));
        // A map 56 wide shows that stage 1's map, not stage 0's, was loaded.
        assertEquals("stage 1's map", 56, Phone.i("mapWidth"));
    }

    @Test
    public void c_continueStartsTheStageSavedInTheSettingsRecord() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(0, 5000);
        // Both fields are changed in memory only, and syncSettings(false) must restore the saved
        // count of 2 from the record store.
        Phone.set("levelStage", Integer.valueOf(0));
        Phone.set("unlockedCount", Integer.valueOf(1));
        Phone.call("syncSettings", Boolean.FALSE);
        assertEquals("the unlock count was saved", 2, Phone.i("unlockedCount"));
        // Continue must start the stage the record holds, stage 1, even though levelStage was set
        // to 0 above.
        Phone.choose(1);
        Phone.waitState(29, 10000);
        assertEquals(1, Phone.i("levelStage"));
        assertEquals(56, Phone.i("mapWidth"));
    }

    @Test
    public void d_quitFromThePauseMenuAsksThenReturnsToTheMainMenu() {
        // Test c left the game on stage 1's briefing; play() skips it so that the pause menu can
        // be opened from play.
        Phone.play();
        pause();
        // Label 39 opens confirmation menu 139 with label 45 preselected, so a bare FIRE answers
        // no and returns to the pause menu.
        Phone.choose(39);
        Phone.waitMenu(139, 2000);
        assertEquals("No is preselected", 45, Phone.item());
        Phone.press(Phone.FIRE);
        Phone.waitMenu(3, 2000);
        Phone.choose(39);
        Phone.waitMenu(139, 2000);
        // UP moves the cursor to the other answer before FIRE, which quits to the main menu in
        // state 6.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitMenu(0, 5000);
        assertEquals(6, Phone.i("state"));
    }

    @Test
    public void e_afterTheCheatSelectLevelStartsTheChosenStage() {
        // The cheat unlocks every stage, so level select, state 12, offers label 18 for stage 5.
        Phone.cheat();
        Phone.choose(2);
        Phone.waitState(12, 2000);
        Phone.choose(18);
        Phone.play();
        assertEquals(5, Phone.i("levelStage"));
        assertEquals("stage 5's map", 36, Phone.i("mapWidth"));
    }

    @Test
    public void f_theLastStageScoresByItsCountsThenTheFinalMessageAndRecordsShowTheBest() {
        // STAR during play skips to the stage-end fade, state 36, which leaves time to set the
        // counters below before the results appear.
        Phone.press(Phone.STAR);
        Phone.waitState(36, 3000);
        // finishLevel runs when the fade ends: 4 + 6 enemies, 8 killed, 2 hits of 4 attacks,
        // 3 melee, 1 death, on hard: (6000 + 8000 + 10000 + 900 - 2000) * 3 / 2.
        Phone.set("totalShotsA", Integer.valueOf(4));
        Phone.set("totalShotsB", Integer.valueOf(6));
        Phone.set("hitCount", Integer.valueOf(8));
        Phone.set("itemsCollected", Integer.valueOf(2));
        Phone.set("itemCount", Integer.valueOf(4));
        Phone.set("comboCount", Integer.valueOf(3));
        Phone.set("deathCount", Integer.valueOf(1));
        Phone.set("difficulty", Integer.valueOf(1));
        Phone.waitState(19, 5000);
        // 6000 + 8000 + 10000 + 900 - 2000 is 22900, and 22900 * 3 / 2 is 34350.
        assertEquals(34350, Phone.i("levelScore"));
        // A first finish of stage 5 stores its score in row 5.
        assertEquals(34350, Phone.ints("bestScores")[5]);
        // The target is 37500 * 2 = 75000, and 34350 is about 46 % of it, inside the band that
        // rank 2 stands for.
        assertEquals("45-75 % of the target (6000 + 30000 + 1500) * 2", 2, ((byte[]) Phone.get("bestRanks"))[5]);
        Phone.press(Phone.FIRE);
        // After the last stage, FIRE on the results leads to the final message, state 21, not to a
        // briefing; the next FIRE returns to the main menu with levelStage back at 0.
        Phone.waitState(21, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(0, 5000);
        assertEquals(6, Phone.i("state"));
        assertEquals(0, Phone.i("levelStage"));

        // Labels 4 then 6 open the records screen, state 7, by the same path MenuTest uses.
        Phone.choose(4);
        Phone.waitMenu(1, 2000);
        Phone.choose(6);
        Phone.waitState(7, 2000);
        int[] best = Phone.ints("bestScores");
        // Row 6 holds the sum of the stage rows; only stages 0 and 5 were finished in this game,
        // so it equals stage 0's best plus 34350.
        assertEquals("the total of the rows", best[0] + 34350, best[6]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(1, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(0, 2000);
    }

    @Test
    public void z_exitFromThePauseMenuAsksThenCloses() {
        // Named with z so it sorts last, because it closes the game; label 12 of level select
        // opens a stage to pause in.
        Phone.choose(2);
        Phone.waitState(12, 2000);
        Phone.choose(12);
        Phone.play();
        pause();
        // Exit, label 10, has its own prompt in menu 132 with label 42 preselected; UP then FIRE
        // confirms, and the canvas reaches state 0.
        Phone.choose(10);
        Phone.waitMenu(132, 2000);
        assertEquals("No is preselected", 42, Phone.item());
        Phone.press(Phone.FIRE);
        Phone.waitMenu(3, 2000);
        Phone.choose(10);
        Phone.waitMenu(132, 2000);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitState(0, 2000);
    }
}
