/*
 * Loads a numbered level from its resource file into a GameState in five stages, 0 to 4, which
 * runStage performs one per call and which must run in that order. Stage 0 opens index 0 of
 * level_<n>.pcf as a stream held in a static field. Stages 1, 3 and 4 read that stream strictly in
 * sequence: tile grid, objects, settings, start point, then graphics header. Stage 4 closes the
 * stream. Coordinate fields are one or two bytes wide depending on the grid size read in stage 1,
 * so the grid must come before anything that uses readCoordX or readCoordY. All loading state
 * lives in static fields that the stages share and that each new load overwrites.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class LevelLoader {

    // Static state shared across level loading stages
    private static int mode;
    /**
     * Indexed [x][y]. It is the GameState map's own cell array, so readTileGrid fills the map in
     * place.
     */
    private static Cell[][] tileGrid;
    /**
     * Grid width and height from the tile header; readCoordX and readCoordY check them to choose
     * one- or two-byte coordinates.
     */
    private static int width;
    private static int height;
    /**
     * Number of regions in the tile section. Each region yields one or more cells.
     */
    private static int rowCount;
    /**
     * First holds the capacity read from the stream, then is reset and used as the index of the
     * next cell to create, ending as the number of cells made.
     */
    private static int tileCount;
    private static int loadedRows;
    private static int levelNumber;
    private static int lastLevel = -1;
    /**
     * Graphics data of the state being loaded; readHeader fills it in stage 4.
     */
    private static LevelGraphics header;
    /**
     * The state's sprite bank, into which readObjects loads image groups on demand.
     */
    private static SpriteBank spriteImages;
    /**
     * Opened in stage 0 and closed in stage 4; every read helper reads from it, so the stages
     * cannot interleave with another load.
     */
    private static InputStream stream;
    /**
     * Every Cell built by readTileGrid, in creation order. That order is also the last argument
     * passed to each Cell.
     */
    private static Cell[] tiles;
    /**
     * Kept so that readHeader can read indices 1 and 2 of the same file after the stream is done.
     */
    private static String levelFile;
    private static byte[] intBuffer;
    private static byte[] shortBuffer;
    private static byte[] byteBuffer;

    static {
        // One scratch buffer per field width, reused by every read so that reading allocates
        // nothing.
        intBuffer = new byte[4];
        shortBuffer = new byte[2];
        byteBuffer = new byte[1];
    }

    // Read a 16-bit signed big-endian integer from the stream
    private static int readInt16() {
        // readFully waits for both bytes. If the read throws IOException, stale bytes from the
        // previous read are decoded again.
        try {
            ResourceLoader.readFully(stream, shortBuffer, 0, 2);
        }
        catch (IOException e) {
        }
        // The high byte keeps its sign and the low byte is masked to 0-255. Bytes 0xFF 0xFE give
        // -2, and bytes 0x01 0x2C give 300.
        return shortBuffer[0] << 8 | (shortBuffer[1] & 0xff);
    }

    // Read a 32-bit signed big-endian integer from the stream
    private static int readInt32() {
        try {
            ResourceLoader.readFully(stream, intBuffer, 0, 4);
        }
        catch (IOException e) {
        }
        // Bytes 1 and 2 are masked after shifting to drop their sign extension, and byte 3 is
        // masked before OR-ing. Bytes 0x00 0x01 0x00 0x80 give 65664.
        return intBuffer[0] << 24 | intBuffer[1] << 16 & 0xff0000 | intBuffer[2] << 8 & 0xff00 | intBuffer[3] & 0xff;
    }

    // Read a 16-bit signed big-endian integer (sign-extended to short)
    private static short readShort() {
        try {
            ResourceLoader.readFully(stream, shortBuffer, 0, 2);
        }
        catch (IOException e) {
        }
        // Same decoding as readInt16. The result always fits in 16 bits, so the cast to short
        // keeps the value.
        return (short)(shortBuffer[0] << 8 | (shortBuffer[1] & 0xff));
    }

    // Read a single signed byte
    private static byte readByte() {
        try {
            ResourceLoader.readFully(stream, byteBuffer, 0, 1);
        }
        catch (IOException e) {
        }
        return byteBuffer[0];
    }

    // Read a single unsigned byte (0-255)
    private static int readUnsignedByte() {
        try {
            ResourceLoader.readFully(stream, byteBuffer, 0, 1);
        }
        catch (IOException e) {
        }
        // Masking turns byte 0xC8 into 200 instead of -56.
        return byteBuffer[0] & 0xff;
    }

    // Read X coordinate as unsigned byte or 16-bit depending on level width
    private static short readCoordX() {
        // Grids narrower than 256 store x in one byte read as unsigned (0-255), while wider grids
        // use a signed 16-bit value. Both the tile section and the object section depend on this,
        // so width must already be set.
        if (width < 256) {
            return (short)(readByte() & 0xff);
        }
        return readShort();
    }

    // Read Y coordinate as unsigned byte or 16-bit depending on level height
    private static short readCoordY() {
        // Same rule as readCoordX, but keyed on height.
        if (height < 256) {
            return (short)(readByte() & 0xff);
        }
        return readShort();
    }

    // Read a raw 16-bit value from the stream
    private static short readShortRaw() {
        // Used for the corner heights in the tile section.
        return readShort();
    }

    // Read the start point into the game state
    private static void readStartPoint(GameState g) {
        g.startX = readShort();
        g.startY = readShort();
        g.startHeight = readShort();
    }

    // ============================================================ //
    // This is the main level loading entry point (multi-stage)
    // ============================================================ //
    public static final boolean runStage(int levelNum, GameState g, MarbleGameCanvas canvas, int stage, int gameMode) {
        SpriteBank spriteBank;
        // Each call does one stage and returns. Stage 0 returns false only when openEntry returns
        // null. Every other stage, including unknown stage numbers, returns true. The stages share
        // the static stream, so they must run as 0, 1, 2, 3, 4 with none repeated.
        switch (stage) {
            case 0: {
                // Set up level loading context from game state
                g.reset();
                levelNumber = levelNum;
                // The map's cell array is captured here so that readTileGrid writes cells straight
                // into the map.
                tileGrid = g.map.cells;
                header = g.graphics;
                spriteBank = g.spriteBank;
                spriteImages = spriteBank;
                // Kept statically for readObjects, which uses it to decide on marbles, crawler
                // items and player spawns.
                mode = gameMode;
                g.mode = gameMode;
                g.host.paused = false;
                g.host.needsInit = true;
                // Open the .pcf level file from resources
                levelFile = new StringBuffer().append("level_").append(levelNumber).append(".pcf").toString();
                // For level 3 the name is level_3.pcf. Index 0 is opened as the stream for stages
                // 1, 3 and 4, and readHeader later reads indices 1 and 2.
                stream = ResourceLoader.openEntry(levelFile, 0);
                if (stream == null) {
                    return false;
                }
                break;
            }
            case 1: {
                // Stage 1: Load tile grid geometry and surface definitions
                readTileGrid();
                // Set from the values readTileGrid just read, narrowed to short.
                g.map.width = (short)width;
                g.map.height = (short)height;
                break;
            }
            case 2: {
                // Stage 2: Compute the cells' plane vectors
                g.map.updateCells();
                // This stage reads nothing from the stream; it only works on the cells placed in
                // stage 1.
                break;
            }
            case 3: {
                // Stage 3: Load objects and level settings
                readObjects(g, canvas);
                // The settings block follows the object list directly in the stream.
                readSettings(g);
                break;
            }
            case 4: {
                // Stage 4: Load start position and the graphics header
                readStartPoint(g);
                readHeader(levelNum, g);
                // The header is the last part of the level stream.
                try {
                    // A failing close is ignored, and the stage still returns true.
                    stream.close();
                }
                catch (IOException e) {
                }
                break;
            }
        }
        return true;
    }

    // ============================================================ //
    // This reads level objects from the PCF stream
    // ============================================================ //
    public static final boolean readObjects(GameState g, MarbleGameCanvas canvas) {
        int j;
        // These scratch rows are reused for every object in this call. Each case refills the slots
        // it needs and passes the same row arrays to the constructors.
        int[][] positions = new int[4][5];
        int[][] animParams = new int[2][4];
        // Read unsigned, so a level holds 0 to 255 objects.
        int count = readUnsignedByte();  // number of objects in this level
        for (int index = 0; index < count; ++index) {
            // A type code with no case below consumes no further bytes.
            byte type = readByte();  // object type code
            switch (type) {
                case 2: {  // Black marble, only added when mode is 0
                    int pathLength = readUnsignedByte();
                    // pathLength is read unsigned, giving 0-255 points, each an x/y pair read at
                    // the grid-dependent width.
                    int[][] marblePath = new int[pathLength][2];
                    for (j = 0; j < pathLength; ++j) {
                        marblePath[j][0] = readCoordX();
                        marblePath[j][1] = readCoordY();
                    }
                    short marbleParam1 = readShort();
                    short marbleParam2 = readShort();
                    short marbleParam3 = readShort();
                    short marbleParam4 = readShort();
                    byte marbleFlags = readByte();
                    // The whole marble record has already been read, so skipping the sprite
                    // outside mode 0 still leaves the stream positioned at the next object.
                    if (mode == 0) {
                        // Each image group is loaded on first use and then shared by later objects
                        // of the same type.
                        if (spriteImages.imageGroups[2] == null) {
                            spriteImages.loadGroup(2, "sprite_blackmarble.pcf");
                        }
                        g.addSprite(new PatrolEnemy(g, marblePath, marbleParam1, marbleParam2, marbleParam3, marbleParam4, marbleFlags, spriteImages.imageGroups[2]));
                    }
                    break;
                }
                case 4: {  // Blob following a path of tile centres
                    if (spriteImages.imageGroups[4] == null) {
                        spriteImages.loadGroup(4, "sprite_blob.pcf");
                    }
                    // Read as a signed byte, so the speed lies in -128 to 127.
                    int speedRaw = readByte();
                    byte speed = (byte)speedRaw;
                    int pathLength = readUnsignedByte();
                    int[][] blobPath = new int[pathLength][2];
                    for (j = 0; j < pathLength; ++j) {
                        // Coordinates are shifted left by 10 and offset by 512, so point (3, 5)
                        // becomes (3584, 5632).
                        blobPath[j][0] = (readCoordX() << 10) + 512;
                        blobPath[j][1] = (readCoordY() << 10) + 512;
                    }
                    byte blobSize = readByte();
                    g.addSprite(new WalkingUnit(g, blobPath, speed, spriteImages.imageGroups[4], blobSize));
                    break;
                }
                case 17: {  // Flags
                    if (spriteImages.imageGroups[17] == null) {
                        spriteImages.loadGroup(17, "sprite_flags.pcf");
                    }
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    byte centerHeight = readByte();
                    byte tileIndex = readByte();
                    g.addSprite(new AnimatedTile(g, positions[0], centerHeight, tileIndex, spriteImages.imageGroups[17]));
                    break;
                }
                case 6: {  // Crawler
                    // This byte comes before the position in the record and goes straight to the
                    // Wanderer constructor.
                    byte pathLen6 = readByte();
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[0][2] = readByte();
                    positions[0][3] = readByte();
                    byte platformType = readByte();
                    if (spriteImages.imageGroups[6] == null) {
                        spriteImages.loadGroup(6, "sprite_crawler.pcf");
                    }
                    boolean showItem = false;
                    // showItem is true in every mode except 0.
                    if (mode != 0) {
                        showItem = true;
                    } else {
                        showItem = false;
                    }
                    g.addSprite(new Wanderer(g, positions[0], pathLen6, spriteImages.imageGroups[6], platformType, showItem));
                    break;
                }
                case 50: {  // Trigger zone
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[0][2] = readByte();
                    positions[0][3] = readByte();
                    readShort();  // skipped
                    // Level 0 gives 1000 points and level 4 gives 5000. The number comes from the
                    // canvas, not from the level file.
                    int goalPoints = (canvas.levelNumber + 1) * 1000;  // based on the level number
                    byte triggerFlags = readByte();
                    TriggerZone triggerZone = new TriggerZone(g, positions[0], goalPoints, triggerFlags);
                    g.addSprite(triggerZone);
                    // If a level has several trigger zones, the last one read becomes
                    // the goal.
                    g.goal = triggerZone;
                    break;
                }
                case 49: {  // Area trigger
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[0][2] = readByte();
                    positions[0][3] = readByte();
                    short areaPoints = readShort();
                    g.addSprite(new AreaTrigger(g, positions[0], areaPoints));
                    break;
                }
                case 16: {  // Ground trap
                    if (spriteImages.imageGroups[16] == null) {
                        spriteImages.loadGroup(16, "sprite_groundtrap.pcf");
                    }
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[0][2] = readByte();
                    positions[0][3] = readByte();
                    byte platFrameCount = readByte();
                    readByte();  // skipped
                    g.addSprite(new PulsingTile(g, positions[0], platFrameCount, spriteImages.imageGroups[16]));
                    break;
                }
                case 12: {  // Hammer
                    if (spriteImages.imageGroups[12] == null) {
                        spriteImages.loadGroup(12, "sprite_hammer.pcf");
                    }
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[0][2] = readByte();
                    positions[0][3] = readByte();
                    // Row 1 carries three 16-bit values, so the Hammer receives two position rows.
                    positions[1][0] = readShort();
                    positions[1][1] = readShort();
                    positions[1][2] = readShort();
                    g.addSprite(new Hammer(g, positions[0], positions[1], spriteImages.imageGroups[12]));
                    break;
                }
                case 5: {  // Bird of prey
                    if (spriteImages.imageGroups[5] == null) {
                        spriteImages.loadGroup(5, "sprite_birdofprey.pcf");
                    }
                    // The bird record puts its type byte first, followed by two x/y pairs at the
                    // grid-dependent coordinate width.
                    byte birdType = readByte();
                    short birdCoord1 = readCoordX();
                    short birdCoord2 = readCoordY();
                    short birdCoord3 = readCoordX();
                    short birdCoord4 = readCoordY();
                    g.addSprite(new BirdOfPrey(g, birdCoord1, birdCoord2, birdCoord3, birdCoord4, birdType, spriteImages.imageGroups[5]));
                    break;
                }
                case 8: {  // Catapult
                    if (spriteImages.imageGroups[8] == null) {
                        spriteImages.loadGroup(8, "sprite_catapult.pcf");
                    }
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    // The catapult fills all five slots of positions[0]: a position and then three
                    // 16-bit values.
                    positions[0][2] = readShort();
                    positions[0][3] = readShort();
                    positions[0][4] = readShort();
                    g.addSprite(new Launcher(g, positions[0], spriteImages.imageGroups[8]));
                    break;
                }
                case 48:
                case 18: {  // Tube; type 18 also has a sprite and extra data
                    Trap gate;
                    // Both types share this layout: an id byte, two x/y/byte/byte points, two
                    // x/y/short/short sets, then a 16-bit parameter. Type 18 appends a byte and
                    // one more x/y point.
                    byte gateId = readByte();
                    for (j = 0; j < 2; ++j) {
                        positions[j][0] = readCoordX();
                        positions[j][1] = readCoordY();
                        positions[j][2] = readByte();
                        positions[j][3] = readByte();
                    }
                    for (j = 0; j < 2; ++j) {
                        animParams[j][0] = readCoordX();
                        animParams[j][1] = readCoordY();
                        animParams[j][2] = readShort();
                        animParams[j][3] = readShort();
                    }
                    short gateParam = readShort();
                    // Type 48 loads no image group and uses the shorter Trap constructor.
                    if (type == 18) {
                        byte gateWalls = readByte();
                        positions[2][0] = readCoordX();
                        positions[2][1] = readCoordY();
                        if (spriteImages.imageGroups[18] == null) {
                            spriteImages.loadGroup(18, "sprite_tubewtls.pcf");
                        }
                        gate = new Trap(g, gateId, positions[0], positions[1], animParams[0], animParams[1], gateWalls, positions[2], spriteImages.imageGroups[18], gateParam);
                    } else {
                        gate = new Trap(g, gateId, positions[0], positions[1], animParams[0], animParams[1], gateParam);
                    }
                    g.addSprite(gate);
                    break;
                }
                case 9: {  // Bridge
                    if (spriteImages.imageGroups[9] == null) {
                        spriteImages.loadGroup(9, "sprite_bridge.pcf");
                    }
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[0][2] = readByte();
                    positions[0][3] = readByte();
                    byte h9 = readByte();
                    g.addSprite(new MovingPlatform(g, positions[0], h9, spriteImages.imageGroups[9]));
                    break;
                }
                case 10: {  // Wave
                    if (spriteImages.imageGroups[10] == null) {
                        spriteImages.loadGroup(10, "sprite_wave.pcf");
                    }
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[0][2] = readByte();
                    positions[0][3] = readByte();
                    byte waveFrequency = readByte();
                    byte waveWidthParam = readByte();
                    byte waveRiseRate = readByte();
                    g.addSprite(new Wave(g, positions[0], waveFrequency, waveWidthParam, waveRiseRate, spriteImages.imageGroups[10]));
                    break;
                }
                case 7: {  // Rods
                    if (spriteImages.imageGroups[7] == null) {
                        spriteImages.loadGroup(7, "sprite_rods.pcf");
                    }
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[0][2] = readByte();
                    positions[0][3] = readByte();
                    g.addSprite(new SpikeTrap(g, positions[0], spriteImages.imageGroups[7]));
                    break;
                }
                case 13: {  // Cage
                    if (spriteImages.imageGroups[13] == null) {
                        spriteImages.loadGroup(13, "sprite_cage.pcf");
                    }
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[0][2] = readByte();
                    positions[0][3] = readByte();
                    short trapSpeed = readShort();
                    byte trapFlags = readByte();
                    g.addSprite(new Cage(g, positions[0], trapSpeed, trapFlags, spriteImages.imageGroups[13]));
                    break;
                }
                case 15: {  // Bomb
                    if (spriteImages.imageGroups[15] == null) {
                        spriteImages.loadGroup(15, "sprite_bomb.pcf");
                    }
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    short bombRadius = readShort();
                    g.addSprite(new Bomb(g, positions[0], bombRadius, spriteImages.imageGroups[15]));
                    break;
                }
                case 1: {  // Player start positions
                    // All four x/y pairs are read whatever the mode, so the stream stays aligned
                    // before any spawning.
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[1][0] = readCoordX();
                    positions[1][1] = readCoordY();
                    positions[2][0] = readCoordX();
                    positions[2][1] = readCoordY();
                    positions[3][0] = readCoordX();
                    positions[3][1] = readCoordY();
                    // In mode 0 one of the first two points is picked at random. nextInt(2)
                    // returns 0 or 1, and 1 selects point 0.
                    if (mode == 0) {
                        if (g.random.nextInt(2) == 1) {
                            g.playerSprite.spawn(positions[0]);
                            break;
                        }
                        g.playerSprite.spawn(positions[1]);
                        break;
                    }
                    // Every non-zero mode uses a second player sprite, which is created only if
                    // the state has none yet.
                    if (g.secondSprite == null) {
                        g.secondSprite = new PlayerSprite(g, 2);
                    }
                    // Mode 2 places player one at point 2 and player two at point 3; any other
                    // non-zero mode swaps them.
                    if (mode == 2) {
                        g.playerSprite.spawn(positions[2]);
                        g.secondSprite.spawn(positions[3]);
                        break;
                    }
                    g.playerSprite.spawn(positions[3]);
                    g.secondSprite.spawn(positions[2]);
                    break;
                }
                case 19: {  // Hoover
                    if (spriteImages.imageGroups[19] == null) {
                        spriteImages.loadGroup(19, "sprite_hoover.pcf");
                    }
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[0][2] = readByte();
                    positions[0][3] = readByte();
                    positions[1][0] = readShort();
                    positions[1][1] = readShort();
                    // Hoover receives the whole positions array. This case fills slots 0-3 of row
                    // 0 and slots 0-1 of row 1.
                    g.addSprite(new Hoover(g, positions, spriteImages.imageGroups[19]));
                    break;
                }
                case 51: {  // Read and ignored
                    // The payload is still consumed so that following objects stay aligned: a
                    // position, two bytes and three 16-bit values.
                    positions[0][0] = readCoordX();
                    positions[0][1] = readCoordY();
                    positions[0][2] = readByte();
                    positions[0][3] = readByte();
                    readShort();
                    readShort();
                    readShort();
                    if (!canvas.timedRun && canvas.difficulty != 2) {
                        // nothing is done here
                    }
                    break;
                }
            }
        }
        return true;
    }

    // ============================================================ //
    // This reads the level's global settings
    // ============================================================ //
    public static final boolean readSettings(GameState g) {
        // The count is unsigned, 0-255. Each setting is a type byte followed by its fields, and an
        // unknown type consumes no fields.
        int count = readUnsignedByte();  // number of settings to read
        for (int i = 0; i < count; ++i) {
            int settingType = readByte();
            switch (settingType) {
                case 1: {
                    g.gravity = readShort();
                    g.airGravity = readShort();
                    break;
                }
                case 3: {
                    // The read value is multiplied by 1000, so 90 becomes 90000.
                    g.timeLimit = readShort() * 1000;
                    break;
                }
                case 2: {
                    int lowDiagonal = readShort();
                    int highDiagonal = readShort();
                    // For example, values 1 and 1 give minDiagonal 1731 and maxDiagonal 317.
                    g.map.minDiagonal = lowDiagonal * 1024 + 707;
                    g.map.maxDiagonal = highDiagonal * 1024 - 707;
                    break;
                }
                case 4: {
                    // The first value is stored in stunFall and the second in fatalFall.
                    short lives = readShort();
                    g.stunFall = lives;
                    short maxLives = readShort();
                    g.fatalFall = maxLives;
                    break;
                }
            }
        }
        return true;
    }

    // ============================================================ //
    // This reads the level's graphics header and loads its data
    // and background image
    // ============================================================ //
    public static final boolean readHeader(int levelNum, GameState g) {
        // Fields are read in stream order: five 16-bit values, a 4x4 matrix of 32-bit values
        // filled row by row, two 32-bit values, then four 16-bit bounds.
        header.levelWidth = readInt16();
        header.levelHeight = readInt16();
        header.offsetX = readInt16();
        header.offsetY = readInt16();
        header.scrollX = readInt16();
        header.matrix = new int[4][4];
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                header.matrix[row][col] = readInt32();
            }
        }
        header.minDepth = readInt32();
        header.depthRange = readInt32();
        header.originX = readShort();
        header.originY = readShort();
        header.right = readShort();
        header.bottom = readShort();
        // Half of each range, rounded up
        header.width = header.right - header.originX + 1;
        if ((header.width & 1) != 0) {
            header.width = (header.width >> 1) + 1;
        } else {
            header.width >>= 1;
        }
        header.height = header.bottom - header.originY + 1;
        if ((header.height & 1) != 0) {
            header.height = (header.height >> 1) + 1;
        } else {
            header.height >>= 1;
        }
        // Load the level's data and background image from resources
        header.depthData = ResourceLoader.readEntry(levelFile, 1);
        byte[] backgroundData = ResourceLoader.readEntry(levelFile, 2);
        // Image.createImage throws IllegalArgumentException if the bytes do not decode as an
        // image.
        header.background = Image.createImage(backgroundData, 0, backgroundData.length);
        g.playerSprite.depthData = header.depthData;
        // readObjects sets secondSprite only for non-zero modes, so in single-player loads it can
        // be null.
        if (g.secondSprite != null) {
            g.secondSprite.depthData = header.depthData;
        }
        return true;
    }

    // ============================================================ //
    // This reads the tile geometry (corner heights and surface types)
    // and fills the level's tile grid with cells
    // ============================================================ //
    public static final boolean readTileGrid() {
        // The header is width, height, the region count (rowCount) and the tile capacity. Each
        // region is four corners (x, y, height) plus a surface byte and a grip byte. Corner 0
        // gives the low x and y, corner 1 the x end, corner 3 the y end and corner 2 both ends,
        // and ends are exclusive. For each cell, heights[i] lies at the position matching corner
        // i.
        int orientation;
        // corners[i] holds x, y and height for corner i. heights is refilled for each cell and
        // passed to each new Cell.
        short[][] corners = new short[4][3];
        int[] heights = new int[4];
        // width and height must be set before the first corner is read, because readCoordX and
        // readCoordY consult them.
        width = readShort();
        height = readShort();
        rowCount = readInt16();
        // The regions must produce no more cells than this capacity, since every new Cell goes
        // into the array sized by it.
        tileCount = readInt16();
        tiles = new Cell[tileCount];
        tileCount = 0;
        for (int index = 0; index < rowCount; ++index) {
            int leftWall;
            int rightWall;
            for (int corner = 0; corner < 4; ++corner) {
                corners[corner][0] = readCoordX();
                corners[corner][1] = readCoordY();
                corners[corner][2] = readShortRaw();
            }
            byte surfaceType = readByte();
            // Clearing the two low bits gives the type used for off-diagonal cells of split
            // regions, so 21 gives 20. The byte is sign-extended first, so -3 gives -4.
            int topWall = surfaceType & 0xFFFFFFFC;
            int gripByte = readUnsignedByte();
            int wallFlag = 0;
            // Bit 0 takes precedence over bit 1, so a surface byte of 3 gives wallFlag 1.
            if ((surfaceType & 1) == 1) {
                wallFlag = 1;
            } else if ((surfaceType & 2) == 2) {
                wallFlag = 2;
            }
            // Flat region: one Cell is shared by every grid slot in the rectangle and uses a
            // single tiles entry. Corner 0 at (2, 1) and corner 2 at (5, 3) fill six slots with
            // the same cell.
            if (corners[0][2] == corners[1][2] && corners[0][2] == corners[2][2] && corners[0][2] == corners[3][2]) {
                heights[0] = corners[0][2];
                heights[1] = corners[0][2];
                heights[2] = corners[0][2];
                heights[3] = corners[0][2];
                tiles[tileCount] = new Cell(heights, surfaceType, gripByte, index, tileCount);
                for (int gx = corners[0][0]; gx < corners[2][0]; ++gx) {
                    for (int gy = corners[0][1]; gy < corners[2][1]; ++gy) {
                        tileGrid[gx][gy] = tiles[tileCount];
                    }
                }
                ++tileCount;
                continue;
            }
            // Slope along y only: one Cell per row, shared across that row's x range. Heights 0
            // and 30 over 3 rows give dh 10, so row 1 gets heights 10, 10, 20, 20. 31 over 3 also
            // gives 10, because the division truncates. The y span must be non-zero.
            if (corners[0][2] == corners[1][2] && corners[2][2] == corners[3][2]) {
                int dh = (corners[3][2] - corners[0][2]) / (corners[3][1] - corners[0][1]);
                for (int gy = corners[0][1]; gy < corners[3][1]; ++gy) {
                    int rowH = corners[0][2] + dh * (gy - corners[0][1]);
                    heights[0] = rowH;
                    heights[1] = rowH;
                    heights[2] = rowH + dh;
                    heights[3] = rowH + dh;
                    tiles[tileCount] = new Cell(heights, surfaceType, gripByte, index, tileCount);
                    for (int gx = corners[0][0]; gx < corners[1][0]; ++gx) {
                        tileGrid[gx][gy] = tiles[tileCount];
                    }
                    ++tileCount;
                }
                continue;
            }
            // Slope along x only: one Cell per column, shared down the column. heights[1] and
            // heights[2] lie at the x end and get colH + dh. The x span must be non-zero.
            if (corners[0][2] == corners[3][2] && corners[1][2] == corners[2][2]) {
                int dh = (corners[1][2] - corners[0][2]) / (corners[1][0] - corners[0][0]);
                for (int gx = corners[0][0]; gx < corners[1][0]; ++gx) {
                    int colH = corners[0][2] + dh * (gx - corners[0][0]);
                    heights[0] = colH;
                    heights[1] = colH + dh;
                    heights[2] = colH + dh;
                    heights[3] = colH;
                    tiles[tileCount] = new Cell(heights, surfaceType, gripByte, index, tileCount);
                    for (int gy = corners[0][1]; gy < corners[3][1]; ++gy) {
                        tileGrid[gx][gy] = tiles[tileCount];
                    }
                    ++tileCount;
                }
                continue;
            }
            // Split region, chosen by bit 0 or bit 1 of the surface byte when none of the simpler
            // shapes matched. Every grid slot gets its own Cell: cells on the diagonal keep the
            // full surface byte and the others use topWall. yFrac counts columns from
            // corners[0][0], and diagonalOffset counts rows from corners[0][1].
            if ((orientation = wallFlag) != 0) {
                int d1;
                int d2;
                int d3;
                int d4;
                int d6;
                int baseHeight;
                int yFrac = 0;
                // Every slope here, including those along y, is divided by the x span, which must
                // be non-zero.
                int xRange = corners[1][0] - corners[0][0];
                if (orientation == 1) {
                    d1 = (corners[1][2] - corners[0][2]) / xRange;
                    d2 = (corners[2][2] - corners[1][2]) / xRange;
                    d3 = (corners[2][2] - corners[3][2]) / xRange;
                    d4 = (corners[3][2] - corners[0][2]) / xRange;
                    d6 = (corners[2][2] - corners[0][2]) / xRange;
                    baseHeight = corners[0][2];
                } else {
                    d1 = (corners[1][2] - corners[0][2]) / xRange;
                    d2 = (corners[3][2] - corners[0][2]) / xRange;
                    d3 = (corners[2][2] - corners[3][2]) / xRange;
                    d4 = (corners[2][2] - corners[1][2]) / xRange;
                    d6 = (corners[3][2] - corners[1][2]) / xRange;
                    // This equals corners[3][2] + corners[1][2] - corners[2][2]. Heights 10, 30
                    // and 20 at corners 1, 2 and 3 give 0.
                    baseHeight = corners[2][2] - (corners[2][2] - corners[3][2]) - (corners[2][2] - corners[1][2]);
                }
                // The slopes have already been divided by the full span, so xRange now becomes the
                // last column index. In orientation 2 the diagonal cells satisfy yFrac +
                // diagonalOffset == xRange; in a 3x3 region those are (0, 2), (1, 1) and (2, 0).
                xRange--;
                for (leftWall = corners[0][0]; leftWall < corners[2][0]; ++leftWall) {
                    int diagonalOffset = 0;
                    for (rightWall = corners[0][1]; rightWall < corners[2][1]; ++rightWall) {
                        // In orientation 1 the diagonal is where the column and row indices match.
                        // In either orientation the three tests (on, below or above the diagonal)
                        // together cover every cell, so a fresh Cell is always built before the
                        // grid slot is assigned.
                        if (orientation == 1 && yFrac == diagonalOffset) {
                            heights[0] = corners[0][2] + yFrac * d6;
                            heights[1] = heights[0] + d1;
                            heights[3] = heights[0] + d4;
                            heights[2] = heights[0] + d6;
                            tiles[tileCount] = new Cell(heights, surfaceType, gripByte, index, tileCount);
                        } else if (orientation == 2 && yFrac + diagonalOffset == xRange) {
                            heights[3] = corners[3][2] - yFrac * d6;
                            heights[0] = heights[3] - d2;
                            heights[2] = heights[3] + d3;
                            heights[1] = heights[3] - d6;
                            tiles[tileCount] = new Cell(heights, surfaceType, gripByte, index, tileCount);
                        } else if (orientation == 1 && diagonalOffset < yFrac || orientation == 2 && diagonalOffset < xRange - yFrac) {
                            heights[0] = corners[0][2] + yFrac * d1 + diagonalOffset * d2;
                            heights[1] = heights[0] + d1;
                            heights[3] = heights[0] + d2;
                            heights[2] = heights[0] + d1 + d2;
                            tiles[tileCount] = new Cell(heights, topWall, gripByte, index, tileCount);
                        } else if (orientation == 1 && diagonalOffset > yFrac || orientation == 2 && diagonalOffset > xRange - yFrac) {
                            heights[0] = baseHeight + yFrac * d3 + diagonalOffset * d4;
                            heights[1] = heights[0] + d3;
                            heights[3] = heights[0] + d4;
                            heights[2] = heights[0] + d3 + d4;
                            tiles[tileCount] = new Cell(heights, topWall, gripByte, index, tileCount);
                        }
                        tileGrid[leftWall][rightWall] = tiles[tileCount];
                        ++tileCount;
                        ++diagonalOffset;
                    }
                    ++yFrac;
                }
                continue;
            }
            // General sloped region: a separate Cell per slot, with heights on a plane through
            // corners 0, 1 and 3; corners[2][2] is not used. Heights 0, 10 and 20 at corners 0, 1
            // and 3 over a 2x2 region give dw 5 and dh 10, so cell (1, 1) gets heights 15, 20, 30,
            // 25.
            int dh = (corners[3][2] - corners[0][2]) / (corners[3][1] - corners[0][1]);
            int dw = (corners[1][2] - corners[0][2]) / (corners[1][0] - corners[0][0]);
            for (leftWall = corners[0][0]; leftWall < corners[1][0]; ++leftWall) {
                for (rightWall = corners[0][1]; rightWall < corners[3][1]; ++rightWall) {
                    heights[0] = corners[0][2] + dw * (leftWall - corners[0][0]) + dh * (rightWall - corners[0][1]);
                    heights[1] = heights[0] + dw;
                    heights[2] = heights[0] + dw + dh;
                    heights[3] = heights[0] + dh;
                    tiles[tileCount] = new Cell(heights, surfaceType, gripByte, index, tileCount);
                    tileGrid[leftWall][rightWall] = tiles[tileCount];
                    ++tileCount;
                }
            }
        }
    
        // Records how many regions were processed.
        loadedRows = rowCount;
        return true;
    }
}
