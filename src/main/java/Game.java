/*
 * Runs a window-shooting game as a timed state machine driven by `update` with millisecond deltas.
 * The constructor picks a start level from the difficulty. `loadLevel` plays a helicopter intro
 * for levels below 9. `loadLevelData` then reads sprites, nine window tiles, per-kind node tables
 * and one wave script from resources. `update` moves `gameState` from title to walk-in to wave to
 * return to a message screen, or to a shot or granny screen via `enterState`. `enemyAttacks` puts
 * enemy kinds into idle tiles. `updateMessageScreen` tallies score and then loads the next level,
 * replays the level or ends the game. All round state lives in shared static fields that these
 * methods reset at each transition.
 */
import java.util.Random;

// ---------------------------------------------------------------------------
//  Core game logic: wave scripting, round control, enemy timing, HUD state.
// ---------------------------------------------------------------------------

class Game
{
    // Assets and runtime entities
    static SpriteSheet sprites[];
    /**
     * Created fresh by `loadLevelData`; `startWalk` is called when play begins, `startReturn` when
     * a wave or round ends, and a false `attack` result keeps the selected window for the next
     * frame.
     */
    static Unit soulDaddy;
    /**
     * Nine tiles read from the level file; digit key n fires at tile n-1. Kind 0 marks an idle
     * tile, 1 a granny, and kinds 3 to 5 hold the wave open.
     */
    static Tile targets[];
    static int grannyIndex;
    static int hitTarget;

    // Round flow state
    private static int gameState;
    /**
     * Milliseconds since the last state change; every transition zeroes it, so wave times from the
     * level file count from the start of state 5.
     */
    private static int elapsed;
    static int level;
    static int lives;
    /**
     * Set at wave end as hits*100/(hits+misses); 7 hits and 3 misses give 70, exactly the pass
     * mark. The tally then counts it down into score.
     */
    static int hitRatio; // %
    static int score;
    static int pointsPerShot;
    static int difficulty;
    static boolean triggerHeld;
    /**
     * Digit of the last window key, 0 to 9; reset to -1 by clearShotState. Only values above 0
     * fire, so the 0 key is counted but never shoots.
     */
    static int selectedWindow;
    static int[] windowPresses = new int[10];
    static boolean inPlay;
    static boolean enemiesAttack;
    static boolean showingTitle;

    // Wave control
    private final static int NUM_ENEMY_TYPES = 11;
    /**
     * The four tables below are indexed by enemy kind, the same index given to `setKind`; entries
     * not in the level's script stay zero and never spawn.
     */
    static int attackInterval[] = new int[NUM_ENEMY_TYPES];
    static int nextAttackTime[] = new int[NUM_ENEMY_TYPES];
    static int attackChance[] = new int[NUM_ENEMY_TYPES];
    static int attackersLeft[] = new int[NUM_ENEMY_TYPES];
    /**
     * Compared with a random byte from 0 to 255, so 64 gives a one-in-four chance.
     */
    static int grannyChance;
    /**
     * Kind whose `attackersLeft` reaching zero stops all spawning and lets the wave end.
     */
    static int finalWave;
    static byte[] hitNodes;
    static byte[] deathNodes;
    static byte[] dodgeNodes;
    static byte[] resetNodes;
    static byte[] hitPoints;
    static short[][] nodeDelays;
    /**
     * Holds absolute node indexes; the file stores them relative to the current node.
     */
    static byte[][] nextNodes;
    static byte[][] nodeFlags;
    static byte[][] nodeSprites;
    static short[][] attackWeights = new short[NUM_ENEMY_TYPES][3];
    static int hits;
    static int misses;
    static int[] counters = new int[4]; // ammo per weapon tier
    static int[] previousState = new int[4];
    static String message;
    static Random random = new Random();

    // UI state
    byte panelFlags;
    /**
     * Added to the centred x of the message screen's sprite.
     */
    byte messageOffset;

    // Hints shown on the title screen of each level
    private final static String hints[] = {
        "Press the number keys to fire at enemies",
        "Be careful not to shoot innocent grannies",
        "Tougher enemies need two shots to kill",
        "Shoot hearts to get an extra life",
        "The shotgun can kill with only one shot",
        "The uzi can strafe across adjacent windows",
        "Shoot the bomb to clear the whole building",
        "Watch out for hired assasins",
        "Time for some heavy artillery - meet Mr Chaingun"
    };

    // Index of the hint shown on the title screen
    private static byte levelIndex;


