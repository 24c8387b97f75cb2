import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    //======================================================================
    //  FIELD DECLARATIONS
    //======================================================================

    // Renderer constants
    public static final int TILE_WIDTH = 16;
    public static final int TILE_HEIGHT = 16;

    // Main canvas
    GameCanvas game;
    // Shared cursor used for cell and pixel conversions
    static Rect cursor;

    //======================================================================
    //  TILESET INFORMATION
    //======================================================================

    Image tileset;
    int tilesetWidth;
    int tilesetHeight;
    int tilesPerRow; // tileset width / TILE_WIDTH
    int tilesPerColumn; // tileset height / TILE_HEIGHT

    //======================================================================
    //  MAP INFORMATION
    //======================================================================

    static int mapCount;
    static int mapWidth;
    static int mapHeight;
    static int cellCount; // mapWidth * mapHeight
    static int pixelWidth;
    static int pixelHeight;
    static int currentMap = -1;

    //======================================================================
    //  CELL BUFFERS (Cell Data Storage)
    //======================================================================
    // cellTypes   — per-cell tile number (field 1)
    // cellFlags   — per-cell packed short: bits 0-3 cellKind, 4-9 cellSubtype, 10-15 cellExtra
    // cellData    — per-cell packed int: bytes 0-3 hold the object indices of slots 0-3 (fields 5-8)
    byte[] cellTypes;
    short[] cellFlags;
    int[] cellData;

    //======================================================================
    //  TABLES (Trigger / Jump)
    //======================================================================

    // triggerCount/jumpCount = entry count + 1; element 0 is always 0
    static int triggerCount;
    static int objectCount;
    static int jumpCount;
    static int[] triggerTable;
    static int[] jumpTable;

    //======================================================================
    //  UNIT ARRAYS (Entity Lists)
    //======================================================================

    // All objects of the current map, indexed by object index - 1
    MapObject[] objects;
    // Render list, kept in drawing order by sortObjects()
    Vector objectList;
    // A reset plate sets these; the next gameplay tick returns group resetGroup to its start cells
    boolean resetPending;
    int resetGroup;

    //======================================================================
    //  CELL READING TEMP VALUES (Temporary Cell Data)
    //======================================================================
    // loadCellAt(x, y) fills these from the cell arrays
    static int cellKind;
    static int unused;
    static int cellSubtype;
    static int cellExtra;
    static int[] cellParams = new int[4];

    //======================================================================
    //  OBJECT STATE SAVE (Object State Save/Restore)
    //======================================================================

    // Per-map object words as read from the file:
    // bits 0-5 type, 6-10 state, 11-13 direction, 14-16 slot, 17-24 cell x, 25-31 cell y
    int[][] objectBits;
    int[][] objectRefs;

    // Object words saved when a map is left; used instead of the file values on later loads
    boolean firstLoad;
    int[][] savedBits;
    int[][] savedRefs;

    // Wrap-around tile buffer used for rendering
    Image buffer;
    Graphics bufferGraphics;

    int viewWidth;
    int viewHeight;
    boolean needsRedraw = true;
    int lastStartX, lastEndX;
    int lastStartY, lastEndY;

    // Cell field selectors for getCellField / setCellField
    static final int FIELD_TILE = 1;
    static final int FIELD_KIND = 2;
    static final int FIELD_SUBTYPE = 3;
    static final int FIELD_EXTRA = 4;
    static final int FIELD_SLOT_0 = 5;
    static final int FIELD_SLOT_1 = 6;
    static final int FIELD_SLOT_2 = 7;
    static final int FIELD_SLOT_3 = 8;

    // Set while a floor switch (type 21) is held down
    boolean switchActive;

//======================================================================
//  CONSTRUCTOR
//======================================================================

    public TileMap(GameCanvas game) {
        this.game = game;
        cursor = new Rect();
        viewWidth = 272;
        viewHeight = 352;
        buffer = Image.createImage(viewWidth, viewHeight);
        bufferGraphics = buffer.getGraphics();
        objectList = new Vector();
    }

