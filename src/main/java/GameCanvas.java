/*
 * Runs a whole MIDP game on one Canvas. run, as the Runnable body, boots the game and then
 * repaints about every 83 ms at gameSpeed 1. paint turns raw key events into edge-detected bits
 * and dispatches on the static state number to one screen routine, which draws and may change the
 * state, menu or frame. Menus share one table-driven engine with a push/pop stack of state, menu
 * and cursor, and their choices run through menuAction. Play loads resource packs one step per
 * frame, files actors into buckets by spawn region, scrolls a tile ring buffer kept in the back
 * buffer, and runs cutscene scripts from a byte stream; settings and best scores persist in a
 * record store, and indexed images are built as in-memory PNG files.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so the static screen routines and the public entry points addObject,
 * removeObject, spawnActor and handleCommand share it without an instance.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable, CommandListener
{
  /**
   * Seeded from the clock so each run gets a different sequence; nextRandom advances it.
   */
  public static int randomSeed = (int)System.currentTimeMillis();
  public static String appVersion = "";
  public static String versionKey = "MIDlet-Version";
  public static int cameraY;
  /**
   * Screen number that paint dispatches on. The run loop ends, saves the settings and destroys the
   * MIDlet once it becomes 0, which menu item 41 does.
   */
  public static int state;
  public static int nextState;
  public static int prevState;
  /**
   * Per-screen frame counter. Most screens are entered with it at 0, increment it first thing, and
   * do their one-time drawing into the back buffer when it reads 1.
   */
  public static int frame = 0;
  /**
   * Set by hideNotify and cleared by showNotify; while set, paint returns right after computing
   * key edges and the run loop skips frames.
   */
  public static boolean paused = false;
  public static Image titleImage;
  public static Sprite logoSprite;
  public static Sprite fontSprite;
  public static Sprite menuFont;
  public static Sprite tileSprite;
  public static Sprite[] sprites;
  public static Sprite overlaySprite;
  /**
   * Used as a position holder: x and y are the negated world position of the view's top-left
   * corner in 1/256 units, so moving the view right makes camera.x more negative.
   */
  public static Actor camera;
  public static Actor player;
  /**
   * When set, updateCameraTarget keeps this actor in the view instead of following the player, but
   * only while timer is negative.
   */
  public static Actor focusActor;
  /**
   * Frames left during which updateCamera fills the view white and skips drawing actors.
   */
  public static int flashFrames;
  /**
   * Key bits as mapKey produces them: star, hash, 1, 3, 7, 9, hash. handleMenuInput advances
   * cheatProgress on each matching press and resets it on any other press.
   */
  private static int[] cheatSequence = {262144, 524288, 2, 8, 128, 512, 524288};
  private static int cheatProgress = 0;
  private static boolean cheatsEnabled = false;
  /**
   * 0 during normal play; updateGame sets it to 1 once the player is in state 2 and that animation
   * has finished, which opens menu 10.
   */
  public static int phase = 0;
  /**
   * Frame period multiplier: the run loop waits gameSpeed * 1000 / 12 ms per frame, 83 ms at 1.
   */
  public static int gameSpeed = 1;
  public static boolean subtitlesOn = true;
  public static boolean toggleOption = true;
  /**
   * Redraw request bits read by the screens: -1 asks for a full redraw, 4 for the menu list and
   * the panel behind it, 1 and 2 for the top and bottom cutscene bars, 8 for the intro overlay
   * frames.
   */
  public static int actionFlags = -1;
  /**
   * Each row is one menu: entry 0 is the title text id, entries 1 to length-3 are the items, and
   * the last two are the right and left softkey items, where 57 means none. setMenu ORs the
   * disable (0x10000) and hide (0x20000) bits into these shared rows, so the bits persist until
   * cleared. Menu ids with bit 0x80 use row id & ~0x80 and also show the title.
   */
  public static int[][] menuTables = {{57, 1, 2, 4, 10, 57, 50}, {4, 5, 7, 6, 9, 49, 50}, {5, 19, 21, 25, 49, 50},
    {57, 37, 5, 7, 38, 39, 10, 49, 50}, {40, 41, 42, 49, 50}, {46, 47, 48, 57, 50},
    {57, 37, 5, 7, 39, 10, 49, 50}, {57, 30, 31, 57, 50}, {32, 33, 34, 35, 49, 50},
    {57, 11, 12, 13, 16, 17, 18, 57, 50}, {57, 55, 0, 57, 50}, {43, 44, 45, 49, 50}, {43, 44, 45, 49, 50}};
  /**
   * Filled by loadResource with the entry count, offsets and byte arrays of the last pack opened;
   * freeResources drops them.
   */
  public static int resourceCount;
  public static int[] resourceOffsets;
  public static byte[][] resources;
  public static InputStream resourceStream;
  /**
   * Sound setting; playSound does nothing while it is false. Saved as byte 0 of the record.
   */
  public static boolean soundEnabled = false;
  /**
   * Game tick counter, increased per update outside slow motion and saved with a checkpoint;
   * drawMenuItems also uses it for the highlight blink.
   */
  public static int frameTicks;
  /**
   * Start time for waitUntil; the boot sequence sets it before each load so the load time counts
   * toward the minimum display time.
   */
  public static long lastTick;
  public static Graphics screenGraphics;
  /**
   * Loading progress for the bars; at -1 advanceLoading does nothing, and drawLoadScreen sets it
   * to its current step.
   */
  public static int loadingStep = -1;
  /**
   * Three parallel stacks of 11 entries filled by pushState and emptied by popState; stackTop is
   * -1 when they are empty.
   */
  public static int[] stateStack = new int[11];
  public static int[] menuStack = new int[11];
  public static int[] cursorStack = new int[11];
  public static int stackTop = -1;
  public static int menuId;
  public static int trackIndex;
  /**
   * Refers to a row of menuTables, not a copy, so bits set through it change the shared table.
   */
  public static int[] menuItems;
  /**
   * menuItemCount counts visible items and enabledCount the visible and enabled ones; setMenu
   * recomputes both.
   */
  public static int menuItemCount;
  public static int enabledCount;
  /**
   * Counts intro frames; paint sets it to -6 on any other screen, which is how drawIntroScreen
   * notices that it was just entered.
   */
  public static int transitionFrames;
  public static int[] introSlots;
  /**
   * Inclusive first and last page and the current page of the paged screens in states 8, 9 and 10.
   */
  public static int menuFirst = 0;
  public static int menuLast = 1;
  public static int menuIndex;
  /**
   * Set on the title-menu screen's full redraw; cutscene actors are drawn there only after it is
   * set.
   */
  private static boolean redrawPending;
  /**
   * Number of stages unlocked, 1 to 6; it limits the level list and the continue item and is saved
   * at byte 7.
   */
  public static int unlockedCount;
  /**
   * While below 6, the difficulty stays at 0 and its menu entry is disabled; moving on from stage
   * 0 raises it to 6.
   */
  public static int difficultyUnlock;
  public static int difficulty;
  public static int levelStage;
  public static int levelType;
  public static int hitCount;
  public static int totalShotsA;
  public static int totalShotsB;
  public static int itemCount;
  public static int itemsCollected;
  public static int comboCount;
  public static int deathCount;
  /**
   * Best score per stage 0 to 5; drawStats stores the total of the unlocked stages in entry 6,
   * which is not saved.
   */
  public static int[] bestScores = new int[7];
  /**
   * Rank 0 to 4 earned with the best score, set by finishLevel and shown as text 76 + rank.
   */
  public static byte[] bestRanks = new byte[7];
  public static short[][] thresholdTable = {
    {110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 10000, 15000},
    {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 10000, 15000},
    {1010, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 10000, 15000},
    {1510, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 10000, 15000},
    {1810, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 10000, 15000}};
  /**
   * Per-stage type, 0 or 1: it picks the tile type table in levelPacks, the tileset file /t plus
   * the type, and the level music.
   */
  public static int[] levelTypes = {
    1, 1, 1, 
    0, 0, 0};
  /**
   * Per sprite slot, bit (1 << levelType) decides whether drawLoadScreen builds that slot; 3
   * builds it for both types. Only indexes 2 to 9 are read.
   */
  public static int[] levelFlags = {
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
  /**
   * Set on entering play; updateGame then blacks out the whole screen once and marks the HUD
   * dirty.
   */
  public static boolean screenClearPending = false;
  /**
   * Current and last page of the story text in text pack 3; page 0's first character holds the
   * last page number.
   */
  public static int textPage;
  public static int lastTextPage;
  /**
   * How many characters of typedText are shown so far.
   */
  public static int revealedChars;
  public static String typedText;
  public static boolean hasHint;
  private static String messageText;
  private static long messageStartTime;
  /**
   * HUD dirty bits for drawHud: -1 redraws everything, and drawHud clears them after drawing.
   */
  public static int dirtyFlags;
  /**
   * A change of hudState forces a full HUD redraw; it falls back to -1 when hudStateTimer runs
   * out.
   */
  public static int hudState;
  public static int lastHudState;
  public static int hudStateTimer;
  /**
   * Number of 20-pixel steps by which the top and bottom panels have slid in; updateViewport
   * shrinks the view by that much at both edges.
   */
  public static int panelSlide;
  /**
   * Panel slide state for drawHud: 1 sliding in, 2 shown, 3 sliding out, 0 hidden.
   */
  public static int unlockedCountSeen;
  /**
   * -1 for no hint banner; 0 or more shows that text from pack 3, other negative values show pack
   * 2 text at the negated index.
   */
  public static int hintIndex;
  /**
   * Counts down once per HUD frame; while it is 0 or more the camera ignores focusActor.
   * updatePlayer sets it when control comes back.
   */
  public static int timer;
  /**
   * Actor arrays with counts for the pooled and separately tracked groups; the bucketed actors
   * live in actorBuckets instead.
   */
  public static Actor[] staticObjects;
  public static int staticCount;
  public static Actor[] dynamicObjects;
  public static int dynamicCount;
  public static Actor[] pickupObjects;
  public static int pickupCount;
  public static Actor[] bulletObjects;
  public static int bulletCount;
  public static Actor[] effectObjects;
  public static int effectCount;
  public static Actor[] particleObjects;
  public static int particleCount;
  public static Actor[] shotObjects;
  public static int shotCount;
  /**
   * Five reusable enemies of type 19211, handed out by spawnActor.
   */
  public static Actor[] enemyPool;
  /**
   * Set by removeObject so updateObjects compacts the buckets after its update pass.
   */
  public static boolean objectsChanged;
  /**
   * Tile type for each tile image index of the current level type, read by tileAt.
   */
  public static byte[] tileTypes;
  public static byte[][] levelPacks;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * mapWidth * mapHeight, the byte count of mapCells.
   */
  public static int mapCellCount;
  /**
   * Maps a map cell value to a tile image index; tileAt treats a negative index as tile type 0.
   */
  public static short[] tileIndices;
  /**
   * One byte per cell, row by row, indexing tileIndices; 255 marks an empty cell.
   */
  public static byte[] mapCells;
  /**
   * Stage whose map and scripts are loaded, -1 when none.
   */
  public static int loadedLevel;
  /**
   * Per-actor records from Actor.saveState taken at the last checkpoint; element 0 of each is
   * matched against objectId.
   */
  public static int[][] savedObjects;
  public static int savedObjectCount;
  /**
   * Stage the checkpoint belongs to; saved actor states are restored only while it equals
   * levelStage.
   */
  public static int savedLevel;
  public static int savedTicks;
  /**
   * Respawn point in 1/256 units; -1 means the next spawn takes the position from the level's
   * player record.
   */
  public static int respawnX;
  public static int respawnY;
  public static boolean respawnFacing;
  /**
   * Command replayed with argument 1 after a respawn, 0 for none.
   */
  public static int respawnCommand;
  /**
   * Slot 0 flags that a checkpoint exists; other slots keep four player variables, its health and
   * two counters as setCheckpoint copies them.
   */
  public static int[] checkpointData;
  /**
   * True only while spawnLevelObjects reads the level data; addObject then numbers actors and
   * skips removed ones.
   */
  public static boolean loadingObjects;
  /**
   * Running id handed out in level-data order, so an object gets the same id each time its stage
   * is reloaded.
   */
  public static int objectIdCounter;
  /**
   * savedIds collects the ids of removed level objects; restoreIds is the copy frozen at the last
   * checkpoint, whose objects are not recreated.
   */
  public static int removedIdCount;
  public static int[] savedIds;
  public static int restoreCount;
  public static int[] restoreIds;
  /**
   * 1 once the level data contained the player record.
   */
  public static int playerSpawned;
  /**
   * Raw object records of the loaded stage, read by spawnLevelObjects.
   */
  public static byte[] levelObjectData;
  /**
   * Cutscene scripts of the loaded stage, read by startAnimation and updateAnimation.
   */
  public static byte[] cutsceneData;
  public static boolean inCutscene;
  /**
   * Cutscene bar counter: startAnimation sets 19 and drawCutsceneBars lowers it by 2 a frame. At 9
   * or more the bars are closing and the script waits; at 0 they rest at cutscene height.
   */
  public static int visibleCount;
  public static int cutsceneId;
  public static int scriptStart;
  public static int scriptEnd;
  /**
   * Script read position, between scriptStart and the exclusive scriptEnd in cutsceneData.
   */
  public static int scriptPos;
  public static int scriptSteps;
  /**
   * Frames left before the script runs on.
   */
  public static int scriptWait;
  /**
   * Cutscene view position in camera units, moved toward camTargetX and camTargetY over
   * camPanSteps frames.
   */
  public static int cutsceneCamX;
  public static int cutsceneCamY;
  public static int camTargetX;
  public static int camTargetY;
  public static int camPanSteps;
  /**
   * Script actors, 16 slots, drawn from slot 15 down to 0.
   */
  public static Actor[] cutsceneActors;
  /**
   * 32 script variables set by opcode 46 and read by opcode 27.
   */
  public static int[] scriptVars;
  /**
   * Frames until the cutscene message clears, and the pack 3 index of the message shown, -1 for
   * none.
   */
  public static int messageTimer;
  public static int messageIndex;
  /**
   * While set, updateCameraTarget slides the target toward the lock position instead of following
   * the player.
   */
  public static boolean cameraLocked;
  public static int cameraLockX;
  public static int cameraLockY;
  /**
   * Frames each look-ahead direction has been held, which ramps the camera offset over 6 frames.
   */
  public static int dragLeftCount;
  public static int dragRightCount;
  public static int dragUpCount;
  /**
   * 143 by 160 off-screen image with two uses: menu screens draw their 128 by 160 layout into it,
   * and during play its top 143 by 121 area holds the ring buffer of 13 by 11 tiles, 11 pixels
   * each.
   */
  public static Image backBuffer;
  public static Graphics backGraphics;
  /**
   * Tile row and column last drawn into the ring; -1 forces scrollToTile to redraw all of it.
   */
  public static int lastTileY;
  public static int lastTileX;
  /**
   * Pixel scroll position of the ring; -1 makes the next camera update count as a move.
   */
  public static int scrollY;
  public static int scrollX;
  /**
   * Play area on screen, recomputed by updateViewport and used to clip the backdrop and the
   * actors.
   */
  private static int viewX;
  private static int viewY;
  private static int viewWidth;
  private static int viewHeight;
  /**
   * Position the camera eases toward, in the same negated units as camera.
   */
  public static int cameraTargetX;
  public static int cameraTargetY;
  /**
   * Set when the camera reaches a new whole pixel; only then are the visible buckets and actor
   * visibility recomputed.
   */
  public static boolean cameraMoved;
  /**
   * keysHeld is written by the key callbacks; keysDown is its value at the last paint, and
   * keysPressed holds the bits that appeared since, computed at the start of paint.
   */
  public static int keysDown;
  public static int keysPressed;
  public static int keysHeld;
  /**
   * Bits released before paint saw them, so a quick tap still counts for one frame before keysHeld
   * is cleared.
   */
  public static int keysReleasedMask;
  /**
   * Run loop frames during which key events are ignored; clearInput sets it.
   */
  public static int inputDelay;
  /**
   * Five text packs of zero-terminated strings, each with offsets to the end of every string.
   */
  public static byte[][] textPacks;
  public static short[][] textOffsets;
  public static long lastFrameTime;
  public static boolean softkeysPending;
  public static int levelScore;
  /**
   * Set while level objects spawn and after a restart so a resume in that window does not open the
   * pause menu; the run loop clears it each frame.
   */
  public static boolean suppressEvents;
  /**
   * 17 clip slots loaded from /s; playSound plays one at a time.
   */
  public static AudioClip[] sounds;
  public static boolean musicPlaying;
  public static Command leftCommand;
  public static Command rightCommand;
  public static boolean commandsAdded;
  /**
   * Actors of type 1124, up to 20, each giving the bounds of the bucket with the same index.
   */
  public static Actor[] spawnList;
  public static int spawnCount;
  /**
   * 20 buckets of up to 20 actors, with bucketCounts holding the fill level of each.
   */
  public static Actor[][] actorBuckets;
  public static byte[] bucketCounts;
  /**
   * Indices of buckets whose spawn region overlaps the view, recomputed by updateVisibleBuckets;
   * most per-frame loops walk only these.
   */
  public static byte[] activeBuckets;
  public static int activeBucketCount;
  public static boolean forceVisibleUpdate;
  /**
   * Bytes from which the PNG signature, chunk names, five header fields and the closing chunk are
   * copied.
   */
  public static byte[] pngTemplate;
  /**
   * 17408-byte work area in which createImage assembles one PNG.
   */
  public static byte[] pngBuffer;
  public static int zlibLength;
  /**
   * Write position in pngBuffer; after a build it marks the end of that PNG, which the reuse path
   * of createImage relies on.
   */
  public static int pngPos;
  /**
   * Start of the current chunk's type field, where its CRC begins.
   */
  public static int crcStart;
  public static int[] crcTable;
  /**
   * Palette chunks copied to offset 33 of pngBuffer, each paletteLength bytes long.
   */
  public static byte[][] paletteChunks;
  public static byte[] paletteBuffer;
  public static boolean hasTransparency;
  public static int paletteLength;
  /**
   * Running estimate of image memory, counted as 2 bytes per pixel built.
   */
  public static int imageMemory;

  /**
   * Start-up values: one stage unlocked, difficulty locked, stage 0, no checkpoint, no hint and
   * everything dirty.
   */
  static
  {
    unlockedCount = 1;
    difficultyUnlock = 1;
    levelStage = 0;
    levelType = levelTypes[levelStage];
    textPage = 0;
    lastTextPage = 0;
    revealedChars = 0;
    typedText = null;
    dirtyFlags = -1;
    hudState = -1;
    lastHudState = -1;
    hudStateTimer = 0;
    panelSlide = 0;
    unlockedCountSeen = 0;
    hintIndex = -1;
    levelPacks = new byte[2][];
    loadedLevel = -1;
    savedLevel = -1;
    respawnX = -1;
    respawnY = -1;
    respawnFacing = false;
    respawnCommand = 0;
    checkpointData = new int[12];
    savedIds = new int[80];
    restoreIds = new int[80];
    playerSpawned = 0;
    levelObjectData = null;
    dragLeftCount = 0;
    dragRightCount = 0;
    dragUpCount = 0;
    cameraMoved = true;
    textPacks = new byte[5][];
    textOffsets = new short[5][];
    musicPlaying = false;
    int[] stageTable = {0, 1, 0, 0, 1, 1, 3, 3, 3, 2, 4, 3, 4, 4, 2, 2, 2, 0};
    commandsAdded = false;
    spawnList = new Actor[20];
    spawnCount = 0;
    actorBuckets = new Actor[20][20];
    bucketCounts = new byte[20];
    activeBuckets = new byte[20];
    activeBucketCount = 0;
    forceVisibleUpdate = false;
    pngBuffer = new byte[17408];
    pngPos = 0;
    crcTable = new int[256];
    imageMemory = 0;
  }

  /**
   * Replays the resume handling when the canvas is still marked paused, for callers that resume
   * outside the normal show event.
   */
  public final void resume()
  {
    if (paused) {
      showNotify();
    }
  }
  
  /**
   * Stops every clip and takes the canvas off the display.
   */
  public static void releaseDisplay()
  {
    stopAllSounds();
    Display.getDisplay(GloftMI3.instance).setCurrent(null);
  }
  
  /**
   * Only sets the flag; paint and the run loop test it, so nothing advances until showNotify
   * clears it.
   */
  public final void hideNotify()
  {
    paused = true;
  }
  
  /**
   * Resets what must be rebuilt after the canvas was hidden: input, redraw flags and, mid-play,
   * the pause menu. The run loop also calls it after a long stall.
   */
  public final void showNotify()
  {
    paused = false;
    // The back buffer is checked first because later drawing assumes 143 by 160.
    ensureBuffer();
    // -1 in both flag words asks for a full redraw of the screen and the HUD.
    actionFlags = -1;
    dirtyFlags = -1;
    // Two frames of ignored keys drop the key that brought the canvas back.
    clearInput(1);
    // While objects spawn or right after a restart the pause menu must not open.
    if (suppressEvents) {
      return;
    }
    switch (state)
    {
    case 6: 
    case 17: 
      int 
        menuKey;
      // ORing 0x80 turns menu ids 4 and 132 into 132 and ids 11 and 139 into 139. Those rows hold
      // item 42 or 45 at entry 2, which only pop the menu, so resuming leaves the cursor on the
      // way back.
      if (((menuKey = menuId | 0x80) == 132) || 
        (menuKey == 139)) {
        trackIndex = 2;
      }
      break;
    // Resuming in normal play opens the pause menu (row 3) over the game, as the right softkey
    // does in updateGame; phase 1 has its own menu.
    case 16: 
      if (phase != 0) {
        break;
      }
      pushState();
      prevState = state;
      state = 17;
      setMenu(3, 1);
      break;
    }
    // Row 5, used by menu 133, holds item 48 at entry 2, so the sound prompt comes back with its
    // second choice selected.
    if (menuId == 133) {
      trackIndex = 2;
    }
  }
  
  /**
   * Busy-waits until timeout ms have passed since lastTick. While paused lastTick keeps moving, so
   * paused time does not count; a negative elapsed value, as after a clock change, ends the wait.
   */
  private static void waitUntil(long timeout)
  {
    long elapsed;
    do
    {
      if (paused) {
        lastTick = System.currentTimeMillis();
      }
      elapsed = System.currentTimeMillis() - lastTick;
      Thread.yield();
    } while ((elapsed >= 0L) && (elapsed < timeout));
  }
  
  /**
   * Game thread: boots, then runs one frame per loop pass through a synchronous repaint until
   * state becomes 0, and finally saves the settings and destroys the MIDlet.
   */
  public final void run()
  {
    bootSequence();
    long now = 0L;
    frameTicks = 0;
    while (state != 0)
    {
      try
      {
        // A short sleep each pass gives other threads time even when a frame overruns.
        Thread.sleep(10L);
      }
      catch (InterruptedException ignored) {}
      // While paused only the sleep runs; paint would return early anyway.
      if (paused) {
        continue;
      }
      // inputDelay counts passes of this loop, so clearInput(2) ignores keys for about two frames.
      if (inputDelay > 0) {
        inputDelay--;
      }
      // A gap above 2300 ms between frame starts is handled like a resume, which pauses play,
      // except in the loading and message states 4, 15, 19, 21 and 33.
      lastFrameTime = now;
      if ((now = System.currentTimeMillis()) - lastFrameTime > 2300L) {
        switch (state)
        {
        case 4: 
        case 15: 
        case 19: 
        case 21: 
        case 33: 
          break;
        default: 
          showNotify();
        }
      }
      // Cleared here so the suppression set during a respawn lasts until the next frame.
      suppressEvents = false;
      if (softkeysPending)
      {
        softkeysPending = false;
        addSoftkeys();
      }
      // Draws and updates the frame now rather than queueing it, so the pacing below measures the
      // whole frame.
      repaintNow();
      // Waits until gameSpeed * 1000 / 12 ms have passed since this frame started, 83 ms at speed
      // 1, about 12 frames a second; a negative elapsed value ends the wait.
      long elapsed;
      do
      {
        elapsed = System.currentTimeMillis() - now;
        try
        {
          Thread.sleep(1L);
        }
        catch (InterruptedException ignored) {}
      } while ((elapsed >= 0L) && (elapsed < gameSpeed * 1000 / 12));
    }
    // Reached only once state is 0; the settings record is written before the MIDlet is destroyed.
    syncSettings(true);
    GloftMI3.instance.destroyApp(true);
  }
  
  /**
   * serviceRepaints blocks until paint has run, so the game logic inside paint runs in step with
   * the game thread.
   */
  private void repaintNow()
  {
    repaint();
    serviceRepaints();
  }
  
  /**
   * Runs one frame: derives key edges, lets the state's routine draw and update, then tidies key
   * state for the next frame. Game logic lives here, which is why the run loop forces synchronous
   * repaints.
   */
  public final void paint(Graphics graphics)
  {
    // Bits held now but not at the last paint become presses, so each key counts once: holding bit
    // 0x20 over three frames gives keysPressed 0x20, then 0, then 0.
    keysPressed = (keysDown ^ 0xFFFFFFFF) & keysHeld;
    keysDown = keysHeld;
    if (paused) {
      return;
    }
    screenGraphics = graphics;
    // The layout is fixed to a 128 by 160 screen.
    screenGraphics.setClip(0, 0, 128, 160);
    // Any screen but the intro puts the intro counter below -5, so drawIntroScreen redraws its
    // background the next time it is entered.
    if (state != 6) {
      transitionFrames = -6;
    }
    switch (state)
    {
    case 1: 
      drawBrandScreen();
      break;
    case 2: 
      drawTitleScreen();
      break;
    case 4: 
      drawSplashLoader();
      break;
    case 6: 
      drawIntroScreen();
      break;
    case 7: 
      drawStats();
      break;
    case 8: 
      drawTitleMenu();
      break;
    case 9: 
      drawOptionMenu();
      break;
    case 10: 
      drawOptionMenu();
      break;
    case 12: 
      drawLevelSelectLoop();
      break;
    case 15: 
      drawLoadScreen();
      break;
    case 16: 
      updateGame();
      break;
    case 17: 
      drawLevelIntro();
      break;
    case 29: 
      drawTextScreen();
      break;
    case 19: 
      drawResultScreen();
      break;
    case 20: 
      drawWaitScreen();
      break;
    case 21: 
      drawMessageScreen();
      break;
    case 30: 
    case 31: 
    case 32: 
      drawLevelSelect();
      break;
    case 33: 
      drawSelectScreen();
      break;
    // State 36 waits 20 frames after startTimedFade before scoring the level.
    case 36: 
      frame++;
      if (frame > 20) {
        finishLevel();
      }
      break;
    }
    // A key released before any paint saw it clears everything held after this frame, so the tap
    // produced exactly one press. Otherwise a softkey bit pressed this frame is dropped from
    // keysHeld so it acts once and does not stay held.
    if (keysReleasedMask != 0) {
      keysHeld = 0;
    } else {
      if ((keysPressed & 0x8000) != 0) {
        keysHeld &= 0xFFFF7FFF;
      }
      if ((keysPressed & 0x10000) != 0) {
        keysHeld &= 0xFFFEFFFF;
      }
    }
    keysReleasedMask = 0;
    screenGraphics = null;
  }
  
  /**
   * Advances the 32-bit linear congruential state and returns its top 16 bits, 0 to 65535; the low
   * bits of such a generator repeat quickly, so they are discarded.
   */
  public static int nextRandom()
  {
    randomSeed = randomSeed * 1664525 + 1013904223;
    return randomSeed >>> 16;
  }
  
  public static int abs(int value)
  {
    if (value > 0) {
      return value;
    }
    return -value;
  }
  
  /**
   * State 29: types the story pages of text pack 3 one word per two frames, then starts play. A
   * page is finished (length / 2) + 20 frames after it starts: a 40-character page types for 20
   * frames and then waits 20 more.
   */
  private static void drawTextScreen()
  {
    frame++;
    screenGraphics.setClip(0, 0, 128, 160);
    if (frame == 1)
    {
      // First frame: draw the panel and read the page count from page 0.
      beginDialog();
      textPage = 0;
      // Page 0 is a single digit giving the last page index; '3' means pages 1 to 3 follow.
      lastTextPage = getText(3, textPage).charAt(0) - '0';
      textPage++;
      typedText = getText(3, textPage);
      // An odd-length page starts with its first character already shown.
      revealedChars = typedText.length() % 2;
      drawCommandBar(screenGraphics, 54, 53);
    }
    else
    {
      // Later frames restore the panel from the back buffer and redraw the text over it.
      screenGraphics.drawImage(backBuffer, 0, 0, 20);
      drawDialogText();
    }
    // Select while typing shows the whole page at once; select on a finished page moves frame past
    // the wait so the check below turns the page in this same frame.
    if ((keysPressed & 0x4020) != 0)
    {
      if (frame < typedText.length() >> 1)
      {
        frame = (typedText.length() >> 1);
        revealedChars = typedText.length();
        return;
      }
      frame = ((typedText.length() >> 1) + 20 + 1);
    }
    else if ((keysPressed & 0x10000) != 0)
    {
      // The left softkey jumps to the last page, past its wait, so the check below starts play in
      // the same frame.
      frame = ((typedText.length() >> 1) + 20 + 1);
      textPage = lastTextPage;
    }
    else if ((keysPressed & 0x8000) != 0)
    {
      // The right softkey leaves: it pops back, also past the level list, frees the level sounds
      // and goes through the wait screen back to that state.
      popState();
      if (state == 12) {
        popState();
      }
      System.out.println(new StringBuffer().append("state = ").append(state).toString());
      clearSounds();
      updateMaxLevelFlags();
      clearInput(2);
      startLoading(getText(2, 104), 0L, state);
      actionFlags = -1;
      drawCommandBar(screenGraphics, 57, 57);
      return;
    }
    // Page finished: the next page starts at frame 2 so the first-frame setup is not repeated.
    if (frame > (typedText.length() >> 1) + 20)
    {
      if (textPage < lastTextPage)
      {
        textPage++;
        frame = 2;
        typedText = getText(3, textPage);
        revealedChars = typedText.length() % 2;
        return;
      }
      // On the last page a select, 5 or left softkey press starts play through applyStateFlags(4).
      if ((keysPressed & 0x14020) != 0)
      {
        typedText = null;
        applyStateFlags(4);
        return;
      }
    }
    else if (((frame & 0x1) == 0) && (revealedChars < typedText.length())) {
      // reveal the text one word at a time
      while ((revealedChars < typedText.length()) && ((typedText.charAt(revealedChars) == ' ') || (typedText.charAt(revealedChars) == '.') || 
        (typedText.charAt(revealedChars) == ','))) {
        revealedChars++;
      }
      // After the separators, one word is added: from 3 in "the big dog" the loops stop at 7,
      // showing "the big".
      while ((revealedChars < typedText.length()) && (typedText.charAt(revealedChars) != ' ') && (typedText.charAt(revealedChars) != '.') && 
        (typedText.charAt(revealedChars) != ',')) {
        revealedChars++;
      }
    }
  }
  
  /**
   * Dialog panel: while a level loads (state 15) it has no softkey labels, elsewhere labels 54 and
   * 53.
   */
  private static void beginDialog()
  {
    if (state == 15) {
      drawMenuFrame(36, -1, 57, 57);
    } else {
      drawMenuFrame(36, -1, 54, 53);
    }
  }
  
  /**
   * Draws the typed part of typedText wrapped in a 118-pixel column; on odd frames a trailing
   * underscore gives a blinking cursor.
   */
  private static void drawDialogText()
  {
    screenGraphics.setClip(0, 0, 128, 160);
    fontSprite.currentLayer = 2;
    if ((frame % 2) == 0) {
      fontSprite.drawWrappedText(screenGraphics, typedText.substring(0, revealedChars), 5, 40, 118, 20);
    } else {
      fontSprite.drawWrappedText(screenGraphics, new StringBuffer().append(typedText.substring(0, revealedChars)).append("_")
        .toString(), 5, 40, 118, 20);
    }
    // On the story screen the bottom prompt switches from text 119 to text 120 once the last page
    // has finished typing and waiting.
    if (state == 29)
    {
      fontSprite.currentLayer = 5;
      if ((frame > (typedText.length() >> 1) + 20) && (textPage >= lastTextPage)) {
        fontSprite.drawText(screenGraphics, getText(2, 120), 64, 147, 3);
      } else {
        fontSprite.drawText(screenGraphics, getText(2, 119), 64, 147, 3);
      }
    }
  }
  
  /**
   * Keeps the tile ring buffer in the back buffer in step with a new pixel scroll position,
   * redrawing only tiles that came into view, then redraws the static map actors over it. Tile
   * column tx lives at ring column tx * 11 % 143, so each tile in view has a fixed slot and tiles
   * already drawn stay valid.
   */
  private static void scrollToTile(int newX, int newY)
  {
    // 16 world units per tile.
    int newTileX = newX >> 4;
    int newTileY = newY >> 4;
    int oldTileX = scrollX >> 4;
    int oldTileY = scrollY >> 4;
    // Same tile as last time: only the pixel position changes, and the ring is already current.
    if ((newTileX == lastTileX) && (newTileY == lastTileY))
    {
      scrollX = newX;
      scrollY = newY;
      return;
    }
    // The first draw after a reset, or a jump of a whole ring width or height, repaints all 13 by
    // 11 tiles.
    if (((lastTileX == -1) && (lastTileY == -1)) || 
      (abs(newTileX - oldTileX) >= 13) || 
      (abs(newTileY - oldTileY) >= 11))
    {
      repaintTiles(newTileX, newTileY, newTileX + 13, newTileY + 11);
    }
    else
    {
      // only repaint the strips of tiles that scrolled into view
      int baseX = newX >= scrollX ? oldTileX : newTileX;
      int baseY = newY >= scrollY ? oldTileY : newTileY;
      int otherX = newTileX + oldTileX - baseX;
      int otherY = newTileY + oldTileY - baseY;
      int colStart;
      // Scrolling right from tile column 5 to 6 gives baseX 5, otherX 6 and the column range 18 to
      // 19, so only column 18, the new right edge (6 + 12), is repainted, over every row in view.
      int colEnd = (colStart = scrollX < newX ? baseX + 13 : baseX) - baseX + otherX;
      if (colStart == colEnd) {
        if (newX > scrollX) {
          colStart--;
        } else if (newX < scrollX) {
          colEnd++;
        }
      }
      int rowStart;
      int rowBase = rowStart = scrollY <= newY ? otherY : baseY;
      // First strip: the columns that entered, over the rows of the new view.
      repaintTiles(colStart, rowStart, colEnd, rowBase + 11);
      // Second strip: the rows that entered, over the remaining columns; it is empty when the tile
      // row did not change.
      int stripStart = otherX;int stripEnd = baseX + 13;
      int rowFrom = scrollY < newY ? baseY + 11 : baseY;
      int rowTo = scrollY < newY ? otherY + 11 : otherY;
      // A pixel move within the same tile row widens the empty range to one edge row so that row
      // is refreshed.
      if (rowFrom == rowTo) {
        if (newY > scrollY) {
          rowFrom--;
        } else if (newY < scrollY) {
          rowTo++;
        }
      }
      repaintTiles(stripStart, rowFrom, stripEnd, rowTo);
    }
    lastTileX = newTileX;
    lastTileY = newTileY;
    scrollX = newX;
    scrollY = newY;
    // Ring slot of the new top-left tile: tile 14 lands at 14 * 11 % 143 = 11.
    int wrapX = newTileX * 11 % 143;
    int wrapY = newTileY * 11 % 121;
    // The static actors are drawn in four pieces because the view's rectangle wraps around the
    // ring at that slot.
    drawMapRegion(0, 0, wrapX, wrapY, wrapX - 143, wrapY - 121);
    drawMapRegion(wrapX, 0, 143 - wrapX, wrapY, wrapX, wrapY - 121);
    drawMapRegion(0, wrapY, wrapX, 121 - wrapY, wrapX - 143, wrapY);
    drawMapRegion(wrapX, wrapY, 143 - wrapX, 121 - wrapY, wrapX, wrapY);
  }
  
  /**
   * Draws tile columns x0 to x1 - 1 and rows y0 to y1 - 1 into their ring slots, with the end
   * clamped to the map; an empty range draws nothing.
   */
  private static void repaintTiles(int x0, int y0, int x1, int y1)
  {
    if (x1 > mapWidth) {
      x1 = mapWidth;
    }
    if (y1 > mapHeight) {
      y1 = mapHeight;
    }
    if ((x0 == x1) || (y0 == y1)) {
      return;
    }
    backGraphics.setClip(0, 0, 143, 121);
    for (int tx = x0; tx < x1; tx++) {
      for (int ty = y0; ty < y1; ty++)
      {
        int cellIndex = tx + ty * mapWidth;
        // Ring slot of this tile, wrapping every 13 columns and 11 rows.
        int px = tx * 11 % 143;
        int py = ty * 11 % 121;
        // In slow motion only wall tiles are drawn, and every other slot is painted black.
        if ((!Actor.slowMotion) || (Actor.isWallTile(tileAt(tx, ty)))) {
          drawSprite(backGraphics, cellIndex, px, py);
        } else if (Actor.slowMotion) {
          backGraphics.setColor(0);
          backGraphics.fillRect(px, py, 11, 11);
        }
      }
    }
  }
  
  /**
   * Draws the static map actors (type 1030 with flag 4) of the active buckets into one rectangle
   * of the ring. camera is moved for the duration so Actor.draw lands on ring pixels, then
   * restored.
   */
  private static void drawMapRegion(int x, int y, int w, int h, int srcX, int srcY)
  {
    if ((w <= 0) || (h <= 0)) {
      return;
    }
    backGraphics.setClip(x, y, w, h);
    int savedX = camera.x;
    int savedY = camera.y;
    // lastTileX << 12 is the tile column in 1/256 world units (16 * 256 per tile); the pixel
    // offset is converted back at 16 units per 11 pixels.
    camera.x = (-(lastTileX << 12) + ((srcX - 0 << 4) / 11 << 8));
    camera.y = (-(lastTileY << 12) + ((srcY - 22 << 4) / 11 << 8));
    // Within each bucket drawing stops at the first actor whose type is not 1030, so only a
    // leading run of such actors is drawn.
    for (int bucketIndex = 0; bucketIndex < activeBucketCount - 1; bucketIndex++)
    {
      byte bucket = activeBuckets[bucketIndex];
      Actor actor;
      for (int actorIndex = 0; (actorIndex < bucketCounts[bucket]) && 
        ((actor = actorBuckets[bucket][actorIndex]).type == 1030); actorIndex++) {
        if (actor.hasFlag(4)) {
          actor.draw(backGraphics);
        }
      }
    }
    camera.x = savedX;
    camera.y = savedY;
  }
  
  /**
   * Copies the tile ring to the play area in four pieces, since the view wraps at column 143 and
   * row 121. With camera.x at -25600 (100 units), the pixel shift is 69: ring columns 69 to 142 go
   * to screen x 0 to 73, and ring column 0 onward follows from x 74.
   */
  private static void drawBackdrop()
  {
    int offsetX = -(camera.x * 11 >> 4 >> 8) % 143;
    int offsetY = -((camera.y + cameraY) * 11 >> 4 >> 8) % 121;
    int leftWidth = 143 - offsetX;
    int rightWidth = 143 - leftWidth;
    int topHeight = 121 - offsetY;
    int bottomHeight = 121 - topHeight;
    fillBackdrop(0, 22, leftWidth, topHeight, 0 - offsetX, 22 - offsetY);
    fillBackdrop(0 + leftWidth, 22, rightWidth, topHeight, 0 + leftWidth, 22 - offsetY);
    fillBackdrop(0, 22 + topHeight, leftWidth, bottomHeight, 0 - offsetX, 22 + topHeight);
    fillBackdrop(0 + leftWidth, 22 + topHeight, rightWidth, bottomHeight, 0 + leftWidth, 22 + topHeight);
  }
  
  /**
   * Clips the rectangle to the viewport, then draws the whole back buffer at (srcX, srcY) under
   * that clip so only the clipped part appears; an empty result draws nothing.
   */
  private static void fillBackdrop(int x, int y, int w, int h, int srcX, int srcY)
  {
    if (x < viewX)
    {
      w = w - viewX + x;
      x = viewX;
    }
    if (y < viewY)
    {
      h = h - viewY + y;
      y = viewY;
    }
    if (x + w > viewX + viewWidth) {
      w = viewX + viewWidth - x;
    }
    if (y + h > viewY + viewHeight) {
      h = viewY + viewHeight - y;
    }
    if ((w <= 0) || (h <= 0)) {
      return;
    }
    screenGraphics.setClip(x, y, w, h);
    screenGraphics.drawImage(backBuffer, srcX, srcY, 20);
  }
  
  /**
   * Creates the 143 by 160 back buffer when it is null or has another size.
   */
  private static void ensureBuffer()
  {
    int rebuild = 0;
    if ((backBuffer == null) || (backGraphics == null)) {
      rebuild = 1;
    } else if ((backBuffer.getWidth() != 143) || (backBuffer.getHeight() != 160)) {
      rebuild = 1;
    }
    if (rebuild != 0)
    {
      backBuffer = Image.createImage(143, 160);
      backGraphics = backBuffer.getGraphics();
    }
  }
  
  /**
   * State 8: pages menuFirst to menuLast, each playing cutscene menuIndex in the band between two
   * bars. With a single page the left softkey leaves: page 0 returns to the main menu, any other
   * page moves on to the next stage's select screen.
   */
  private static void drawTitleMenu()
  {
    frame++;
    // startAnimation is tried each frame until a cutscene runs.
    if (!inCutscene) {
      startAnimation(menuIndex);
    }
    if (menuFirst == menuLast)
    {
      if ((keysPressed & 0x10000) != 0)
      {
        stopAnimation();
        if (menuFirst == 0)
        {
          resetAfterLoad();
          // Pops until the main menu (id 0) is current again.
          while (menuId != 0) {
            popState();
          }
        }
        else
        {
          levelStage += 1;
          levelType = levelTypes[levelStage];
          state = 33;
          frame = 0;
        }
        return;
      }
    }
    else
    {
      if ((keysPressed & 0x8000) != 0)
      {
        stopAnimation();
        popState();
        return;
      }
      // Bits 0x1010 and 0x2040 step back and forth with wrap-around, restarting that page's
      // cutscene.
      if ((keysPressed & 0x1010) != 0)
      {
        stopAnimation();
        menuIndex -= 1;
        if (menuIndex < menuFirst) {
          menuIndex = menuLast;
        }
        startAnimation(menuIndex);
        frame = 1;
      }
      else if ((keysPressed & 0x2040) != 0)
      {
        stopAnimation();
        menuIndex += 1;
        if (menuIndex > menuLast) {
          menuIndex = menuFirst;
        }
        startAnimation(menuIndex);
        frame = 1;
      }
    }
    if (inCutscene)
    {
      visibleCount = 0;
      updateAnimation();
    }
    // The back buffer is redrawn in full on the first frame of a page.
    if (frame == 1)
    {
      redrawPending = true;
      backGraphics.setClip(0, 0, 128, 160);
      backGraphics.setColor(-16777216);
      backGraphics.fillRect(0, 0, 128, 160);
      drawTopBars(backGraphics, 64);
      drawTopBars(backGraphics, 148);
      fontSprite.currentLayer = 5;
      drawLevelCounter();
      fontSprite.resetLineSpacing();
    }
    screenGraphics.drawImage(backBuffer, 0, 0, 20);
    // Cutscene actors are drawn clipped to the band between the bars at rows 64 and 148.
    if ((inCutscene) && (redrawPending))
    {
      screenGraphics.setClip(0, 65, 128, 83);
      drawAnimation();
      screenGraphics.setClip(0, 0, 128, 160);
    }
  }
  
  /**
   * States 9 and 10: paged text. With 9 pages (menuLast 8) each page is text 109 + index,
   * otherwise text 106 + index. The right softkey or key -8 closes; the left softkey also pages
   * forward.
   */
  private static void drawOptionMenu()
  {
    frame++;
    if ((keysPressed & 0x28000) != 0)
    {
      popState();
      actionFlags = -1;
      return;
    }
    if ((keysPressed & 0x1010) != 0)
    {
      menuIndex -= 1;
      if (menuIndex < menuFirst) {
        menuIndex = menuLast;
      }
      frame = 1;
    }
    else if ((keysPressed & 0x12040) != 0)
    {
      menuIndex += 1;
      if (menuIndex > menuLast) {
        menuIndex = menuFirst;
      }
      frame = 1;
    }
    if (frame == 1)
    {
      backGraphics.setClip(0, 0, 128, 160);
      backGraphics.setColor(-16777216);
      backGraphics.fillRect(0, 0, 128, 160);
      if (menuLast == 8)
      {
        drawTopBars(backGraphics, 15);
        drawTopBars(backGraphics, 145);
        drawCommandBar(backGraphics, 49, 52);
        fontSprite.currentLayer = 5;
        String text = getText(2, 109 + menuIndex);
        if (menuIndex == 0)
        {
          // "~" is replaced by the application version
          int tildeIndex;
          // A tilde at index 0 is left as it is, since indexOf must return more than 0.
          if ((tildeIndex = text.indexOf("~")) > 0) {
            text = new StringBuffer().append(text.substring(0, tildeIndex)).append(appVersion).append(text.substring(tildeIndex + 1)).toString();
          }
        }
        fontSprite.drawWrappedText(backGraphics, text, 64, 80, 128, 3);
      }
      else
      {
        fontSprite.currentLayer = 1;
        fontSprite.setLineSpacing(2);
        fontSprite.drawWrappedText(backGraphics, getText(2, 106 + menuIndex), 64, 74, 118, 3);
        fontSprite.currentLayer = 0;
        drawLevelCounter();
      }
    }
    screenGraphics.drawImage(backBuffer, 0, 0, 20);
  }
  
  /**
   * Redraws the "current / total" page counter: menuIndex 2 of pages 0 to 8 shows "3 / 9".
   */
  private static void drawLevelCounter()
  {
    backGraphics.setColor(-16777216);
    backGraphics.fillRect(44, 150, 41, 10);
    fontSprite.currentLayer = 5;
    fontSprite.drawText(backGraphics, 
      new StringBuffer().append("").append(menuIndex - menuFirst + 1).append(" / ").append(menuLast - menuFirst + 1).toString(), 
      64, 158, 33);
    drawCommandBar(backGraphics, 49, 52);
  }
  
  /**
   * Label left-aligned at x 2 (anchor TOP|LEFT = 20), value right-aligned at x 126 (TOP|RIGHT =
   * 24).
   */
  private static void drawStatRow(Graphics graphics, int y, String label, int value)
  {
    fontSprite.drawText(graphics, label, 2, y, 20);
    fontSprite.drawText(graphics, new StringBuffer().append("").append(value).toString(), 
      126, y, 24);
  }
  
  /**
   * State 19: score breakdown of the finished level, drawn once into the back buffer; confirming
   * moves on to the next stage, or after stage 5 back to the intro through a message screen.
   */
  private static void drawResultScreen()
  {
    frame++;
    if (frame == 1)
    {
      drawMenuFrame(55, -1, 57, 52);
      backGraphics.setColor(19329);
      backGraphics.drawLine(0, 122, 128, 122);
      fontSprite.currentLayer = 2;
      // Each row shows the points finishLevel used for that term, so the rows add up to levelScore
      // before the difficulty factor and the floor at 0.
      drawStatRow(backGraphics, 28, getText(2, 56), 1000 * (1 + levelStage));
      drawStatRow(backGraphics, 
        37, 
        new StringBuffer().append(getText(2, 64)).append(100 * hitCount / (totalShotsA + totalShotsB)).append("%").toString(), 
        10000 * hitCount / (totalShotsA + totalShotsB));
      // A level with no items counts as all collected, 20000 points.
      if (itemCount > 0) {
        drawStatRow(backGraphics, 
          46, 
          new StringBuffer().append(getText(2, 65)).append(100 * itemsCollected / itemCount).append("%").toString(), 
          20000 * itemsCollected / itemCount);
      } else {
        drawStatRow(backGraphics, 46, 
          new StringBuffer().append(getText(2, 65)).append("100%").toString(), 
          20000);
      }
      drawStatRow(backGraphics, 55, 
        new StringBuffer().append(getText(2, 66)).append(comboCount).toString(), 
        comboCount * 300);
      drawStatRow(backGraphics, 64, 
        new StringBuffer().append(getText(2, 61)).append(deathCount).toString(), 
        -2000 * deathCount);
      fontSprite.drawText(backGraphics, getText(2, 32 + difficulty), 2, 73, 20);
      fontSprite.drawText(backGraphics, getText(2, 34 + difficulty), 126, 73, 24);
      drawStatRow(backGraphics, 125, getText(2, 62), levelScore);
      actionFlags = -1;
    }
    if (frame == 2) {
      System.gc();
    }
    actionFlags = 0;
    screenGraphics.drawImage(backBuffer, 0, 0, 20);
    // The hint and rank lines blink: shown for 8 frames out of every 16.
    if (frame % 16 < 8)
    {
      menuFont.currentLayer = 0;
      if (hasHint) {
        menuFont.drawText(screenGraphics, getText(2, 63), 64, 132, 17);
      }
      menuFont.drawText(screenGraphics, getText(2, 76 + bestRanks[levelStage]), 64, 142, 17);
    }
    // Any confirm key (0x14020) leaves; the level's sprites, objects, player and camera are
    // dropped either way.
    if ((keysPressed & 0x14020) != 0)
    {
      // After the last stage the game returns to stage 0 via the intro.
      if (levelStage == 5)
      {
        while (menuId != 0) {
          popState();
        }
        frame = 0;
        startLoading(getText(2, 101), -1L, 6);
        levelStage = 0;
        levelType = levelTypes[levelStage];
      }
      else
      {
        levelStage += 1;
        levelType = levelTypes[levelStage];
        // Moving on from stage 0 unlocks the difficulty choice.
        if ((levelStage == 1) && (difficultyUnlock < 6)) {
          difficultyUnlock = 6;
        }
        state = 33;
        frame = 0;
      }
      unloadLevel();
      clearSprites();
      player = null;
      Actor.player = null;
      Actor.camera = null;
      camera = null;
    }
  }
  
  /**
   * States 30, 31 and 32: reward screens after a first clear. 31 shows the player sprite
   * animating, 30 and 32 show text. Confirming goes from 31 to 30 while levelStage is below 2,
   * from 30 to 32 on stage 0, and otherwise to the result screen 19.
   */
  private static void drawLevelSelect()
  {
    frame++;
    if (frame == 1)
    {
      int textId;
      int textY;
      int lineY;
      if (state == 30)
      {
        drawMenuFrame(81, 38 + levelStage, 57, 52);
        textId = 46 + levelStage;
        textY = 71;
        lineY = 36;
      }
      else if (state == 32)
      {
        drawMenuFrame(83, -1, 57, 52);
        fontSprite.currentLayer = 0;
        fontSprite.drawWrappedText(backGraphics, getText(2, 49), 64, 27, 128, 17);
        textId = 44;
        textY = 75;
        lineY = 46;
      }
      else
      {
        // State 31 reuses the player actor at the origin with fixed camera offsets; stage 0 plays
        // animation 35, later stages 28.
        player.x = 0;
        player.y = 0;
        player.flags &= ~0x18001;
        camera.y = 0;
        int animId = 35;
        camera.x = 22528;
        camera.y = 20480;
        if (levelStage > 0)
        {
          animId = 28;
          camera.x = 28160;
          camera.y = 22016;
        }
        player.setAnimation(animId);
        drawMenuFrame(82, 40 + levelStage, 57, 52);
        textId = 42 + levelStage;
        textY = 90;
        lineY = 36;
        backGraphics.setColor(19329);
        backGraphics.drawLine(0, 76, 128, 76);
      }
      fontSprite.currentLayer = 0;
      fontSprite.drawWrappedText(backGraphics, getText(2, textId), 64, textY, 128, 3);
      backGraphics.setColor(19329);
      backGraphics.drawLine(0, lineY, 128, lineY);
    }
    screenGraphics.setClip(0, 0, 128, 160);
    screenGraphics.drawImage(backBuffer, 0, 0, 20);
    if (state == 31)
    {
      // The sprite is put back at the origin each time its animation wraps to frame 0.
      if ((player.frame == 0) && (player.subFrame == 0))
      {
        player.x = 0;
        player.y = 0;
      }
      player.drawSprite(screenGraphics);
      player.advanceAnimation();
    }
    // The held state is tested rather than the press edge; clearInput then stops the same hold
    // from passing through the next screen too.
    if ((keysDown & 0x14020) != 0)
    {
      clearInput(0);
      if ((state == 31) && (levelStage < 2)) {
        state = 30;
      } else if ((state == 30) && (levelStage == 0)) {
        state = 32;
      } else {
        state = 19;
      }
      frame = 0;
    }
  }
  
  /**
   * State 7: best score table. Unlocked stages show their best score and add to the total in
   * bestScores[6]; locked ones show text 71 in layer 6.
   */
  private static void drawStats()
  {
    frame++;
    // Leaving clears the back buffer to black for the next screen.
    if ((keysPressed & 0x28000) != 0)
    {
      popState();
      actionFlags = -1;
      backGraphics.setClip(0, 0, 128, 160);
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, 128, 160);
      return;
    }
    if (frame == 1)
    {
      drawMenuFrame(53, -1, 49, 57);
      backGraphics.setColor(19329);
      backGraphics.drawLine(0, 36, 128, 36);
      backGraphics.drawLine(0, 122, 128, 122);
      bestScores[6] = 0;
      fontSprite.currentLayer = 2;
      fontSprite.drawText(backGraphics, getText(2, 29), 2, 27, 20);
      fontSprite.drawText(backGraphics, getText(2, 30), 126, 27, 24);
      for (int row = 0; row < 6; row++) {
        if (row < unlockedCount)
        {
          bestScores[6] += bestScores[row];
          fontSprite.currentLayer = 2;
          fontSprite.drawText(backGraphics, getText(2, 3 + row), 2, 39 + row * 8, 20);
          fontSprite.drawText(backGraphics, new StringBuffer().append("").append(bestScores[row]).toString(), 126, 39 + row * 8, 24);
        }
        else
        {
          fontSprite.currentLayer = 6;
          fontSprite.drawText(backGraphics, getText(2, 3 + row), 2, 39 + row * 8, 20);
          fontSprite.drawText(backGraphics, getText(2, 71), 126, 39 + row * 8, 24);
        }
      }
      fontSprite.currentLayer = 5;
      fontSprite.drawText(backGraphics, getText(2, 75), 2, 125, 20);
      fontSprite.drawText(backGraphics, new StringBuffer().append("").append(bestScores[6]).toString(), 126, 125, 24);
    }
    screenGraphics.drawImage(backBuffer, 0, 0, 20);
  }
  
  /**
   * Drops the level and its sounds and clears the level sprite slots through loadOverlay(true).
   */
  private static void unloadLevel()
  {
    releaseResources(false);
    clearSounds();
    loadOverlay(true);
  }
  
  /**
   * State 16 frame: update actors, move the camera and draw the view, draw the HUD or cutscene
   * bars, advance animations, then check whether a menu must open.
   */
  private static void updateGame()
  {
    // With cheats on, the star key (0x40000) refills health to 100 and marks the HUD dirty; the
    // same press then passes the next check as well, which starts the end sequence and skips the
    // rest of the frame.
    if ((cheatsEnabled) && (phase == 0) && ((keysPressed & 0x40000) != 0))
    {
      player.hp = 100;
      dirtyFlags |= 0x120000;
    }
    if ((cheatsEnabled) && (phase == 0) && ((keysPressed & 0x40000) != 0))
    {
      startAnimation(-1);
      return;
    }
    updateObjects();
    // A command run during the update may have switched state, in which case the rest of the frame
    // is skipped.
    if (state != 16) {
      return;
    }
    updateCameraTarget();
    updateCamera();
    if (inCutscene) {
      drawCutsceneBars();
    } else {
      drawHud();
    }
    // Animations advance after drawing, so this frame shows the frames the actors had on entry.
    updateObjectsLate();
    if (screenClearPending)
    {
      screenClearPending = false;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 160);
      dirtyFlags = -1;
    }
    // Player state 2 with its animation done switches to phase 1, which opens menu 10 below.
    if ((phase == 0) && (player.state == 2) && (player.isAnimationDone())) {
      phase = 1;
    }
    // A menu opens on the right softkey in normal play, on it during a cutscene unless the end
    // sequence runs (cutsceneId -1), or in phase 1. Phase 1 gets menu 10 with sound 4; the others
    // get pause menu 3.
    if (((!inCutscene) && (phase == 0) && ((keysPressed & 0x8000) != 0)) || 
      ((inCutscene) && ((keysPressed & 0x8000) != 0) && (cutsceneId != -1)) || (phase == 1))
    {
      pushState();
      prevState = state;
      state = 17;
      if (phase == 0)
      {
        setMenu(3, 1);
      }
      else
      {
        playSound(4);
        totalShotsA = 0;
        setMenu(10, 1);
      }
      actionFlags = -1;
      return;
    }
  }
  
  /**
   * State 17: in-game menu over the frozen scene. On the first frame or a full redraw it clears
   * the screen when coming from play; menu 10 instead runs one more game update so the scene stays
   * visible behind a list near the bottom.
   */
  private static void drawLevelIntro()
  {
    frame++;
    if ((frame == 1) || (actionFlags == -1))
    {
      backGraphics.setClip(0, 0, 143, 121);
      if (prevState == 16)
      {
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 160);
        if (menuId != 10)
        {
          screenGraphics.setColor(0);
          for (int lineX = -160; lineX < 128; lineX += 2) {
            screenGraphics.drawLine(lineX, 0, lineX + 160, 160);
          }
        }
        drawCommandBar(screenGraphics, menuItems[(menuItems.length - 2)], menuItems[(menuItems.length - 1)]);
      }
      // Forces scrollToTile to rebuild the whole tile ring on the next camera update, and the HUD
      // to redraw in full.
      lastTileX = -1;
      lastTileY = -1;
      dirtyFlags = -1;
      if (menuId == 10)
      {
        updateObjects();
        updateCamera();
        updateObjectsLate();
        screenGraphics.setClip(0, 0, 128, 160);
      }
    }
    // Vertical centre of the list: 138 for menu 10, 80 when opened from states 23 to 25, otherwise
    // 76.
    int menuY = 76;
    if (menuId == 10) {
      menuY = 138;
    } else if ((prevState == 23) || (prevState == 25) || (prevState == 24)) {
      menuY = 80;
    }
    // Bit 4 redraws the panel behind the list: a status strip for menu 10, a framed box when
    // coming from play, or a cleared screen from states 23 to 25.
    if ((actionFlags & 0x4) != 0)
    {
      if (menuId == 10)
      {
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(0, 120, 128, 120);
        screenGraphics.setColor(7829367);
        screenGraphics.drawLine(0, 121, 128, 121);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 122, 128, 38);
        drawCommandBar(screenGraphics, 57, 50);
        menuFont.currentLayer = 6;
        menuFont.drawWrappedText(screenGraphics, getText(2, 105), 64, 123, 128, 17);
      }
      else if (prevState == 16)
      {
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(14682);
        screenGraphics.fillRect(15, 34, 98, 84);
        screenGraphics.setColor(8772);
        screenGraphics.drawRect(15, 34, 97, 83);
      }
      else if ((prevState == 23) || (prevState == 25) || (prevState == 24))
      {
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 160);
        drawCommandBar(screenGraphics, menuItems[(menuItems.length - 2)], menuItems[(menuItems.length - 1)]);
      }
    }
    screenGraphics.setClip(15, 34, 98, 84);
    drawMenuItems(screenGraphics, menuY);
    // drawMenuItems has used bit 4; the flags are cleared before input so a key handled now can
    // request the next redraw.
    actionFlags = 0;
    handleMenuInput();
  }
  
  /**
   * Forgets all key state and ignores key events for delay run-loop frames, so the key that
   * changed the screen does not also act on the new one.
   */
  private static void clearInput(int delay)
  {
    inputDelay = delay;
    keysDown = 0;
    keysPressed = 0;
    keysHeld = 0;
  }
  
  /**
   * Sets keysHeld to this key alone, so a second key replaces the first instead of adding to it.
   */
  public final void keyPressed(int keyCode)
  {
    if (inputDelay > 0) {
      return;
    }
    keysHeld = mapKey(keyCode);
  }
  
  /**
   * A repeat only rewrites keysHeld; as keysDown already has the bit, paint sees no new press
   * unless the bit was cleared in between, as paint does for the softkeys.
   */
  public final void keyRepeated(int keyCode)
  {
    if (inputDelay > 0) {
      return;
    }
    keysHeld = mapKey(keyCode);
  }
  
  /**
   * If paint already saw the key down, its bit is cleared; otherwise the release goes to
   * keysReleasedMask so the press is still seen once before everything held is cleared.
   */
  public final void keyReleased(int keyCode)
  {
    int mapped = mapKey(keyCode);
    if ((keysDown & mapped) != 0) {
      keysHeld &= (mapped ^ 0xFFFFFFFF);
    } else {
      keysReleasedMask |= mapped;
    }
  }
  
  /**
   * Gives each raw key code one bit: digits 0 to 9 give bits 1 to 512, star and hash 0x40000 and
   * 0x80000, codes -1 to -8 bits 0x400 to 0x20000, codes 10 and 11 bits 0x100000 and 0x200000, and
   * unknown keys 0. Screens test combined masks such as 0x4020, code -5 or the 5 key.
   */
  private static int mapKey(int key)
  {
    switch (key)
    {
    case 48: 
      return 1;
    case 49: 
      return 2;
    case 50: 
      return 4;
    case 51: 
      return 8;
    case 52: 
      return 16;
    case 53: 
      return 32;
    case 54: 
      return 64;
    case 55: 
      return 128;
    case 56: 
      return 256;
    case 57: 
      return 512;
    case 42: 
      return 262144;
    case 35: 
      return 524288;
    case -1: 
      return 1024;
    case -2: 
      return 2048;
    case -3: 
      return 4096;
    case -4: 
      return 8192;
    case -5: 
      return 16384;
    case 10: 
      return 1048576;
    case -7: 
      return 32768;
    case -6: 
      return 65536;
    case -8: 
      return 131072;
    case 11: 
      return 2097152;
    }
    return 0;
  }
  
  /**
   * Script and actor commands. 2 sets the message timer, 3 shows message arg, and 100 to 199 set
   * the state of every bucket actor whose spawnFlagKind equals the command. 241 damages the
   * player, 246, 251 and 255 start cutscenes, 247 and 248 hand control back, 249 adds ability
   * bits, and 254 locks or unlocks the camera.
   */
  public static void handleCommand(int command, int arg)
  {
    if (command == 2)
    {
      messageTimer = arg;
      return;
    }
    if (command == 3)
    {
      messageIndex = arg;
      // Bit 1 asks drawCutsceneBars to redraw the top bar, where the message appears.
      actionFlags |= 0x1;
      return;
    }
    if ((command >= 100) && (command <= 199))
    {
      // All buckets are scanned, not just the visible ones, so off-screen actors with the tag
      // react too.
      for (int bucket = 0; bucket < spawnCount; bucket++)
      {
        Actor actor;
        for (int slot = 0; slot < bucketCounts[bucket]; slot++) {
          if ((actor = actorBuckets[bucket][slot]).tag == command) {
            actor.activate(arg);
          }
        }
      }
    }
    else
    {
      if (command == 241)
      {
        // Ordinary damage cannot kill: health stops at 1 and the player plays action 32. Only an
        // argument of 100 can bring health to 0.
        if (arg != 100)
        {
          player.hp -= arg;
          if (player.hp <= 0) {
            player.hp = 1;
          }
          player.startAction(32, 1, false);
        }
        else
        {
          player.hp -= arg;
          if (player.hp <= 0) {
            player.hp = 0;
          }
        }
        // 0x20000 redraws just the health bar.
        dirtyFlags |= 0x20000;
        return;
      }
      if (command == 251)
      {
        // arg -1 (level end) is refused in slow motion, while the camera is locked, or when a
        // nearest actor has flag 4.
        if ((arg == -1) && (Actor.slowMotion)) {
          return;
        }
        if ((arg == -1) && ((cameraLocked) || 
          (((Actor.nearestLeft != null) && (Actor.nearestLeft.hasFlag(4))) || 
          ((Actor.nearestRight != null) && (Actor.nearestRight.hasFlag(4))))))
        {
          return;
        }
        // Ends slow motion first so the cutscene starts from normal play.
        stopSoundIfPlaying();
        startAnimation(arg);
        return;
      }
      if (command == 246)
      {
        // Command 246 starts its cutscene only while subtitlesOn is set, which menu item 21
        // toggles.
        if (subtitlesOn)
        {
          stopSoundIfPlaying();
          startAnimation(arg);
        }
      }
      else
      {
        if (command == 255)
        {
          // Same refusal rules as the level end through command 251, then the end sequence starts.
          if ((Actor.slowMotion) || (cameraLocked) || (
            ((Actor.nearestLeft != null) && (Actor.nearestLeft.hasFlag(4))) || 
            ((Actor.nearestRight != null) && (Actor.nearestRight.hasFlag(4)))))
          {
            return;
          }
          startAnimation(-1);
          return;
        }
        if (command == 254)
        {
          // Any argument of 1 or more locks the camera, 0 unlocks it.
          cameraLocked = arg >= 1;
          return;
        }
        // Hands control back, keeps the camera off focusActor for 80 frames, then runs arg as a
        // second command with argument 1, for example activating the actors tagged arg when it
        // lies between 100 and 199.
        if (command == 247)
        {
          stopSoundIfPlaying();
          updatePlayer();
          timer = 80;
          handleCommand(arg, 1);
          return;
        }
        if (command == 248)
        {
          stopSoundIfPlaying();
          // arg 0 only unlocks the camera. A positive arg hands control back and sets timer.
          if (arg >= 1)
          {
            updatePlayer();
            timer = arg;
            return;
          }
          cameraLocked = false;
          return;
        }
        // These bits last until the next level load resets them to Actor.savedAbilityFlags.
        if (command == 249) {
          Actor.abilityFlags |= arg;
        }
      }
    }
  }
  
  /**
   * Ends any cutscene, plays sound 5 and switches to state 36, where paint calls finishLevel after
   * 20 frames.
   */
  private static void startTimedFade()
  {
    if (inCutscene) {
      stopAnimation();
    }
    playSound(5);
    state = 36;
    frame = 0;
  }
  
  private static void finishLevel()
  {
    int bits = 0;
    switch (levelStage)
    {
    case 0: 
      bits = 4354;
      break;
    case 1: 
      bits = 516;
      break;
    }
    int rank;
    int target = (1000 * (1 + levelStage) + 10000 + 20000 + 300 * ((totalShotsA + totalShotsB) / 2)) * 2;
    levelScore = (1000 * (1 + levelStage) + 10000 * hitCount / (totalShotsA + totalShotsB) + 300 * comboCount - 2000 * deathCount);
    if (itemCount > 0) {
      levelScore += 20000 * itemsCollected / itemCount;
    } else {
      levelScore += 20000;
    }
    if (levelScore < 0) {
      levelScore = 0;
    }
    levelScore = levelScore * (difficulty + 2) / 2;
    if (levelScore * 100 / 25 < target) {
      rank = 0;
    } else if (levelScore * 100 / 45 < target) {
      rank = 1;
    } else if (levelScore * 100 / 75 < target) {
      rank = 2;
    } else if (levelScore * 100 / 90 < target) {
      rank = 3;
    } else {
      rank = 4;
    }
    if (levelScore > bestScores[levelStage])
    {
      bestScores[levelStage] = levelScore;
      bestRanks[levelStage] = (byte)rank;
    }
    if (unlockedCount <= levelStage + 1) {
      unlockedCount = (levelStage + 2);
    }
    if (unlockedCount > 6) {
      unlockedCount = 6;
    }
    int savedUnlock = difficultyUnlock;
    int savedStage = levelStage;
    // advance the stage only for the saved record, then restore it
    if (levelStage == 5)
    {
      levelStage = 0;
    }
    else
    {
      levelStage += 1;
      if ((levelStage == 1) && (difficultyUnlock < 6)) {
        difficultyUnlock = 6;
      }
    }
    levelType = levelTypes[levelStage];
    int newBits = 0;
    // The stage's unlock bits count only the first time. They are kept in Actor.savedAbilityFlags and saved.
    if (((Actor.savedAbilityFlags & bits) == 0) && (bits != 0))
    {
      newBits = 1;
      Actor.savedAbilityFlags |= bits;
    }
    syncSettings(true);
    levelStage = savedStage;
    difficultyUnlock = savedUnlock;
    if (newBits != 0)
    {
      if ((bits & 0x7) != 0) {
        state = 31;
      } else if ((bits & 0xF00) != 0) {
        state = 30;
      } else {
        state = 32;
      }
    }
    else {
      state = 19;
    }
    frame = 0;
  }
  
  private static void stopSoundIfPlaying()
  {
    if (Actor.slowMotion)
    {
      Actor.clearSlowMotion();
      clearHint();
      player.setAnimation(0);
      player.state = 1;
    }
  }
  
  /**
   * Returns control to the player. Animations 21, 22, 23 or 25 switch to state 4 with animation
   * 17, and anything else to state 1. Clears flag 0x20000000, set by startAnimation, and starts
   * locks the camera where it stands, at the player's height.
   */
  private static void updatePlayer()
  {
    if ((player.animIndex == 21) || (player.animIndex == 23) || (player.animIndex == 25) || 
      (player.animIndex == 22))
    {
      player.state = 4;
      player.setAnimation(17);
      player.vars[4] = 0;
    }
    else
    {
      clearHint();
      player.state = 1;
      if ((player.flags & 0x20000) == 0) {
        player.setAnimation(0);
      } else {
        player.setAnimation(2);
      }
    }
    player.flags &= 0xDFFFFFFF;
    if ((unlockedCountSeen == 0) || (unlockedCountSeen == 3)) {
      unlockedCountSeen = 1;
    }
    if (focusActor != null)
    {
      focusActor = null;
      updateCameraTarget();
      camera.x = cameraTargetX;
      camera.y = cameraTargetY;
    }
    cameraLockX = -camera.x;
    cameraLockY = player.y - 26624;
    camera.y = (-cameraLockY);
    cameraLocked = true;
  }
  
  public static void addObject(Actor actor)
  {
    if (loadingObjects)
    {
      actor.objectId = (objectIdCounter++);
      for (int i = 0; i < restoreCount; i++) {
        if (actor.objectId == restoreIds[i]) {
          return;
        }
      }
    }
    else
    {
      actor.objectId = -1;
    }
    if (actor.type == 1124)
    {
      if (spawnCount < 20) {
        spawnList[(spawnCount++)] = actor;
      }
      return;
    }
    if (actor.layer == -1)
    {
      if (staticCount < 0)
      {
        staticObjects[staticCount] = actor;
        staticCount += 1;
        return;
      }
    }
    else if (actor.layer == 0)
    {
      dynamicObjects[(dynamicCount % 0)] = actor;
      dynamicCount += 1;
    }
    else
    {
      if ((actor.type == 8) || (actor.type == 18954))
      {
        actorBuckets[(spawnCount - 1)][(bucketCounts[(spawnCount - 1)]++)] = actor;
      }
      else
      {
        boolean added = false;
        for (int bucket = 0; bucket < spawnCount - 1; bucket++) {
          if ((Actor.pointInRect(actor.x, actor.y, spawnList[bucket].bounds)) && (bucketCounts[bucket] < 20))
          {
            actorBuckets[bucket][(bucketCounts[bucket]++)] = actor;
            added = true;
            break;
          }
        }
        if (!added) {
          return;
        }
      }
      actor.mask = 5;
      if (loadingObjects)
      {
        if (actor.type == 1044)
        {
          pickupObjects[pickupCount] = actor;
          pickupCount += 1;
        }
        if (actor.type == 1045)
        {
          bulletObjects[bulletCount] = actor;
          bulletCount += 1;
        }
        if (actor.type == 1046)
        {
          effectObjects[effectCount] = actor;
          effectCount += 1;
        }
      }
    }
  }
  
  public static void removeObject(Actor actor)
  {
    if (actor == null) {
      return;
    }
    if (actor.inactive)
    {
      actor.x = 0;
      actor.y = 0;
      actor.mask = 0;
      actor.flags = 0;
      if ((actor.type == 7) || (actor.type == 28))
      {
        actor.collidable = false;
        return;
      }
    }
    if ((actor.objectId != -1) && (removedIdCount < savedIds.length)) {
      savedIds[(removedIdCount++)] = actor.objectId;
    }
    actor.flags |= 0x80000;
    objectsChanged = true;
  }
  
  private static void drawLoadScreen()
  {
    frame++;
    loadingStep = frame;
    if ((frame == 1) || (actionFlags != 0))
    {
      Actor.abilityFlags = Actor.savedAbilityFlags;
      actionFlags = 0;
    }
    drawDialogText();
    drawLoadingScreen(false, 147);
    drawLoadingBar(18);
    if (frame == 2)
    {
      releaseResources(true);
      clearSounds();
      return;
    }
    if (frame == 3)
    {
      loadSounds(1, 17);
      return;
    }
    if (frame == 4)
    {
      loadResource("/s201");
      return;
    }
    if ((frame >= 5) && (frame <= 12))
    {
      int slot = frame - 5 + 2;
      Sprite.computeBounds = true;
      if ((levelFlags[slot] & 1 << levelType) != 0)
      {
        sprites[slot] = new Sprite();
        if (slot == 2) {
          sprites[slot].fourByteMode = false;
        }
        if (slot == 6)
        {
          sprites[slot].fourByteMode = false;
          if (levelType == 1) {
            sprites[slot].loadSprite(resources[slot - 2], 0, 2, false);
          } else {
            sprites[slot].loadSprite(resources[slot - 2], 0, 1, false);
          }
        }
        else if (slot == 7) {
          sprites[slot].loadSprite(resources[slot - 2], 0, 1, true);
        } else {
          sprites[slot].loadSprite(resources[slot - 2], 0, 1, false);
        }
        resources[slot - 2] = null;
        return;
      }
    }
    else
    {
      if (frame == 13)
      {
        freeResources();
        Sprite.computeBounds = false;
        return;
      }
      if (frame == 14)
      {
        tileTypes = levelPacks[levelType - 0];
        staticObjects = new Actor[0];
        dynamicObjects = new Actor[0];
        pickupObjects = new Actor[6];
        bulletObjects = new Actor[6];
        effectObjects = new Actor[10];
        camera = new Actor();
        Actor.camera = camera;
        if (levelType == 0) {
          player = new Actor(18954, 0, 0, 0, null);
        } else if (levelType == 1) {
          player = new Actor(18954, 0, 0, 0, null);
        }
        Actor.player = player;
        return;
      }
      if (frame == 15)
      {
        loadLevel(levelStage);
        return;
      }
      if (frame == 16)
      {
        loadTileset();
        return;
      }
      if (frame == 17)
      {
        applyStateFlags(3);
        syncSettings(true);
        clearInput(2);
        return;
      }
      if (frame == 18)
      {
        state = 29;
        frame = 0;
        loadingStep = 0;
        playSound(1);
      }
    }
  }
  
  private static void loadLevel(int level)
  {
    loadedLevel = level;
    loadResource("/l0b");
    levelObjectData = resources[0 + level];
    cutsceneData = resources[6 + level];
    loadTextPack(3, 12 + level, 18 + level);
    freeResources();
    loadResource("/l0a");
    byte[] header = resources[0 + level];
    mapCells = resources[6 + level];
    freeResources();
    mapWidth = readShort(header, 0);
    mapHeight = readShort(header, 2);
    mapCellCount = mapWidth * mapHeight;
    mapCells = decompressRle(mapCells, mapCellCount);
    int count;
    tileIndices = new short[count = header[4] & 0xff];
    int index = 0;
    int pos = 5;
    while (index < count)
    {
      tileIndices[index] = readShort(header, pos);
      index++;
      pos += 2;
    }
    camera.x = 0;
    camera.y = 0;
  }
  
  // run-length data: high bit set = literal run, otherwise one byte repeated
  private static byte[] decompressRle(byte[] data, int size)
  {
    byte[] out = new byte[size];
    int length = data.length;
    int src = 0;
    int dst = 0;
    while (src < length)
    {
      int code;
      if (((code = data[src++] & 0xff) & 0x80) != 0)
      {
        int count = code & 0x7f;
        while (count-- > 0) {
          out[dst++] = data[src++];
        }
        continue;
      }
      int count = code & 0x7f;
      byte value = data[src++];
      while (count-- > 0) {
        out[dst++] = value;
      }
    }
    return out;
  }
  
  private static void loadTileset()
  {
    loadResource(new StringBuffer().append("/t").append(levelType).toString());
    tileSprite = new Sprite();
    tileSprite.pending = true;
    tileSprite.fourByteMode = !tileSprite.pending;
    if ((levelStage != 2) && (levelStage != 5)) {
      tileSprite.loadSprite(resources[0], 0, 1, false);
    } else {
      tileSprite.loadSprite(resources[0], 0, 2, false);
    }
    freeResources();
  }
  
  private static void spawnLevelObjects()
  {
    suppressEvents = true;
    objectIdCounter = 0;
    loadingObjects = true;
    int pos = 0;
    int[] params = new int[17];
    int[] extra = new int[14];
    byte[] data = levelObjectData;
    playerSpawned = 0;
    totalShotsA = 0;
    while (pos < data.length)
    {
      for (int n = 0; n < 17; n++) {
        params[n] = 0;
      }
      int paramCount = data[pos++] & 0xff;
      for (int n = 0; n < paramCount; n++) {
        params[n] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
      }
      int kind = params[0];
      int px = params[1];
      int py = params[2];
      for (int n = 0; n < 14; n++) {
        extra[n] = params[n + 3];
      }
      int type = -1;
      int layer = -1;
      switch (kind)
      {
      case 0: 
        playerSpawned = 1;
        if ((respawnX == -1) && (respawnY == -1))
        {
          respawnX = px << 8;
          respawnY = py << 8;
          respawnFacing = extra[0] != 0;
        }
        addObject(player);
        player.spawnAt(18954, respawnX, respawnY, respawnFacing, extra[1]);
        updateCameraTarget();
        camera.x = cameraTargetX;
        camera.y = cameraTargetY;
        lastTileX = -1;
        lastTileY = -1;
        break;
      case 1: 
        type = 19211;
        layer = 1;
        break;
      case 4: 
      case 70: 
      case 71: 
        type = 17420;
        layer = 6;
        break;
      case 10: 
        type = 1030;
        layer = -1;
        break;
      case 11: 
        type = 1025;
        layer = -1;
        break;
      case 12: 
        type = 1026;
        layer = -1;
        break;
      case 13: 
        type = 1027;
        layer = 3;
        break;
      case 14: 
        type = 1028;
        layer = 3;
        break;
      case 15: 
        type = 14;
        layer = 1;
        break;
      case 23: 
        type = 1053;
        layer = 5;
        break;
      case 24: 
        type = 1042;
        layer = 5;
        break;
      case 40: 
        type = 1044;
        layer = 6;
        break;
      case 41: 
        type = 1045;
        layer = 6;
        break;
      case 46: 
        type = 17421;
        layer = -1;
        break;
      case 62: 
        type = 1039;
        layer = -1;
        break;
      case 65: 
        type = 1046;
        layer = 6;
        break;
      case 66: 
        type = 1047;
        layer = 2;
        break;
      case 67: 
        type = 1040;
        layer = 8;
        break;
      case 100: 
        type = 1124;
        layer = -1;
        break;
      }
      if (type >= 0) {
        new Actor(type, layer, px, py, extra);
      }
    }
    loadingObjects = false;
    restoreCheckpointObjects();
    if (respawnCommand != 0) {
      handleCommand(respawnCommand, 1);
    }
    updateVisibleBuckets();
    System.gc();
  }
  
  private static void clearSprites()
  {
    if (sprites != null) {
      for (int slot = 2; slot < 10; slot++) {
        sprites[slot] = null;
      }
    }
  }
  
  private static void drawSprite(Graphics graphics, int cell, int x, int y)
  {
    if ((cell >= 0) && (cell <= mapCellCount))
    {
      int tile;
      if (((tile = mapCells[cell] & 0xff) >= 0) && (tile != 255)) {
        tileSprite.drawImageAt(graphics, tileIndices[tile], x, y, 0);
      }
      return;
    }
  }
  
  private static void updateViewport()
  {
    int top = 22;
    int height = 108;
    if ((inCutscene) && (visibleCount == 0))
    {
      top = 40;
      height = 80;
    }
    if ((hintIndex != -1) && (top < 40))
    {
      height = height + top - 40;
      top = 40;
    }
    if (panelSlide > 0)
    {
      if (top < 22 + panelSlide * 20) {
        top = 22 + panelSlide * 20;
      }
      if (top + height > 130 - panelSlide * 20) {
        height = 130 - panelSlide * 20 - top;
      }
    }
    viewX = 0;
    viewY = top;
    viewWidth = 128;
    viewHeight = height;
  }
  
  private static void updateCamera()
  {
    int minX = -(mapWidth * 16 - 186 << 8);
    int minY = -(mapHeight * 16 - 157 << 8);
    if (inCutscene)
    {
      camera.x = cutsceneCamX;
      camera.y = cutsceneCamY;
    }
    else
    {
      if (cameraTargetX > 0) {
        cameraTargetX = 0;
      }
      if (cameraTargetX < minX) {
        cameraTargetX = minX;
      }
      if (cameraTargetY > 0) {
        cameraTargetY = 0;
      }
      if (cameraTargetY < minY) {
        cameraTargetY = minY;
      }
      camera.x = 3 * camera.x + cameraTargetX >> 2;
      camera.y = 3 * camera.y + cameraTargetY >> 2;
    }
    // snap the camera to whole screen pixels
    camera.x = camera.x * 11 >> 4;
    camera.x &= ~0xff;
    camera.x = (camera.x << 4) / 11;
    camera.y = camera.y * 11 >> 4;
    camera.y &= ~0xff;
    camera.y = (camera.y << 4) / 11;
    int clampX = (((minX * 11 >> 4) & ~0xff) << 4) / 11;
    int clampY = (((minY * 11 >> 4) & ~0xff) << 4) / 11;
    if (camera.x > 0) {
      camera.x = 0;
    }
    if (camera.x < clampX) {
      camera.x = clampX;
    }
    if (camera.y > 0) {
      camera.y = 0;
    }
    if (camera.y < clampY) {
      camera.y = clampY;
    }
    updateViewport();
    camera.bounds[0] = -camera.x;
    camera.bounds[1] = -camera.y;
    camera.bounds[2] = -camera.x + 47616;
    camera.bounds[3] = -camera.y + 40192;
    camera.vars[0] = player.x - 47616;
    camera.vars[1] = player.y - 20096;
    camera.vars[2] = player.x + 47616;
    camera.vars[3] = player.y + 20096;
    cameraMoved = (camera.x >> 8 != -scrollX) || (camera.y >> 8 != -scrollY);
    if (forceVisibleUpdate)
    {
      cameraMoved = true;
      forceVisibleUpdate = false;
    }
    if (cameraMoved) {
      updateVisibleBuckets();
    }
    if (cameraMoved) {
      for (int index = 0; index < activeBucketCount; index++)
      {
        byte bucket = activeBuckets[index];
        for (int n = 0; n < bucketCounts[bucket]; n++) {
          actorBuckets[bucket][n].updateVisibility();
        }
      }
    }
    scrollToTile(-(camera.x >> 8), -(camera.y >> 8) - (cameraY >> 8));
    drawBackdrop();
    screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
    if (flashFrames > 0)
    {
      flashFrames--;
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(viewX, viewY, viewWidth, viewHeight);
      return;
    }
    for (int layer = 1; layer <= 2; layer++) {
      for (int index = 0; index < activeBucketCount; index++)
      {
        byte bucket = activeBuckets[index];
        for (int n = 0; n < bucketCounts[bucket]; n++)
        {
          Actor actor;
          if (((actor = actorBuckets[bucket][n]).layer == layer) && (((actor.flags & 0x80000000) != 0) || (actor.hasFlag(4))) && 
            ((!Actor.slowMotion) || ((actor.type != 18954) && (actor.type != 19211) && (actor.type != 7) && (actor.type != 8))) && (actor.type != 1030)) {
            actor.draw(screenGraphics);
          }
        }
      }
    }
    for (int n = 0; n < particleCount; n++) {
      if (particleObjects[n].collidable) {
        particleObjects[n].draw(screenGraphics);
      }
    }
    for (int n = 0; n < shotCount; n++) {
      if (shotObjects[n].collidable) {
        shotObjects[n].draw(screenGraphics);
      }
    }
    if (inCutscene) {
      drawAnimation();
    }
  }
  
  public static void showHint(int index)
  {
    hintIndex = index;
    dirtyFlags |= 0xffff;
  }
  
  public static void clearHint()
  {
    hintIndex = -1;
    dirtyFlags = -1;
  }
  
  /**
   * Redraws only the parts flagged in dirtyFlags: 0x10000 the status bars and ammo, 0x20000 the
   * health bar, and bit 0 the hint banner, which 0x10000 redraws too as it covers the status bar.
   * The flags clear at the end, so unflagged parts keep the pixels already on screen.
   */
  private static void drawHud()
  {
    if (hudStateTimer > 0) {
      hudStateTimer--;
    } else {
      hudState = -1;
    }
    if (lastHudState != hudState)
    {
      dirtyFlags |= 0xffff0000;
      lastHudState = hudState;
    }
    screenGraphics.setClip(0, 0, 128, 160);
    if (unlockedCountSeen != 0)
    {
      if ((unlockedCountSeen == 1) || (dirtyFlags != 0))
      {
        if (unlockedCountSeen == 1)
        {
          panelSlide++;
          if (panelSlide >= 1) {
            unlockedCountSeen = 2;
          }
        }
        int barHeight = panelSlide * 20;
        int barTop = 22;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 130 - barHeight, 128, barHeight);
        if (hintIndex != -1)
        {
          barHeight -= 18;
          barTop = 40;
        }
        if (barHeight > 0) {
          screenGraphics.fillRect(0, barTop, 128, barHeight);
        }
      }
      if (unlockedCountSeen == 3)
      {
        panelSlide--;
        if (panelSlide <= 0) {
          unlockedCountSeen = 0;
        }
        dirtyFlags |= 0xffff0000;
      }
    }
    Sprite hudSprite = sprites[9];
    if (player.type == 18954)
    {
      timer--;
      if ((dirtyFlags & 0x10000) != 0)
      {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 22);
        screenGraphics.fillRect(0, 130, 128, 30);
        fontSprite.currentLayer = 5;
        String ammo = "\u00a7";
        if (player.vars[5] == 2) {
          ammo = new StringBuffer().append("").append(player.vars[13]).toString();
        } else if (player.vars[5] == 4) {
          ammo = new StringBuffer().append("").append(player.vars[14]).toString();
        }
        hudSprite.drawFrame(screenGraphics, 2 + (player.vars[5] >> 1), 90, 152, 0, 0, 0);
        fontSprite.drawText(screenGraphics, ammo, 124, 143, 24);
        if (state != 17) {
          drawCommandBar(screenGraphics, 56, 57);
        }
        fontSprite.drawText(screenGraphics, getText(2, 22), 4, 143, 20);
      }
      if ((dirtyFlags & 0x20000) != 0)
      {
        int segments = player.hp * 38 / 100;
        hudSprite.drawFrame(screenGraphics, 0, 4, 160, 0, 0, 0);
        for (int n = 0; n < segments; n++) {
          hudSprite.drawFrame(screenGraphics, 1, 4 + n * 2, 160, 0, 0, 0);
        }
      }
      if ((hintIndex != -1) && ((dirtyFlags & 0x10001) != 0))
      {
        screenGraphics.setColor(2826511);
        screenGraphics.fillRect(0, 0, 128, 40);
        screenGraphics.setColor(6112796);
        screenGraphics.drawLine(0, 38, 128, 38);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(0, 39, 128, 39);
        fontSprite.currentLayer = 5;
        if (hintIndex >= 0) {
          fontSprite.drawWrappedText(screenGraphics, getText(3, hintIndex), 16, 20, 110, 6);
        } else {
          fontSprite.drawWrappedText(screenGraphics, getText(2, -hintIndex), 16, 20, 110, 6);
        }
        sprites[8].drawFrame(screenGraphics, 5, 2, 16, 0, 0, 0);
      }
      dirtyFlags = 0;
    }
  }
  
  private static void applyStateFlags(int flags)
  {
    if ((flags & 1) != 0)
    {
      clearCheckpoint();
      clearAllObjects();
    }
    if ((flags & 2) != 0)
    {
      totalShotsA = 0;
      totalShotsB = 0;
      hitCount = 0;
      itemsCollected = 0;
      itemCount = 0;
      comboCount = 0;
      if (flags != 255) {
        deathCount = 0;
      }
      spawnLevelObjects();
      lastFrameTime = System.currentTimeMillis();
    }
    if ((flags & 4) != 0)
    {
      clearInput(0);
      ensureBuffer();
      lastTileX = -1;
      lastTileY = -1;
      screenClearPending = true;
      state = 16;
      playSound(levelType == 1 ? 2 : 3);
    }
    if ((levelStage == 0) && (checkpointData[0] == 0)) {
      startAnimation(1);
    }
  }
  
  private static void resetAfterLoad()
  {
    if (camera != null)
    {
      camera.x = 0;
      camera.y = 0;
    }
    cameraTargetX = 0;
    cameraTargetY = 0;
    tileIndices = null;
    mapCells = null;
    cutsceneData = null;
    levelObjectData = null;
    unloadTextPack(3);
    loadedLevel = -1;
    if (savedLevel != levelStage) {
      clearCheckpoint();
    }
    System.gc();
    clearAllObjects();
  }
  
  private static void clearAllObjects()
  {
    staticCount = 0;
    dynamicCount = 0;
    if (actorBuckets != null) {
      for (int bucket = 0; bucket < spawnCount; bucket++)
      {
        for (int n = 0; n < bucketCounts[bucket]; n++) {
          actorBuckets[bucket][n] = null;
        }
        bucketCounts[bucket] = 0;
      }
    }
    if (pickupObjects != null) {
      for (int n = 0; n < 6; n++) {
        pickupObjects[n] = null;
      }
    }
    pickupCount = 0;
    if (bulletObjects != null) {
      for (int n = 0; n < 6; n++) {
        bulletObjects[n] = null;
      }
    }
    bulletCount = 0;
    if (effectObjects != null) {
      for (int n = 0; n < 10; n++) {
        effectObjects[n] = null;
      }
    }
    effectCount = 0;
    if (particleObjects != null) {
      for (int n = 0; n < particleObjects.length; n++) {
        particleObjects[n] = null;
      }
    }
    particleCount = 0;
    if (shotObjects != null) {
      for (int n = 0; n < shotCount; n++) {
        shotObjects[n] = null;
      }
    }
    shotCount = 0;
    if (enemyPool != null) {
      for (int n = 0; n < 5; n++) {
        enemyPool[n] = null;
      }
    }
    if (spawnList != null)
    {
      for (int n = 0; n < 20; n++) {
        spawnList[n] = null;
      }
      spawnCount = 0;
    }
    if (actorBuckets != null)
    {
      for (int bucket = 0; bucket < 20; bucket++) {
        for (int n = 0; n < 20; n++) {
          actorBuckets[bucket][n] = null;
        }
      }
      for (int bucket = 0; bucket < 20; bucket++) {
        bucketCounts[bucket] = 0;
      }
      activeBucketCount = 0;
    }
    resetRuntime();
  }
  
  private static void resetRuntime()
  {
    phase = 0;
    timer = -1;
    gameSpeed = 1;
    panelSlide = 0;
    unlockedCountSeen = 0;
    dirtyFlags = -1;
    lastTileX = -1;
    lastTileY = -1;
    scrollX = -1;
    scrollY = -1;
    inCutscene = false;
    messageIndex = -1;
    hintIndex = -1;
    cameraLocked = false;
    focusActor = null;
    System.gc();
  }
  
  private static void clearCheckpoint()
  {
    respawnX = -1;
    respawnY = -1;
    respawnFacing = false;
    respawnCommand = 0;
    savedObjects = null;
    removedIdCount = 0;
    savedObjectCount = 0;
    restoreCount = 0;
    checkpointData[0] = 0;
  }
  
  private static void saveCheckpointObjects()
  {
    savedLevel = levelStage;
    savedObjectCount = 0;
    savedObjects = new int[80][];
    System.gc();
    for (int bucket = 0; bucket < spawnCount; bucket++) {
      for (int n = 0; n < bucketCounts[bucket]; n++)
      {
        Actor actor;
        if ((((actor = actorBuckets[bucket][n]).type == 19211) && ((actor.state == 3) || (actor.state == 2)) || (actor.type != 19211)) && (actor.type != 18954) && 
          (actor.type != 1042) && (actor.type != 1053))
        {
          savedObjects[savedObjectCount] = actor.saveState();
          savedObjectCount++;
        }
      }
    }
    for (int n = 0; n < removedIdCount; n++) {
      restoreIds[n] = savedIds[n];
    }
    restoreCount = removedIdCount;
    savedTicks = frameTicks;
  }
  
  private static void restoreCheckpointObjects()
  {
    if (savedLevel != levelStage) {
      return;
    }
    for (int n = 0; n < restoreCount; n++) {
      savedIds[n] = restoreIds[n];
    }
    removedIdCount = restoreCount;
    for (int bucket = 0; bucket < spawnCount; bucket++) {
      for (int n = 0; n < bucketCounts[bucket]; n++)
      {
        Actor actor = actorBuckets[bucket][n];
        for (int saved = 0; saved < savedObjectCount; saved++) {
          if (savedObjects[saved][0] == actor.objectId) {
            actor.loadState(savedObjects[saved]);
          }
        }
      }
    }
    frameTicks = savedTicks;
  }
  
  public static void setCheckpoint(int x, int y, boolean facing, int command)
  {
    respawnX = x << 8;
    respawnY = y << 8;
    respawnFacing = facing;
    respawnCommand = command;
    checkpointData[0] = 1;
    checkpointData[1] = player.vars[5];
    checkpointData[2] = player.vars[6];
    checkpointData[3] = player.vars[13];
    checkpointData[4] = player.vars[14];
    checkpointData[7] = player.hp;
    checkpointData[9] = totalShotsB;
    checkpointData[10] = hitCount;
    saveCheckpointObjects();
  }
  
  private static void updateObjects()
  {
    objectsChanged = false;
    if (!Actor.slowMotion) {
      frameTicks++;
    }
    if (inCutscene) {
      updateAnimation();
    }
    for (int n = 0; n < particleCount; n++) {
      if (particleObjects[n].collidable) {
        particleObjects[n].update();
      }
    }
    for (int n = 0; n < shotCount; n++) {
      if (shotObjects[n].collidable) {
        shotObjects[n].update();
      }
    }
    for (int index = 0; index < activeBucketCount; index++)
    {
      byte bucket = activeBuckets[index];
      for (int n = 0; n < bucketCounts[bucket]; n++)
      {
        Actor actor;
        if ((((actor = actorBuckets[bucket][n]).flags & 0x80000) == 0) && ((!Actor.slowMotion) || (actor.type == 18954) || (actor.type == 8) || (actor.type == 1047) || 
          (actor.type == 1046) || (actor.type == 1045) || (actor.type == 19211) && ((actor.state == 3) || (actor.state == 2) || (actor.state == 0))) && 
          ((!inCutscene) || (actor.type != 18954)) && (actor.type != 1030) && (((actor.flags & 0x40000000) != 0) || (actor.hasFlag(1)))) {
          actor.update();
        }
      }
    }
    if (objectsChanged) {
      // drop removed actors and compact each bucket
      for (int index = 0; index < activeBucketCount; index++)
      {
        byte bucket = activeBuckets[index];
        int kept = 0;
        for (int n = 0; n < bucketCounts[bucket]; n++) {
          if ((actorBuckets[bucket][n].flags & 0x80000) != 0)
          {
            actorBuckets[bucket][n].collidable = false;
            actorBuckets[bucket][n] = null;
          }
          else
          {
            if (kept != n)
            {
              actorBuckets[bucket][kept] = actorBuckets[bucket][n];
              actorBuckets[bucket][n] = null;
            }
            kept++;
          }
        }
        bucketCounts[bucket] = (byte)kept;
      }
    }
  }
  
  /**
   * While locked, the target moves at most 2048 (8 units) per frame toward the lock position.
   */
  private static void updateCameraTarget()
  {
    if (cameraLocked)
    {
      if (abs(cameraTargetX + cameraLockX) > 2048)
      {
        if (cameraTargetX < -cameraLockX) {
          cameraTargetX += 2048;
        } else {
          cameraTargetX -= 2048;
        }
      }
      else {
        cameraTargetX = -cameraLockX;
      }
      if (abs(cameraTargetY + cameraLockY) > 2048)
      {
        if (cameraTargetY < -cameraLockY)
        {
          cameraTargetY += 2048;
          return;
        }
        cameraTargetY -= 2048;
        return;
      }
      cameraTargetY = -cameraLockY;
      return;
    }
    if (inCutscene) {
      return;
    }
    if ((!cameraLocked) && (focusActor != null) && (timer < 0))
    {
      if (abs(focusActor.x - (-cameraTargetX + 23808)) > 0) {
        if (focusActor.x < -cameraTargetX + 23808) {
          cameraTargetX = -(focusActor.x - 23808);
        } else {
          cameraTargetX = -(focusActor.x + 23808 - 47616);
        }
      }
      if (abs(focusActor.y - (-cameraTargetY + 20096)) > 0)
      {
        cameraTargetY = -(focusActor.y - 20096);
        return;
      }
    }
    else
    {
      Actor target = player;
      if ((Actor.nearestLeft != null) && (Actor.nearestRight != null)) {
        cameraTargetX = -target.x + 23808;
      } else if ((target.state != 6) && (target.state != 11)) {
        cameraTargetX = -target.x + ((target.flags & 1) == 0 ? 15872 : 31744);
      } else {
        cameraTargetX = -target.x + 23808;
      }
      cameraTargetY = -target.y + 26624;
      if ((!cameraLocked) && (player.hp <= 0)) {
        cameraTargetX = -target.x + 23808;
      }
      if ((player.state != 9) && (player.state != 4) && (player.state != 8))
      {
        // holding a direction pans the camera ahead
        if ((keysDown & 0x1010) != 0) {
          dragLeftCount++;
        } else {
          dragLeftCount = 0;
        }
        if ((keysDown & 0x2040) != 0) {
          dragRightCount++;
        } else {
          dragRightCount = 0;
        }
        if ((keysDown & 0x404) != 0) {
          dragUpCount++;
        } else {
          dragUpCount = 0;
        }
        cameraTargetX += (dragLeftCount < 6 ? 12288 * dragLeftCount / 6 : 12288);
        cameraTargetX -= (dragRightCount < 6 ? 12288 * dragRightCount / 6 : 12288);
        cameraTargetY += (dragUpCount < 6 ? 4096 * dragUpCount / 6 : 4096);
      }
    }
  }
  
  private static void updateObjectsLate()
  {
    for (int n = 0; n < shotCount; n++)
    {
      Actor actor;
      if ((actor = shotObjects[n]).collidable) {
        actor.advanceAnimation();
      }
    }
    for (int index = 0; index < activeBucketCount; index++)
    {
      byte bucket = activeBuckets[index];
      for (int n = 0; n < bucketCounts[bucket]; n++)
      {
        Actor actor;
        if (((((actor = actorBuckets[bucket][n]).flags & 0x40000000) != 0) || (actor.hasFlag(1)) || (inCutscene)) && ((!Actor.slowMotion) || ((actor.type != 19211) || 
          ((!actor.isAnimationDone()) || (actor.state != 0)) && ((actor.state == 3) || (actor.state == 2) || (actor.state == 0))) && 
          ((actor.type != 1042) || (!actor.isAnimationDone())))) {
          actor.advanceAnimation();
        }
      }
    }
  }
  
  public static int tileAt(int tx, int ty)
  {
    if ((tx >= 0) && (tx < mapWidth) && (ty >= 0) && (ty < mapHeight))
    {
      short tile;
      if ((tile = tileIndices[mapCells[tx + ty * mapWidth] & 0xff]) < 0) {
        return 0;
      }
      return tileTypes[tile];
    }
    return -1;
  }
  
  // pack format: count, then count offsets, then the entries
  private static void loadResource(String path)
  {
    try
    {
      resourceStream = "".getClass().getResourceAsStream(path);
      resourceCount = resourceStream.read() & 0xff;
      resourceCount += (resourceStream.read() & 0xff) << 8;
      resourceOffsets = new int[resourceCount];
      for (int n = 0; n < resourceCount; n++)
      {
        resourceOffsets[n] = resourceStream.read() & 0xff;
        resourceOffsets[n] += (resourceStream.read() & 0xff) << 8;
        resourceOffsets[n] += (resourceStream.read() & 0xff) << 16;
        resourceOffsets[n] += (resourceStream.read() & 0xff) << 24;
      }
      resources = new byte[resourceCount][];
      for (int n = 0; n < resourceCount - 1; n++)
      {
        int size;
        if ((size = resourceOffsets[n + 1] - resourceOffsets[n]) > 0)
        {
          resources[n] = new byte[size];
          // A read may return fewer bytes than asked, so it is repeated until the entry is full.
          int got = 0;
          int read;
          while ((got < size) && ((read = resourceStream.read(resources[n], got, size - got)) > 0)) {
            got += read;
          }
        }
      }
      resourceStream.close();
      resourceStream = null;
      System.gc();
      return;
    }
    catch (Exception ignored)
    {
      return;
    }
  }
  
  private static void freeResources()
  {
    resourceOffsets = null;
    resources = (byte[][])null;
    resourceCount = 0;
    System.gc();
  }
  
  private static void initTables()
  {
    for (int n = 0; n < 256; n++)
    {
      int value = n;
      for (int bit = 8; bit > 0; bit--) {
        if ((value & 1) == 1) {
          value = value >>> 1 ^ 0xedb88320;
        } else {
          value >>>= 1;
        }
      }
      crcTable[n] = value;
    }
    loadResource("/d1");
    pngTemplate = resources[0];
    Sprite.loadGlyphs(resources[1]);
    fontSprite = new Sprite();
    fontSprite.resetLineSpacing();
    loadTextPack(0, 3, 4);
    logoSprite = new Sprite();
    logoSprite.loadSprite(resources[5], 0, 1, false);
  }
  
  private static void releaseSplash()
  {
    freeResources();
    titleImage = null;
    Actor.player = null;
    Sprite.buffer[0] = 0;
  }
  
  private static void loadSettingsAndText()
  {
    ensureBuffer();
    syncSettings(false);
    appVersion = GloftMI3.instance.getAppProperty(versionKey);
    loadResource("/d2");
    for (int n = 0; n < 2; n++) {
      levelPacks[n] = resources[6 + n];
    }
    loadTextPack(1, 2, 3);
    loadTextPack(2, 4, 5);
    menuFont = new Sprite();
    menuFont.resetLineSpacing();
    freeResources();
    System.gc();
  }
  
  private void bootSequence()
  {
    try
    {
      titleImage = Image.createImage("/g");
    }
    catch (Exception ignored) {}
    state = 1;
    repaintNow();
    lastTick = System.currentTimeMillis();
    initTables();
    waitUntil(3000L);
    state = 2;
    menuIndex = 0;
    repaintNow();
    lastTick = System.currentTimeMillis();
    releaseSplash();
    waitUntil(2000L);
    menuIndex++;
    repaintNow();
    lastTick = System.currentTimeMillis();
    loadSettingsAndText();
    waitUntil(3000L);
    System.currentTimeMillis();
    state = 4;
    loadMenuSprites();
    state = 6;
    soundEnabled = false;
    setMenu(133, 2);
    clearInput(2);
  }
  
  private void loadMenuSprites()
  {
    loadingStep = 0;
    advanceLoading();
    logoSprite = null;
    System.gc();
    Sprite.computeBounds = true;
    sprites = new Sprite[10];
    sprites[0] = new Sprite();
    loadResource("/s200");
    Sprite.loadCharMaps = true;
    Sprite.advancesLoading = true;
    advanceLoading();
    sprites[0].loadSprite(resources[0], 0, 1, true);
    advanceLoading();
    Sprite.computeBounds = false;
    freeResources();
    sprites[1] = sprites[0];
    advanceLoading();
    loadingStep = -1;
  }
  
  public final void advanceLoading()
  {
    if (loadingStep >= 0)
    {
      loadingStep++;
      repaintNow();
    }
  }
  
  private static void drawLoadingBar(int steps)
  {
    int halfWidth = 64 * loadingStep / steps;
    screenGraphics.setColor(6000848);
    screenGraphics.fillRect(64 - halfWidth, 149, halfWidth << 1, 6);
  }
  
  private static void drawLoadingScreen(boolean clear, int textY)
  {
    if (clear)
    {
      backGraphics.setClip(0, 0, 128, 160);
      backGraphics.setColor(8259);
      backGraphics.fillRect(0, 0, 128, 160);
    }
    screenGraphics.setClip(0, 0, 128, 160);
    screenGraphics.drawImage(backBuffer, 0, 0, 20);
    screenGraphics.setColor(8259);
    screenGraphics.fillRect(0, 136, 128, 26);
    fontSprite.currentLayer = 5;
    String text = getText(2, 100);
    int dots = loadingStep % 4;
    while (dots-- > 0) {
      text = new StringBuffer().append(text).append(".").toString();
    }
    fontSprite.drawText(screenGraphics, text, 35, textY, 36);
  }
  
  private static void drawSplashLoader()
  {
    drawLoadingScreen(true, 147);
    drawLoadingBar(10);
  }
  
  private static void startLevelLoad()
  {
    typedText = getText(2, 54);
    revealedChars = typedText.length();
    state = 15;
    actionFlags = -1;
    beginDialog();
    frame = 0;
    stopAllSounds();
  }
  
  private static void drawBrandScreen()
  {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 128, 160);
    screenGraphics.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, (160 - titleImage.getHeight()) / 2, 0);
  }
  
  private static void drawTitleScreen()
  {
    screenGraphics.setColor(-16777216);
    screenGraphics.fillRect(0, 0, 128, 160);
    if (menuIndex == 0)
    {
      logoSprite.drawFrame(screenGraphics, 0, 64, 80, 0, 0, 0);
      return;
    }
    fontSprite.currentLayer = 5;
    fontSprite.drawWrappedText(screenGraphics, getText(0, 0), 64, 80, 122, 3);
  }
  
  private static int writeInt(byte[] data, int pos, int value)
  {
    data[pos++] = (byte)(value & 0xff);
    data[pos++] = (byte)(value >>> 8 & 0xff);
    data[pos++] = (byte)(value >>> 16 & 0xff);
    data[pos++] = (byte)(value >>> 24 & 0xff);
    return pos;
  }
  
  private static short readShort(byte[] data, int pos)
  {
    return (short)(data[pos++] & 0xff | (data[pos] & 0xff) << 8);
  }
  
  private static int readInt(byte[] data, int pos)
  {
    return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos] & 0xff) << 24;
  }
  
  private static void openMenu(int id)
  {
    pushState();
    setMenu(id, 1);
    actionFlags = -1;
  }
  
  // bit 0x10000 marks a disabled item, bit 0x20000 a hidden one
  private static void setMenu(int id, int cursor)
  {
    frame = 0;
    menuId = id;
    trackIndex = cursor;
    menuItems = menuTables[id & ~0x80];
    if (state == 6) {
      actionFlags = -1;
    }
    menuItemCount = 0;
    enabledCount = 0;
    if (id == 9) {
      for (int n = 0; n <= 6; n++) {
        if (unlockedCount < n) {
          menuItems[n] |= 0x10000;
        } else {
          menuItems[n] &= ~0x10000;
        }
      }
    }
    if ((id == 2) && (stateStack != null) && (stateStack[stackTop] == 17)) {
      menuItems[3] |= 0x20000;
    } else if (id == 2) {
      menuItems[3] &= ~0x20000;
    }
    if ((difficultyUnlock < 6) && (id == 2)) {
      menuItems[3] |= 0x10000;
    } else {
      menuItems[3] &= ~0x10000;
    }
    for (int n = 1; n <= menuItems.length - 3; n++) {
      if ((menuItems[n] & 0x20000) == 0)
      {
        menuItemCount++;
        if ((menuItems[n] & 0x10000) == 0) {
          enabledCount++;
        }
      }
    }
    if (enabledCount > 0) {
      while ((menuItems[trackIndex] & 0x30000) != 0)
      {
        trackIndex++;
        if (trackIndex > menuItems.length - 3) {
          trackIndex = 1;
        }
      }
    }
  }
  
  private static String getMenuLabel(int item)
  {
    if (item == 19) {
      return getText(1, soundEnabled ? item : item + 1);
    }
    if (item == 21) {
      return getText(1, subtitlesOn ? item : item + 1);
    }
    if (item == 23) {
      return getText(1, toggleOption ? item : item + 1);
    }
    if (item == 25)
    {
      if (difficultyUnlock < 6) {
        return getText(1, 29);
      }
      return getText(1, item + difficulty);
    }
    if (item == 2) {
      return getText(1, unlockedCount < 2 ? 2 : 3);
    }
    return getText(1, item);
  }
  
  private static void drawTopBars(Graphics graphics, int y)
  {
    for (int n = 0; n < 16; n++)
    {
      int shade = 15 + (n << 4);
      graphics.setColor(shade, shade, shade);
      int halfWidth = 64 - (n * 64 >> 4);
      graphics.drawLine(64 - halfWidth, y, 64 + halfWidth - 1, y);
    }
  }
  
  private static void drawMenuItems(Graphics graphics, int centerY)
  {
    graphics.setClip(0, 0, 128, 160);
    int top = centerY - menuItemCount * 8 / 2;
    if ((menuId & 0x80) != 0)
    {
      top += 5;
      menuFont.currentLayer = 6;
      if ((actionFlags & 4) != 0) {
        menuFont.drawText(graphics, getMenuLabel(menuItems[0] & 0xffff), 64, top - 10 - 5, 3);
      }
      menuFont.currentLayer = 0;
    }
    top -= 8;
    int row = 1;
    for (int item = 1; item <= menuItems.length - 3; item++) {
      if (item == trackIndex)
      {
        frameTicks++;
        if (menuId != 10)
        {
          if (frameTicks % 12 < 2) {
            graphics.setColor(16711680);
          } else {
            graphics.setColor(16733525);
          }
          int width = state != 17 ? 128 : 98;
          graphics.fillRect(state != 17 ? 0 : 15, top + row * 8 - 1, width, 9);
          menuFont.currentLayer = 0;
          menuFont.drawText(graphics, getMenuLabel(menuItems[trackIndex] & 0xffff), 64, top + row * 8 + 4, 3);
        }
        else
        {
          menuFont.currentLayer = 2;
          menuFont.drawText(graphics, getMenuLabel(menuItems[trackIndex] & 0xffff), 64, top + row * 8 + 4, 3);
        }
        row++;
      }
      else
      {
        int entry;
        if (((entry = menuItems[item]) & 0x20000) == 0)
        {
          if ((actionFlags & 4) != 0)
          {
            if ((entry & 0x10000) != 0) {
              menuFont.currentLayer = 6;
            } else {
              menuFont.currentLayer = 2;
            }
            if (menuId != 10) {
              menuFont.drawText(graphics, getMenuLabel(entry & 0xffff), 64, top + row * 8 + 4, 3);
            } else {
              fontSprite.drawText(graphics, getMenuLabel(entry & 0xffff), 64, top + row * 8 + 4, 3);
            }
          }
          row++;
        }
      }
    }
    actionFlags &= ~4;
  }
  
  private static void handleMenuInput()
  {
    if (enabledCount > 0) {
      if ((keysPressed & 0x404) != 0)
      {
        do
        {
          trackIndex--;
          if (trackIndex <= 0) {
            trackIndex = menuItems.length - 3;
          }
        } while ((menuItems[trackIndex] & 0x30000) != 0);
        actionFlags |= 4;
      }
      else if ((keysPressed & 0x900) != 0)
      {
        do
        {
          trackIndex++;
          if (trackIndex > menuItems.length - 3) {
            trackIndex = 1;
          }
        } while ((menuItems[trackIndex] & 0x30000) != 0);
        actionFlags |= 4;
      }
    }
    if ((keysPressed & 0x28000) != 0)
    {
      if (menuItems[(menuItems.length - 2)] != 57)
      {
        actionFlags |= 0xffffffff;
        menuAction(menuItems[(menuItems.length - 2)]);
      }
    }
    else if ((keysPressed & 0x10000) != 0)
    {
      if (menuItems[(menuItems.length - 1)] != 57)
      {
        actionFlags |= 0xffffffff;
        menuAction(menuItems[(menuItems.length - 1)]);
      }
    }
    else if (((keysPressed & 0x4020) != 0) && (enabledCount > 0))
    {
      actionFlags |= 0xffffffff;
      menuAction(menuItems[trackIndex]);
    }
    // the key sequence toggles cheat mode
    if ((keysPressed & cheatSequence[cheatProgress]) != 0)
    {
      cheatProgress++;
      if (cheatProgress == cheatSequence.length)
      {
        toggleCheats();
        actionFlags |= 4;
        cheatProgress = 0;
        return;
      }
    }
    else if (keysPressed != 0)
    {
      cheatProgress = 0;
    }
  }
  
  private static void menuAction(int item)
  {
    if ((item & 0x10000) != 0) {
      return;
    }
    switch (item & 0xffff)
    {
    case 0: 
    case 39: 
      if (menuId != 10)
      {
        openMenu(139);
        trackIndex = 2;
        return;
      }
    case 44: 
      if ((menuId == 139) || (menuId == 10))
      {
        popState();
        clearSounds();
        updateMaxLevelFlags();
        if (state == 17) {
          popState();
        }
        if ((state == 16) || (state == 23) || (state == 25) || (state == 24)) {
          popState();
        }
        if (state == 12) {
          popState();
        }
        clearInput(2);
        startLoading(getText(2, 104), 0L, state);
        drawCommandBar(screenGraphics, 57, 57);
        return;
      }
      if (menuId == 140)
      {
        popState();
        clearInput(2);
        popState();
        applyStateFlags(255);
        suppressEvents = true;
        deathCount++;
        return;
      }
      break;
    case 1: 
      pushState();
      state = 33;
      frame = 0;
      return;
    case 2: 
      pushState();
      if (unlockedCount < 2)
      {
        savedLevel = -1;
        state = 33;
        frame = 0;
        return;
      }
      frame = 0;
      state = 12;
      setMenu(9, 1);
      return;
    case 4: 
      frame = 0;
      openMenu(1);
      return;
    case 5: 
    case 54: 
      openMenu(2);
      return;
    case 6: 
      pushState();
      state = 7;
      return;
    case 7: 
      pushState();
      state = 9;
      menuFirst = 0;
      menuLast = 1;
      menuIndex = 0;
      return;
    case 9: 
      pushState();
      state = 9;
      menuFirst = 0;
      menuLast = 8;
      menuIndex = 0;
      return;
    case 10: 
      openMenu(132);
      trackIndex = 2;
      return;
    case 19: 
      soundEnabled = !soundEnabled;
      if (!soundEnabled) {
        stopAllSounds();
      }
      syncSettings(true);
      frame = 0;
      return;
    case 21: 
      subtitlesOn = !subtitlesOn;
      syncSettings(true);
      frame = 0;
      if (!subtitlesOn)
      {
        clearHint();
        return;
      }
      break;
    case 23: 
      toggleOption = !toggleOption;
      syncSettings(true);
      frame = 0;
      return;
    case 25: 
      do
      {
        difficulty++;
        difficulty %= 2;
      } while (difficulty > difficultyUnlock / 6);
      syncSettings(true);
      frame = 0;
      return;
    case 37: 
      clearInput(2);
      actionFlags = -1;
      dirtyFlags = -1;
      popState();
      return;
    case 38: 
      openMenu(140);
      trackIndex = 2;
      return;
    case 41: 
      state = 0;
      return;
    case 42: 
    case 49: 
      popState();
      return;
    case 45: 
      popState();
      return;
    case 47: 
      soundEnabled = true;
      playSound(0);
      syncSettings(true);
      state = 6;
      updateMaxLevelFlags();
      setMenu(0, 1);
      frame = 0;
      actionFlags = -1;
      clearInput(2);
      return;
    case 48: 
      soundEnabled = false;
      syncSettings(true);
      state = 6;
      updateMaxLevelFlags();
      setMenu(0, 1);
      frame = 0;
      actionFlags = -1;
      clearInput(2);
      break;
    case 50: 
      if (enabledCount > 0)
      {
        menuAction(menuItems[trackIndex]);
        return;
      }
      break;
    case 55: 
      clearInput(2);
      popState();
      clearAllObjects();
      spawnLevelObjects();
      applyStateFlags(4);
      deathCount++;
      return;
    }
  }
  
  private static void updateMaxLevelFlags()
  {
    if (unlockedCount <= 1)
    {
      menuTables[0][1] |= 0x20000;
      return;
    }
    menuTables[0][1] &= ~0x20000;
  }
  
  private static void drawIntroFrame(boolean withMenu)
  {
    backGraphics.setClip(0, 0, 128, 160);
    screenGraphics.setClip(0, 0, 128, 160);
    if ((actionFlags & 8) != 0)
    {
      screenGraphics.drawImage(backBuffer, 0, 0, 20);
      overlaySprite.drawFrame(screenGraphics, 0, 64, 20, 0, 0, 0);
      overlaySprite.drawFrame(screenGraphics, 1, 64, 152, 0, 0, 0);
      actionFlags &= ~8;
    }
    if ((actionFlags & 4) != 0)
    {
      screenGraphics.setColor(14682);
      screenGraphics.fillRect(0, 40, 128, 104);
    }
    if (withMenu) {
      drawMenuItems(screenGraphics, 92);
    }
    transitionFrames++;
  }
  
  private static void loadOverlay(boolean skipLoad)
  {
    if (overlaySprite == null)
    {
      if (sprites != null)
      {
        clearSprites();
        System.gc();
      }
      loadResource("/s5");
      if (!skipLoad)
      {
        overlaySprite = new Sprite();
        overlaySprite.fourByteMode = false;
        overlaySprite.loadSprite(resources[1], 0, 1, false);
      }
      freeResources();
      if (!skipLoad) {
        loadSounds(0, 1);
      }
      if (!skipLoad)
      {
        backGraphics.setClip(0, 0, 128, 160);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 128, 160);
        if (introSlots == null) {
          introSlots = new int[10];
        }
        for (int n = 0; n < 10; n++) {
          introSlots[n] = 0;
        }
        transitionFrames = -5;
        System.gc();
      }
    }
  }
  
  private static void drawIntroScreen()
  {
    frame++;
    loadOverlay(false);
    if (!musicPlaying) {
      playSound(0);
    }
    if ((frame == 1) && (transitionFrames < -5))
    {
      System.gc();
      backGraphics.setClip(0, 0, 128, 160);
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, 128, 150);
      if (introSlots == null) {
        introSlots = new int[10];
      }
      for (int n = 0; n < 10; n++) {
        introSlots[n] = 0;
      }
      transitionFrames = -5;
      frame++;
    }
    if (frame == 2)
    {
      System.gc();
      backGraphics.setClip(0, 0, 128, 160);
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 150, 128, 10);
      drawCommandBar(backGraphics, menuItems[(menuItems.length - 2)], menuItems[(menuItems.length - 1)]);
      actionFlags = -1;
    }
    drawIntroFrame(true);
    handleMenuInput();
  }
  
  private static void toggleCheats()
  {
    if (cheatsEnabled)
    {
      cheatsEnabled = false;
      Actor.savedAbilityFlags = 0;
      unlockedCount = 1;
      difficultyUnlock = 1;
    }
    else
    {
      cheatsEnabled = true;
      Actor.savedAbilityFlags = 16135;
      unlockedCount = 6;
      difficultyUnlock = 13;
    }
    updateMaxLevelFlags();
    syncSettings(true);
    System.gc();
  }
  
  private static void drawLevelSelectLoop()
  {
    frame++;
    if (frame == 1) {
      for (int n = 0; n <= 6; n++) {
        if (unlockedCount < n) {
          menuItems[n] |= 0x10000;
        }
      }
    }
    if (levelStage < 0) {
      levelStage = 0;
    }
    if (levelStage > unlockedCount - 1) {
      levelStage = unlockedCount - 1;
    }
    if (((keysPressed & 0x14020) != 0) && (unlockedCount > trackIndex - 1))
    {
      levelStage = trackIndex - 1;
      levelType = levelTypes[levelStage];
      pushState();
      savedLevel = -1;
      startLevelLoad();
      return;
    }
    drawMenuFrame(0, -1, 49, 50);
    if ((frame == 1) || (actionFlags == -1)) {
      screenGraphics.drawImage(backBuffer, 0, 0, 20);
    }
    drawMenuItems(screenGraphics, 80);
    handleMenuInput();
    if ((keysPressed & 0x28000) != 0)
    {
      popState();
      frame = 0;
      clearInput(2);
      actionFlags = -1;
      return;
    }
  }
  
  private static void drawSelectScreen()
  {
    frame++;
    if (levelStage < 0) {
      levelStage = 0;
    }
    if (levelStage > unlockedCount - 1) {
      levelStage = unlockedCount - 1;
    }
    drawMenuFrame(1, -1, 54, 52);
    screenGraphics.setClip(0, 0, 128, 160);
    screenGraphics.drawImage(backBuffer, 0, 0, 20);
    startLevelLoad();
  }
  
  private static void drawCommandBar(Graphics graphics, int rightLabel, int leftLabel)
  {
    byte savedPalette = Sprite.charSpacing;
    Sprite.charSpacing = -1;
    if (((rightLabel != 56) && (leftLabel != 56)) || (sprites[9] == null))
    {
      if (rightLabel != 57)
      {
        fontSprite.currentLayer = 5;
        fontSprite.drawText(graphics, getText(1, rightLabel), 126, 159, 40);
      }
      if (leftLabel != 57)
      {
        fontSprite.currentLayer = 5;
        fontSprite.drawText(graphics, getText(1, leftLabel), 2, 159, 36);
      }
    }
    else
    {
      sprites[9].drawFrame(graphics, 5, 128, 160, 0, 0, 0);
    }
    Sprite.charSpacing = savedPalette;
  }
  
  private static void drawMenuFrame(int titleId, int subtitleId, int rightLabel, int leftLabel)
  {
    if ((frame != 1) && (actionFlags != -1))
    {
      if ((actionFlags & 4) != 0)
      {
        backGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(8259);
        screenGraphics.fillRect(0, 25, 128, 108);
      }
      return;
    }
    backGraphics.setClip(0, 0, 128, 160);
    backGraphics.setColor(5424);
    backGraphics.fillRect(0, 24, 128, 110);
    backGraphics.setColor(8259);
    backGraphics.fillRect(0, 0, 128, 24);
    backGraphics.fillRect(0, 134, 128, 26);
    backGraphics.setColor(19329);
    backGraphics.drawLine(0, 23, 128, 23);
    backGraphics.drawLine(0, 135, 128, 135);
    backGraphics.setColor(0);
    backGraphics.drawLine(0, 24, 128, 24);
    backGraphics.drawLine(0, 134, 128, 134);
    menuFont.currentLayer = 6;
    menuFont.drawText(backGraphics, getText(2, titleId), 64, 12, 3);
    fontSprite.currentLayer = 5;
    fontSprite.drawText(backGraphics, getText(2, subtitleId), 62, 27, 17);
    drawCommandBar(backGraphics, rightLabel, leftLabel);
  }
  
  private static void pushState()
  {
    stackTop++;
    stateStack[stackTop] = state;
    menuStack[stackTop] = menuId;
    cursorStack[stackTop] = trackIndex;
    trackIndex = 1;
    frame = 0;
  }
  
  private static void popState()
  {
    state = stateStack[stackTop];
    setMenu(menuStack[stackTop], cursorStack[stackTop]);
    stackTop--;
    frame = 0;
  }
  
  private static void startLoading(String text, long delay, int targetState)
  {
    messageText = text;
    messageStartTime = -1L;
    nextState = targetState;
    frame = 0;
    if (delay < 0L)
    {
      state = 21;
      actionFlags = -1;
      return;
    }
    state = 20;
    actionFlags = 1;
  }
  
  private static void drawWaitScreen()
  {
    if ((actionFlags & 2) != 0)
    {
      actionFlags &= ~2;
      drawLoadingScreen(true, 80);
    }
    if (messageStartTime < 0L)
    {
      screenGraphics.setColor(11154227);
      for (int lineX = -160; lineX < 128; lineX += 2) {
        screenGraphics.drawLine(lineX, 0, lineX + 160, 160);
      }
    }
    if ((actionFlags & 1) != 0) {
      drawLoadingScreen(true, 80);
    }
    long now = System.currentTimeMillis();
    if (messageStartTime < 0L) {
      messageStartTime = now;
    }
    if (frame++ == 1)
    {
      releaseResources(true);
      frame = 0;
      state = nextState;
      actionFlags = -1;
    }
  }
  
  private static void drawMessageScreen()
  {
    if (actionFlags != 0)
    {
      backGraphics.setClip(0, 0, 128, 160);
      backGraphics.setColor(-16777216);
      backGraphics.fillRect(0, 0, 128, 160);
      fontSprite.currentLayer = 5;
      fontSprite.drawWrappedText(backGraphics, messageText, 64, 80, 122, 3);
      drawCommandBar(backGraphics, 57, 52);
    }
    if (actionFlags != 0)
    {
      actionFlags = 0;
      screenGraphics.drawImage(backBuffer, 0, 0, 20);
    }
    if ((keysPressed & 0x14020) != 0)
    {
      updateMaxLevelFlags();
      state = nextState;
      actionFlags = -1;
    }
  }
  
  // saves the settings and scores when save is true, otherwise loads them
  private static void syncSettings(boolean save)
  {
    RecordStore store = null;
    try
    {
      RecordEnumeration enumeration = (store = RecordStore.openRecordStore("MI3", true))
        .enumerateRecords(null, null, false);
      if (save)
      {
        // Record layout: bytes 0-2 hold the three toggles, 3-6 Actor.savedAbilityFlags (only its low 16 bits,
        // sign-extended), 7 unlockedCount, 8 levelStage, 9 difficultyUnlock, 10 difficulty, 11-34
        // six little-endian best scores, and 35-40 six best ranks. The rest of the 59 bytes stay
        // 0.
        byte[] data = new byte[59];
        data[0] = soundEnabled ? (byte)1 : (byte)0;
        data[1] = subtitlesOn ? (byte)1 : (byte)0;
        data[2] = toggleOption ? (byte)1 : (byte)0;
        int pos = writeInt(data, 3, (short)Actor.savedAbilityFlags);
        data[pos++] = (byte)unlockedCount;
        data[pos++] = (byte)levelStage;
        data[pos++] = (byte)difficultyUnlock;
        data[pos++] = (byte)difficulty;
        for (int n = 0; n < 6; n++) {
          pos = writeInt(data, pos, bestScores[n]);
        }
        for (int n = 0; n < 6; n++) {
          data[pos++] = bestRanks[n];
        }
        if (enumeration.hasNextElement()) {
          store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
        } else {
          store.addRecord(data, 0, data.length);
        }
      }
      else if (enumeration.hasNextElement())
      {
        byte[] record = store.getRecord(enumeration.nextRecordId());
        int pos = 0;
        pos++;
        soundEnabled = record[0] != 0;
        pos++;
        subtitlesOn = record[1] != 0;
        pos++;
        toggleOption = record[2] != 0;
        Actor.savedAbilityFlags = readInt(record, 3);
        pos += 4;
        pos++;
        unlockedCount = record[7] & 0xff;
        pos++;
        levelStage = record[8] & 0xff;
        pos++;
        difficultyUnlock = record[9] & 0xff;
        pos++;
        difficulty = record[10] & 0xff;
        levelType = levelTypes[levelStage];
        for (int n = 0; n < 6; n++)
        {
          bestScores[n] = readInt(record, pos);
          pos += 4;
        }
        for (int n = 0; n < 6; n++) {
          bestRanks[n] = record[pos++];
        }
      }
      enumeration.destroy();
    }
    catch (Exception ignored) {}
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception ignored) {}
    System.gc();
  }
  
  private static void clearSounds()
  {
    stopAllSounds();
    if (sounds != null) {
      for (int n = 0; n < 17; n++) {
        sounds[n] = null;
      }
    }
    System.gc();
  }
  
  private static void loadSounds(int first, int end)
  {
    loadResource("/s");
    try
    {
      if (sounds == null) {
        sounds = new AudioClip[17];
      }
      for (int n = first; n < end; n++) {
        if (sounds[n] == null)
        {
          byte[] data = resources[n];
          sounds[n] = new AudioClip(1, data, 0, data.length);
        }
      }
    }
    catch (Exception ignored) {}
    freeResources();
  }
  
  public static synchronized void playSound(int id)
  {
    try
    {
      if ((!soundEnabled) || (id < 0) || (sounds[id % 100] == null)) {
        return;
      }
      stopAllSounds();
      sounds[id % 100].play(1, 5);
      System.out.println(new StringBuffer().append("_sounds[").append(id % 100).append("].play(1, 5);").toString());
      if (id == 0) {
        musicPlaying = true;
      }
      return;
    }
    catch (Exception ignored)
    {
      return;
    }
  }
  
  private static synchronized void stopAllSounds()
  {
    if (sounds != null) {
      for (int n = 0; n < 17; n++) {
        if (sounds[n] != null) {
          sounds[n].stop();
        }
      }
    }
    musicPlaying = false;
  }
  
  private static void loadTextPack(int pack, int textResource, int offsetResource)
  {
    textPacks[pack] = resources[textResource];
    if (resources[offsetResource] == null)
    {
      buildTextOffsets(pack);
      return;
    }
    short count = readShort(resources[offsetResource], 0);
    textOffsets[pack] = new short[count];
    for (int n = 0; n < count; n++) {
      textOffsets[pack][n] = readShort(resources[offsetResource], n + 1 << 1);
    }
    resources[offsetResource] = null;
  }
  
  private static void unloadTextPack(int pack)
  {
    textOffsets[pack] = null;
    textPacks[pack] = null;
    System.gc();
  }
  
  // strings are zero-terminated; record the end of each one
  private static void buildTextOffsets(int pack)
  {
    int length = textPacks[pack].length;
    int count = 0;
    for (int n = 0; n < length; n++) {
      if (textPacks[pack][n] == 0) {
        count++;
      }
    }
    textOffsets[pack] = new short[count];
    int index = 0;
    for (int n = 0; n < length; n++) {
      if (textPacks[pack][n] == 0) {
        textOffsets[pack][index++] = (short)(n + 1);
      }
    }
  }
  
  private static String getText(int pack, int index)
  {
    if ((pack >= 0) && (pack < 5) && (textPacks[pack] != null))
    {
      if ((index >= 0) && (index < textOffsets[pack].length))
      {
        int start = index == 0 ? 0 : textOffsets[pack][index - 1] & 0xffff;
        int length;
        if ((length = (textOffsets[pack][index] & 0xffff) - start - 1) == 0) {
          return "";
        }
        return new String(textPacks[pack], start, length);
      }
      return "";
    }
    return "";
  }
  
  private static void startAnimation(int id)
  {
    if (!inCutscene)
    {
      inCutscene = true;
      visibleCount = 19;
    }
    if (id < 0)
    {
      cutsceneId = -1;
      player.flags |= 0x20000000;
      cutsceneCamX = camera.x & ~0xff;
      cutsceneCamY = camera.y & ~0xff;
      camTargetX = 0;
      camTargetY = 0;
      camPanSteps = 0;
      return;
    }
    // skip to the script with the requested id
    cutsceneId = 0;
    scriptStart = 1;
    scriptEnd = readShort(cutsceneData, scriptStart);
    while (cutsceneId < id)
    {
      cutsceneId++;
      scriptStart += 2 + scriptEnd;
      scriptEnd = readShort(cutsceneData, scriptStart);
    }
    scriptStart += 2;
    scriptEnd += scriptStart;
    scriptPos = scriptStart;
    scriptSteps = 0;
    scriptWait = 0;
    player.flags |= 0x20000000;
    cutsceneCamX = camera.x & ~0xff;
    cutsceneCamY = camera.y & ~0xff;
    camTargetX = 0;
    camTargetY = 0;
    camPanSteps = 0;
    cutsceneActors = new Actor[16];
    scriptVars = new int[32];
    dirtyFlags = -1;
    if ((id == 1) && (loadedLevel == 0))
    {
      visibleCount = 9;
      updateAnimation();
      visibleCount = 8;
      updateAnimation();
    }
  }
  
  private static void stopAnimation()
  {
    if (!inCutscene) {
      return;
    }
    inCutscene = false;
    messageIndex = -1;
    player.flags |= 0x80000000;
    player.flags &= 0xdfffffff;
    player.flags &= ~0x800000;
    player.state = 1;
    player.setAnimation(0);
    for (int index = 0; index < activeBucketCount; index++)
    {
      byte bucket = activeBuckets[index];
      for (int n = 0; n < bucketCounts[bucket]; n++)
      {
        Actor actor;
        if (((actor = actorBuckets[bucket][n]).type & 0x100) != 0) {
          actor.flags &= ~0x800000;
        }
      }
    }
    if ((cutsceneActors != null) && (cutsceneActors[0] != null))
    {
      if ((cutsceneActors[0].flags & 1) != 0) {
        player.flags |= 1;
      } else {
        player.flags &= ~1;
      }
      player.x = cutsceneActors[0].x;
      player.y = cutsceneActors[0].y - 1792;
    }
    cutsceneActors = null;
    scriptVars = null;
    clearInput(0);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 128, 22);
  }
  
  // runs the cutscene script until it waits or ends
  private static void updateAnimation()
  {
    if (visibleCount == 9)
    {
      player.flags &= 0x7fffffff;
      player.flags |= 0x800000;
    }
    if (cutsceneId == -1)
    {
      drawCommandBar(screenGraphics, 57, 57);
      if (visibleCount <= 9)
      {
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 160);
        screenGraphics.setColor(-16777012);
        screenGraphics.drawLine(0, 69, 128, 69);
        screenGraphics.drawLine(0, 70, 128, 70);
        screenGraphics.setColor(-16777097);
        screenGraphics.fillRect(0, 70, 128, 20);
        menuFont.currentLayer = 0;
        menuFont.drawText(screenGraphics, getText(2, 55), 64, 80, 3);
        startTimedFade();
      }
      return;
    }
    if (visibleCount >= 9) {
      return;
    }
    if ((visibleCount == 0) && (messageTimer > 0))
    {
      messageTimer--;
      if (messageTimer == 0)
      {
        messageIndex = -1;
        actionFlags |= 1;
      }
    }
    if ((scriptPos == scriptEnd) && (scriptWait == 0))
    {
      stopAnimation();
      cameraTargetX = cutsceneCamX;
      cameraTargetY = cutsceneCamY;
      camera.x = cutsceneCamX;
      camera.y = cutsceneCamY;
      return;
    }
    if ((keysPressed & 0x10000) != 0)
    {
      messageIndex = -1;
      clearInput(0);
      while ((scriptPos != scriptEnd) || (scriptWait != 0)) {
        updateAnimation();
      }
      return;
    }
    if ((keysPressed & 0x4020) != 0)
    {
      messageIndex = -1;
      clearInput(0);
      while (((scriptPos != scriptEnd) || (scriptWait != 0)) && (messageIndex == -1))
      {
        updateAnimation();
        cameraTargetX = cutsceneCamX;
        cameraTargetY = cutsceneCamY;
        camera.x = cutsceneCamX;
        camera.y = cutsceneCamY;
      }
      return;
    }
    if (camPanSteps > 0)
    {
      cutsceneCamX = ((camPanSteps - 1) * cutsceneCamX + camTargetX) / camPanSteps;
      cutsceneCamY = ((camPanSteps - 1) * cutsceneCamY + camTargetY) / camPanSteps;
      camPanSteps--;
    }
    for (int n = 0; n < 16; n++)
    {
      Actor actor;
      if (((actor = cutsceneActors[n]) != null) && ((actor.flags & 0x20000000) == 0))
      {
        if (((actor.flags & 0x8000000) != 0) && (actor.isAnimationDone()))
        {
          actor.stopMovement();
          actor.dx = 0;
          actor.dy = 0;
        }
        actor.advanceAnimation();
      }
    }
    do
    {
      if (scriptWait > 0)
      {
        scriptWait--;
        return;
      }
      if (scriptPos >= scriptEnd) {
        return;
      }
      int opStart = scriptPos;
      byte opcode = cutsceneData[scriptPos++];
      scriptSteps++;
      switch (opcode)
      {
      case 11: 
      {
        short targetX = readShort(cutsceneData, scriptPos);
        scriptPos += 2;
        short targetY = readShort(cutsceneData, scriptPos);
        scriptPos += 2;
        int steps = cutsceneData[scriptPos++] & 0xff;
        camTargetX = -(targetX << 8);
        camTargetY = -(targetY << 8);
        if (steps == 0)
        {
          cutsceneCamX = camTargetX;
          cutsceneCamY = camTargetY;
        }
        camPanSteps = steps;
        break;
      }
      case 21: 
      {
        int slot = cutsceneData[scriptPos++] & 0xff;
        scriptPos++;
        int kind = cutsceneData[scriptPos++] & 0xff;
        short actorX = readShort(cutsceneData, scriptPos);
        scriptPos += 2;
        short actorY = readShort(cutsceneData, scriptPos);
        scriptPos += 2;
        int layer = cutsceneData[scriptPos++] & 0xff;
        cutsceneActors[slot] = new Actor(kind, actorX, actorY, layer);
        if (kind == 0) {
          cutsceneActors[slot].flags |= 0x4000000;
        }
        break;
      }
      case 22: 
      {
        int slot = cutsceneData[scriptPos++] & 0xff;
        cutsceneActors[slot] = null;
        break;
      }
      case 23: 
      {
        int slot = cutsceneData[scriptPos++] & 0xff;
        int mask = readInt(cutsceneData, scriptPos);
        scriptPos += 4;
        cutsceneActors[slot].flags |= mask;
        break;
      }
      case 24: 
      {
        int slot = cutsceneData[scriptPos++] & 0xff;
        int mask = readInt(cutsceneData, scriptPos);
        scriptPos += 4;
        cutsceneActors[slot].flags &= ~mask;
        break;
      }
      case 25: 
      {
        int slot = cutsceneData[scriptPos++] & 0xff;
        int first;
        if ((first = cutsceneData[scriptPos++] & 0xff) == 255) {
          first = -1;
        }
        int second;
        if ((second = cutsceneData[scriptPos++] & 0xff) == 255) {
          second = -1;
        }
        if ((first < 0) && (second < 0))
        {
          cutsceneActors[slot].subFrame = 0;
          break;
        }
        cutsceneActors[slot].animIndex = first;
        cutsceneActors[slot].frame = second;
        cutsceneActors[slot].subFrame = -1;
        break;
      }
      case 26: 
      {
        int slot = cutsceneData[scriptPos++] & 0xff;
        int anim = cutsceneData[scriptPos++] & 0xff;
        cutsceneActors[slot].setAnimation(anim);
        break;
      }
      case 27: 
      {
        int slot = cutsceneData[scriptPos++] & 0xff;
        int anim = cutsceneData[scriptPos++] & 0xff;
        int variable = cutsceneData[scriptPos++] & 0xff;
        cutsceneActors[slot].setAnimation(anim + scriptVars[variable]);
        break;
      }
      case 29: 
      {
        int slot = cutsceneData[scriptPos++] & 0xff;
        cutsceneActors[slot].stopMovement();
        break;
      }
      case 30: 
      {
        int slot = cutsceneData[scriptPos++] & 0xff;
        short actorX = readShort(cutsceneData, scriptPos);
        scriptPos += 2;
        short actorY = readShort(cutsceneData, scriptPos);
        scriptPos += 2;
        cutsceneActors[slot].x = actorX << 8;
        cutsceneActors[slot].y = actorY << 8;
        break;
      }
      case 33: 
      {
        int slot = cutsceneData[scriptPos++] & 0xff;
        int value = cutsceneData[scriptPos++] & 0xff;
        cutsceneActors[slot].subState = value;
        break;
      }
      case 41: 
      {
        int slot = cutsceneData[scriptPos++] & 0xff;
        if (!cutsceneActors[slot].isAnimationDone())
        {
          scriptPos = opStart;
          scriptSteps--;
          return;
        }
        break;
      }
      case 42: 
      {
        scriptWait = cutsceneData[scriptPos++] & 0xff;
        break;
      }
      case 43: 
        handleCommand(cutsceneData[scriptPos++] & 0xff, cutsceneData[scriptPos++] & 0xff);
        break;
      case 46: 
      {
        int variable = cutsceneData[scriptPos++] & 0xff;
        int value = cutsceneData[scriptPos++] & 0xff;
        scriptVars[variable] = value;
        break;
      }
      }
    } while (scriptPos != scriptEnd);
  }
  
  private static void drawAnimation()
  {
    if (visibleCount >= 9) {
      return;
    }
    for (int n = 15; n >= 0; n--) {
      if (cutsceneActors[n] != null) {
        cutsceneActors[n].draw(screenGraphics);
      }
    }
  }
  
  private static void drawCutsceneBars()
  {
    screenGraphics.setClip(0, 0, 128, 160);
    int topSize = 18;
    int bottomSize = 20;
    if (visibleCount > 0)
    {
      visibleCount -= 2;
      if (visibleCount < 0) {
        visibleCount = 0;
      }
      int size = 80 * (visibleCount >= 9 ? 20 - visibleCount : visibleCount + 2) / 11;
      if (visibleCount >= 9)
      {
        topSize = size;
        bottomSize = size;
      }
      else
      {
        if (size > 18) {
          topSize = size;
        }
        if (size > 20) {
          bottomSize = size;
        }
      }
      actionFlags |= 3;
    }
    if ((actionFlags & 1) != 0)
    {
      actionFlags &= ~1;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 22 + topSize);
      screenGraphics.setColor(-16777012);
      screenGraphics.drawLine(0, 21 + topSize, 128, 21 + topSize);
      screenGraphics.setColor(-16777097);
      screenGraphics.fillRect(0, 19 + topSize, 128, 2);
      if (messageIndex != -1)
      {
        screenGraphics.setColor(4883629);
        sprites[8].drawFrame(screenGraphics, 5, 2, 18, 0, 0, 0);
        fontSprite.currentLayer = 5;
        fontSprite.drawWrappedText(screenGraphics, getText(3, messageIndex), 16, 18, 112, 6);
      }
    }
    if ((actionFlags & 2) != 0)
    {
      actionFlags &= ~2;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 140 - bottomSize + 2, 128, bottomSize + 20 - 2);
      screenGraphics.setColor(-16777012);
      screenGraphics.drawLine(0, 140 - bottomSize, 128, 140 - bottomSize);
      screenGraphics.setColor(-16777097);
      screenGraphics.fillRect(0, 140 - bottomSize + 1, 128, 2);
    }
    if (cutsceneActors != null)
    {
      fontSprite.currentLayer = 5;
      fontSprite.drawText(screenGraphics, getText(2, 119), 64, 157, 33);
      if (state != 17) {
        drawCommandBar(screenGraphics, 54, 53);
      }
    }
  }
  
  private static void releaseResources(boolean dropActors)
  {
    overlaySprite = null;
    clearSprites();
    resetAfterLoad();
    clearCheckpoint();
    staticObjects = null;
    dynamicObjects = null;
    pickupObjects = null;
    bulletObjects = null;
    effectObjects = null;
    particleObjects = null;
    Actor.nearestLeft = null;
    Actor.nearestRight = null;
    focusActor = null;
    if (dropActors)
    {
      player = null;
      Actor.player = null;
      Actor.camera = null;
      camera = null;
    }
    System.gc();
  }
  
  private static void addSoftkeys()
  {
    if (!commandsAdded)
    {
      if (rightCommand != null) {
        GloftMI3.gameCanvas.removeCommand(rightCommand);
      }
      if (leftCommand != null) {
        GloftMI3.gameCanvas.removeCommand(leftCommand);
      }
      leftCommand = new Command("", Command.SCREEN, 1);
      GloftMI3.gameCanvas.addCommand(leftCommand);
      rightCommand = new Command("", Command.SCREEN, 1);
      GloftMI3.gameCanvas.addCommand(rightCommand);
      commandsAdded = true;
    }
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    try
    {
      if (command == rightCommand) {
        keyPressed(-7);
      } else if (command == leftCommand) {
        keyPressed(-6);
      }
      return;
    }
    catch (Exception ignored)
    {
      return;
    }
  }
  
  public static Actor spawnActor(int type, int layer, int x, int y, int[] params)
  {
    Actor actor = null;
    if (type == 7)
    {
      int n;
      for (n = 0; n < particleCount; n++) {
        if (!particleObjects[n].collidable)
        {
          (actor = particleObjects[n]).flags = 0;
          actor.initSpawn(layer, x, y, params);
          actor.collidable = true;
          break;
        }
      }
      if (n == particleCount) {
        actor = particleObjects[0];
      }
      return actor;
    }
    if (type == 28)
    {
      int n;
      for (n = 0; n < shotCount; n++) {
        if (!shotObjects[n].collidable)
        {
          (actor = shotObjects[n]).flags = 0;
          actor.initFromTemplate(x, y, params);
          actor.collidable = true;
          break;
        }
      }
      if (n == shotCount) {
        actor = shotObjects[0];
      }
      return actor;
    }
    if (type == 19211)
    {
      for (int n = 0; n < 5; n++) {
        if (!enemyPool[n].collidable)
        {
          (actor = enemyPool[n]).flags = 0;
          actor.initFromData(x, y, params);
          actor.collidable = true;
          break;
        }
      }
      addObject(actor);
      return actor;
    }
    return new Actor(type, layer, x, y, params);
  }
  
  private static void updateVisibleBuckets()
  {
    Actor.viewRect[0] = -camera.x;
    Actor.viewRect[1] = -camera.y;
    Actor.viewRect[2] = -camera.x + 47616;
    Actor.viewRect[3] = -camera.y + 40192;
    activeBucketCount = 0;
    for (byte bucket = 0; bucket < spawnCount; bucket++) {
      if ((bucketCounts[bucket] > 0) && (Actor.rectsOverlap(spawnList[bucket].bounds, Actor.viewRect))) {
        activeBuckets[(activeBucketCount++)] = bucket;
      }
    }
  }
  
  public static void appendInt(int value)
  {
    pngBuffer[(pngPos++)] = (byte)(value >> 24 & 0xff);
    pngBuffer[(pngPos++)] = (byte)(value >> 16 & 0xff);
    pngBuffer[(pngPos++)] = (byte)(value >> 8 & 0xff);
    pngBuffer[(pngPos++)] = (byte)(value & 0xff);
  }
  
  // writes a chunk length and its type name from the template
  public static final void beginChunk(int nameOffset, int length)
  {
    appendInt(length);
    crcStart = pngPos;
    System.arraycopy(pngTemplate, nameOffset, pngBuffer, pngPos, 4);
    pngPos += 4;
  }
  
  private static void writeHeader(int width, int height)
  {
    pngPos = 8;
    beginChunk(0, 13);
    appendInt(width);
    appendInt(height);
    System.arraycopy(pngTemplate, 20, pngBuffer, pngPos, 5);
    pngPos += 5;
    appendInt(crc32(pngBuffer, crcStart, pngPos - crcStart, 0));
  }
  
  // image data as a single uncompressed zlib block
  private static void beginImageData(int width, int height)
  {
    zlibLength = width * height + height;
    beginChunk(12, zlibLength + 11);
    pngBuffer[(pngPos++)] = 120;
    pngBuffer[(pngPos++)] = -38;
    pngBuffer[(pngPos++)] = 1;
    pngBuffer[(pngPos++)] = (byte)zlibLength;
    pngBuffer[(pngPos++)] = (byte)(zlibLength >>> 8);
    pngBuffer[(pngPos++)] = (byte)(zlibLength ^ 0xFFFFFFFF);
    pngBuffer[(pngPos++)] = (byte)((zlibLength ^ 0xFFFFFFFF) >>> 8);
  }
  
  // builds an indexed PNG in memory from raw pixel indices
  public static Image createImage(int palette, boolean reuse, byte[] pixels, int width, int height, int transform)
  {
    if ((width != 0) && (height != 0))
    {
      System.arraycopy(paletteChunks[palette], 0, pngBuffer, 33, paletteLength);
      if (reuse) {
        return Image.createImage(pngBuffer, 0, pngPos);
      }
      pngPos = 33 + paletteLength;
      int afterPalette = pngPos;
      System.arraycopy(pngTemplate, 25, pngBuffer, 0, 8);
      writeHeader(width, height);
      pngPos = afterPalette;
      beginImageData(width, height);
      int dataStart = pngPos;
      switch (transform & 3)
      {
      case 0: 
        for (int row = 0; row < height; row++)
        {
          pngBuffer[(pngPos++)] = 0;
          System.arraycopy(pixels, row * width, pngBuffer, pngPos, width);
          pngPos += width;
        }
        break;
      case 1: 
        for (int row = 0; row < height; row++)
        {
          int src = (row + 1) * width;
          pngBuffer[(pngPos++)] = 0;
          for (int col = 0; col < width; col++) {
            pngBuffer[(pngPos++)] = pixels[(--src)];
          }
        }
        break;
      case 2: 
        for (int row = 0; row < height; row++)
        {
          pngBuffer[(pngPos++)] = 0;
          System.arraycopy(pixels, (height - row - 1) * width, pngBuffer, pngPos, width);
          pngPos += width;
        }
        break;
      case 3: 
        for (int row = 0; row < height; row++)
        {
          int src = (height - row) * width;
          pngBuffer[(pngPos++)] = 0;
          for (int col = 0; col < width; col++) {
            pngBuffer[(pngPos++)] = pixels[(--src)];
          }
        }
        break;
      }
      // Adler-32 checksum of the image data
      long sumA = 1L;
      long sumB = 0L;
      while (zlibLength > 0)
      {
        int chunk = zlibLength < 5552 ? zlibLength : 5552;
        zlibLength -= chunk;
        while (chunk-- > 0)
        {
          sumA += (long)(pngBuffer[(dataStart++)] & 0xff);
          sumB += sumA;
        }
        sumA %= 65521L;
        sumB %= 65521L;
      }
      appendInt((int)(sumB << 16 | sumA));
      appendInt(crc32(pngBuffer, crcStart, pngPos - crcStart, 0));
      System.arraycopy(pngTemplate, 33, pngBuffer, pngPos, 12);
      pngPos += 12;
      if ((width != 0) && (height != 0)) {
        imageMemory += width * height * 2;
      }
      return Image.createImage(pngBuffer, 0, pngPos);
    }
    return null;
  }
  
  public static int crc32(byte[] data, int offset, int length, int seed)
  {
    int crc = seed ^ 0xFFFFFFFF;
    while (length-- != 0) {
      crc = crcTable[((crc ^ data[(offset++)]) & 0xff)] ^ crc >>> 8;
    }
    return crc ^ 0xFFFFFFFF;
  }
}
