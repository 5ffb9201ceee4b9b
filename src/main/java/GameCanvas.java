/*
 * Runs a tank game on a MIDP canvas: a thread calls run, which repaints about twelve times a
 * second, and paint and keyPressed each dispatch on screenState to one renderer or key handler.
 * The playing field is a 26 by 26 grid held in two byte arrays, tileTypes for terrain and
 * cellOwners for which entity occupies a cell, and the tank, shot, explosion and spawner objects
 * reach it back through the static instance. Changed tiles are queued as packed coordinates and
 * redrawn after sprites move, so a full grid redraw is needed only when needsRedraw is set. Assets
 * load one step per splash frame from resource pak files, and settings persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// GameCanvas.java - Основной класс игрового экрана
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Values for screenState; paint and keyPressed test them in a fixed order of separate if
     * checks.
     */
    private static final byte SCREEN_TITLE = 0;
    private static final byte SCREEN_PLAYING = 1;
    private static final byte SCREEN_SCOREBOARD = 2;
    private static final byte SCREEN_START = 3;
    private static final byte SCREEN_SPLASH = 4;
    private static final byte SCREEN_NEXT_STAGE = 5;
    /**
     * Pak shared by every screen size; the per-size pak is chosen in startGame and kept in
     * pakPath.
     */
    private static final String SHARED_PAK = "/shared.pak";
    /**
     * Record store holding the single saved settings record written by saveState and read by
     * loadState.
     */
    private static final String SAVE_STORE = "TanxSave";

    public Image menuIconA;
    public static GameCanvas instance = null;
    public int maxStage = 1;
    public int optionSelection = 0;
    public Image menuPanel;
    /**
     * Y offsets of the three title menu rows, relative to panelY; renderTitle recomputes them each
     * frame from the header height and tile size.
     */
    public int[] menuRowY = {42, 53, 64};
    public boolean musicOn = false;
    public boolean initialized = false;
    public Image menuFooter;
    public Font font;
    public int timer = 0;
    public int countA = 0;
    public int countB = 0;
    public int countC = 0;
    public int bonusA = 0;
    public int bonusB = 0;
    public int bonusC = 0;
    public int shownA = 0;
    public int shownB = 0;
    public int shownC = 0;
    public int tick = 0;
    public int score = 0;
    /**
     * Score at which the last extra life was granted; renderScoreboard grants another each time
     * the score gets 1000 past it.
     */
    public int scoreAtLastLife = 0;
    /**
     * Replaced by loadState at startup, from the saved record or a default.
     */
    public int highScore = 3000;
    public int lives = 10;
    public int stage = 1;
    public int loadProgress = 0;
    public int introFrames = 0;
    public int frameCount = 0;
    public int menuCursor = 0;
    /**
     * Current screen, one of the SCREEN_ constants; change it only through setScreenState so the
     * matching per-screen resets run.
     */
    public byte screenState;
    public int gameOverFrames = 0;
    public boolean gameOver;
    public boolean roundOver;
    public boolean highScoreBeaten = false;
    public boolean levelComplete = false;
    public boolean inMenu = false;
    public Image splashImage;
    public Image endImage;
    public Image headerImage;
    public int startLives = 1;
    /**
     * Counts new games started from the title menu; once above 2 the start screen shows the end
     * image and the next key quits.
     */
    private int restartCount = 0;
    public SoundPlayer sound = null;
    public String pakPath;
    public boolean timerRunning;
    public ScoreDisplay numberRenderer;
    /**
     * Pixel size of one grid cell; startGame sets 3, 4 or 5 from the canvas width, and every
     * layout figure scales with it.
     */
    public int tileSize = 4;
    /**
     * True unless the canvas is taller than wide; selects side HUD columns instead of HUD rows
     * above and below the grid.
     */
    private boolean wideScreen;
    public boolean optionsAvailable;
    public Image optionIconA;
    public Image optionIconB;
    public Image optionOnIcon;
    public Image optionOffIcon;
    public Image optionDisabledIcon;
    public Image optionIconC;
    public ShotPool shotPool;
    public ExplosionPool explosionPool;
    public TankPool tankPool;
    public Spawner spawner;
    public Image loadingFrameA;
    public Image loadingFrameB;
    public Image exitOpenImage;
    public Image exitClosedImage;
    public Image warningBanner;
    public Image blockImageA;
    public Image blockImageB;
    public Image overlayImage;
    public Image arrowImage;
    public Image dialogHeader;
    public Image dialogOptionIcon;
    public Image[] tileImages;
    public Image[] spriteSet;
    public int startStage;
    public boolean leftKeyHeld;
    public boolean rightKeyHeld;
    public boolean upKeyHeld;
    public boolean downKeyHeld;
    public boolean fireKeyHeld;
    public boolean levelLoaded;
    public boolean needsRedraw;
    public boolean needsFullRepaint;
    public boolean resourcesLoaded;
    /**
     * Cells to redraw after sprites move, each packed as row << 5 | col; holds at most 512 entries
     * per frame.
     */
    private short[] tileQueueA;
    private short queueCountA;
    /**
     * Cells drawn again after all sprites, so type 4 cells end up on top of whatever passed under
     * them.
     */
    private short[] tileQueueB;
    private short queueCountB;
    /**
     * Top-left pixel of the grid, centring 26 cells of tileSize on the canvas.
     */
    public int originX;
    public int originY;
    /**
     * Terrain type per cell, indexed row * 26 + col; allocated by allocateGrid and filled by
     * loadLevel.
     */
    public byte[] tileTypes;
    /**
     * Occupant per cell, same indexing; 0 means free, and isAreaFree treats any positive value as
     * taken unless it matches the caller.
     */
    public byte[] cellOwners;
    /**
     * Progress through the title-screen key sequence, 0 to 5.
     */
    private byte menuStep;
    private byte probeValue;
    private byte cellValue;
    private int rowSpacing;
    private int scorePanelWidth;
    private int panelWidth;
    private int panelX;
    private int contentHeight;
    private int panelY;
    private int panelInnerX;
    private int optionY;
    private int textY;
    private int halfFontHeight;
    private int fontHeight;
    private int gameAction;
    private String hudText;
    private int hudX;
    private int hudY;
    private int hudLeftX;
    /**
     * These scratch fields are overwritten by every grid helper, so a method cannot keep a value
     * in them across a call to another helper.
     */
    private int row;
    private int col;
    private int loopIndex;
    private byte cellType;
    private int cellIndex;
    private byte tileType;
    private int drawX;
    private int drawY;
    private int screenWidth;
    private int screenHeight;
    private int tankX;
    private int tankY;
    private int dialogHeight;
    private int dialogWidth;
    private int dialogX;
    private int dialogY;
    public boolean playerReady;
    public boolean exitOpen;
    private int pendingItems;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Cleared while paint runs so a paint call arriving during another is ignored instead of
     * rendering twice.
     */
    private boolean painting = true;

    public GameCanvas() {
        this.menuStep = 0;
        this.optionsAvailable = false;
        this.pakPath = "/high.pak";
        this.tileSize = 4;
        this.score = 0;
        // Starts on the splash screen; startGame sets it again once the canvas is ready.
        this.screenState = SCREEN_SPLASH;
        this.introFrames = 0;
        this.gameOver = false;
        this.exitOpen = true;
        this.playerReady = true;
        this.initialized = false;
        this.leftKeyHeld = false;
        this.rightKeyHeld = false;
        this.upKeyHeld = false;
        this.downKeyHeld = false;
        this.fireKeyHeld = false;
        this.shotPool = new ShotPool();
        this.explosionPool = new ExplosionPool();
        this.tankPool = new TankPool();
        this.numberRenderer = new ScoreDisplay();
        this.spawner = new Spawner();
        this.levelLoaded = false;
        this.needsFullRepaint = true;
        this.needsRedraw = true;
        this.tileTypes = null;
        this.tileImages = null;
        this.resourcesLoaded = false;
        this.spriteSet = null;
        // Other game objects reach this canvas through the static instance, so it is set before
        // anything else can use it.
        instance = this;
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        // screenWidth and screenHeight are still unset here, so startGame recomputes the origin
        // after choosing the tile size.
        this.originX = (this.screenWidth - (this.tileSize * 26)) >> 1;
        this.originY = (this.screenHeight - (this.tileSize * 26)) >> 1;
        // Both queues have 512 slots; the queue methods stop adding once a count passes 511.
        this.tileQueueA = new short[512];
        this.queueCountA = 0;
        this.tileQueueB = new short[512];
        this.queueCountB = 0;
    }

    /**
     * Game loop: repaint with serviceRepaints blocks until paint has finished, so game logic,
     * which runs inside paint, advances exactly one step per frame.
     */
    public final void run() {
        startGame();
        while (true) {
            long frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long frameTime = System.currentTimeMillis() - frameStart;
            try {
                // Pads each frame to 83 ms, about 12 frames per second; a frame that took longer
                // is followed at once by the next with no catch-up.
                if (frameTime < 83) {
                    Thread.sleep(83 - frameTime);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Forces a full grid redraw when the canvas becomes visible again, since the screen may have
     * been overwritten meanwhile.
     */
    public final void showNotify() {
        this.needsRedraw = true;
    }

    /**
     * Removes the terrain in one cell when it is hit; cells outside the 26 by 26 grid are ignored.
     */
    public final void destroyTile(Graphics g, int col, int row) {
        if (col < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (col >= 26) {
            return;
        }
        if (row >= 26) {
            return;
        }
        // Row-major index, e.g. col 3, row 2 gives 2 * 26 + 3 = 55.
        this.cellIndex = (row * 26) + col;
        this.tileType = this.tileTypes[this.cellIndex];
        // Type 2 cells cannot be destroyed and are left unchanged.
        if (this.tileType == 2) {
            return;
        }
        // Hitting a type 5 cell closes the exit image and ends the game; once gameOver is set,
        // such hits fall through and clear the cell instead.
        if (this.tileType == 5 && !this.gameOver) {
            this.exitOpen = false;
            killPlayer();
            return;
        }
        // Clears the cell and paints it black at once, so no queued redraw is needed.
        this.tileTypes[this.cellIndex] = 0;
        this.drawX = this.originX + (col * this.tileSize);
        this.drawY = this.originY + (row * this.tileSize);
        g.setColor(0, 0, 0);
        g.fillRect(this.drawX, this.drawY, this.tileSize, this.tileSize);
    }

    /**
     * Reports whether a mover may enter a cell; anything outside the grid counts as blocked.
     */
    public final boolean isPassable(int col, int row, boolean allowBush) {
        if (col < 0) {
            return false;
        }
        if (row < 0) {
            return false;
        }
        if (col >= 26) {
            return false;
        }
        if (row >= 26) {
            return false;
        }
        this.cellIndex = (row * 26) + col;
        this.tileType = this.tileTypes[this.cellIndex];
        // Types 0 and 4 can always be entered; type 3 only when allowBush is false, and every
        // other type blocks.
        if (this.tileType == 0) {
            return true;
        }
        if (this.tileType == 4) {
            return true;
        }
        if (!allowBush && this.tileType == 3) {
            return true;
        }
        return false;
    }

    /**
     * Draws the two-image blink at a cell; bit 1 of animState switches image every two frames, so
     * states 0 and 1 show blockImageB and 2 and 3 show blockImageA.
     */
    public final void drawSpawnBlink(Graphics g, int col, int row, int animState) {
        this.tankX = this.originX + (col * this.tileSize);
        this.tankY = this.originY + (row * this.tileSize);
        if ((animState & 2) > 0) {
            g.drawImage(this.blockImageA, this.tankX, this.tankY, 0);
            return;
        }
        g.drawImage(this.blockImageB, this.tankX, this.tankY, 0);
    }

    /**
     * Draws one playing frame and advances the game a step, since update and draw calls are made
     * here; nothing happens until assets and a level are loaded.
     */
    public final void renderPlaying(Graphics g) {
        if (!this.resourcesLoaded) {
            return;
        }
        if (!this.levelLoaded) {
            return;
        }
        // While paused only the dialog is drawn and the world does not advance; with tileSize 4
        // the box is 4 * 4 + 16 = 32 high and 2 * 4 + 45 = 53 wide.
        if (this.inMenu) {
            this.dialogHeight = (this.tileSize * 4) + 7 + 2 + 7;
            this.dialogWidth = (this.tileSize * 2) + 45;
            this.screenWidth = this.canvasWidth;
            this.screenHeight = this.canvasHeight;
            this.dialogX = (this.screenWidth - this.dialogWidth) / 2;
            this.dialogY = (this.screenHeight - this.dialogHeight) / 2;
            g.setColor(10, 10, 10);
            g.fillRect(this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
            // Anchor 17 is TOP | HCENTER, centring the header across the dialog.
            g.drawImage(this.dialogHeader, this.dialogX + (this.dialogWidth / 2), this.dialogY + 1, 17);
            g.setColor(255, 255, 255);
            g.drawLine(this.dialogX, this.dialogY, this.dialogX + this.dialogWidth, this.dialogY);
            g.drawLine(this.dialogX, this.dialogY + this.dialogHeight, this.dialogX + this.dialogWidth, this.dialogY + this.dialogHeight);
            g.drawLine(this.dialogX + this.dialogWidth, this.dialogY, this.dialogX + this.dialogWidth, this.dialogY + this.dialogHeight);
            g.drawLine(this.dialogX, this.dialogY, this.dialogX, this.dialogY + this.dialogHeight);
            g.drawImage(this.dialogOptionIcon, this.dialogX + (this.tileSize * 2) + 10, this.dialogY + 12, 20);
            g.drawImage(this.optionIconC, this.dialogX + (this.tileSize * 2) + 10, this.dialogY + 20, 20);
            this.optionY = this.dialogY + 12;
            // The player image marks the selected entry: row 12 for cursor 0, row 20 for cursor 1.
            if (this.menuCursor > 0) {
                this.optionY = this.dialogY + 20;
            }
            g.drawImage(this.tankPool.getPlayerImage(), this.dialogX + 4, this.optionY, 20);
            return;
        }
        // Started by onEnemyKilled when the last enemy is gone; the round ends on the 21st frame
        // after, about 1.75 seconds at 83 ms a frame.
        if (this.timerRunning) {
            this.timer++;
            if (this.timer > 20) {
                this.roundOver = true;
            }
        }
        // Respawn sequence: with no lives left the game ends; otherwise the spawn cells blink for
        // 21 frames, then the player appears once trySpawn finds the 2 by 2 spot free, costing one
        // life.
        if (this.playerReady) {
            if (this.lives <= 0) {
                if (!this.gameOver) {
                    killPlayer();
                }
            } else if (this.introFrames <= 20 || this.gameOver) {
                // Clears the 2 by 2 spawn area at col 8, row 24 before the blink image is drawn
                // over it.
                this.tankX = this.originX + (8 * this.tileSize);
                this.tankY = this.originY + (24 * this.tileSize);
                g.setColor(0, 0, 0);
                g.fillRect(this.tankX, this.tankY, this.tileSize * 2, this.tileSize * 2);
                drawSpawnBlink(g, 8, 24, this.introFrames);
                this.introFrames++;
            } else if (trySpawn()) {
                this.needsFullRepaint = true;
                this.playerReady = false;
                this.lives--;
            }
        }
        // Borders and HUD are drawn only when flagged, not every frame.
        if (this.needsFullRepaint) {
            renderPanels(g);
            this.needsFullRepaint = false;
        }
        // Order matters: entities move first and queue the cells they uncover, then the grid and
        // queue A repaint terrain, then sprites, then queue B draws type 4 cells over them.
        this.explosionPool.updateAll(g);
        this.shotPool.updateAll(g);
        this.tankPool.updateAll(g);
        this.spawner.update(g);
        drawGrid(g);
        flushTileQueueA(g);
        renderExit(g);
        this.tankPool.drawAll(g);
        this.shotPool.drawAll(g);
        this.explosionPool.drawAll(g);
        this.spawner.drawAll(g);
        flushTileQueueB(g);
        // The game-over image is drawn centred (anchor 3) every frame; gameOverFrames lets
        // handlePlayKey ignore keys for the first 20 frames.
        if (this.gameOver) {
            this.gameOverFrames++;
            this.screenWidth = this.canvasWidth;
            this.screenHeight = this.canvasHeight;
            g.drawImage(this.overlayImage, this.screenWidth / 2, this.screenHeight / 2, 3);
        }
    }

    /**
     * Draws the title menu centred, with the saved high score beside the top panel and the player
     * image as the cursor.
     */
    public final void renderTitle(Graphics g) {
        this.screenWidth = this.canvasWidth;
        this.screenHeight = this.canvasHeight;
        // Panel width is the widest of the row images, counting the music row as label plus on/off
        // icon, plus 10 pixels and the cursor image.
        this.panelWidth = this.optionIconA.getWidth();
        if (this.optionIconC.getWidth() > this.panelWidth) {
            this.panelWidth = this.optionIconC.getWidth();
        }
        if (this.optionIconB.getWidth() + this.optionOffIcon.getWidth() > this.panelWidth) {
            this.panelWidth = this.optionIconB.getWidth() + this.optionOffIcon.getWidth();
        }
        this.panelWidth += 10 + this.tankPool.getPlayerImage().getWidth();
        this.panelX = (this.screenWidth - this.panelWidth) >> 1;
        this.contentHeight = (this.headerImage.getHeight() + 10) + (this.tileSize * 8) + this.optionIconC.getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight + 64);
        this.panelY = (this.screenHeight - this.contentHeight) >> 1;
        this.panelInnerX = 10 + this.tileSize;
        g.drawImage(this.headerImage, this.screenWidth / 2, this.panelY + 0, 17);
        g.drawImage(this.menuPanel, this.panelX, 0, 20);
        this.numberRenderer.drawNumber(g, (this.panelX + this.menuPanel.getWidth()) + 4, 0, this.highScore);
        // Rows start 10 pixels below the header and are four tiles apart, e.g. a 20-pixel header
        // and tileSize 4 give 30, 46 and 62.
        this.menuRowY[0] = this.headerImage.getHeight() + 10;
        this.menuRowY[1] = this.menuRowY[0] + (this.tileSize * 4);
        this.menuRowY[2] = this.menuRowY[1] + (this.tileSize * 4);
        g.drawImage(this.optionIconA, this.panelInnerX + this.panelX, this.panelY + this.menuRowY[0], 20);
        g.drawImage(this.optionIconC, this.panelInnerX + this.panelX, this.panelY + this.menuRowY[2], 20);
        // The music row can be toggled only when SoundPlayer reports support; otherwise the
        // disabled icon is shown and the cursor skips this row.
        if (this.optionsAvailable) {
            g.drawImage(this.optionIconB, this.panelInnerX + this.panelX, this.panelY + this.menuRowY[1], 20);
            if (this.musicOn) {
                g.drawImage(this.optionOnIcon, ((this.panelInnerX + this.panelX) + 6) + this.optionIconB.getWidth(), this.panelY + this.menuRowY[1], 20);
            } else {
                g.drawImage(this.optionOffIcon, ((this.panelInnerX + this.panelX) + 6) + this.optionIconB.getWidth(), this.panelY + this.menuRowY[1], 20);
            }
        } else {
            g.drawImage(this.optionDisabledIcon, this.panelInnerX + this.panelX, this.panelY + this.menuRowY[1], 20);
        }
        g.drawImage(this.tankPool.getPlayerImage(), this.panelX, this.panelY + this.menuRowY[this.optionSelection], 20);
    }

    /**
     * Starts play at a given stage: loads the grid, records the stage as startStage for saveState
     * and the start screen, then resets round state through setScreenState.
     */
    public final void startStageAt(int index) {
        if (this.musicOn) {
            this.sound.play(0, 1000, 1);
        }
        loadLevel(index);
        this.startStage = index;
        setScreenState(SCREEN_PLAYING);
    }

    /**
     * Splash screen with two phases: while loading, each frame shows the splash and loads one
     * asset step; once loaded, it shows the credit text and waits for a key.
     */
    public final void renderSplash(Graphics g) {
        this.screenWidth = this.canvasWidth;
        this.screenHeight = this.canvasHeight;
        if (this.resourcesLoaded) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight + 64);
            g.setColor(255, 255, 255);
            g.setFont(this.font);
            this.fontHeight = this.font.getHeight();
            this.textY = (this.screenHeight / 2) - (this.fontHeight * 2);
            g.drawString("by Alex Morrow", this.screenWidth / 2, this.textY, 17);
            this.textY += this.fontHeight;
            g.drawString("(C) Pixelforge, 2005", this.screenWidth / 2, this.textY, 17);
            this.textY += this.fontHeight;
            g.drawString("www.pixelforge.example", this.screenWidth / 2, this.textY, 17);
            this.textY += this.fontHeight;
            g.drawString("All rights reserved", this.screenWidth / 2, this.textY, 17);
            this.textY += this.fontHeight * 2;
            g.drawString("press any key", this.screenWidth / 2, this.textY, 17);
        } else {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight + 64);
            g.drawImage(this.splashImage, this.screenWidth / 2, this.screenHeight / 2, 3);
            g.setColor(0, 0, 0);
            g.setFont(this.font);
            g.drawString("www.Pixelforge.example", this.screenWidth / 2, this.screenHeight, 65);
            g.drawString("loading...", this.screenWidth / 2, (this.screenHeight / 2) + 13, 17);
            // Alternates the two loading images on each frame by the parity of loadProgress.
            if ((this.loadProgress & 1) > 0) {
                g.drawImage(this.loadingFrameA, this.screenWidth, this.screenHeight, 40);
            } else {
                g.drawImage(this.loadingFrameB, this.screenWidth, this.screenHeight, 40);
            }
        }
        // loadProgress doubles as the loadAssets step number, so loading takes 16 frames; the grid
        // arrays are allocated in the same frame that step 15 completes.
        if (!this.resourcesLoaded) {
            loadAssets(this.loadProgress);
            if (this.resourcesLoaded) {
                allocateGrid();
            }
        }
        this.loadProgress++;
    }

    /**
     * Shared by the start screen, where the player picks a stage, and the between-stages screen,
     * which moves on by itself.
     */
    public final void renderStageIntro(Graphics g) {
        this.frameCount++;
        this.halfFontHeight = this.font.getHeight() / 2;
        // From the third new game on, only the end image is shown, and handleMenuKey quits on the
        // next key after 10 frames.
        if (this.restartCount > 2) {
            g.setFont(this.font);
            this.screenWidth = this.canvasWidth;
            this.screenHeight = this.canvasHeight;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight + 64);
            g.drawImage(this.endImage, this.screenWidth / 2, this.screenHeight / 2, 3);
            return;
        }
        g.setFont(this.font);
        this.screenWidth = this.canvasWidth;
        this.screenHeight = this.canvasHeight;
        g.setColor(128, 128, 128);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight + 64);
        g.setColor(0, 0, 0);
        this.halfFontHeight = this.font.getHeight() / 2;
        this.hudText = "Stage " + this.stage;
        g.drawString(this.hudText, this.screenWidth / 2, (this.screenHeight / 2) - this.halfFontHeight, 17);
        // The opened-stages line and the arrow appear only on the start screen and only when a
        // stage above 1 is available to choose.
        if (this.maxStage > 1 && this.screenState == SCREEN_START) {
            this.hudText = "Opened stages " + this.maxStage;
            g.drawString(this.hudText, this.screenWidth / 2, (((this.screenHeight / 2) + this.font.getHeight()) + 1) - this.halfFontHeight, 17);
        }
        if (this.maxStage > 1 && this.screenState == SCREEN_START) {
            g.drawImage(this.arrowImage, this.screenWidth / 2, this.screenHeight - 2, 33);
        }
        // The between-stages screen goes into play after 35 frames, about 3 seconds.
        if (this.screenState == SCREEN_NEXT_STAGE && this.frameCount > 35) {
            startStageAt(this.stage);
            setScreenState(SCREEN_PLAYING);
        }
    }

    /**
     * True when the round ended with stage 3 or higher reached; always false after a game over, so
     * losing on the last stage is treated as a plain game over.
     */
    public final boolean isFinalStage() {
        if (this.gameOver) {
            return false;
        }
        if (this.stage >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Score tally after a round: kills are paid out one at a time, with sound and blinking
     * effects, and the screen exits only after levelComplete is set.
     */
    public final void renderScoreboard(Graphics g) {
        boolean finalStage = isFinalStage();
        // Runs only on the first frame: the final stage adds a flat 3000 points and a sound;
        // otherwise a looping sound plays until the tally finishes.
        if (this.tick == 0) {
            if (finalStage) {
                this.score += 3000;
                if (this.musicOn) {
                    this.sound.play(2, 1000, 1);
                }
            } else if (this.musicOn) {
                this.sound.play(3, 100, -1);
            }
        }
        // Rows are spaced by two tiles plus a growing multiple of tileSize; contentHeight adds the
        // header, three gaps, 4 pixels and three tiles so the block can be centred.
        this.rowSpacing = this.tileSize << 1;
        this.scorePanelWidth = 80;
        this.contentHeight = (((((this.menuPanel.getHeight() + 5) + this.rowSpacing) + this.rowSpacing) + this.rowSpacing) + 4) + (this.tileSize * 3);
        this.screenWidth = this.canvasWidth;
        this.screenHeight = this.canvasHeight;
        this.panelY = (this.screenHeight - this.contentHeight) >> 1;
        this.panelInnerX = (this.screenWidth - this.scorePanelWidth) >> 1;
        // On small screens the block is pinned to the top-left edge instead of going off-screen.
        if (this.panelY < 0) {
            this.panelY = 0;
        }
        if (this.panelInnerX < 0) {
            this.panelInnerX = 0;
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight + 64);
        g.setColor(255, 255, 255);
        // Bit 0 of tick blinks the banner on the final stage and the high score after it has been
        // beaten.
        if (finalStage && (this.tick & 1) > 0) {
            g.drawImage(this.warningBanner, this.screenWidth / 2, 2, 17);
        }
        g.drawImage(this.menuPanel, this.panelInnerX, this.panelY, 20);
        g.drawImage(this.menuFooter, this.panelInnerX, this.panelY + this.menuPanel.getHeight() + 5 + this.rowSpacing + this.rowSpacing + this.rowSpacing + 4 + (this.tileSize * 3), 20);
        if (!this.highScoreBeaten) {
            this.numberRenderer.drawNumber(g, (this.panelInnerX + this.menuPanel.getWidth()) + 4, this.panelY, this.highScore);
        } else if ((this.tick & 1) > 0) {
            this.numberRenderer.drawNumber(g, (this.panelInnerX + this.menuPanel.getWidth()) + 4, this.panelY, this.highScore);
        }
        // Each row shows the kills counted so far, the points they earned and a tank image, for
        // kill types 1, 2 and 3.
        this.numberRenderer.drawCentered(g, this.panelInnerX + 42, (this.panelY + this.menuPanel.getHeight()) + 5, this.shownA);
        this.numberRenderer.drawCentered(g, this.panelInnerX + 42, ((this.panelY + this.menuPanel.getHeight()) + 5) + this.rowSpacing + this.tileSize, this.shownB);
        this.numberRenderer.drawCentered(g, this.panelInnerX + 42, ((this.panelY + this.menuPanel.getHeight()) + 5) + this.rowSpacing + this.rowSpacing + (this.tileSize * 2), this.shownC);
        g.drawImage(this.menuIconA, this.panelInnerX + 50, this.panelY + this.menuPanel.getHeight() + 5, 20);
        g.drawImage(this.menuIconA, this.panelInnerX + 50, ((this.panelY + this.menuPanel.getHeight()) + 5) + this.rowSpacing + this.tileSize, 20);
        g.drawImage(this.menuIconA, this.panelInnerX + 50, ((this.panelY + this.menuPanel.getHeight()) + 5) + this.rowSpacing + this.rowSpacing + (this.tileSize * 2), 20);
        this.numberRenderer.drawNumber(g, this.panelInnerX + 60, this.panelY + this.menuPanel.getHeight() + 5, this.countA);
        this.numberRenderer.drawNumber(g, this.panelInnerX + 60, ((this.panelY + this.menuPanel.getHeight()) + 5) + this.rowSpacing + this.tileSize, this.countB);
        this.numberRenderer.drawNumber(g, this.panelInnerX + 60, ((this.panelY + this.menuPanel.getHeight()) + 5) + this.rowSpacing + this.rowSpacing + (this.tileSize * 2), this.countC);
        g.drawImage(this.tankPool.getSmallTankImage(), (this.panelInnerX + 28) - this.tileSize, this.panelY + this.menuPanel.getHeight() + 5, 20);
        g.drawImage(this.tankPool.getMediumTankImage(), (this.panelInnerX + 28) - this.tileSize, ((this.panelY + this.menuPanel.getHeight()) + 5) + this.rowSpacing + this.tileSize, 20);
        g.drawImage(this.tankPool.getLargeTankImage(), (this.panelInnerX + 28) - this.tileSize, ((this.panelY + this.menuPanel.getHeight()) + 5) + this.rowSpacing + this.rowSpacing + (this.tileSize * 2), 20);
        g.drawLine(this.panelInnerX + 31, (((this.panelY + this.menuPanel.getHeight()) + 5) + this.rowSpacing + this.rowSpacing + this.rowSpacing) + (this.tileSize * 3), this.panelInnerX + 76, (((this.panelY + this.menuPanel.getHeight()) + 5) + this.rowSpacing + this.rowSpacing + this.rowSpacing) + (this.tileSize * 3));
        this.numberRenderer.drawNumber(g, this.panelInnerX + 52, (((this.panelY + this.menuPanel.getHeight()) + 5) + this.rowSpacing + this.rowSpacing + this.rowSpacing + 4) + (this.tileSize * 3), this.score);
        this.tick++;
        // Pays one kill on frames where bit 1 of the incremented tick is set (2, 3, 6, 7 ...),
        // type 1 first, then 2, then 3; each pays 10, 20 or 30 points.
        if ((this.tick & 2) > 0) {
            if (this.bonusA > 0) {
                this.bonusA--;
                this.shownA++;
                this.countA += 10;
                this.score += 10;
            } else if (this.bonusB > 0) {
                this.bonusB--;
                this.shownB++;
                this.countB += 20;
                this.score += 20;
            } else if (this.bonusC > 0) {
                this.bonusC--;
                this.shownC++;
                this.countC += 30;
                this.score += 30;
            }
        }
        // With nothing left to pay, levelComplete lets a key leave the screen; the high score is
        // updated once, e.g. score 3400 over 3000 sets it to 3400.
        this.pendingItems = (this.bonusA + this.bonusB) + this.bonusC;
        if (this.pendingItems == 0) {
            if (!finalStage) {
                this.sound.stop();
            }
            this.levelComplete = true;
            if (this.score > this.highScore && !this.highScoreBeaten) {
                this.highScore = this.score;
                this.highScoreBeaten = true;
            }
        }
        // Extra life per 1000 points since the last one, e.g. base 0 and score 1020 gives a life
        // and moves the base to 1020; checked every tally frame.
        if (this.score - this.scoreAtLastLife >= 1000) {
            this.scoreAtLastLife = this.score;
            this.lives++;
        }
    }

    /**
     * Calls the renderer for the current screen; the checks are separate ifs in order, so a state
     * set by a later renderer is drawn from the next frame.
     */
    public final void paint(Graphics g) {
        if (!this.initialized) {
            return;
        }
        if (!this.painting) {
            return;
        }
        this.painting = false;
        if (this.screenState == SCREEN_TITLE) {
            renderTitle(g);
        }
        if (this.screenState == SCREEN_PLAYING) {
            renderPlaying(g);
        }
        if (this.screenState == SCREEN_SCOREBOARD) {
            renderScoreboard(g);
        }
        if (this.screenState == SCREEN_START) {
            renderStageIntro(g);
        }
        if (this.screenState == SCREEN_NEXT_STAGE) {
            renderStageIntro(g);
        }
        if (this.screenState == SCREEN_SPLASH) {
            renderSplash(g);
        }
        this.painting = true;
    }

    /**
     * Keys during play: handles the pause dialog, opening it, leaving after a game over or round
     * end, and otherwise sets the held-direction and fire flags that the player's tank reads.
     */
    public final void handlePlayKey(int keyCode) {
        this.gameAction = getGameAction(keyCode);
        if (this.inMenu) {
            // Up and down wrap the cursor over the two pause entries, 0 and 1.
            if (this.gameAction == UP || keyCode == KEY_NUM2) {
                this.menuCursor--;
                if (this.menuCursor < 0) {
                    this.menuCursor = 1;
                }
            }
            if (this.gameAction == DOWN || keyCode == KEY_NUM8) {
                this.menuCursor++;
                if (this.menuCursor > 1) {
                    this.menuCursor = 0;
                }
            }
            // Entry 0 resumes and flags a full grid redraw, since the dialog covered part of it;
            // entry 1 abandons the round for the title.
            if (keyCode == KEY_STAR || keyCode == KEY_POUND || this.gameAction == FIRE) {
                if (this.menuCursor == 0) {
                    this.inMenu = false;
                    this.needsRedraw = true;
                }
                if (this.menuCursor == 1) {
                    this.inMenu = false;
                    setScreenState(SCREEN_TITLE);
                }
            }
            return;
        }
        // Key 0 opens the pause dialog with the cursor on resume.
        if (keyCode == KEY_NUM0 && !this.inMenu) {
            this.menuCursor = 0;
            this.inMenu = true;
            return;
        }
        // After more than 20 game-over frames, or once the round has ended, any key opens the
        // scoreboard; the key is still recorded as held below.
        if (this.gameOver && this.gameOverFrames > 20) {
            setScreenState(SCREEN_SCOREBOARD);
        }
        if (this.roundOver) {
            setScreenState(SCREEN_SCOREBOARD);
        }
        if (keyCode > 0 || this.gameAction > 0) {
            // The game action is tried first; only keys with no mapped direction or fire fall
            // through to the number-key mapping, where star and pound fire.
            switch (this.gameAction) {
                case UP:
                    this.upKeyHeld = true;
                    return;
                case LEFT:
                    this.leftKeyHeld = true;
                    return;
                case RIGHT:
                    this.rightKeyHeld = true;
                    return;
                case DOWN:
                    this.downKeyHeld = true;
                    return;
                case FIRE:
                    this.fireKeyHeld = true;
                    return;
                default:
                    switch (keyCode) {
                        case KEY_POUND:
                        case KEY_STAR:
                            this.fireKeyHeld = true;
                            break;
                        case KEY_NUM2:
                            this.upKeyHeld = true;
                            return;
                        case KEY_NUM4:
                            this.leftKeyHeld = true;
                            return;
                        case KEY_NUM6:
                            this.rightKeyHeld = true;
                            return;
                        case KEY_NUM8:
                            this.downKeyHeld = true;
                            return;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Routes a key to the handler for the current screen; the between-stages screen takes no keys.
     */
    public final void keyPressed(int keyCode) {
        if (!this.initialized) {
            return;
        }
        if (this.screenState == SCREEN_TITLE) {
            // The checks run in sequence, so a title key that moves to the start screen is passed
            // to the start handling too; its frameCount guards keep that press from also starting
            // a stage.
            handleMenuKey(keyCode);
        }
        if (this.screenState == SCREEN_PLAYING) {
            handlePlayKey(keyCode);
        }
        if (this.screenState == SCREEN_SCOREBOARD) {
            handleMenuKey(keyCode);
        }
        if (this.screenState == SCREEN_START) {
            handleMenuKey(keyCode);
        }
        if (this.screenState == SCREEN_SPLASH) {
            handleMenuKey(keyCode);
        }
    }

    /**
     * Menu-style keys for the scoreboard, start, title and splash screens.
     */
    public final void handleMenuKey(int keyCode) {
        this.gameAction = getGameAction(keyCode);
        // The scoreboard ignores keys until the tally is done; then a final stage or game over
        // returns to the title, a finished round goes on to the next stage, and anything else is
        // ignored.
        if (this.screenState == SCREEN_SCOREBOARD && this.levelComplete) {
            if (isFinalStage()) {
                setScreenState(SCREEN_TITLE);
                return;
            } else if (this.gameOver) {
                setScreenState(SCREEN_TITLE);
                return;
            } else if (this.roundOver) {
                nextStage();
                return;
            } else {
                return;
            }
        }
        if (this.screenState == SCREEN_START) {
            // On the end-image screen any key after 10 frames quits.
            if (this.restartCount > 2 && this.frameCount > 10) {
                BattleTanx.quit();
                return;
            }
            // Stage choice is clamped to 1 through the lower of maxStage and 3, e.g. maxStage 2
            // and stage 2 with RIGHT stays at 2.
            if (this.gameAction == LEFT || keyCode == KEY_NUM4) {
                this.stage--;
                if (this.stage < 1) {
                    this.stage = 1;
                }
            }
            if (this.gameAction == RIGHT || keyCode == KEY_NUM6) {
                this.stage++;
                if (this.stage > this.maxStage) {
                    this.stage = this.maxStage;
                }
                if (this.stage > 3) {
                    this.stage = 3;
                }
            }
            // Start needs more than 4 frames on this screen so the key that opened it does not
            // also start play.
            if (this.frameCount > 4 && (keyCode == KEY_POUND || keyCode == KEY_STAR || this.gameAction == FIRE)) {
                startStageAt(this.stage);
            }
        }
        if (this.screenState == SCREEN_TITLE) {
            // key sequence that opens all stages
            int restartFlag = 1;
            // The sequence is LEFT, LEFT, LEFT, RIGHT, UP, then DOWN; any key that does not
            // advance it leaves restartFlag at 1 and resets menuStep to 0.
            if (this.gameAction == LEFT && this.menuStep == 0) {
                this.menuStep++;
                restartFlag = 0;
            } else if (this.gameAction == LEFT && this.menuStep == 1) {
                this.menuStep++;
                restartFlag = 0;
            } else if (this.gameAction == LEFT && this.menuStep == 2) {
                this.menuStep++;
                restartFlag = 0;
            }
            if (this.gameAction == RIGHT && this.menuStep == 3) {
                this.menuStep++;
                restartFlag = 0;
            }
            if (this.gameAction == UP && this.menuStep == 4) {
                this.menuStep++;
                restartFlag = 0;
            }
            // Completing the sequence does not clear restartFlag, so menuStep returns to 0; this
            // DOWN press also moves the menu cursor below.
            if (this.gameAction == DOWN && this.menuStep == 5) {
                this.maxStage = 3;
            }
            if (restartFlag == 1) {
                this.menuStep = 0;
            }
            // The cursor wraps over rows 0 to 2 and skips the music row when sound is unsupported,
            // e.g. down from 0 gives 1, then 2.
            if (keyCode == KEY_NUM8 || this.gameAction == DOWN) {
                this.optionSelection++;
                if (this.optionSelection > 2) {
                    this.optionSelection = 0;
                }
                if (!this.optionsAvailable && this.optionSelection == 1) {
                    this.optionSelection++;
                }
            }
            if (keyCode == KEY_NUM2 || this.gameAction == UP) {
                this.optionSelection--;
                if (this.optionSelection < 0) {
                    this.optionSelection = 2;
                }
                if (!this.optionsAvailable && this.optionSelection == 1) {
                    this.optionSelection--;
                }
            }
            if (keyCode == KEY_POUND || keyCode == KEY_STAR || this.gameAction == FIRE) {
                onMenuSelect(this.optionSelection);
            }
        }
        // Any key leaves the splash once every asset has loaded; earlier presses are ignored.
        if (this.screenState == SCREEN_SPLASH && this.resourcesLoaded) {
            setScreenState(SCREEN_TITLE);
        }
    }

    /**
     * Clears the held flag for a released key with the same mapping as handlePlayKey; it runs on
     * every screen, so flags never stay set after release.
     */
    public final void keyReleased(int keyCode) {
        this.gameAction = getGameAction(keyCode);
        if (keyCode > 0 || this.gameAction > 0) {
            switch (this.gameAction) {
                case UP:
                    this.upKeyHeld = false;
                    return;
                case LEFT:
                    this.leftKeyHeld = false;
                    return;
                case RIGHT:
                    this.rightKeyHeld = false;
                    return;
                case DOWN:
                    this.downKeyHeld = false;
                    return;
                case FIRE:
                    this.fireKeyHeld = false;
                    return;
                default:
                    switch (keyCode) {
                        case KEY_POUND:
                        case KEY_STAR:
                            this.fireKeyHeld = false;
                            break;
                        case KEY_NUM2:
                            this.upKeyHeld = false;
                            return;
                        case KEY_NUM4:
                            this.leftKeyHeld = false;
                            return;
                        case KEY_NUM6:
                            this.rightKeyHeld = false;
                            return;
                        case KEY_NUM8:
                            this.downKeyHeld = false;
                            return;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Acts on a title menu row: 0 starts a new game with startLives lives, 1 toggles music if
     * available, 2 quits.
     */
    public final void onMenuSelect(int index) {
        if (index == 0) {
            this.restartCount++;
            this.lives = this.startLives;
            setScreenState(SCREEN_START);
        }
        if (index == 1) {
            if (!this.optionsAvailable) {
                return;
            }
            this.musicOn = !this.musicOn;
        }
        if (index == 2) {
            BattleTanx.quit();
        }
    }

    /**
     * Loads sounds only when music is on, so a device with music off does no sound loading.
     */
    public final void loadMusic() {
        if (!this.musicOn) {
            return;
        }
        this.sound.loadSounds();
    }

    /**
     * Draws the exit image over the 2 by 2 type 5 cells at col 12, row 24, which drawTile skips;
     * the image switches once destroyTile closes it.
     */
    public final void renderExit(Graphics g) {
        this.drawX = this.originX + (12 * this.tileSize);
        this.drawY = this.originY + (24 * this.tileSize);
        if (this.exitOpen) {
            g.drawImage(this.exitOpenImage, this.drawX, this.drawY, 0);
            return;
        }
        g.drawImage(this.exitClosedImage, this.drawX, this.drawY, 0);
    }

    /**
     * Fills the four strips around the grid in dark grey and draws the HUD; the extra 64 pixels
     * cover any area below the reported canvas height.
     */
    public final void renderPanels(Graphics g) {
        g.setColor(32, 32, 32);
        g.fillRect(0, 0, this.originX, this.canvasHeight + 64);
        g.fillRect(this.originX + (this.tileSize * 26), 0, this.canvasWidth - (this.originX + (this.tileSize * 26)), this.canvasHeight + 64);
        g.fillRect(this.originX, 0, this.tileSize * 26, this.originY);
        g.fillRect(this.originX, this.originY + (this.tileSize * 26), this.tileSize * 26, 64 + this.canvasHeight - (this.originY + (this.tileSize * 26)));
        // Wide screens put lives to the right of the grid and the three pending enemy counts in a
        // column to the left, each number one image-height plus one below its image.
        if (this.wideScreen) {
            this.hudX = (this.originX + (this.tileSize * 27)) + 2;
            g.drawImage(this.tankPool.images[0], this.hudX, this.originY + 1, 17);
            this.hudY = (instance.tileSize * 2) + 1;
            this.numberRenderer.drawCentered(g, this.hudX, (this.originY + 1) + this.hudY, this.lives);
            this.hudLeftX = (this.originX - (this.tileSize * 1)) - 2;
            g.drawImage(this.tankPool.images[4], this.hudLeftX, this.originY + 1, 17);
            this.numberRenderer.drawCentered(g, this.hudLeftX, (this.originY + 1) + this.hudY, this.spawner.pendingSmall);
            g.drawImage(this.tankPool.images[8], this.hudLeftX, ((this.originY + 1) + this.hudY) + 16, 17);
            this.numberRenderer.drawCentered(g, this.hudLeftX, ((this.originY + 1) + (this.hudY * 2)) + 16, this.spawner.pendingMedium);
            g.drawImage(this.tankPool.images[12], this.hudLeftX, ((this.originY + 1) + (this.hudY * 2)) + 32, 17);
            this.numberRenderer.drawCentered(g, this.hudLeftX, ((this.originY + 1) + (this.hudY * 3)) + 32, this.spawner.pendingLarge);
            return;
        }
        // Tall screens put lives above the grid and the three pending counts in a row below it,
        // stepping right by the image width and spacing for each item.
        this.hudX = this.originX + 2;
        this.hudY = (this.originY - (instance.tileSize * 2)) - 2;
        g.drawImage(this.tankPool.images[0], this.hudX, this.hudY, 20);
        this.hudX += (instance.tileSize * 2) + 4;
        this.numberRenderer.drawNumber(g, this.hudX, this.hudY, this.lives);
        this.hudY = (this.originY + (this.tileSize * 26)) + 2;
        this.hudX = this.originX + 2;
        g.drawImage(this.tankPool.images[4], this.hudX, this.hudY, 20);
        this.hudX += (instance.tileSize * 2) + 4;
        this.numberRenderer.drawNumber(g, this.hudX, this.hudY, this.spawner.pendingSmall);
        this.hudX += 15;
        g.drawImage(this.tankPool.images[8], this.hudX, this.hudY, 20);
        this.hudX += (instance.tileSize * 2) + 4;
        this.numberRenderer.drawNumber(g, this.hudX, this.hudY, this.spawner.pendingMedium);
        this.hudX += 15;
        g.drawImage(this.tankPool.images[12], this.hudX, this.hudY, 20);
        this.hudX += (instance.tileSize * 2) + 4;
        this.numberRenderer.drawNumber(g, this.hudX, this.hudY, this.spawner.pendingLarge);
    }

    /**
     * Queues a cell for the after-sprite pass only if it is type 4; out-of-grid cells and a full
     * queue are ignored.
     */
    public final void queueBush(int col, int row) {
        if (this.queueCountB > 511) {
            return;
        }
        if (col < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (col >= 26) {
            return;
        }
        if (row >= 26) {
            return;
        }
        this.cellIndex = (row * 26) + col;
        this.cellType = this.tileTypes[this.cellIndex];
        if (this.cellType != 4) {
            return;
        }
        // Row and col are below 26, so each fits in 5 bits, e.g. col 10, row 3 packs to 3 << 5 |
        // 10 = 106.
        this.tileQueueB[this.queueCountB] = (short) ((row << 5) | col);
        this.queueCountB = (short) (this.queueCountB + 1);
    }

    /**
     * Routes a cell by type: type 4 goes to queue B to be drawn over sprites, type 3 to queue A,
     * and other types are not queued.
     */
    public final void queueTileB(int col, int row) {
        if (col < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (col >= 26) {
            return;
        }
        if (row >= 26) {
            return;
        }
        this.cellIndex = (row * 26) + col;
        this.cellType = this.tileTypes[this.cellIndex];
        short packed = (short) ((row << 5) | col);
        if (this.cellType == 4) {
            if (this.queueCountB > 511) {
                return;
            }
            this.tileQueueB[this.queueCountB] = packed;
            this.queueCountB = (short) (this.queueCountB + 1);
        } else if (this.cellType == 3) {
            if (this.queueCountA > 511) {
                return;
            }
            this.tileQueueA[this.queueCountA] = packed;
            this.queueCountA = (short) (this.queueCountA + 1);
        }
    }

    /**
     * Queues any in-grid cell for the terrain repaint; a type 4 cell also goes to queue B so it is
     * drawn again over the sprites.
     */
    public final void queueTileA(int col, int row) {
        if (col < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (col >= 26) {
            return;
        }
        if (row >= 26) {
            return;
        }
        this.cellIndex = (row * 26) + col;
        this.cellType = this.tileTypes[this.cellIndex];
        short packed = (short) ((row << 5) | col);
        if (this.cellType == 4) {
            if (this.queueCountB > 511) {
                return;
            }
            this.tileQueueA[this.queueCountA] = packed;
            this.queueCountA = (short) (this.queueCountA + 1);
            this.tileQueueB[this.queueCountB] = packed;
            this.queueCountB = (short) (this.queueCountB + 1);
            return;
        }
        if (this.queueCountA > 511) {
            return;
        }
        this.tileQueueA[this.queueCountA] = packed;
        this.queueCountA = (short) (this.queueCountA + 1);
    }

    /**
     * Repaints one cell before sprites are drawn; type 5 is left to renderExit, and types 0 and 4
     * are painted black because type 4 gets its image after sprites.
     */
    private void drawTile(Graphics g, int col, int row) {
        this.cellIndex = (row * 26) + col;
        this.cellType = this.tileTypes[this.cellIndex];
        if (this.cellType == 5) {
            return;
        }
        if (this.cellType == 0 || this.cellType == 4) {
            g.setColor(0, 0, 0);
            g.fillRect(this.originX + (col * this.tileSize), this.originY + (row * this.tileSize), this.tileSize, this.tileSize);
            return;
        }
        if (this.cellType == 1) {
            // brick tiles use one of four images by cell parity
            if (((col & 1) == 1) && (row & 1) == 0) {
                this.cellType = 2;
            }
            if (((col & 1) == 0) && (row & 1) == 1) {
                this.cellType = 3;
            }
            if (((col & 1) == 1) && (row & 1) == 1) {
                this.cellType = 4;
            }
        } else {
            // Other types map to image index type + 2, e.g. type 2 uses tileImages[4] and type 3
            // uses tileImages[5].
            this.cellType = (byte) (this.cellType + 3);
        }
        g.drawImage(this.tileImages[this.cellType - 1], this.originX + (col * this.tileSize), this.originY + (row * this.tileSize), 0);
    }

    /**
     * Like drawTile, but used by the full grid redraw: type 4 gets a black background and then its
     * image at index 6 immediately.
     */
    private void drawTileWithBg(Graphics g, int col, int row) {
        this.cellIndex = (row * 26) + col;
        this.cellType = this.tileTypes[this.cellIndex];
        if (this.cellType == 5) {
            return;
        }
        if (this.cellType == 0 || this.cellType == 4) {
            g.setColor(0, 0, 0);
            g.fillRect(this.originX + (col * this.tileSize), this.originY + (row * this.tileSize), this.tileSize, this.tileSize);
            if (this.cellType == 0) {
                return;
            }
        }
        if (this.cellType == 1) {
            if (((col & 1) == 1) && (row & 1) == 0) {
                this.cellType = 2;
            }
            if (((col & 1) == 0) && (row & 1) == 1) {
                this.cellType = 3;
            }
            if (((col & 1) == 1) && (row & 1) == 1) {
                this.cellType = 4;
            }
        } else {
            this.cellType = (byte) (this.cellType + 3);
        }
        g.drawImage(this.tileImages[this.cellType - 1], this.originX + (col * this.tileSize), this.originY + (row * this.tileSize), 0);
    }

    /**
     * Draws the image of a type 4 cell, tileImages[6], leaving other types untouched; used by the
     * after-sprite pass.
     */
    private void drawHighlight(Graphics g, int col, int row) {
        this.cellIndex = (row * 26) + col;
        this.cellType = this.tileTypes[this.cellIndex];
        if (this.cellType != 4) {
            return;
        }
        g.drawImage(this.tileImages[this.cellType + 2], this.originX + (col * this.tileSize), this.originY + (row * this.tileSize), 0);
    }

    /**
     * Redraws every cell in queue A and empties it; the low 5 bits give col and the next 5 give
     * row, e.g. 106 gives col 10, row 3.
     */
    private void flushTileQueueA(Graphics g) {
        if (this.queueCountA <= 0) {
            return;
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.queueCountA) {
            drawTile(g, this.tileQueueA[this.loopIndex] & 0x1f, (this.tileQueueA[this.loopIndex] >> 5) & 0x1f);
            this.loopIndex++;
        }
        this.queueCountA = 0;
    }

    /**
     * Redraws the type 4 cells in queue B over the sprites and empties it; must run after every
     * sprite draw in the frame.
     */
    private void flushTileQueueB(Graphics g) {
        if (this.queueCountB <= 0) {
            return;
        }
        this.loopIndex = 0;
        while (this.loopIndex < this.queueCountB) {
            drawHighlight(g, this.tileQueueB[this.loopIndex] & 0x1f, (this.tileQueueB[this.loopIndex] >> 5) & 0x1f);
            this.loopIndex++;
        }
        this.queueCountB = 0;
    }

    /**
     * Repaints all 676 cells, only when needsRedraw is set; the flag is cleared first, so one
     * request gives one redraw.
     */
    public final void drawGrid(Graphics g) {
        if (!this.needsRedraw) {
            return;
        }
        if (this.tileTypes == null) {
            return;
        }
        this.needsRedraw = false;
        this.row = 0;
        while (this.row < 26) {
            this.col = 0;
            while (this.col < 26) {
                drawTileWithBg(g, this.col, this.row);
                this.col++;
            }
            this.row++;
        }
    }

    // pak layout: 16-bit little-endian entry count, offset table, then length-prefixed entries
    public final Image loadImage(int imageIndex, String pakFile) {
        // Returns null if reading fails, and callers store that null as is.
        Image result = null;
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(pakFile));
            int count = (is.read() & 0xff) | ((is.read() & 0xff) << 8);
            byte[] tmpBuf = new byte[count * 2];
            is.readFully(tmpBuf, 0, count * 2);
            // The offset counts from the end of the offset table, where the stream stands after
            // reading it, e.g. bytes 0x10 and 0x01 give 272.
            int offset = (tmpBuf[imageIndex * 2] & 0xff) | ((tmpBuf[(imageIndex * 2) + 1] & 0xff) << 8);
            System.gc();
            is.skipBytes(offset);
            // Each entry begins with its own 2-byte little-endian length, followed by the encoded
            // image bytes.
            int length = (is.read() & 0xff) | ((is.read() & 0xff) << 8);
            byte[] tmpBuf2 = new byte[length];
            is.readFully(tmpBuf2, 0, length);
            result = Image.createImage(tmpBuf2, 0, length);
            is.close();
            System.gc();
        } catch (IOException e) {
            System.out.println("Can't load image!");
        }
        return result;
    }

    /**
     * Runs one loading step per splash frame, steps 0 to 15 in order; step 0 must come first
     * because it allocates the arrays that steps 10 to 12 fill.
     */
    public final void loadAssets(int step) {
        if (step == 0) {
            this.tileImages = new Image[7];
            this.spriteSet = new Image[4];
        } else if (step == 1) {
            this.tankPool.loadImages(0);
        } else if (step == 2) {
            this.tankPool.loadImages(1);
        } else if (step == 3) {
            this.tankPool.loadImages(2);
        } else if (step == 4) {
            this.tankPool.loadImages(3);
        } else if (step == 5) {
            this.tankPool.loadImages(4);
        } else if (step == 6) {
            this.overlayImage = loadImage(12, SHARED_PAK);
            this.warningBanner = loadImage(10, SHARED_PAK);
            this.endImage = loadImage(28, SHARED_PAK);
        } else if (step == 7) {
            this.exitOpenImage = loadImage(2, this.pakPath);
            this.exitClosedImage = loadImage(3, this.pakPath);
        } else if (step == 8) {
            this.dialogHeader = loadImage(19, SHARED_PAK);
            this.dialogOptionIcon = loadImage(20, SHARED_PAK);
        } else if (step == 9) {
            this.blockImageA = loadImage(0, this.pakPath);
            this.blockImageB = loadImage(1, this.pakPath);
            this.arrowImage = loadImage(23, SHARED_PAK);
        } else if (step == 10) {
            // tileImages slots 0 to 6 come from consecutive per-size pak entries starting at 24,
            // split over two steps to keep each frame short.
            this.loopIndex = 1;
            while (this.loopIndex <= 3) {
                this.tileImages[this.loopIndex - 1] = loadImage(23 + this.loopIndex, this.pakPath);
                this.loopIndex++;
            }
        } else if (step == 11) {
            this.loopIndex = 4;
            while (this.loopIndex <= 7) {
                this.tileImages[this.loopIndex - 1] = loadImage(23 + this.loopIndex, this.pakPath);
                this.loopIndex++;
            }
        } else if (step == 12) {
            this.loopIndex = 0;
            while (this.loopIndex <= 3) {
                this.spriteSet[this.loopIndex] = loadImage(16 + this.loopIndex, this.pakPath);
                this.loopIndex++;
            }
        } else if (step == 13) {
            this.headerImage = loadImage(15, SHARED_PAK);
            this.optionIconA = loadImage(24, SHARED_PAK);
            this.optionIconB = loadImage(21, SHARED_PAK);
            this.optionIconC = loadImage(11, SHARED_PAK);
            this.optionOnIcon = loadImage(18, SHARED_PAK);
            this.optionOffIcon = loadImage(17, SHARED_PAK);
            this.optionDisabledIcon = loadImage(22, SHARED_PAK);
        } else if (step == 14) {
            this.menuIconA = loadImage(16, SHARED_PAK);
            this.menuPanel = loadImage(13, SHARED_PAK);
            this.menuFooter = loadImage(25, SHARED_PAK);
        } else if (step == 15) {
            // The last step sets resourcesLoaded, which ends loading in renderSplash and lets keys
            // leave the splash.
            this.numberRenderer.loadDigits();
            this.resourcesLoaded = true;
        }
    }

    /**
     * Changes screens and runs the resets for the new one; sound is stopped on every change except
     * into play.
     */
    public final void setScreenState(byte state) {
        if (state != SCREEN_PLAYING) {
            this.sound.stop();
        }
        if (state == SCREEN_TITLE) {
            // Returning to the title starts the score over and drops the splash image, which is
            // not drawn again after loading.
            this.scoreAtLastLife = 0;
            this.score = 0;
            this.optionSelection = 0;
            this.splashImage = null;
        }
        if (state == SCREEN_PLAYING) {
            // Entering play clears round state, both pools and the player, and flags a full
            // repaint; score and lives carry over from the previous stage.
            this.inMenu = false;
            this.explosionPool.freeAll();
            this.shotPool.clearAll();
            this.roundOver = false;
            this.gameOver = false;
            this.bonusA = 0;
            this.bonusB = 0;
            this.bonusC = 0;
            this.timer = 0;
            this.timerRunning = false;
            this.playerReady = true;
            this.tankPool.resetPlayer();
            this.tankPool.freeAll();
            this.needsFullRepaint = true;
            this.needsRedraw = true;
            this.exitOpen = true;
        }
        if (state == SCREEN_SCOREBOARD) {
            // Only the displayed tally is reset; bonusA to bonusC keep the kills still to be paid
            // out.
            this.levelComplete = false;
            this.highScoreBeaten = false;
            this.tick = 0;
            this.countA = 0;
            this.countB = 0;
            this.countC = 0;
            this.shownA = 0;
            this.shownB = 0;
            this.shownC = 0;
        }
        if (state == SCREEN_START) {
            loadMusic();
            this.frameCount = 0;
            // The start screen opens on the stage last started, which loadState restores from the
            // saved record.
            this.stage = this.startStage;
        }
        if (state == SCREEN_NEXT_STAGE) {
            this.frameCount = 0;
        }
        this.screenState = state;
    }

    /**
     * Picks the asset pak and tile size from the canvas width, loads saved settings and the splash
     * images, and marks the canvas ready; paint and keys do nothing until initialized is set at
     * the end.
     */
    public final void startGame() {
        this.restartCount = 0;
        this.sound = new SoundPlayer();
        this.optionsAvailable = SoundPlayer.isSupported();
        this.pakPath = "/low.pak";
        // Width below 110 gives tileSize 3, 110 to 129 gives 4, and 130 or more gives 5; e.g.
        // width 128 gives a 104-pixel grid with originX 12.
        this.tileSize = 3;
        if (this.canvasWidth >= 110) {
            this.pakPath = "/med.pak";
            this.tileSize = 4;
        }
        if (this.canvasWidth >= 130) {
            this.pakPath = "/high.pak";
            this.tileSize = 5;
        }
        this.wideScreen = true;
        if (this.canvasHeight > this.canvasWidth) {
            this.wideScreen = false;
        }
        this.screenWidth = this.canvasWidth;
        this.screenHeight = this.canvasHeight;
        this.originX = (this.screenWidth - (this.tileSize * 26)) >> 1;
        this.originY = (this.screenHeight - (this.tileSize * 26)) >> 1;
        loadState();
        this.scoreAtLastLife = 0;
        this.highScoreBeaten = false;
        this.loadProgress = 0;
        this.resourcesLoaded = false;
        // The splash and loading images are loaded here because the first splash frame draws them
        // before any loadAssets step runs.
        this.splashImage = loadImage(14, SHARED_PAK);
        this.loadingFrameA = loadImage(26, SHARED_PAK);
        this.loadingFrameB = loadImage(27, SHARED_PAK);
        setScreenState(SCREEN_SPLASH);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        BattleTanx.instance.setScreen(this);
        this.initialized = true;
    }

    /**
     * Places the player at the spawn cell col 8, row 24 only when no nonzero owner holds any of
     * its four cells.
     */
    public final boolean trySpawn() {
        if (!isAreaFree((byte) 0, 8, 24)) {
            return false;
        }
        this.tankPool.spawn((byte) 1, 0, 8, 24, 0);
        return true;
    }

    public final void spawnNextEnemy() {
        this.spawner.spawnNext();
    }

    public final void spawnTank(byte owner, int type, int tx, int ty, int dir) {
        this.tankPool.spawn(owner, type, tx, ty, dir);
    }

    public final void hitTank(byte owner, int shooter) {
        this.tankPool.handleHit(owner, shooter);
    }

    /**
     * Returns Byte.MAX_VALUE for cells outside the grid, so isAreaFree treats the edge as
     * occupied.
     */
    public final byte ownerAt(int col, int row) {
        if (col < 0) {
            return Byte.MAX_VALUE;
        }
        if (row < 0) {
            return Byte.MAX_VALUE;
        }
        if (col >= 26) {
            return Byte.MAX_VALUE;
        }
        if (row >= 26) {
            return Byte.MAX_VALUE;
        }
        this.cellIndex = (row * 26) + col;
        this.cellValue = this.cellOwners[this.cellIndex];
        return this.cellValue;
    }

    /**
     * Frees a cell unconditionally; cells outside the grid are ignored.
     */
    public final void clearCell(int col, int row) {
        if (col < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (col >= 26) {
            return;
        }
        if (row >= 26) {
            return;
        }
        this.cellIndex = (row * 26) + col;
        this.cellOwners[this.cellIndex] = 0;
    }

    /**
     * Frees a cell only if the given owner still holds it, so an entity leaving does not erase
     * another that has moved in.
     */
    public final void clearIfMatches(int col, int row, byte value) {
        if (col < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (col >= 26) {
            return;
        }
        if (row >= 26) {
            return;
        }
        this.cellIndex = (row * 26) + col;
        if (value == this.cellOwners[this.cellIndex]) {
            this.cellOwners[this.cellIndex] = 0;
        }
    }

    /**
     * Marks a cell as held by value; cells outside the grid are ignored.
     */
    public final void setCell(byte value, int col, int row) {
        if (col < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (col >= 26) {
            return;
        }
        if (row >= 26) {
            return;
        }
        this.cellIndex = (row * 26) + col;
        this.cellOwners[this.cellIndex] = value;
    }

    /**
     * Checks the 2 by 2 block with top-left (col, row); a cell counts as free if its owner is 0 or
     * below or equals matchValue, e.g. matchValue 3 with owners 0, 3, 0, 0 gives true.
     */
    public final boolean isAreaFree(byte matchValue, int col, int row) {
        this.probeValue = ownerAt(col, row);
        if (this.probeValue > 0 && this.probeValue != matchValue) {
            return false;
        }
        this.probeValue = ownerAt(col + 1, row);
        if (this.probeValue > 0 && this.probeValue != matchValue) {
            return false;
        }
        this.probeValue = ownerAt(col, row + 1);
        if (this.probeValue > 0 && this.probeValue != matchValue) {
            return false;
        }
        this.probeValue = ownerAt(col + 1, row + 1);
        if (this.probeValue > 0 && this.probeValue != matchValue) {
            return false;
        }
        return true;
    }

    /**
     * Fills the grid for a 1-based level from the level pak, which uses the same header and offset
     * layout as the image paks; allocateGrid must already have run.
     */
    public final void loadLevel(int level) {
        this.bonusA = 0;
        this.bonusB = 0;
        this.bonusC = 0;
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/levels.pak"));
            int count = (is.read() & 0xff) | ((is.read() & 0xff) << 8);
            byte[] tmpBuf = new byte[count * 2];
            is.readFully(tmpBuf, 0, count * 2);
            int offset = (tmpBuf[(level - 1) * 2] & 0xff) | ((tmpBuf[((level - 1) * 2) + 1] & 0xff) << 8);
            System.gc();
            is.skipBytes(offset);
            // Two bytes at the start of each level entry are skipped; the next four set the
            // spawner's pending counts of each enemy type and its chance value.
            is.read();
            is.read();
            byte small = (byte) (is.read() & 0xff);
            byte medium = (byte) (is.read() & 0xff);
            byte large = (byte) (is.read() & 0xff);
            byte chance = (byte) (is.read() & 0xff);
            this.spawner.pendingSmall = small;
            this.spawner.pendingMedium = medium;
            this.spawner.pendingLarge = large;
            this.spawner.chance = chance;
            // two 4-bit cells per byte
            this.loopIndex = 0;
            // 338 bytes at two cells each give all 676 cells, high nibble first, and every
            // occupant is cleared.
            while (this.loopIndex < 338) {
                byte packed = (byte) (is.read() & 0xff);
                this.tileTypes[(this.loopIndex * 2) + 0] = (byte) ((packed >> 4) & 0xf);
                this.tileTypes[(this.loopIndex * 2) + 1] = (byte) (packed & 0xf);
                this.cellOwners[(this.loopIndex * 2) + 0] = 0;
                this.cellOwners[(this.loopIndex * 2) + 1] = 0;
                this.loopIndex++;
            }
            // Cells 636, 637, 662 and 663 are col 12 and 13 of rows 24 and 25, forced to type 5
            // under the exit image whatever the data says.
            this.tileTypes[636] = 5;
            this.tileTypes[637] = 5;
            this.tileTypes[662] = 5;
            this.tileTypes[663] = 5;
            this.levelLoaded = true;
            is.close();
        } catch (Exception e) {
            // On failure levelLoaded stays false and renderPlaying draws nothing for the frame.
            System.out.println("level load error: " + e);
            this.levelLoaded = false;
        }
    }

    /**
     * Shifts the point up and left by two tiles so the explosion frames are centred on it.
     */
    public final void spawnExplosion(int x, int y) {
        this.explosionPool.spawn(x - (instance.tileSize * 2), y - (instance.tileSize * 2), this.spriteSet[0], this.spriteSet[1], this.spriteSet[2], this.spriteSet[3]);
    }

    public final void fireShot(Graphics g, int owner, int x, int y, int vx, int vy) {
        this.shotPool.spawn(g, owner, x, y, vx, vy);
    }

    public final int countShots(int owner) {
        return this.shotPool.countShots(owner);
    }

    public final void resetPlayer() {
        this.playerReady = true;
        this.introFrames = 0;
    }

    /**
     * Adds a kill of type 1, 2 or 3 to the scoreboard tally; when the spawner is finished and no
     * enemy is left, the end-of-round timer starts.
     */
    public final void onEnemyKilled(int type) {
        if (type == 1) {
            this.bonusA++;
        }
        if (type == 2) {
            this.bonusB++;
        }
        if (type == 3) {
            this.bonusC++;
        }
        if (this.spawner.isDone() && this.tankPool.noEnemiesLeft()) {
            startTimer();
        }
    }

    public final boolean noEnemiesLeft() {
        return this.tankPool.noEnemiesLeft();
    }

    public final int countTanks() {
        return this.tankPool.countActive();
    }

    /**
     * One byte per cell for each of the two 26 by 26 arrays.
     */
    public final void allocateGrid() {
        this.tileTypes = new byte[676];
        this.cellOwners = new byte[676];
    }

    /**
     * Ends the game once; later calls return early, so the sound plays and gameOverFrames resets
     * only on the first.
     */
    public final void killPlayer() {
        if (this.gameOver) {
            return;
        }
        if (this.musicOn) {
            this.sound.play(1, 500, 1);
        }
        this.gameOver = true;
        this.gameOverFrames = 0;
    }

    public final boolean isAlive() {
        if (this.gameOver) {
            return false;
        }
        return true;
    }

    /**
     * Advances a stage with an extra life, raising maxStage if needed, then shows the
     * between-stages screen.
     */
    public final void nextStage() {
        this.stage++;
        this.lives++;
        if (this.stage > this.maxStage) {
            this.maxStage = this.stage;
        }
        setScreenState(SCREEN_NEXT_STAGE);
    }

    public final void startTimer() {
        this.timerRunning = true;
        this.timer = 0;
    }

    /**
     * Writes one record of a boolean and three ints, 13 bytes, replacing record 1 if the store
     * already has a record; failures are only logged.
     */
    public final void saveState() {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bas);
            ds.writeBoolean(this.musicOn);
            ds.writeInt(this.highScore);
            ds.writeInt(this.maxStage);
            ds.writeInt(this.startStage);
            ds.close();
            byte[] b = bas.toByteArray();
            bas.close();
            RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, b, 0, b.length);
            } else {
                rs.addRecord(b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't open record store for write !!");
        }
        System.out.println("Saved states:");
        System.out.println(String.valueOf(this.musicOn));
        System.out.println(String.valueOf(this.highScore));
        System.out.println(String.valueOf(this.maxStage));
        System.out.println(String.valueOf(this.startStage));
    }

    /**
     * Tile coordinates of entity slot 0 of the tank pool.
     */
    public final int getPlayerX() {
        return this.tankPool.entities[0].tileX;
    }

    public final int getPlayerY() {
        return this.tankPool.entities[0].tileY;
    }

    /**
     * Restores settings from the saved record; a missing store throws and unreadable or extra
     * records fall back to defaults, and startStage is clamped to 1 to 3 in every case.
     */
    public final void loadState() {
        try {
            RecordStore rs;
            byte[] buf = new byte[32];
            // The stream wraps buf itself, so getRecord filling buf below is what readBoolean and
            // readInt then read.
            ByteArrayInputStream bas = new ByteArrayInputStream(buf);
            DataInputStream ds = new DataInputStream(bas);
            rs = RecordStore.openRecordStore(SAVE_STORE, false);
            if (rs.getNumRecords() == 1) {
                rs.getRecord(1, buf, 0);
                this.musicOn = ds.readBoolean();
                this.highScore = ds.readInt();
                this.maxStage = ds.readInt();
                this.startStage = ds.readInt();
            } else {
                System.out.println("Too many saved records ?????, use default !");
                this.musicOn = false;
                this.highScore = 1000;
                this.maxStage = 3;
                this.startStage = 1;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't open saved state, use default !");
            this.musicOn = false;
            this.highScore = 1000;
            this.maxStage = 3;
            this.startStage = 1;
        }
        if (this.startStage < 1) {
            this.startStage = 1;
        }
        if (this.startStage > 3) {
            this.startStage = 3;
        }
        System.out.println("Loaded states:");
        System.out.println(String.valueOf(this.musicOn));
        System.out.println(String.valueOf(this.highScore));
        System.out.println(String.valueOf(this.maxStage));
        System.out.println(String.valueOf(this.startStage));
    }
}