//======================================================================
//  CLEANUP / LIFECYCLE
//======================================================================

    void clearMap() {
        if (objects != null) {
            for (int i = 0, len = objects.length; i < len; i++) {
                objects[i] = null;
            }
            objects = null;
        }
        objectCount = 0;
        objectList.removeAllElements();
        cellTypes = null;
        cellFlags = null;
        cellData = null;
        triggerTable = null;
        jumpTable = null;
        GameUtil.canvas.saveLocked = false;
    }

    void unloadSavedState() {
        if (mapCount <= 0) {
            return;
        }

        for (int i = 0; i < mapCount; i++) {
            savedBits[i] = null;
            savedRefs[i] = null;
        }

        savedBits = null;
        savedRefs = null;
    }

    //======================================================================
    //  ENTRY POINT — Start a Level
    //======================================================================

    public void startLevel(int mapId, int startX, int startY, int direction) {

        GameUtil.canvas.clearAchievements();

        loadMapFile(mapId);
        placeObjectInCell(GameCanvas.currentLevel, startX, startY);
        GameUtil.canvas.resetSelection();
        // A starting cell with subtype 2 enters with sub-state 10
        if (getCellField(GameCanvas.currentLevel.cellX, GameCanvas.currentLevel.cellY, FIELD_SUBTYPE) == 2) {
            GameCanvas.currentLevel.clearVelocity();
            GameCanvas.currentLevel.changeState(direction, 10);
        } else {
            GameCanvas.currentLevel.changeState(direction, 0);
        }
        GameCanvas.currentLevel.isFixed = false;
        GameUtil.canvas.objects.removeAllElements();
        sortObjects();
        GameUtil.canvas.clampViewport(GameCanvas.currentLevel.posX, GameCanvas.currentLevel.posY);
        needsRedraw = true;
        GameCanvas.resetPending = false;
    }

    /**
     * Exceptions from the tileset choice or the map read are printed and swallowed, so a failed
     * load leaves whatever state readMap had reached.
     */
    public void loadMapFile(int stageId) {
        try {
            selectTileset(stageId);

            GameUtil.resourceStream = GameUtil.openResource("/res/date/m.dat");
            readMap(GameUtil.resourceStream, stageId);
            GameUtil.resourceStream.close();
            GameUtil.resourceStream = null;

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error! === LoadMap");
        }
    }

    public void selectTileset(int mapId) throws Exception {
        tileset = null;

        switch (mapId) {
            case 0:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 20:
                tileset = GameUtil.images[7];
                GameUtil.canvas.playTrack(1, -1);
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                tileset = GameUtil.images[8];
                GameUtil.canvas.playTrack(2, -1);
                break;

            case 17:
            case 18:
            case 19:
                tileset = GameUtil.images[9];
                GameUtil.canvas.playTrack(0, -1);
                break;

            default:
                break;
        }

        tilesetWidth = tileset.getWidth();
        tilesetHeight = tileset.getHeight();

        // Calculate tiles per row/column
        tilesPerRow = tilesetWidth / TILE_WIDTH;
        tilesPerColumn = tilesetHeight / TILE_HEIGHT;
    }


    //  ===================  == Map data file reading code === ========================
    public void readMap(DataInputStream inputStream, int stageId) throws Exception {

        // firstLoad becomes true when this map has no saved object words yet; the file's words are
        // then copied into savedBits/savedRefs and used as they are.
        firstLoad = false;

        // 读取地图的总个数
        mapCount = inputStream.readShort();

        // Create object state data storage space for each map
        if (objectBits == null) {
            // These per-map arrays are only allocated once, sized by the mapCount read on the
            // first load.
            objectBits = new int[mapCount][];
            objectRefs = new int[mapCount][];
        }

        if (savedBits == null) {
            savedBits = new int[mapCount][];
            savedRefs = new int[mapCount][];
            firstLoad = true;
        }

        // 若索引的关卡不存在，直接退出
        if (stageId >= mapCount)
            return;

        // 保存上一张地图的对象状态数据
        if (currentMap >= 0 && objects != null)
            saveObjectState();

        // 清理上一张地图的对象数据，内存
        clearMap();

        // 设置当前地图索引
        currentMap = stageId;

        // 计算并跳转至指定关卡索引map所对应地图的位置
        inputStream.skipBytes(stageId * 4);
        int offset = inputStream.readInt();
        // The file starts with mapCount, then one int offset per map; offsets count from the end
        // of that table. For mapCount 5 and stageId 2: skip 8 bytes, read the offset, then skip 8
        // more plus the offset to reach the map header.
        inputStream.skipBytes((mapCount - stageId - 1) * 4 + offset);

        // 读取地图宽度和高度
        mapWidth = inputStream.readShort();
        mapHeight = inputStream.readShort();
        pixelWidth = mapWidth * TILE_WIDTH;
        pixelHeight = mapHeight * TILE_HEIGHT;
        Level.maxX = pixelWidth - 8;
        Level.maxY = pixelHeight - 2;
        game.boundsRect.setBounds(0, 0, Math.max(0, pixelWidth - game.cameraRect.width),
                Math.max(0, pixelHeight - game.cameraRect.height));

        // 计算格子数
        cellCount = mapWidth * mapHeight;

        // 分配格子数据数组
        cellTypes = new byte[cellCount];
        cellFlags = new short[cellCount];
        cellData = new int[cellCount];

        // 读取地图格子数据
        for (int j = 0; j < cellCount; j++) {
            cellTypes[j] = inputStream.readByte();
            cellFlags[j] = inputStream.readShort();
        }

        // 读取跳点表
        jumpCount = inputStream.readShort() + 1;
        jumpTable = new int[jumpCount];
        jumpTable[0] = 0;
        for (int j = 1; j < jumpCount; j++) {
            jumpTable[j] = inputStream.readInt();
        }

        // 读取触发器表
        triggerCount = inputStream.readShort() + 1;
        triggerTable = new int[triggerCount];
        triggerTable[0] = 0;
        for (int j = 1; j < triggerCount; j++) {
            triggerTable[j] = inputStream.readInt();
        }

        // 读取并创建该文件中的所有对象实例
        objectCount = inputStream.readShort();

        // 初始化当前地图的对象缓存容器
        if (objectBits[currentMap] == null) {
            objectBits[currentMap] = new int[objectCount];
            objectRefs[currentMap] = new int[objectCount];
        }

        // 初始化当前地图的对象状态初始数值
        if (savedBits[currentMap] == null) {
            savedBits[currentMap] = new int[objectCount];
            savedRefs[currentMap] = new int[objectCount];
            firstLoad = true;
        }

        // Initialize object instance array
        objects = objectCount > 0 ? new MapObject[objectCount] : null;

        // The current level unit is always part of the render list
        objectList.addElement(GameCanvas.currentLevel);

        for (int j = 0; j < objectCount; j++) {
            // Example: bits 0x02248085 unpacks to type 5, state 2, direction 0, slot 2, cell x 18,
            // cell y 1. The raw file word is kept in objectBits even when a saved word replaces
            // it.
            int bits = objectBits[currentMap][j] = inputStream.readInt();

            // The file* values keep what the file says; the others may be replaced by saved state
            int fileType, fileState, fileDir, fileSlot, fileX, fileY;
            int objType = fileType = bits & 63;
            int objState = fileState = bits >> 6 & 31;
            int objDir = fileDir = bits >> 11 & 7;
            int objSlot = fileSlot = bits >> 14 & 7;
            int cellX = fileX = bits >> 17 & 255;
            // MapObject holds the cell position in cellX/cellY; x and y are only 8 and 7 bits
            // wide, so maps beyond 256 by 128 cells cannot be addressed here.
            int cellY = fileY = bits >> 25 & 127;

            // On a later visit the saved word wins, so objects come back in the type, state, slot
            // and cell they had when the map was left.
            if (firstLoad) {
                savedBits[currentMap][j] = bits;
            } else {
                int saved = savedBits[currentMap][j];
                objType = saved & 63;
                objState = saved >> 6 & 31;
                objDir = saved >> 11 & 7;
                objSlot = saved >> 14 & 7;
                cellX = saved >> 17 & 255;
                cellY = saved >> 25 & 127;
            }
            int refCode = objectRefs[currentMap][j] = inputStream.readInt();
            int refState;
            if (firstLoad) {
                savedRefs[currentMap][j] = refCode;
                refState = refCode;
            } else {
                refState = savedRefs[currentMap][j];
            }

            // Types up to 37 and type 54 go to Unit.create; 38-43 are Enemies, 44-49
            // GameUnits, 53 a Unit with refresh only, 63 a PathWalker. Other types above 37 leave
            // objects[j] null.
            if (objType > 37 && objType != 54) {
                if (objType <= 43) {
                    objects[j] = Enemy.create(objType, objState, objDir, objSlot, cellX, cellY);
                    objects[j].index = j + 1;
                    if (objects[j].stateIndex != 31 && objType != 43) {
                        // The object index is stored 1-based in cell slot field 5 + slot; 0 in a
                        // slot means empty. State-31 objects and type 43 are not registered in any
                        // cell.
                        setCellField(cellX, cellY, objSlot + FIELD_SLOT_0, j + 1);
                    }
                    objects[j].refState = refState;
                    ((Enemy) objects[j]).decodeRecord();
                } else if (objType <= 49) {
                    objects[j] = GameUnit.createBoss(objType, objState, objDir, objSlot, cellX, cellY);
                    objects[j].index = j + 1;
                    setCellField(cellX, cellY, objSlot + FIELD_SLOT_0, j + 1);
                    objects[j].refState = refState;
                    ((GameUnit) objects[j]).decodeRecord();
                } else if (objType == 63) {
                    objects[j] = new PathWalker(cellX, cellY);
                    ((PathWalker) objects[j]).setState(objState);
                    objects[j].index = j + 1;
                    objects[j].slot = objSlot;
                    objects[j].refState = refState;
                    ((PathWalker) objects[j]).decodeRecord();
                } else if (objType == 53) {
                    objects[j] = Unit.create(objType, objState, objDir, objSlot, cellX, cellY, j + 1);
                    objects[j].refState = refState;
                    ((Unit) objects[j]).refresh();
                }
            } else {
                // Type 14 always keeps the direction from the file
                if (objType == 14)
                    objDir = fileDir;
                objects[j] = Unit.create(objType, objState, objDir, objSlot, cellX, cellY, j + 1);
                ((Unit) objects[j]).setup(fileX, fileY, fileDir, fileSlot, fileState);

                // Set reference state and call refresh()
                objects[j].refState = refState;
                ((Unit) objects[j]).refresh();
            }

            // Objects in state 31 are left out of the render list
            if (objects[j] != null && objects[j].stateIndex != 31) {
                objectList.addElement(objects[j]);
            }
        }

    }

    //======================================================================
    //  OBJECT STATE PERSISTENCE
    //======================================================================

    void saveObjectState() {
        // Packs each object back into the same bit layout readMap reads. Type 14 stores homeDirection
        // in the direction bits, matching readMap, where type 14 always takes its direction from
        // the file.
        for (int i = 0; i < objectCount; i++) {
            int bits = 0;

            // A null entry in objects throws here; the exception is printed and that object's
            // saved words stay as they were.
            try {
                bits |= (objects[i].type & 63);
                bits |= (objects[i].stateIndex & 31) << 6;
                if (objects[i].type == 14)
                    bits |= (((Unit) objects[i]).homeDirection & 7) << 11;
                else
                    bits |= (objects[i].direction & 7) << 11;
                bits |= (objects[i].slot & 7) << 14;
                bits |= (objects[i].cellX & 255) << 17;
                bits |= (objects[i].cellY & 127) << 25;

                savedBits[currentMap][i] = bits;
                savedRefs[currentMap][i] = objects[i].refState;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //======================================================================
    //  RENDERING & FORMAT CONVERSION (Rendering & Coordinate Conversion)
    //======================================================================

    // Redraws the view based on the position
    void redrawView(int cameraX, int cameraY) {

        // The first cell is one left of the camera cell, so the buffer holds a one-tile margin.
        // The buffer is 272 by 352 pixels, i.e. 17 by 22 tiles; for cameraX 40 the columns are 1
        // to 17.
        int cellStartX = GameUtil.floorDivide(cameraX, TILE_WIDTH) - 1;
        int cellEndX = cellStartX + viewWidth / TILE_WIDTH - 1;
        int cellStartY = GameUtil.floorDivide(cameraY, TILE_HEIGHT) - 1;
        int cellEndY = cellStartY + viewHeight / TILE_HEIGHT - 1;

        if (needsRedraw) {
            needsRedraw = false;

            // A full redraw fills the whole buffer; afterwards only the columns or rows that
            // scrolled into view are drawn.
            drawTileRange(bufferGraphics, cellStartX, cellStartY, cellEndX, cellEndY);
            lastStartX = cellStartX;
            lastEndX = cellEndX;
            lastStartY = cellStartY;
            lastEndY = cellEndY;
        }

        if (lastStartX != cellStartX) {
            int startCell, endCell;

            // Scrolling right draws the diff new columns at the right end; scrolling left draws
            // from the new start to the column before the old start. Example: last start 3, new
            // start 5, end 21: columns 20 and 21 are drawn.
            if (lastStartX < cellStartX) {
                int diff = cellStartX - lastStartX;
                startCell = (cellEndX - diff) + 1;
                endCell = cellEndX;
            } else {
                startCell = cellStartX;
                endCell = lastStartX - 1;
            }

            drawTileRange(bufferGraphics, startCell, cellStartY, endCell, cellEndY);

            lastStartX = cellStartX;
            lastEndX = cellEndX;
        }

        // Rows use the already updated column range, so after a diagonal move the corner cells are
        // drawn too.
        if (lastStartY != cellStartY) {
            int startCell, endCell;

            if (lastStartY < cellStartY) {
                int diff = cellStartY - lastStartY;
                startCell = (cellEndY - diff) + 1;
                endCell = cellEndY;
            } else {
                startCell = cellStartY;
                endCell = lastStartY - 1;
            }

            drawTileRange(bufferGraphics, cellStartX, startCell, cellEndX, endCell);

            lastStartY = cellStartY;
            lastEndY = cellEndY;

        }

        // The buffer wraps in both directions, so the camera window maps to a buffer rectangle
        // that may cross its right or bottom edge.
        int sourceX = GameUtil.positiveModulo(cameraX, viewWidth);
        int sourceY = GameUtil.positiveModulo(cameraY, viewHeight);
        int sourceWidth = GameUtil.positiveModulo(cameraX + game.cameraRect.width, viewWidth);
        int sourceHeight = GameUtil.positiveModulo(cameraY + game.cameraRect.height, viewHeight);

        // If the wrapped right edge is not past the left edge, the window crosses the buffer edge
        // and is drawn in two pieces; crossing both edges needs four. Example: buffer width 272,
        // cameraX 250, camera width 240: sourceX 250, sourceWidth 218, so 240 - 218 = 22 pixels
        // come from x 250 and 218 from x 0.
        if (sourceWidth > sourceX) {
            if (sourceHeight > sourceY) {
                blitBuffer(0, 0, game.cameraRect.width, game.cameraRect.height,
                        sourceX, sourceY);
            } else {
                blitBuffer(0, 0, game.cameraRect.width, (game.cameraRect.height - sourceHeight),
                        sourceX, sourceY);
                blitBuffer(0, (game.cameraRect.height - sourceHeight), game.cameraRect.width, sourceHeight,
                        sourceX, 0);
            }
        } else {
            if (sourceHeight > sourceY) {
                blitBuffer(0, 0, (game.cameraRect.width - sourceWidth), game.cameraRect.height,
                        sourceX, sourceY);
                blitBuffer((game.cameraRect.width - sourceWidth), 0, sourceWidth,
                        game.cameraRect.height,
                        0, sourceY);
            } else {
                blitBuffer(0, 0, (game.cameraRect.width - sourceWidth),
                        (game.cameraRect.height - sourceHeight), sourceX, sourceY);
                blitBuffer(0, (game.cameraRect.height - sourceHeight),
                        (game.cameraRect.width - sourceWidth), sourceHeight,
                        sourceX, 0);
                blitBuffer((game.cameraRect.width - sourceWidth), 0, sourceWidth,
                        (game.cameraRect.height - sourceHeight),
                        0, sourceY);
                blitBuffer((game.cameraRect.width - sourceWidth), (game.cameraRect.height - sourceHeight), sourceWidth,
                        sourceHeight, 0, 0);

            }
        }

    }

    // Draws a range of cells into the wrap-around buffer
    void drawTileRange(Graphics g, int cellStartX, int cellStartY, int cellEndX, int cellEndY) {
        // positiveModulo keeps negative cell positions (the left margin at the map edge) inside
        // the buffer.
        int startX = GameUtil.positiveModulo(cellStartX * TILE_WIDTH, viewWidth);
        int startY = GameUtil.positiveModulo(cellStartY * TILE_HEIGHT, viewHeight);

        int drawY = startY;
        for (int y = cellStartY; y <= cellEndY; y++) {
            int drawX = startX;
            for (int x = cellStartX; x <= cellEndX; x++) {
                // The clip is reset for every tile because drawTile narrows it with clipRect.
                g.setClip(0, 0, viewWidth, viewHeight);
                // Stored tile numbers are 1-based; a stored 0 becomes -1 and is drawn as a black
                // tile, as are cells outside the map.
                drawTile(g, getCellField(x, y, FIELD_TILE) - 1, drawX, drawY, TILE_WIDTH, TILE_HEIGHT, 0, 0);
                drawX += TILE_WIDTH;
                if (drawX >= viewWidth) {
                    drawX -= viewWidth;
                }
            }
            drawY += TILE_HEIGHT;
            if (drawY >= viewHeight) {
                drawY -= viewHeight;
            }
        }

    }

    // Draws a single tile; a negative tile number is filled black
    void drawTile(Graphics g, int tileNum, int x, int y, int w, int h, int offsetX, int offsetY) {
        g.clipRect(x, y, w, h);

        if (tileNum < 0) {
            g.setColor(0);
            g.fillRect(x, y, w, h);
        } else {
            // The whole tileset is drawn shifted so that only the wanted tile falls inside the
            // clip. Example: 10 tiles per row, tile 23 is column 3, row 2, so the sheet is drawn
            // 48 pixels left and 32 up.
            g.drawImage(tileset, x - (tileNum % tilesPerRow) * w - offsetX,
                    y - (tileNum / tilesPerRow) * h - offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws a block of the stored image. x,y are the screen position inside the view,
    // w,h the size, offsetX/offsetY the source position in the buffer.
    void blitBuffer(int x, int y, int w, int h, int offsetX, int offsetY) {
        // The clip limits the buffer draw to one screen piece; the buffer is offset so its
        // offsetX, offsetY pixel lands at x, y.
        game.currentGraphics.setClip(game.offsetRect.x + x, game.offsetRect.y + y, w, h);
        game.currentGraphics.drawImage(buffer, game.offsetRect.x + x - offsetX,
                game.offsetRect.y + y - offsetY, Graphics.TOP | Graphics.LEFT);
    }

    // Converts cell coordinates to the pixel centre of that cell
    public static Rect cursorAt(int cellX, int cellY) {
        // Returns the shared static cursor; a later call to any cursor method overwrites the
        // result. Example: cell 3, 2 gives pixel 56, 40.
        cursor.reset();
        cursor.x = cellX * TILE_WIDTH + TILE_WIDTH / 2;
        cursor.y = cellY * TILE_HEIGHT + TILE_HEIGHT / 2;
        return cursor;
    }

    // Check if cell coordinates are inside the map
    static boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
    }

    //======================================================================
    //  OBJECT LIST UTILITIES (sorting)
    //======================================================================

    // Sorts the render list into drawing order
    void sortObjects() {
        // Selection-style sort with quadratic cost; each position i ends up with the object that
        // isBefore() puts first among the rest.
        int objListSize = objectList.size();

        for (int i = 0; i < objListSize; i++) {
            MapObject mostFrontObject = (MapObject) objectList.elementAt(i);

            for (int j = i + 1; j < objListSize; j++) {
                if (isBefore((MapObject) objectList.elementAt(j), mostFrontObject)) {
                    swapObjects(i, j);
                    mostFrontObject = (MapObject) objectList.elementAt(i);
                }
            }
        }
    }

    // Sort order: layer, slot, cell row, path walkers last, then pixel y, then pixel x
    boolean isBefore(MapObject thisObj, MapObject otherObj) {
        if (thisObj.layer < otherObj.layer) {
            return true;
        }

        if (thisObj.layer > otherObj.layer) {
            return false;
        }

        if (thisObj.slot < otherObj.slot) {
            return true;
        }

        if (thisObj.slot > otherObj.slot) {
            return false;
        }

        // cellY is the object's cell row, so rows are compared before pixel y.
        if (thisObj.cellY < otherObj.cellY) {
            return true;
        }

        if (thisObj.cellY > otherObj.cellY) {
            return false;
        }

        // Type 63 objects go after any other object of the same layer, slot and row.
        if (otherObj.type == 63) {
            return true;
        }
        if (thisObj.type == 63) {
            return false;
        }

        if (thisObj.posY < otherObj.posY) {
            return true;
        }

        if (thisObj.posY > otherObj.posY) {
            return false;
        }

        if (thisObj.posX < otherObj.posX) {
            return true;
        }

        // Equal objects return false, so ties keep their relative position in the swap rules
        // above.
        return false;
    }

    // Swap the objects at indexA and indexB in the Vector
    void swapObjects(int indexA, int indexB) {
        MapObject tempObject = (MapObject) objectList.elementAt(indexA);
        objectList.setElementAt(objectList.elementAt(indexB), indexA);
        objectList.setElementAt(tempObject, indexB);
    }

    // Writes one field of the cell at x, y in cellTypes[], cellFlags[] or cellData[]
    static void setCellField(int x, int y, int field, int value) {
        if (!inBounds(x, y))
            return;
        switch (field) {
            case FIELD_TILE:
                // The index is x + y * mapWidth; out-of-map writes are ignored by the inBounds
                // check. Writes always go to the stage's arrays, not to this instance's.
                GameUtil.canvas.stage.cellTypes[x + y * mapWidth] = (byte) value;
                break;
            case FIELD_KIND:
                // Clear the field
                GameUtil.canvas.stage.cellFlags[x + y * mapWidth] &= ~0xF;
                // Set new value
                GameUtil.canvas.stage.cellFlags[x + y * mapWidth] |= value & 0xF;
                break;
            case FIELD_SUBTYPE:
                // Each field is cleared before the masked value is ORed in, so a value wider than
                // the field is truncated, e.g. subtype 70 is stored as 6.
                GameUtil.canvas.stage.cellFlags[x + y * mapWidth] &= ~(0x3F << 4);
                GameUtil.canvas.stage.cellFlags[x + y * mapWidth] |= (value & 0x3F) << 4;
                break;
            case FIELD_EXTRA:
                GameUtil.canvas.stage.cellFlags[x + y * mapWidth] &= ~(0x3F << 10);
                GameUtil.canvas.stage.cellFlags[x + y * mapWidth] |= (value & 0x3F) << 10;
                break;
            case FIELD_SLOT_0:
            case FIELD_SLOT_1:
            case FIELD_SLOT_2:
            case FIELD_SLOT_3:
                // One byte per slot
                GameUtil.canvas.stage.cellData[x + y * mapWidth] &= ~(0xFF << ((field - FIELD_SLOT_0) << 3));
                GameUtil.canvas.stage.cellData[x + y * mapWidth] |= (value & 0xFF) << ((field - FIELD_SLOT_0) << 3);
                break;
            default:
                break;
        }
    }

    // Reads one field of the cell at x, y from cellTypes[], cellFlags[] or cellData[]
    static int getCellField(int x, int y, int field) {
        int cellValue = 0;
        if (inBounds(x, y)) {
            switch (field) {
                case FIELD_TILE:
                    // The byte is masked to 0-255 because Java bytes are signed.
                    cellValue = (GameUtil.canvas.stage.cellTypes[x + y * mapWidth]) & 0xFF;
                    break;
                case FIELD_KIND:
                    cellValue = GameUtil.canvas.stage.cellFlags[x + y * mapWidth] & 0x0F;
                    break;
                case FIELD_SUBTYPE:
                    cellValue = (GameUtil.canvas.stage.cellFlags[x + y * mapWidth] >> 4) & 0x3F;
                    break;
                case FIELD_EXTRA:
                    cellValue = (GameUtil.canvas.stage.cellFlags[x + y * mapWidth] >> 10) & 0x3F;
                    break;
                case FIELD_SLOT_0:
                case FIELD_SLOT_1:
                case FIELD_SLOT_2:
                case FIELD_SLOT_3:
                    // The mask removes sign extension when slot 3's byte is 128 or more.
                    cellValue = (GameUtil.canvas.stage.cellData[x + y * mapWidth] >> ((field - FIELD_SLOT_0) << 3)) & 0xFF;
                    break;
                default:
                    break;
            }
        } else {
            switch (field) {
                // Cells outside the map use default values
                case FIELD_KIND:
                    // Outside the map, kind reads as -1, which matches no layer, and subtype as 1;
                    // every other field reads 0.
                    cellValue = -1;
                    break;
                case FIELD_SUBTYPE:
                    cellValue = 1;
                    break;
            }
        }
        return cellValue;
    }

    // Loads the fields of the cell at x, y into cellKind, cellSubtype, cellExtra and cellParams[]
    static void loadCellAt(int x, int y) {
        cellKind = getCellField(x, y, FIELD_KIND);
        cellSubtype = getCellField(x, y, FIELD_SUBTYPE);
        cellExtra = getCellField(x, y, FIELD_EXTRA);

        // The four slot bytes
        for (int i = 0; i < 4; i++) {
            cellParams[i] = getCellField(x, y, FIELD_SLOT_0 + i);
        }
    }

    // Steps one cell from the pixel position in the given direction and loads that cell; false if out of bounds
    static boolean moveCursorAndLoad(int x, int y, int direction) {
        if (!stepCursor(x, y, direction)) {
            return false;
        }
        loadCellAt(cursor.x, cursor.y);
        return true;
    }

    // Reads a field of the neighbouring cell in the given direction; -1 if it is outside the map
    static int getNeighborField(int x, int y, int direction, int field) {
        if (!stepCursor(x, y, direction))
            return -1;
        return getCellField(cursor.x, cursor.y, field);
    }

    // Sets the cursor to the cell of the pixel position moved one cell in the given direction; false if out of bounds
    public static boolean stepCursor(int x, int y, int direction) {
        // Reset cursor to this cell position and apply direction offset
        cursor.setPosition(x / TILE_WIDTH, y / TILE_HEIGHT);
        switch (direction) {
            case 0:
                cursor.y--;
                break;
            case 1:
                cursor.x--;
                break;
            case 2:
                cursor.y++;
                break;
            case 3:
                cursor.x++;
                break;
        }
        // Check if within cell range
        if (!inBounds(cursor.x, cursor.y)) {
            // On failure the cursor is set to -1, -1, so callers reading it get out-of-map
            // defaults.
            cursor.setPosition(-1, -1);
            return false;
        }
        return true;
    }

    // Places the object at the centre of the cell containing the pixel position
    public static void placeObjectAt(MapObject object, int x, int y) {
        cursorAt(x / TILE_WIDTH, y / TILE_HEIGHT);
        setObjectPosition(object, cursor.x, cursor.y);
    }

    // Centre pixel coordinate of the cell containing x
    public static int roundToTileCenter(int x) {
        // Example: x 37 gives 2 * 16 + 8 = 40.
        return x / TILE_WIDTH * TILE_WIDTH + TILE_WIDTH / 2;
    }

    /**
     * True when x is less than threshold pixels from its cell centre horizontally.
     */
    public static boolean isNearCenterX(int x, int threshold) {
        return (Math.abs(x - roundToTileCenter(x)) < threshold);
    }

    public static int tileCenterOf(int y) {
        return y / TILE_HEIGHT * TILE_HEIGHT + TILE_HEIGHT / 2;
    }

    public static boolean isNearCenterY(int y, int threshold) {
        return (Math.abs(y - tileCenterOf(y)) < threshold);
    }

    // Computes the step towards x, y at the given speed and stores it as the object's velocity
    public static void moveObject(MapObject object, int x, int y, int speed) {
        // moveTowardTarget leaves the step in game.offsetX/offsetY, which must be read right after
        // the call.
        GameUtil.canvas.moveTowardTarget(object.posX, object.posY, x, y, speed);
        object.dx = GameUtil.canvas.offsetX;
        object.dy = GameUtil.canvas.offsetY;
    }

    // Sets the object's cell and pixel position and takes the layer from the cell
    public static void setObjectPosition(MapObject object, int x, int y) {
        // Set object's map coordinates
        object.cellX = x / TILE_WIDTH;
        object.cellY = y / TILE_HEIGHT;
        if (object.type == 0) {
            // The layer only follows cells with a positive kind and an empty slot 0; type 0 in
            // state 2 keeps its current layer.
            if ((getCellField(object.cellX, object.cellY, FIELD_KIND) > 0)
                    && (getCellField(object.cellX, object.cellY, FIELD_SLOT_0) == 0)) {
                if (object.stateIndex != 2)
                    object.layer = (getCellField(object.cellX, object.cellY, FIELD_KIND));
            }
        } else {
            if ((getCellField(object.cellX, object.cellY, FIELD_KIND) > 0) && (getCellField(object.cellX, object.cellY, FIELD_SLOT_0) == 0)) {
                object.layer = (getCellField(object.cellX, object.cellY, FIELD_KIND));
            }
        }
        object.setPosition(x, y);
    }

    /**
     * Sets the next target one tile away in the given direction, clamped to 0 and the map's pixel
     * size.
     */
    public static void setNextStep(MapObject object, int x, int y, int moveDirection) {
        cursor.setPosition(x, y);
        switch (moveDirection) {
            case 0:
                cursor.y = Math.max(0, cursor.y - TILE_HEIGHT);
                break;
            case 1:
                cursor.x = Math.max(0, cursor.x - TILE_WIDTH);
                break;
            case 2:
                cursor.y = Math.min(pixelHeight, cursor.y + TILE_HEIGHT);
                break;
            case 3:
                cursor.x = Math.min(pixelWidth, cursor.x + TILE_WIDTH);
                break;
        }
        object.nextX = cursor.x;
        object.nextY = cursor.y;
        object.nextCellX = cursor.x / TILE_WIDTH;
        object.nextCellY = cursor.y / TILE_HEIGHT;

    }

    /**
     * Like setNextStep, but the target is snapped to the centre of the cell it lands in.
     */
    public static void setNextStepSnapped(MapObject object, int x, int y, int moveDirection) {
        cursor.setPosition(x, y);
        switch (moveDirection) {
            case 0:
                cursor.y = tileCenterOf(Math.max(0, cursor.y - TILE_HEIGHT));
                break;
            case 1:
                cursor.x = roundToTileCenter(Math.max(0, cursor.x - TILE_WIDTH));
                break;
            case 2:
                cursor.y = tileCenterOf(Math.min(pixelHeight, cursor.y + TILE_HEIGHT));
                break;
            case 3:
                cursor.x = roundToTileCenter(Math.min(pixelWidth, cursor.x + TILE_WIDTH));
                break;
        }
        object.nextX = cursor.x;
        object.nextY = cursor.y;
        object.nextCellX = cursor.x / TILE_WIDTH;
        object.nextCellY = cursor.y / TILE_HEIGHT;
    }

    // Places the object at the centre of the given cell
    public static void placeObjectInCell(MapObject obj, int x, int y) {

        // The cell is set here as well as by setObjectPosition, which derives the same cell from
        // the centre pixel.
        obj.cellX = x;
        obj.cellY = y;

        cursorAt(x, y);
        setObjectPosition(obj, cursor.x, cursor.y);
    }

    public static void clearObjectCell(MapObject object) {
        // Clears the slot byte for the object's current cell and slot, so this must run before
        // cellX, cellY or slot change.
        setCellField(object.cellX, object.cellY, object.slot + FIELD_SLOT_0, 0);
    }

    public static void clearCellField(int x, int y, int slot) {
        setCellField(x, y, slot + FIELD_SLOT_0, 0);
    }

    public static void restoreObjectCell(MapObject object) {
        setCellValue(object.cellX, object.cellY, object.slot + FIELD_SLOT_0, object.index);
    }

    public static void setCellValue(int x, int y, int field, int value) {
        setCellField(x, y, field, value);
    }

    /**
     * Order matters: clear under the old slot, change it, then register under the new one.
     */
    public static void moveObjectTo(MapObject object, int newSlot) {
        clearObjectCell(object);
        object.slot = newSlot;
        restoreObjectCell(object);
    }

    // Clears the object's cell slot and puts it into state 31
    public static void removeObject(MapObject object) {
        // State 31 objects are treated as removed; readMap leaves them out of the render list.
        clearCellField(object.cellX, object.cellY, object.slot);
        object.setState(31);
    }

    // Object registered in the given slot of the cell at x, y
    public static MapObject getObjectAt(int x, int y, int slot) {
        return objectByIndex(getCellField(x, y, slot + FIELD_SLOT_0));
    }

    // Object for a 1-based object index, or null
    public static MapObject objectByIndex(int objectIndex) {
        // Indices are 1-based; 0 is an empty cell slot and returns null.
        if (objectIndex <= 0 || objectIndex > objectCount) {
            return null;
        } else {
            return GameUtil.canvas.stage.objects[objectIndex - 1];
        }
    }

    static int getTriggerValue(int index) {
        // Index 0 and negative indices return 0; table entry 0 is also always 0.
        if (index > 0 && index < triggerCount) {
            return triggerTable[index];
        } else {
            return 0;
        }
    }

    // Local extraction utilities (for tile bytes / ints)
    static int lowNibble(int value) {
        return (value) & 0xF;
    }

    static int unpackTileId(int value) {
        return (value >> 4) & 0xFF;
    }

    static int unpackTileType(int value) {
        return (value >> 4) & 0xFF;
    }

    static int unpackByte16(int value) {
        return (value >> 16) & 0xFF;
    }

    static int unpackByte24(int value) {
        return (value >> 24) & 0xFF;
    }

    static int unpackTileKind(int value) {
        return (value >> 4) & 0xFF;
    }

    static int unpackHigh16(int value) {
        return (value >> 16) & 0xFF;
    }

    static int unpackShort16(int value) {
        return (value >> 16) & 0xFFFF;
    }

    // Object state update helpers — shared by trigger handlers
    public boolean updateGates(int triggerId, boolean powerOn) {
        boolean updated = false;
        for (int e = 0; e < objectCount; e++) {
            if (objects[e] != null && (objects[e].type == 12 || objects[e].type == 13) && objects[e].triggerId == triggerId) {
                updated = true;
                if (powerOn) {
                    if (objects[e].stateIndex == 0) {
                        objects[e].setState(2);
                    }
                } else {
                    objects[e].setState(0);
                }
            }
        }
        return updated;
    }

    // Routes every object of this type to the cell; true while one of them moves
    public boolean startObjectRoute(int type, int arg, int cellX, int cellY) {
        boolean moving = false;
        for (int e = 0; e < objectCount; e++) {
            if (objects[e] != null && objects[e].type == type && objects[e] instanceof Enemy) {
                ((Enemy) objects[e]).startPath(cellX, cellY);
                moving |= ((Enemy) objects[e]).moving;
            }
        }
        return moving;
    }

    /**
     * Type 9 with this trigger id: power moves state 0 to 2, no power moves state 1 to 3.
     */
    public boolean updateSwitches(int triggerId, boolean powerOn) {
        boolean updated = false;
        for (int e = 0; e < objectCount; e++) {
            if (objects[e] != null && objects[e].type == 9 && objects[e].triggerId == triggerId) {
                updated = true;
                if (powerOn) {
                    if (objects[e].stateIndex == 0) {
                        objects[e].setState(2);
                    }
                } else if (objects[e].stateIndex == 1) {
                    objects[e].setState(3);
                }
            }
        }
        return updated;
    }

    // Starts every idle type-29 object
    public void triggerTimers(int triggerId) {
        // The triggerId argument is not used; every type-29 object in state 0 is started.
        for (int e = 0; e < objectCount; e++) {
            if (objects[e] != null && objects[e].type == 29 && objects[e].stateIndex == 0) {
                objects[e].setState(1);
            }
        }
    }

    public void activateTrigger(MapObject trigger) {
        // Trigger 19 runs only once while its flag is set; it arms the type-63 lock timers for 70
        // ticks and sets the flag itself.
        if (trigger.triggerId == 19) {
            if (GameUtil.canvas.flags[trigger.triggerId]) {
                return;
            }
            setLockTimeout(19, 70);
        } else {
            GameUtil.canvas.setFlag(trigger.flagSlot, trigger.triggerId, true);
        }
        trigger.setState(1);
    }

    public void setLockTimeout(int triggerId, int timeout) {
        for (int e = 0; e < objectCount; e++) {
            // Every objects entry is read without a null check, so all entries must exist here.
            if (objects[e].type == 63 && objects[e].triggerId == triggerId) {
                objects[e].timer = timeout;
                objects[e].timerActive = true;
            }
        }
        GameUtil.canvas.flags[triggerId] = true;
    }

    // A negative flag resets every path walker
    public void resetLocks(int triggerId) {
        for (int e = 0; e < objectCount; e++) {
            if (objects[e] != null
                    && objects[e].type == 63
                    && (objects[e].triggerId == triggerId
                            || triggerId < 0)) {
                ((PathWalker) objects[e]).pathMode = false;
                ((PathWalker) objects[e]).timerActive = false;
                ((PathWalker) objects[e]).setVisible(false);
                ((PathWalker) objects[e]).setState(31);
            }
        }
    }

    public void updateLocks(int triggerId, int step, int trigFlag) {
        for (int e = 0; e < objectCount; e++) {
            if (objects[e].type == 63 && objects[e].triggerId == triggerId) {
                ((PathWalker) objects[e]).moveVertical(step);
                ((PathWalker) objects[e]).setVisible(trigFlag == 1);
            }
        }
    }

    // Changes the state of objects of the given type that belong to the group
    public void triggerEvent(int type, int groupId) {
        for (int e = 0; e < objectCount; e++) {
            if (objects[e] != null && objects[e].type == type) {
                // Types 44-49 all change state whatever the group; type 37 matches on maxSteps;
                // other types match on triggerId, and group 0 never matches.
                if (type >= 44 && type <= 49) {
                    objects[e].setState(4);
                } else if (type == 37) {
                    if (((Unit) objects[e]).maxSteps == groupId) {
                        objects[e].setState(31);
                    }
                } else {
                    if (objects[e].triggerId == groupId && groupId != 0)
                        objects[e].setState(31);
                }
            }
        }
    }

    // Switches the type-30 object in front of the unit, looked up in slot 2 or slot 1 of that cell
    public void activatePusher(Unit mapUnit, boolean isIce) {
        int checkCellX = 0;
        int checkCellY = 0;
        // homeDirection picks the cell looked at: two cells up or left, or one cell down or right of
        // the unit's cell.
        switch (mapUnit.homeDirection) {
            case 0:
                checkCellX = mapUnit.cellX;
                checkCellY = mapUnit.cellY - 2;
                break;
            case 1:
                checkCellX = mapUnit.cellX - 2;
                checkCellY = mapUnit.cellY;
                break;
            case 2:
                checkCellX = mapUnit.cellX;
                checkCellY = mapUnit.cellY + 1;
                break;
            case 3:
                checkCellX = mapUnit.cellX + 1;
                checkCellY = mapUnit.cellY;
                break;
        }
        Actor pusher;
        // With isIce the pusher is looked up in slot 2 (field 7), otherwise in slot 1 (field 6);
        // isIce then also picks the new state.
        if (isIce) {
            pusher = objectByIndex(getCellField(checkCellX, checkCellY, FIELD_SLOT_2));
        } else {
            pusher = objectByIndex(getCellField(checkCellX, checkCellY, FIELD_SLOT_1));
        }

        if (pusher != null && pusher.type == 30) {
            this.setPusherState(((Unit) pusher), isIce);
        }
    }

    public void setPusherState(Unit pusherObj, boolean powerOn) {
        // true sets state 0, false state 2.
        if (powerOn) {
            pusherObj.setState(0);
        } else {
            pusherObj.setState(2);
        }
    }

    /**
     * 判断当前的推块是否可以被推动
     * 
     * @param mapUnit
     *            当前推块
     * @return 是否可以推动
     */
    public boolean isPushValid(Unit mapUnit) {

        // A push is only checked while the unit stands on its target, i.e. not in mid-move; the
        // type-30 object in slot 1 of the cell ahead must then be in state 0.
        if (mapUnit.posX == mapUnit.nextX && mapUnit.posY == mapUnit.nextY) {
            int checkCellX = 0;
            int checkCellY = 0;
            switch (mapUnit.homeDirection) {
                case 0:
                    checkCellX = mapUnit.cellX;
                    checkCellY = mapUnit.cellY - 2;
                    break;
                case 1:
                    checkCellX = mapUnit.cellX - 2;
                    checkCellY = mapUnit.cellY;
                    break;
                case 2:
                    checkCellX = mapUnit.cellX;
                    checkCellY = mapUnit.cellY + 1;
                    break;
                case 3:
                    checkCellX = mapUnit.cellX + 1;
                    checkCellY = mapUnit.cellY;
                    break;
            }
            Actor gate = objectByIndex(getCellField(checkCellX, checkCellY, FIELD_SLOT_1));

            if (gate != null && gate.type == 30) {
                return (gate.stateIndex == 0);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // True if the point lies in the area of a type-17 object
    public boolean hasBlockerAt(int cx, int cy) {
        for (int e = 0; e < objectCount; e++) {
            if (objects[e].type == 17) {
                // The 32 by 32 box starts 24 pixels left of and above the object, so it spans x -
                // 24 to x + 8 and y - 24 to y + 8.
                if (GameUtil.isPointInRect(cx, cy, objects[e].posX - 24, objects[e].posY - 24, 32, 32)) {
                    return true;
                }
            }
        }
        return false;
    }

    // True if the rectangle overlaps the area of a type-17 object
    public boolean hasBlockerInArea(int cx, int cy, int w, int h) {
        for (int e = 0; e < objectCount; e++) {
            if (objects[e].type == 17) {
                if (GameUtil.rectsOverlap(cx, cy, w, h, objects[e].posX - 24, objects[e].posY - 24, 32, 32)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void lockTrapDoor(int trigFlag) {
        for (int e = 0; e < objectCount; e++) {
            if (objects[e].type == 36 && objects[e].triggerId == trigFlag) {
                objects[e].active = false;
            }
        }
    }

    public boolean spawnItemsOfType(int type, int groupId, int targetCellX, int targetCellY) {
        boolean hasActivated = false;
        for (int it = 0; it < objectCount; it++) {
            if (objects[it].type == type
                    && ((Unit) objects[it]).maxSteps == groupId) {
                // All matches are sent to the same cell; speed 1024 is passed to moveTowardTarget.
                cursorAt(targetCellX, targetCellY);
                objects[it].nextX = cursor.x;
                objects[it].nextY = cursor.y;
                moveObject(objects[it], cursor.x, cursor.y, 1024);
                ((Unit) objects[it]).reset(objects[it].compareSide(targetCellX, targetCellY), 8);
                hasActivated = true;
            }
        }
        return hasActivated;
    }

    //======================================================================
    //  TILE ENVIRONMENT PROTOCOL
    //======================================================================
    // Continues a slide onto the next cell when it is free and on the same layer, otherwise stops the unit
    static void applyTileMove(Unit unit, int moveDirection) {
        moveCursorAndLoad(unit.posX, unit.posY, moveDirection);
        // A slide continues only for a unit in state 0 when slot 1 of the next cell is empty and
        // its kind equals the unit's layer; subtypes 0 and 5 continue at speed 512, everything
        // else stops. If the next cell is outside the map, the field values still hold what the
        // last successful load read.
        if (unit.stateIndex == 0 && (cellParams[1] == 0) && (cellKind == unit.layer)) {
            switch (cellSubtype) {
                case 0:
                case 5:
                    unit.direction = moveDirection;
                    setNextStep(unit, unit.posX, unit.posY, unit.direction);
                    unit.setState(4);
                    unit.speed = Unit.SLIDE_SPEED;
                    break;

                default:
                    unit.clearVelocity();
                    unit.setState(0);
                    break;
            }
            return;
        }
        unit.clearVelocity();
        unit.setState(0);
    }

    public void setObjectEnabled(int type, int groupId, int trigFlag) {
        for (int e = 0; e < objectCount; e++) {
            if (objects[e] != null && objects[e].type == type) {
                // Types 44-49 ignore groupId; others match on maxSteps. Enabled only when
                // trigFlag is exactly 1.
                if (type >= 44 && type <= 49) {
                    objects[e].active = trigFlag == 1;
                } else if (((Unit) objects[e]).maxSteps == groupId) {
                    objects[e].active = trigFlag == 1;
                }
            }
        }
    }

    // True when a switch is held and every type-21 switch of this flag is pressed
    boolean canOpenGate(int flagIndex) {
        if (!this.switchActive) {
            return false;
        }
        // Switches of this flag that are not pressed block opening; if none belong to the flag,
        // the result is true once switchActive is set.
        for (int i = 0; i < this.objectCount; i++) {
            if (this.objects[i] == null || this.objects[i].type != 21 ||
                    this.objects[i].triggerId != flagIndex) {
                continue;
            }
            if (this.objects[i].stateIndex != 1) {
                return false;
            }
        }
        return true;
    }

    // Releases all pressed type-21 switches
    void resetSwitches() {
        for (int i = 0; i < this.objectCount; i++) {
            if(this.objects[i] == null || this.objects[i].type != 21) {
                continue;
            }
            if(this.objects[i].stateIndex == 1) {
                this.objects[i].setState(0);
            }
        }
        this.switchActive = false;
    }

    // Puts the objects of a trigger group (types up to 37) back to their start cells, unless the flag is already set
    void activateTile(int triggerId) {
        if(GameUtil.canvas.flags[triggerId]) {
            return;
        }

        // The player's interaction ends before objects are moved back under it.
        GameCanvas.currentLevel.endInteract();

        for (int i = 0; i < this.objectCount; i++) {
            if (this.objects[i] == null || this.objects[i].type > 37) {
                continue;
            }
            if (this.objects[i].triggerId != triggerId) {
                continue;
            }
            switch(this.objects[i].type) {
                case 63:
                    break;
                default:
                    // Each object is removed from its current cell slot, moved to homeCol, homeRow,
                    // given slot setupValue and registered there; the clear must come first or the old
                    // cell keeps its index.
                    clearObjectCell(this.objects[i]);
                    placeObjectInCell(this.objects[i], ((Unit) this.objects[i]).homeCol,
                            ((Unit) this.objects[i]).homeRow);
                    this.objects[i].slot = ((Unit) this.objects[i]).setupValue;
                    restoreObjectCell(this.objects[i]);
                    ((Unit) this.objects[i]).reset(((Unit) this.objects[i]).homeDirection,
                            ((Unit) this.objects[i]).setupExtra);
                    this.objects[i].clearVelocity();
                    break;
            }
        }

        // Moved objects can change cells, so the whole buffer is drawn again next frame.
        needsRedraw = true;
    }

    void initEnemyStats() {

        // The current level's timer restarts at 100 each time monster stats are reset.
        GameCanvas.currentLevel.timer = 100;

        int size = this.objectList.size();
        for (int e = 0; e < size; e++) {
            MapObject obj = (MapObject) this.objectList.elementAt(e);
            // Only types 44-48 are set up here; type 49 is handled in baseMonsterStats but not
            // reached from this loop.
            if (obj.type < 44
                    || obj.type > 48) {
                continue;
            }

            baseMonsterStats(obj);
        }
    }

    void baseMonsterStats(MapObject obj) {

        int baseTimer = 0, // timer
                baseSightRange = 0, // sight range
                baseContactDamage = 0; // contact damage
        // Stats depend on the monster type
        switch (obj.type) {
            case 44:
                baseTimer = 500;
                baseSightRange = 50;
                baseContactDamage = 25;

                ((GameUnit) obj).sightRange = baseSightRange;
                obj.speed = 4;
                obj.timer = baseTimer;
                ((GameUnit) obj).contactDamage = baseContactDamage;
                break;
            case 45:
                baseTimer = 700;
                baseSightRange = 40;
                baseContactDamage = 20;

                ((GameUnit) obj).sightRange = baseSightRange;
                obj.speed = 3;
                obj.timer = baseTimer;
                ((GameUnit) obj).contactDamage = baseContactDamage;
                break;
            case 46:
                baseTimer = 850;
                baseSightRange = 40;
                baseContactDamage = 20;

                ((GameUnit) obj).sightRange = baseSightRange;
                obj.speed = 0;
                obj.timer = baseTimer;
                ((GameUnit) obj).contactDamage = baseContactDamage;
                break;
            case 47:
                baseTimer = 1000;
                baseSightRange = 30;
                baseContactDamage = 25;

                ((GameUnit) obj).sightRange = baseSightRange;
                obj.speed = 2;
                obj.timer = baseTimer;
                ((GameUnit) obj).contactDamage = baseContactDamage;
                break;
            case 48:
                baseTimer = 1200;
                baseSightRange = 40;
                baseContactDamage = 20;

                ((GameUnit) obj).sightRange = baseSightRange;
                obj.speed = 4;
                obj.timer = baseTimer;
                ((GameUnit) obj).contactDamage = baseContactDamage;
                break;
            case 49:
                baseTimer = 1200;
                baseSightRange = 20;
                baseContactDamage = 15;

                ((GameUnit) obj).sightRange = baseSightRange;
                obj.timer = baseTimer;
                ((GameUnit) obj).contactDamage = baseContactDamage;
                obj.speed = 5;
                break;
            default:
                break;
        }
    }

    //======================================================================
    //  PATH SEARCH (breadth-first)
    //======================================================================

    // Ring buffer of cell indices waiting to be expanded
    short[] queue;
    int queueHead, queueTail;
    int queueSize;

    // Per-cell search data: bit 15 visited, bit 14 expanded/blocked, bits 7-13 parent x, bits 0-6 parent y
    short[] visited;
    int originX, originY;
    int targetX, targetY;

    // Neighbour offsets: up, left, down, right, then the four diagonals
    static int[] neighborDx = { 0, -1, 0, 1, -1, -1, 1, 1 };
    static int[] neighborDy = { -1, 0, 1, 0, -1, 1, 1, -1 };

    /**
     * The visited array is replaced on every search, so all marks and parents start cleared.
     */
    void initQueue(int size) {
        queueSize = size;
        queue = new short[queueSize];
        queueHead = queueTail = 0;
        visited = new short[cellCount];
    }

    void freeQueue() {
        visited = null;
        queue = null;
    }

    boolean isQueueFull() {
        // One slot stays unused so a full ring can be told apart from an empty one; a queue of
        // cellCount holds cellCount - 1 cells, and further enqueues are dropped.
        return (queueHead + queueSize - 1) % queueSize == queueTail;
    }

    boolean isQueueEmpty() {
        return queueHead == queueTail;
    }

    void enqueue(short element) {
        if (isQueueFull()) {
            return;
        }
        // A cell is marked visited when queued, so it is never queued twice.
        markVisited(indexToX(element), indexToY(element));
        queue[queueTail] = element;
        queueTail = (queueTail + 1) % queueSize;
    }

    short dequeue() {
        if (isQueueEmpty()) {
            // An empty queue returns 0, which is the index of cell 0, 0; callers check
            // isQueueEmpty first.
            return 0;
        }
        short element = queue[queueHead];
        queueHead = (queueHead + 1) % queueSize;
        return element;
    }

    void markVisited(int x, int y) {
        short idx = cellIndex(x, y);
        visited[idx] &= ~(1 << 15);
        visited[idx] |= (1 << 15);
    }

    boolean isVisited(int x, int y) {
        return ((visited[cellIndex(x, y)] >> 15) & 1) == 1;
    }

    void markQueued(int x, int y) {
        short idx = cellIndex(x, y);
        visited[idx] &= ~(1 << 14);
        visited[idx] |= (1 << 14);
    }

    boolean isQueued(int x, int y) {
        return ((visited[cellIndex(x, y)] >> 14) & 1) == 1;
    }

    void setParent(int x, int y, int px, int py) {
        short idx = cellIndex(x, y);
        // Parent x and y get 7 bits each, so parents with a coordinate above 127 are stored
        // masked.
        visited[idx] &= ~(127 << 7);
        visited[idx] |= (px & 127) << 7;
        visited[idx] &= ~127;
        visited[idx] |= py & 127;
    }

    int getParentX(int x, int y) {
        return (visited[cellIndex(x, y)] >> 7) & 127;
    }

    int getParentY(int x, int y) {
        return visited[cellIndex(x, y)] & 127;
    }

    short cellIndex(int x, int y) {
        // The index is kept in a short; indexToX/indexToY read it as unsigned, which covers up to
        // 65535 cells.
        return (short) (y * mapWidth + x);
    }

    int indexToX(short index) {
        return (index & 65535) % mapWidth;
    }

    int indexToY(short index) {
        return (index & 65535) / mapWidth;
    }

    // Breadth-first search over the four direct neighbours, in cell coordinates.
    // Returns the path from start to destination, or null if start equals destination or it is unreachable.
    short[] findPath(MapObject obj, int startX, int startY, int destX, int destY) {
        // Start equal to destination returns null, the same as an unreachable destination.
        if (startX == destX && startY == destY) {
            return null;
        }
        initQueue(cellCount);

        originX = startX;
        originY = startY;
        short startIdx = cellIndex(startX, startY);

        targetX = destX;
        targetY = destY;
        enqueue(startIdx);

        while (!isQueueEmpty()) {
            short cell = dequeue();
            int cellX = indexToX(cell);
            int cellY = indexToY(cell);

            markQueued(cellX, cellY);

            // Only the first four offsets (up, left, down, right) are used; the diagonals are not
            // searched.
            for (int i = 0; i < 4; i++) {
                int neighborX = cellX + neighborDx[i];
                int neighborY = cellY + neighborDy[i];

                if (!inBounds(neighborX, neighborY)) {
                    continue;
                }

                // Check if cannot pass
                if (!isPassable(obj, neighborX, neighborY)) {
                    // Blocked cells get bit 14 so they are skipped later without testing
                    // isPassable again.
                    markQueued(neighborX, neighborY);
                    continue;
                }
                // The target is checked before the visited test, so it is accepted from the first
                // neighbour that reaches it. The queue is not freed on the null return below, only
                // by buildPath.
                if (neighborX == targetX && neighborY == targetY) {
                    setParent(neighborX, neighborY, cellX, cellY);

                    return buildPath();
                }

                if (isQueued(neighborX, neighborY) || isVisited(neighborX, neighborY)) {
                    continue;
                }

                short nextIdx = cellIndex(neighborX, neighborY);
                setParent(neighborX, neighborY, cellX, cellY);

                enqueue(nextIdx);
            }
        }
        // Failed to find path
        return null;
    }

    boolean isPassable(MapObject obj, int x, int y) {
        // Cannot pass if slot 1 is occupied or the cell is on another layer
        if (getCellField(x, y, FIELD_SLOT_1) != 0 || getCellField(x, y, FIELD_KIND) != obj.layer) {
            return false;
        }
        switch (getCellField(x, y, FIELD_SUBTYPE)) {
            case 0:
            case 4:
                return true;
            // Subtype 2 cells are only passable with an object in slot 0 or under a type-17
            // object's area.
            case 2:
                // Passable when slot 0 is occupied or a type-17 object covers the cell
                if (getCellField(x, y, FIELD_SLOT_0) != 0)
                    return true;
                cursorAt(x, y);
                if (hasBlockerAt(cursor.x, cursor.y))
                    return true;
                break;
            default:
                break;
        }
        return false;
    }

    // Follows the parent links from the target back to the origin and returns the cells in walking order,
    // each packed as x in the high byte and y in the low byte
    short[] buildPath() {
        // Count the cells, origin and target included
        int count = 0;
        int cellX, cellY;
        int curX = cellX = targetX;
        int curY = cellY = targetY;
        count++;
        // The origin has no parent set, so the walk stops on reaching originX, originY. Example:
        // origin 2,2 and target 4,2 give 3 cells.
        while (curX != originX || curY != originY) {
            curX = getParentX(cellX, cellY);
            curY = getParentY(cellX, cellY);
            cellX = curX;
            cellY = curY;
            count++;
        }
        short[] path = new short[count];
        // Fill from the end, starting at the target
        int stepX, stepY;
        int packX = stepX = targetX;
        int packY = stepY = targetY;
        for (int i = count - 1; i >= 0; i--) {
            path[i] = 0;
            // Example: cell 5, 9 is stored as 0x0509; x and y are limited to 0-255 by the masks.
            path[i] |= (packX & 255) << 8;
            path[i] |= packY & 255;
            packX = getParentX(stepX, stepY);
            packY = getParentY(stepX, stepY);
            stepX = packX;
            stepY = packY;
        }
        // The search buffers are dropped here, after the parents have been read.
        freeQueue();
        return path;
    }

}