    Game(int difficulty)
    {
        // Seeding from the clock gives a different spawn pattern on each game.
        Game.random.setSeed(System.currentTimeMillis());

        Game.difficulty = difficulty;

        // Easy starts at level 1 with 3 lives, medium at level 5 with 2, hard at level 10 with 1
        // life. Harder starts give more score per hit-ratio point.
        switch (difficulty)
        {
        case 0:
            Game.level = 0;
            pointsPerShot = 1;
            lives = 3;
            break;

        case 1:
            Game.level = 4;
            pointsPerShot = 2;
            lives = 2;
            break;

        case 2:
            Game.level = 9;
            pointsPerShot = 3;
            lives = 1;
            break;
        }

        // The cheat overrides the difficulty: the start level is cheatLevel minus one, with four
        // lives and zero points per shot, so the score stays 0.
        if (GameCanvas.cheatActive)
        {
            // cheat
            Game.level = GameCanvas.cheatLevel - 1;
            lives = 4;
            pointsPerShot = 0;
        }

        score = 0;

        loadLevel(Game.level);
    }


    /**
     * Levels 9 and above have no intro and go straight to `loadLevelData`. Below that, state 0
     * plays the intro with the building, four chopper frames and an optional level icon.
     */
    void loadLevel(int level)
    {
        if (level >= 9)
        {
            loadLevelData();
            return;
        }

        GameCanvas.beginLoading();

        elapsed = 0;
        gameState = 0;
        levelIndex = (byte)level;

        sprites = new SpriteSheet[6];

        // Levels with both low bits set (3, 7) use the second building; these are also the heart
        // levels in `loadLevelData`.
        if ((Game.level & 3) != 3)
        {
            sprites[0] = new SpriteSheet("/images/building.dat");
        }
        else
        {
            sprites[0] = new SpriteSheet("/images/building2.dat");
        }

        sprites[1] = new SpriteSheet("/images/chopper/f-01.dat");
        sprites[2] = new SpriteSheet("/images/chopper/f-02.dat");
        sprites[3] = new SpriteSheet("/images/chopper/f-03.dat");
        sprites[4] = new SpriteSheet("/images/chopper/f-04.dat");

        // Indexed by level; entry 0 is empty, so level 0 shows window numbers instead of an icon.
        String filenames[] =
        {
            "", // never displayed

            "/images/granny/gran02.dat",
            "/images/badguy02/bg02-02.dat",
            "/images/panel/4bit/life.dat",

            "/images/pickups/sgunicon.dat",
            "/images/pickups/mgunicon.dat",
            "/images/pickups/bomb.dat",

            "/images/badguy04/bg04-02.dat",
            "/images/pickups/cgunicon.dat"
        };

        if (Game.level < filenames.length && filenames[Game.level].length() > 0)
            sprites[5] = new SpriteSheet(filenames[Game.level]);
        else
            sprites[5] = null;

        // subState 0 is the first intro frame, the one that shows the hint bubble.
        subState = 0;

        GameCanvas.endLoading();

        GameCanvas.redraw = true;

        // Clearing `triggerHeld` stops a press made before loading from skipping the intro at
        // once.
        clearShotState();
    }


    void loadLevelData()
    {
        GameCanvas.beginLoading();

        elapsed = 0;

        // level.dat layout: sprite count, two building names, further sprite names, nine x/y byte
        // pairs, then per-kind node records.
        int inp = GameCanvas.openResource("level.dat");

        byte numSprites = GameCanvas.readByte(inp);

        sprites = new SpriteSheet[numSprites];

        // Both building names are always read so the stream stays aligned. The second is used on
        // heart levels, and slot 1 stays null.
        if ((level & 3) != 3)
        {
        	sprites[0] = new SpriteSheet(GameCanvas.readUTF(inp));
            GameCanvas.readUTF(inp);
            sprites[1] = null;
        }
        else
        {
            GameCanvas.readUTF(inp);
            sprites[0] = new SpriteSheet(GameCanvas.readUTF(inp));
            sprites[1] = null;
        }

        // Sheets from index 2 on come from the file; `render` draws `sprites[2]` as the bullet
        // hole in state 4.
        for (int i = 2; i < numSprites; ++ i)
            sprites[i] = new SpriteSheet(GameCanvas.readUTF(inp));

        targets = new Tile[9];
        for (int i = 0; i < targets.length; ++ i)
        {
        	targets[i] = new Tile();
        	targets[i].x = GameCanvas.readByte(inp);
        	targets[i].y = GameCanvas.readByte(inp);
        	targets[i].index = i;
        }

        // Each kind record holds hit, death, dodge and reset node numbers, hit points, a node
        // count, then per node a short delay, a relative next offset, flags and a sprite byte.
        byte numKinds = GameCanvas.readByte(inp);

        hitNodes = new byte[numKinds];
        deathNodes = new byte[numKinds];
        dodgeNodes = new byte[numKinds];
        resetNodes = new byte[numKinds];
        hitPoints = new byte[numKinds];

        nodeDelays = new short[numKinds][];
        nextNodes = new byte[numKinds][];
        nodeFlags = new byte[numKinds][];
        nodeSprites = new byte[numKinds][];

        for (int i = 0; i < numKinds; ++ i)
        {
            hitNodes[i] = GameCanvas.readByte(inp);
            deathNodes[i] = GameCanvas.readByte(inp);
            dodgeNodes[i] = GameCanvas.readByte(inp);
            resetNodes[i] = GameCanvas.readByte(inp);
            hitPoints[i] = GameCanvas.readByte(inp);

            byte numNodes = GameCanvas.readByte(inp);

            nodeDelays[i] = new short[numNodes];
            nextNodes[i] = new byte[numNodes];
            nodeFlags[i] = new byte[numNodes];
            nodeSprites[i] = new byte[numNodes];

            for (byte j = 0; j < numNodes; ++ j)
            {
                nodeDelays[i][j] = GameCanvas.readShort(inp);
                // Next node is j plus the stored signed offset; at j=2 an offset of -2 loops back
                // to node 0.
                nextNodes[i][j] = (byte)(j + GameCanvas.readByte(inp));
                nodeFlags[i][j] = GameCanvas.readByte(inp);
                nodeSprites[i][j] = GameCanvas.readByte(inp);
            }
        }

        // These flags put the round into the title-dialog phase that state 1 waits on.
        inPlay = false;
        enemiesAttack = false;
        showingTitle = true;

        GameCanvas.closeResource(inp);

        soulDaddy = new Unit();
        soulDaddy.reset();

        hitRatio = 0;

        // Clearing every kind first keeps kinds that this level's script omits from carrying over
        // from the previous level.
        for (int i = 0; i < NUM_ENEMY_TYPES; ++ i)
        {
            attackInterval[i] = 0;
            attackersLeft[i] = 0;
            nextAttackTime[i] = 0;
            attackChance[i] = 0;
        }

        // levels.dat begins with an int table. The loop reads idx+1 ints and keeps the last as the
        // byte count to skip from there to entry idx; for idx 2 it reads three ints and uses the
        // third.
        inp = GameCanvas.openResource("/levels.dat");

        // Fetch the correct level
        int i, idx = level;

        // With (idx & 3) + 10, level 10 maps to entry 12, 11 to 13, 12 to 10, 13 to 11, and so on.
        if (idx >= 10)
            // Higher levels cycle through entries 10 to 13
            idx = (idx & 3) + 10;

        i = 0;

        int skip = 0;

        while (i <= idx)
        {
            i ++;

            skip = GameCanvas.readInt(inp);
        }

        GameCanvas.skipBytes(inp, skip);

        message = GameCanvas.readUTF(inp);

        // Each entry holds the dialog message, granny chance, final-wave kind and a list of attack
        // records for kinds.
        grannyChance = GameCanvas.readByte(inp);
        finalWave = GameCanvas.readByte(inp);

        byte numAttackInfo = GameCanvas.readByte(inp);

        // Record: kind byte, interval int, first attack time int, attacker count byte, per-check
        // chance short, then three weight shorts.
        for (i = 0; i < numAttackInfo; ++ i)
        {
            byte type = GameCanvas.readByte(inp);

            attackInterval[type] = GameCanvas.readInt(inp);
            nextAttackTime[type] = GameCanvas.readInt(inp);
            attackersLeft[type] = GameCanvas.readByte(inp);
            attackChance[type] = GameCanvas.readShort(inp);

            attackWeights[type][0] = GameCanvas.readShort(inp);
            attackWeights[type][1] = GameCanvas.readShort(inp);
            attackWeights[type][2] = GameCanvas.readShort(inp);
        }

        GameCanvas.closeResource(inp);

        // 16.16 fixed-point scale. Level 10 gives d=8192, s=57344 (87.5%), so an interval of 1000
        // becomes 875. Level 14 gives 75%. From level 30 on, s holds at the floor of 16384 (25%).
        if (level >= 10)
        {
            int d = ((level - 6) >> 2) << 13;
            int s = 65536 - d;

            if (s < 16384)
                s = 16384;

            // Shorten the attack interval and weights of types 3 to 5
            for (i = 3; i < 6; ++ i)
            {
                attackInterval[i] = (short)(attackInterval[i] * s >> 16);
                attackWeights[i][0] = (short)(attackWeights[i][0] * s >> 16);
                attackWeights[i][1] = (short)(attackWeights[i][1] * s >> 16);
                attackWeights[i][2] = (short)(attackWeights[i][2] * s >> 16);
            }
        }

        // On heart levels kind 6 gets one heart, checked every second with a 32/256 chance each
        // time.
        if ((level & 3) == 3)
        {
            // Heart level
            attackInterval[6] = 1000;
            nextAttackTime[6] = 0;
            attackersLeft[6] = 1;
            attackChance[6] = 32;
        }
        else if (level > 4)
        {
            // Chance of a bonus heart falls by 16 with each level
            int chance = 255 - ((level + 1) << 4);

            switch (lives)
            {
            case 1:
                chance = chance * 192;
                break;
            case 2:
                chance = chance * 64;
                break;
            case 3:
                chance = chance * 32;
                break;
            case 4:
                chance = chance * 0;
                break;
            }

            // Shifting and masking takes 8 bits of the random int, a value from 0 to 255, as in
            // every other roll here.
            if ((random.nextInt() >> 15 & 255) < chance >> 8)
            {
                attackInterval[6] = 2000;
                nextAttackTime[6] = 0;
                attackersLeft[6] = 1;
                attackChance[6] = 32;
            }
            else
            {
                attackInterval[6] = 0;
                attackersLeft[6] = 0;
                nextAttackTime[6] = 0;
                attackChance[6] = 0;
            }
        }
        else
        {
            // No heart for you
            attackInterval[6] = 0;
            attackersLeft[6] = 0;
            nextAttackTime[6] = 0;
            attackChance[6] = 0;
        }

        // State 1 shows the level dialog until the player starts or 4 seconds pass.
        gameState = 1;
        hits = 0;
        misses = 0;

        GameCanvas.endLoading();

        GameCanvas.redraw = true;

        clearShotState();
    }


    /**
     * state 0 means level complete, 1 a granny was shot, 2 the player was shot, and any other
     * value means game over.
     */
    void showEndScreen(int state)
    {
        GameCanvas.beginLoading();

        elapsed = 0;
        panelFlags = 0;

        clearShotState();

        // Show score and lives
        panelFlags |= 0x34;

        gameState = 7;
        messageOffset = 0;

        sprites = new SpriteSheet[2];

        if (state == 0)
        {
            subState = 0;

            // Below 70% the replay bit sends `updateMessageScreen` to the warning step instead of
            // the tally.
            if (hitRatio < 70)
            {
                // Level has to be replayed
                panelFlags |= 0x01;
            }

            panelFlags |= 8;

            message = "Level  " + Integer.toString(level + 1) + "  Completed!";
            sprites[0] = new SpriteSheet("/images/levelcom/lc.dat");

            // Half the spare width plus one; a 100-pixel sprite gives 39, added to its centred x
            // of 38.
            messageOffset = (byte)((176 - sprites[0].getWidth() >> 1) + 1);
        }
        else
        if (state == 1)
        {
            message = "Respect Your Elders!";
            sprites[0] = new SpriteSheet("/images/granny/biggran.dat");
            // subState 6 waits, then moves to step 2, which flashes and removes a life.
            subState = 6;

            panelFlags |= 0x01;
        }
        else
        if (state == 2)
        {
            message = "Soul Daddy is Not Happy!";
            sprites[0] = new SpriteSheet("/images/bullethole/b-hole01.dat");
            subState = 6;

            panelFlags |= 0x01;
        }
        else
        {
            message = "Game Over!";
            sprites[0] = new SpriteSheet("/images/coffin/grave01.dat");

            // Game over clears every panel bit, so only the title and gravestone are drawn.
            panelFlags = 0;

            // Step 5 makes `update` return false after 4 seconds or a confirm press.
            subState = 5;
            messageOffset = 4;
        }

        sprites[1] = new SpriteSheet("/images/panel/4bit/life.dat");

        GameCanvas.endLoading();

        elapsed = 0;
        GameCanvas.redraw = true;

        clearShotState();
    }


    void clearSprites()
    {
        sprites = null;
    }


    /**
     * Intro frame index in state 0 and message-screen step in state 7.
     */
    public static byte subState;


    // Returning false ends the game
    boolean update(int deltaTime)
    {
        int i;

        elapsed += deltaTime;

        switch (gameState)
        {
        case 0:
            {
                // One delay per intro frame, twelve entries matching `animSeq`; the first, 6
                // seconds long, carries the hint.
                short delay[] = { 6000, 1000, 400, 150, 150, 150, 150, 150, 150, 150, 150, 1000 };

                inPlay = false;
                enemiesAttack = false;
                showingTitle = false;

                // A confirm press skips the rest of the intro.
                if (triggerHeld)
                {
                    subState = 0;
                    clearSprites();
                    loadLevelData();
                    // The recursive call with zero time runs the new state's first check in the
                    // same frame.
                    update(0);
                    return true;
                }

                // The loop eats long deltas that span several frames; stepping past the last frame
                // loads the level.
                while (elapsed > delay[subState])
                {
                    elapsed -= delay[subState];
                    subState ++;

                    if (subState >= delay.length)
                    {
                        subState = 0;
                        clearSprites();
                        loadLevelData();
                        update(0);
                        return true;
                    }
                }
            }
            break;

        case 1:
            // Presses in the first 500 ms are lost, because `clearShotState` runs each frame while
            // `inPlay` is false.
            if (elapsed >= 4000 || elapsed >= 500 && (triggerHeld || selectedWindow > 0))
            {
                elapsed = 0;
                gameState = 2;
                inPlay = true;
                enemiesAttack = false;
                showingTitle = false;
                GameCanvas.redraw = true;

                soulDaddy.startWalk();
            }
            break;

        case 2:
            // Enemies begin attacking 1.5 seconds after the walk-in starts.
            if (elapsed >= 1500)
            {
                // Enter wave loop
                elapsed = 0;
                gameState = 5;
                inPlay = true;
                enemiesAttack = true;
                showingTitle = false;
            }
            break;

        case 3:
            // Granny was killed!
            if (elapsed >= 4000 || triggerHeld)
            {
                clearSprites();
                showEndScreen(1);
                update(0);
                return true;
            }
            break;

        case 4:
             if (elapsed >= 4000 || triggerHeld)
             {
                clearSprites();
                showEndScreen(2);
                update(0);
                return true;
             }
             break;

        // Math.max keeps 0 hits and 0 misses from dividing by zero; that case gives a ratio of 0.
        case 5:
            // In round. Check status to see if it's time to switch to level end condition
            if (isWaveOver())
            {
                elapsed = 0;
                gameState = 6;
                inPlay = false;
                enemiesAttack = false;
                showingTitle = false;

                soulDaddy.startReturn();

                hitRatio = (hits * 100) / Math.max(1, hits + misses);

                for (i = 0; i < targets.length; ++ i)
                    targets[i].reset();
            }
            break;

        case 6:
            if (elapsed >= 1500)
            {
                inPlay = false;
                enemiesAttack = false;
                showingTitle = false;
                clearSprites();
                showEndScreen(0);
                update(0);
                return true;
            }
            break;

        case 7:
            // Completion/score/message screen
            return updateMessageScreen(deltaTime);
        }

        // When `attack` returns false, the selected window and its press count are kept so the
        // shot retries next frame. Otherwise, or when nothing is selected, all shot state is
        // cleared.
        boolean resetHits = false;

        // In round
        if (inPlay)
        {
            // Fire at the selected window
            if (selectedWindow > 0)
                if (!soulDaddy.attack(selectedWindow - 1))
                    resetHits = true;
        }

        if (resetHits)
        {
            // Keep only the presses of the selected window
            for (i = 0; i < 10; ++ i)
                if (i != selectedWindow)
                    windowPresses[i] = 0;

            triggerHeld = false;
        }
        else
            clearShotState();

        // Level hasn't ended, so let the next wave of attacks get underway
        if (enemiesAttack)
            enemyAttacks(deltaTime);

        // Update units (move sprites)
        if (soulDaddy != null)
            if (!soulDaddy.advance(deltaTime))
                soulDaddy.setTier(0);

        // Update targets; idle any that have finished
        if (targets != null)
        {
            // Tiles whose update reports finished go back to kind 0, making them free for
            // `enemyAttacks`.
            for (i = 0; i < targets.length; ++ i)
            {
                if (!targets[i].update(deltaTime))
                {
                    targets[i].idle();
                    targets[i].setKind(0);  // idle
                }
            }
        }

        return true;
    }


    void enemyAttacks(int deltaTime)
    {
        // Check to see if next scheduled attack has been triggered
        int chance, i, i2;

        int numGrannies = 0;

        // See if final wave opportunity has been exhausted
        if (attackersLeft[finalWave] == 0)
            return;

        // Count the grannies showing
        for (i = 0; i < targets.length; ++ i)
            if (targets[i].kind == 1)
                ++ numGrannies;

        for (i = 0; i < NUM_ENEMY_TYPES; ++ i)
        {
            if (attackersLeft[i] == 0)
                // This attack is no longer active
                continue;

            // Check to see if it's time to attack
            if (elapsed > nextAttackTime[i])
            {
                int which = 0;

                // Count idle targets
                int numIdle = 0;

                for (i2 = 0; i2 < targets.length; ++ i2)
                    if (targets[i2].kind == 0)
                        ++ numIdle;

                // Returning rather than skipping means no later kind spawns in this frame either.
                if (numIdle == 0)
                    // Every window is busy
                    return;

                // Pick a random idle target
                chance = (random.nextInt() >> 15 & 255) % numIdle;

                for (i2 = 0; i2 < targets.length; ++ i2)
                {
                    if (targets[i2].kind == 0)
                    {
                        if (chance > 0)
                            -- chance;
                        else
                        {
                            which = i2;
                            break;
                        }
                    }
                }

                // Check the probability
                if ((random.nextInt() >> 15 & 255) >= attackChance[i])
                {
                    // Try again the next interval
                    nextAttackTime[i] = elapsed + attackInterval[i];
                    continue;
                }

                // For kinds 0 to 5, while no granny is showing, a granny may take the window
                // instead. The next try then comes after half an interval and no attacker is used
                // up.
                if (i < 6)
                {
                    // While no granny is showing, one may be deployed instead
                    if (numGrannies == 0)
                    {
                        if ((random.nextInt() >> 15 & 255) < grannyChance)
                        {
                            targets[which].idle();
                            targets[which].setKind(1);
                            nextAttackTime[i] = elapsed + (attackInterval[i] >> 1);
                            continue;
                        }
                    }
                }
                else
                {
                    if (i == 6)
                    {
                        // No heart when the player has four or more lives
                        if (lives >= 4)
                            continue;
                    }
                }

                // Take up the empty window and launch the enemy
                targets[which].idle();
                targets[which].setKind(i);
                nextAttackTime[i] = elapsed + attackInterval[i];
                // Deploy less of same attack for the remainder of the level
                -- attackersLeft[i];
            }
        }

        return;
    }


    void onKey(int keyCode, int gameAction)
    {
        switch (gameState)
        {
        case 2:
        case 5:
            // Digit keys only count during walk-in and wave; every other state only listens for
            // confirm keys.
            if (keyCode >= '0' && keyCode <= '9')
            {
                selectedWindow = keyCode - '0';
                ++ windowPresses[selectedWindow];
            }
            break;

        default:
            // Soft keys, fire action or the 5 key
            if (keyCode == -6 || keyCode == -5 || gameAction == GameCanvas.FIRE || keyCode == '5')
                triggerHeld = true;
            
            break;
        }
    }


    /**
     * Returns true for intro frames, message screens and frames that draw the level dialog;
     * ordinary play frames draw but return false.
     */
    boolean render()
    {
        boolean drawOk = false;

        if (gameState == 0)
        {
            drawOk = true;

            // Maps each intro step to chopper frame `sprites[1]` to `sprites[4]`, one entry per
            // delay.
            final byte animSeq[] = { 1, 1, 2, 3, 2, 4, 2, 3, 2, 4, 2, 1 };


            GameCanvas.clipToGameArea(GameCanvas.graphics);
            sprites[0].draw(0, 0);  // building

            if (level == 0)
            {
                // Window numbers
                for (int i = 0; i < 9; ++ i)
                    GameCanvas.drawText(Integer.toString(i + 1), 30 + (i % 3) * 32, 12 + (i / 3) * 32, 0xFF << 16 | 0xFF << 8 | 0xFF);
            }

            // Level icon
            if (sprites[5] != null)
            {
                sprites[5].draw(56, 8);
                sprites[5].draw(88, 40);
            }

            sprites[animSeq[subState]].draw(0, 72);

            if (subState == 0)
                GameCanvas.drawBubble(hints[levelIndex], 48, 58, 76, 82, 0, 90);
        }
        else
        if (gameState == 7)
        {
            drawOk = true;
            GameCanvas.fillGameArea(0, 0, 0);

            GameCanvas.drawTitle(message);

            // Centres on a 176-pixel-wide area, then shifts by `messageOffset`.
            sprites[0].draw((176 - sprites[0].getWidth() >> 1) + messageOffset, 64);

            int y = 128;

            if ((panelFlags & 8) != 0)
            {
                GameCanvas.drawText("Hit ratio:", 16, y, 0xff << 16 | 0xff << 8 | 0xff);
                String hrStr = Integer.toString(hitRatio);

                if ((panelFlags & 1) == 0)
                {
                    GameCanvas.drawText(hrStr, 160, y, 2 << 24 | 0xff << 16 | 0xff << 8 | 0xff);
                    GameCanvas.drawText("%", 160, y, 0xff << 16 | 0xff << 8 | 0xff);
                } else
                {
                    // With the replay bit set, the ratio and percent sign are drawn in red instead
                    // of white.
                    GameCanvas.drawText(hrStr, 160, y, 2 << 24 | 0xff << 16);
                    GameCanvas.drawText("%", 160, y, 0xff << 16);
                }
            }

            y += 16;

            if ((panelFlags & 4) != 0)
            {
                GameCanvas.drawText("Score:", 16, y, 0xFF << 16 | 0xFF << 8 | 0xFF);
                GameCanvas.drawText(Integer.toString(score), 160, y, 2 << 24 | 0xFF << 16 | 0xFF << 8 | 0xFF);
            }

            y += 16;

            if ((panelFlags & 32) != 0)
            {
                GameCanvas.drawText("Lives:", 16, y, 0xFF << 16 | 0xFF << 8 | 0xFF);

                int x = 152 - 8;

                int i = lives;

                // Clearing bit 0x10 hides one icon, which `updateMessageScreen` toggles to flash
                // the life being lost.
                if ((panelFlags & 16) == 0)
                    // Life was lost
                    -- i;

                // Icons are drawn right to left from x=144, 16 px apart.
                while (-- i >= 0)
                {
                    sprites[1].draw(x, y);  // display lives
                    x -= 16;
                }
            }

            if ((panelFlags & 8) != 0)
            {
                if ((panelFlags & 2) != 0)
                {
                    // Draw the warning over its shadow
                    final String warning1 = "You need at least";
                    final String warning2 = "70% to continue";

                    // Drawing the text in black one pixel down-right first gives the red text a
                    // shadow.
                    GameCanvas.drawText(warning1, 88 + 1, 80 + 1, 1 << 24);
                    GameCanvas.drawText(warning2, 88 + 1, 80 + 16 + 1, 1 << 24);

                    GameCanvas.drawText(warning1, 88, 80, 1 << 24 | 0xFF << 16);
                    GameCanvas.drawText(warning2, 88, 80 + 16, 1 << 24 | 0xFF << 16);
                }
            }
        } else
        {
            // During play the scene is redrawn every frame; under the title dialog, only when a
            // redraw is requested.
            if (!showingTitle || GameCanvas.redraw)
            {
                GameCanvas.clipToGameArea(GameCanvas.graphics);

                sprites[0].draw(0, 0);  // frame

                for (int i = 0; i < targets.length; ++ i)
                {
                    targets[i].draw();
                }

                soulDaddy.draw();

                // Bullet hole over the hit target
                if (gameState == 4)
                    sprites[2].draw(targets[hitTarget].x, targets[hitTarget].y + 128 >> 1);

                // Warn after a granny was shot
                if (gameState == 3 && targets[grannyIndex].kind != 0)   // not idle
                {
                    int y;

                    // Bubble height depends on the granny's row of three windows.
                    if (grannyIndex < 3)
                        y = 34;
                    else if (grannyIndex < 6)
                        y = 64;
                    else
                        y = 18;

                    GameCanvas.drawBubble(
                            "Don't shoot me Sonny!",
                            24 + ((grannyIndex % 3) - 1) * 24,
                            y,
                            78,
                            34,
                            targets[grannyIndex].x + 8,
                            targets[grannyIndex].y
                    );
                }
            }

            if (showingTitle && GameCanvas.redraw)
            {
                GameCanvas.drawDialog("Level  " + Integer.toString(level + 1), message);

                drawOk = true;
            }
        }

        return drawOk;
    }


    /**
     * The wave is over only when the final-wave kind is exhausted and no tile still holds kind 3,
     * 4 or 5.
     */
    boolean isWaveOver()
    {
        // Returns false if the wave is still in play
        if (attackersLeft[finalWave] != 0)
            return false;

        for (int i = 0; i < targets.length; ++ i)
        {
            int type = targets[i].kind;

            if (type < 6 && type >= 3)
            {
                return false;
            }
        }
        return true;
    }


    void reset()
    {
    }


    void clearShotState()
    {
        for (int i = 0; i < 10; ++ i)
            windowPresses[i] = 0;

        selectedWindow = -1;
        triggerHeld = false;
    }


    /**
     * Switches to state 4; like `onGrannyHit`, it does nothing outside state 5.
     */
    static void onShotFromWindow(int window)
    {
        enterState(window, 4);
    }


    static void onGrannyHit(int targetIndex)
    {
        enterState(targetIndex, 3);
        // Set even when `enterState` ignored the event; `render` reads it only in state 3.
        grannyIndex = targetIndex;  // indicate which granny was struck down
    }


    static void enterState(int target, int state)
    {
        // Only a running wave can switch, so a second hit after the first switch is ignored.
        if (gameState == 5)
        {
            gameState = state;
            enemiesAttack = false;
            inPlay = false;
            elapsed = 0;
            hitTarget = target;

            // Reset all the other targets
            for (int i = 0; i < targets.length; ++ i)
            {
                if (i != hitTarget)
                    targets[i].reset();
            }

            soulDaddy.startReturn();
        }
    }


    private boolean updateMessageScreen(int deltaTime)
    {
        switch (subState)
        {
        case 0:
            if (elapsed >= 2000 || triggerHeld)
            {
                // A replay or lost round goes to the flashing warning; a passed level goes to the
                // score tally.
                if ((panelFlags & 1) != 0)
                {
                    subState = 1;
                    panelFlags |= 0x08 | 0x02;  // show hit ratio and warning
                }
                else
                {
                    subState = 3;
                    panelFlags &= ~0x02;
                }

                elapsed = 0;
            }
            break;

        case 1:
            // Keep showing the hit ratio until either 4 seconds have elapsed or player has bypassed it
            if (elapsed >= 4000 || triggerHeld)
            {
                subState = 2;
                elapsed = 0;
                panelFlags |= 0x08 | 0x20 | 0x10;
            }

            // Flash the hit ratio
            if ((elapsed & 2048 - 1) < 1280)
            {
                panelFlags |= 0x08;
            }
            else
                panelFlags &= ~0x08;
            break;

        case 2:
            // Flash the lost life
            if (elapsed >= 4000 || triggerHeld)
            {
                subState = 4;
                elapsed = 0;
                panelFlags |= 0x20 | 0x10;
                // Lives drop by exactly one, when leaving this step.
                --lives;
            }

            // The last life icon blinks 512 ms on and 512 ms off.
            if ((elapsed & 1024 - 1) < 512)
                panelFlags |= 0x10;
            else
                panelFlags &= ~0x10;
            break;

        case 3:
            // Score tally state
            if (hitRatio == 0)
            {
                subState = 4;
                elapsed = 0;
                panelFlags |= 0x08;
            }

            // Spin the hit ratio down to nothing and score up from what the player already had
            while (elapsed > 60)
            {
                hitRatio --;
                score += pointsPerShot;

                elapsed -= 60;
            }

            if (hitRatio > 0 && !triggerHeld)
                break;

            // A confirm press adds all remaining points at once: a ratio of 5 at 2 points each
            // adds 10. The next call then moves to step 4.
            score += hitRatio * pointsPerShot;
            hitRatio = 0;
            break;

        case 4:
            // Keep showing the screen until either 3 seconds have elapsed or player has bypassed it
            if (elapsed >= 3000 || triggerHeld)
            {
                // With lives left, a passing ratio loads the next level and a failing one reloads
                // the same level; with none left, the game-over screen follows.
                if (lives != 0)
                {
                    if ((panelFlags & 1) == 0)  // hit ratio was high enough
                    {
                        level ++;
                        clearSprites();
                        loadLevel(level);
                        update(0);
                    }
                    else
                    {
                        // Replay the level
                        clearSprites();
                        loadLevelData();
                        update(0);
                    }
                }
                else
                {
                    clearSprites();
                    showEndScreen(3);
                    update(0);
                }

                return true;
            }
            break;

        case 5:
            if (elapsed >= 4000 || triggerHeld)
                return false;

            break;

        case 6:
            // Level was lost
            if (elapsed >= 2000 || triggerHeld)
            {
                subState = 2;
                elapsed = 0;
            }
            break;
        }

        return true;
    }

}
