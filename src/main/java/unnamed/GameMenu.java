/*
 * Runs the in-game menu screens and draws the gameplay HUD, result panel, message box and dialog
 * boxes, each placed by layout cells that TileMap looks up by layer and cell number. createScreens
 * builds one MenuScreen per layout and openScreen makes one current. After that, handleTouch turns
 * touches into queued key codes, update runs runStateMachine on the current screen, and paint
 * draws it, so all three need currentScreen set. Screens move between each other through actions
 * read from the current screen: -100 opens a child and records its parent, and -102 returns to
 * that parent. The methods share static state (open-panel flags, animation cursors, the reused
 * layoutRect and scratch values, scroll offsets), so results depend on the order in which they run
 * within a frame.
 */
package unnamed;

import game.CGame;
import game.GameConfig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu implements Lookup
{
    public static byte selectedIndex;
    private static Image[] powerImages;
    /**
     * handleTouch sets this true when a touch on screen 0 lands near the slider knob, and false
     * for other touches outside the help panel.
     */
    public static boolean sliderActive;
    /**
     * Horizontal offset of the slider knob from the left edge of layout cell (0, 13); paint clamps
     * it to the track and handleTouch tests touches around it.
     */
    public static int gameTime;
    /**
     * Index into messages for drawMessage; only values above 0 draw, and drawMessage sets it to -1
     * once a message has been held long enough.
     */
    public static byte textIndex;
    /**
     * Shared temporary for cell numbers, widths and percentages; each method here writes it before
     * reading it, so its value between calls means nothing.
     */
    private static int scratch;
    /**
     * True while the layer 5 confirmation panel is over screen 0; paint draws it, handleTouch maps
     * its two cells to key codes, and runStateMachine state 12 reads keys for it.
     */
    private static boolean confirmQuitOpen;
    /**
     * True while screen 0 shows CGame's help panel in place of its own layout; only state 10 of
     * runStateMachine toggles it.
     */
    private static boolean menuOpen;
    /**
     * Two-byte animation cursor passed to drawFrame, drawAnim and advanceAnim; the screen 1
     * opening animation and both dialog portraits share it, and clearIconPos zeroes it.
     */
    private static byte[] cursorPos;
    /**
     * Second two-byte animation cursor, used for the HUD power icon and the selected role icon on
     * screen 1.
     */
    private static byte[] iconOffset;
    private static byte textCharCount;
    /**
     * 0 while the message is still typing, then counts the frames the full text has been held.
     */
    private static byte textDelay;
    private static MenuScreen currentScreen;
    private static String[] messages;
    /**
     * Slot in textOffsets for the next scrolling text; paint resets it to 0 each frame, and only
     * text that overflows its box moves it on.
     */
    private static byte textSlot;
    private static short[] textOffsets;
    private static Image hpImage;
    private static Image fuhaoImage;
    /**
     * HP fill width as currently drawn; drawHud moves it one pixel per call toward hpBarTarget so
     * changes animate.
     */
    private static short hpBarShown;
    private static byte hpBarWidth;
    /**
     * HP fill width the bar should reach, set by updateBar kind 0.
     */
    private static short hpBarTarget;
    private static Image jinyanImage;
    private static byte jinyanOffset;
    private static byte jinyanWidth;
    private static Image moveImage;
    /**
     * Width of the experience fill drawn over the jinyan track, set by updateBar kind 1.
     */
    private static short energyBarWidth;
    private static short iconX;
    private static short iconY;
    /**
     * Bounds of the last layout cell looked up, as x, y, width, height; reassigned before each
     * use.
     */
    private static short[] layoutRect;
    private static byte hpBarOffset;
    private static byte pendingAction;
    private static byte fuhaoOffset;
    private static byte fuhaoWidth;
    public static MenuScreen[] screens;
    private static boolean subMenuOpen;
    public static final byte[][][] layoutTable;
    /**
     * Role shown with its companion on screen 1; created on first entry and dropped by exitScreen.
     */
    private static Role previewRole;
    private static boolean messageVisible;
    /**
     * On screen 1, false until the opening animation reaches its last frame; while false the
     * selection is not drawn and both key codes are ignored.
     */
    private static boolean pendingConfirm;
    public static boolean exitRequested;

    static
    {
        layoutRect = new short[4];
        cursorPos = new byte[2];
        iconOffset = new byte[2];
        GameMenu.hpImage = null;
        GameMenu.powerImages = null;
        GameMenu.jinyanImage = null;
        GameMenu.moveImage = null;
        GameMenu.selectedIndex = 0;
        GameMenu.screens = null;
        GameMenu.sliderActive = false;
        GameMenu.pendingConfirm = false;
        final String[] s = {"\u7d9a\u304d\u304b\u3089", "\u30d8\u30eb\u30d7", "\u30e1\u30a4\u30f3\u30e1\u30cb\u30e5\u30fc\u3078", "\u97f3\u91cf"};
        GameMenu.menuOpen = false;
        GameMenu.subMenuOpen = false;
        GameMenu.confirmQuitOpen = false;
        GameMenu.fuhaoImage = null;
        // Entry 0 is null, and drawMessage only reads an entry when textIndex is above 0, so
        // showMessage is meant to be given 1 to 6.
        GameMenu.messages = new String[] { null, "\u30a8\u30ca\u30b8\u30fc\u7d50\u6676\u30ec\u30d9\u30eb1\u3001\u76fe\u3092\u4fee\u5fa9\u3067\u304d\u307e\u3059.", "\u30a8\u30ca\u30b8\u30fc\u7d50\u6676\u30ec\u30d9\u30eb2\u3001\u8266\u7832\u3092\u9032\u5316\u3067\u304d\u307e\u3059.", "\u30a8\u30ca\u30b8\u30fc\u7d50\u6676\u30ec\u30d9\u30eb3\u3001\u653b\u6483\u529b\u3092\u4e0a\u6607\u3067\u304d\u307e\u3059.", "\u30a8\u30ca\u30b8\u30fc\u7d50\u6676\u30ec\u30d9\u30eb4\u3001\u50da\u6a5f\u3092\u9032\u5316\u3067\u304d\u307e\u3059.", "\u30a8\u30ca\u30b8\u30fc\u7d50\u6676\u30ec\u30d9\u30eb5\u3001\u76fe\u3092\u5f37\u5316\u3067\u304d\u307e\u3059.", "\u30a8\u30ca\u30b8\u30fc\u7d50\u6676\u30ec\u30d9\u30eb6\u3001\u5fc5\u6bba\u3092\u6240\u5f97\u3067\u304d\u307e\u3059." };
        GameMenu.messageVisible = false;
        GameMenu.textOffsets = new short[4];
        GameMenu.textSlot = 0;
        layoutTable = new byte[][][] {
            new byte[][]{ null, null, null, null, null, null, null, null, null, new byte[] { -1, 10, -1, -1, -101, -101, 0 }, new byte[] { 9, 11, -101, -101, -101, -101, 0 }, new byte[] { 10, 12, -1, -1, -101, -101, 0 }, new byte[] { 11, -1, -101, -101, -101, -101, 0 } },
            new byte[][]{ null, null, null, null, new byte[] { -101, -101, -1, 5, -101, -101, -1 }, new byte[] { -101, -101, 4, 6, -101, -101, -1 }, new byte[] { -101, -101, 5, -1, -101, -101, -1 } },
            new byte[][]{ null, null, new byte[] { -1, 3, -1, -1, -1, -1, -1 }, new byte[] { 2, 4, -1, -1, -1, -1, -1 }, new byte[] { 3, 5, -1, -1, -1, -1, -1 }, new byte[] { 4, 6, -1, -1, -1, -1, -1 }, new byte[] { 5, 7, -1, -1, -1, -1, -1 }, new byte[] { 6, -1, -1, -1, -1, -1, -1 } },
            new byte[][]{ null, null, null, new byte[] { -1, 5, -1, -1, -101, -101, -101 }, null, new byte[] { 3, 5, -1, -1, -101, -101, -101 } },
            new byte[][]{ new byte[] { -1, -1, -1, -1, -1, -102, -1 } },
            null,
            new byte[][]{ null, null, null, null, null, new byte[] { -1, 6, -1, -1, -101, -101, 0 }, new byte[] { 5, 7, -101, -101, -101, -101, 0 }, new byte[] { 6, -1, -1, -1, -101, -101, 0 } },
            null, null, null, null, null };
    }

    /**
     * Loads the HUD and result images and caches their sizes; drawHud, drawResult and paint draw
     * these images with no null checks, so this must run first.
     */
    public static void loadImages()
    {
        TileMap.load("/bin/uiform.bin");
        GameMenu.hpImage = DrawUtil.loadImage("hp");
        // The hp image holds the bar twice, stacked: drawHud draws the bottom half as the empty
        // track and the top half, cut to hpBarShown, as the fill. For a 20 px tall image the
        // offset is 10, so rows 10 to 19 form the track and rows 0 to 9 the fill.
        GameMenu.hpBarOffset = (byte)(GameMenu.hpImage.getHeight() >> 1);
        GameMenu.hpBarWidth = (byte)GameMenu.hpImage.getWidth();
        GameMenu.powerImages = new Image[6];
        for (int i = 0; i < 6; ++i)
        {
            // Every slot gets the same image. There are six slots because powerLevel reaches 6 and
            // drawHud indexes powerLevel - 1.
            GameMenu.powerImages[i] = DrawUtil.loadImage("power");
        }
        GameMenu.powerImages[0].getHeight();
        GameMenu.powerImages[0].getWidth();
        GameMenu.jinyanImage = DrawUtil.loadImage("jinyan");
        // The jinyan image is split the same way for the experience bar.
        GameMenu.jinyanOffset = (byte)(GameMenu.jinyanImage.getHeight() >> 1);
        GameMenu.jinyanWidth = (byte)GameMenu.jinyanImage.getWidth();
        GameMenu.fuhaoImage = DrawUtil.loadImage("fuhao");
        // Unlike the bars, the fuhao offset is its full height; drawResult draws the left half of
        // its width beside each percentage.
        GameMenu.fuhaoOffset = (byte)GameMenu.fuhaoImage.getHeight();
        GameMenu.fuhaoWidth = (byte)GameMenu.fuhaoImage.getWidth();
        GameMenu.moveImage = DrawUtil.loadImage("move");
        GameMenu.moveImage.getHeight();
        GameMenu.moveImage.getWidth();
    }

    /**
     * The Java assignment inside the call runs first, so currentScreen is already the new screen
     * when onScreenEnter runs. depth 0 marks the bottom of the screen chain that action -100
     * builds.
     */
    public static final void openScreen(final byte index)
    {
        CGame.setState((byte)11);
        onScreenEnter(GameMenu.currentScreen = GameMenu.screens[index]);
        GameMenu.currentScreen.depth = 0;
        KeyState.reset();
        GameMenu.scratch = 0;
    }

    /**
     * Turns a touch at (x, y) into the same key codes that runStateMachine tests with
     * KeyState.isPressed, so touch and keys share one input path.
     */
    public static final void handleTouch(final int x, final int y)
    {
        // Only screens 0, 1, 3 and 6 respond to touch; any other current screen ignores it.
        switch (GameMenu.currentScreen.index)
        {
            case 0:
            {
                if (GameMenu.menuOpen)
                {
                    // With the help panel open, a touch in the lower-left box queues code 4 while
                    // DrawUtil.pageIndex is above 0 and code 8 on the first page; a touch at the
                    // lower right queues 8192, which state 10 uses to close the panel.
                    if (y > 340 && y < 400 && x > 0 && x < 70)
                    {
                        if (DrawUtil.pageIndex > 0)
                        {
                            KeyState.queueKeys(4);
                        }
                        else
                        {
                            KeyState.queueKeys(8);
                        }
                    }
                    else if (y > 360 && x > 200)
                    {
                        KeyState.queueKeys(8192);
                    }
                }
                else
                {
                    // Cells 9 to 12 of layer 0 are the four entries whose numbers match the states
                    // handled in runStateMachine. The first tap selects an entry; a tap on the
                    // entry already selected queues 20608, the code each state acts on. For
                    // example, with state 9 selected, tapping cell 11 sets state 11, and tapping
                    // it again queues 20608.
                    for (int i = 0; i < 4; ++i)
                    {
                        GameMenu.scratch = i + 9;
                        if (CGame.inRect(x, y, TileMap.getBounds(0, GameMenu.scratch)))
                        {
                            if (SoundManager.enabled)
                            {
                                SoundManager.stopSound((byte)3);
                            }
                            if (GameMenu.currentScreen.state == GameMenu.scratch)
                            {
                                KeyState.queueKeys(20608);
                            }
                            else
                            {
                                GameMenu.currentScreen.state = (byte)GameMenu.scratch;
                            }
                        }
                    }
                    // hit test around the slider knob
                    GameMenu.layoutRect = TileMap.getBounds(0, 13);
                    // For example, a track starting at x 40 with gameTime 50 puts the knob at 90,
                    // so touches with x from 61 to 139 and y from 29 above to 49 below the track's
                    // top activate the slider; all others clear it.
                    final int knobX = GameMenu.layoutRect[0] + GameMenu.gameTime;
                    if (x > knobX - 30)
                    {
                        if (x < knobX + 20 + 30 && y > GameMenu.layoutRect[1] - 30 && y < GameMenu.layoutRect[1] + 20 + 30)
                        {
                            GameMenu.sliderActive = true;
                        }
                        else
                        {
                            GameMenu.sliderActive = false;
                        }
                    }
                    else
                    {
                        GameMenu.sliderActive = false;
                    }
                }
                // This check runs after the entry hit tests, so while the panel is open a tap on
                // either of its cells queues 4096 or 8192 for state 12.
                if (GameMenu.confirmQuitOpen)
                {
                    if (CGame.inRect(x, y, TileMap.getBounds(5, 2)))
                    {
                        KeyState.queueKeys(4096);
                        break;
                    }
                    if (CGame.inRect(x, y, TileMap.getBounds(5, 3)))
                    {
                        KeyState.queueKeys(8192);
                        break;
                    }
                    break;
                }
                else
                {
                    break;
                }
            }
            case 1:
            {
                // A touch in the strip below y 360 queues 4096 at the far left or 8192 at the far
                // right, and is otherwise ignored.
                if (y > 360)
                {
                    if (x < 40)
                    {
                        KeyState.queueKeys(4096);
                        return;
                    }
                    if (x > 200)
                    {
                        KeyState.queueKeys(8192);
                        return;
                    }
                    return;
                }
                else
                {
                    // Cells 4 to 6 of layer 1 select states 4 to 6 of screen 1, which paint turns
                    // into startRoleIndex 0 to 2; a hit returns before the companion list is
                    // tested.
                    for (int j = 0; j < 3; ++j)
                    {
                        GameMenu.scratch = j + 4;
                        if (CGame.inRect(x, y, TileMap.getBounds(1, GameMenu.scratch)))
                        {
                            GameMenu.screens[1].state = (byte)GameMenu.scratch;
                            if (SoundManager.enabled)
                            {
                                SoundManager.stopSound((byte)3);
                            }
                            return;
                        }
                    }
                    // Cells 2 to 7 of layer 2 select states 2 to 7 of screen 2, which paintItem
                    // turns into companionType 0 to 5. Unlike screens 0 and 6, a repeated tap here
                    // only reselects and queues nothing.
                    for (int k = 0; k < 6; ++k)
                    {
                        GameMenu.scratch = k + 2;
                        if (CGame.inRect(x, y, TileMap.getBounds(2, GameMenu.scratch)))
                        {
                            GameMenu.screens[2].state = (byte)GameMenu.scratch;
                            if (SoundManager.enabled)
                            {
                                SoundManager.stopSound((byte)3);
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            case 3:
            {
                // Only the lower-right corner responds on screen 3, queueing 8192, which
                // runStateMachine answers by setting game state 1.
                if (y > 375 && x > 195)
                {
                    KeyState.queueKeys(8192);
                    return;
                }
                break;
            }
            case 6:
            {
                // Cells 3 and 4 queue the two codes directly, and cells 5 to 7 follow the
                // select-then-confirm pattern of screen 0.
                if (CGame.inRect(x, y, TileMap.getBounds(6, 3)))
                {
                    KeyState.queueKeys(4096);
                }
                else if (CGame.inRect(x, y, TileMap.getBounds(6, 4)))
                {
                    KeyState.queueKeys(8192);
                }
                for (int l = 0; l < 3; ++l)
                {
                    GameMenu.scratch = l + 5;
                    if (CGame.inRect(x, y, TileMap.getBounds(6, GameMenu.scratch)))
                    {
                        if (GameMenu.currentScreen.state == GameMenu.scratch)
                        {
                            KeyState.queueKeys(20608);
                            break;
                        }
                        GameMenu.currentScreen.state = (byte)GameMenu.scratch;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Turns a role's values into bar widths for drawHud. Kind 0 scales energy[0] out of energy[1]
     * to hpBarWidth, kind 1 scales experience out of 200 to the width of cell (8, 7), and other
     * kinds do nothing. Multiplying before dividing keeps small fractions from truncating to 0:
     * with hpBarWidth 60 and energy 30 of 120, the target is 60 * 30 / 120 = 15.
     */
    public static void updateBar(final Role role, final byte kind)
    {
        switch (kind)
        {
            case 0:
            {
                GameMenu.hpBarTarget = (short)(GameMenu.hpBarWidth * role.energy[0] / role.energy[1]);
                break;
            }
            case 1:
            {
                // With a cell 80 px wide and experience 100, the fill is 80 * 100 / 200 = 40 px,
                // half the bar.
                GameMenu.energyBarWidth = (short)(TileMap.getDefaultWidth(8, 7) * role.experience / 200);
                break;
            }
        }
    }

    private static void clearIconPos()
    {
        GameMenu.cursorPos[0] = 0;
        GameMenu.cursorPos[1] = 0;
        GameMenu.iconOffset[0] = 0;
        GameMenu.iconOffset[1] = 0;
    }

    /**
     * Draws one frame of the gameplay HUD from screen 8's layout: touch highlights, experience
     * bar, HP bar, power icons, coins and energy[5]. It reads CGame.currentRole, so a role must be
     * set.
     */
    public static void drawHud(final Graphics graphics)
    {
        GameMenu.layoutRect = TileMap.getBounds(8, 7);
        graphics.setColor(16776960);
        GameMenu.screens[8].draw(graphics);
        // Each highlight flag is cleared once drawn, so a cell stays lit only on frames where the
        // flag was set again since the last draw.
        if (CGame.pointerLeftHeld)
        {
            TileMap.drawCell(graphics, (short)8, 8);
            CGame.pointerLeftHeld = false;
        }
        if (CGame.pointerRightHeld)
        {
            TileMap.drawCell(graphics, (short)8, 9);
            CGame.pointerRightHeld = false;
        }
        if (CGame.pointerCenterHeld)
        {
            TileMap.drawCell(graphics, (short)8, 10);
            CGame.pointerCenterHeld = false;
        }
        // The track is drawn first, then the fill cut to energyBarWidth, both at the same cell
        // origin, so the fill covers the left part of the track.
        graphics.drawRegion(GameMenu.jinyanImage, 0, GameMenu.jinyanOffset, GameMenu.jinyanWidth, GameMenu.jinyanOffset, 0, GameMenu.layoutRect[0], GameMenu.layoutRect[1], 0);
        graphics.drawRegion(GameMenu.jinyanImage, 0, 0, GameMenu.energyBarWidth, GameMenu.jinyanOffset, 0, GameMenu.layoutRect[0], GameMenu.layoutRect[1], 0);
        GameMenu.layoutRect = TileMap.getBounds(8, 3);
        // The shown width eases toward the target by one pixel per frame: with target 15 and shown
        // 12, the next three frames draw 13, 14 and 15, and the width then stays at 15.
        GameMenu.scratch = GameMenu.hpBarTarget - GameMenu.hpBarShown;
        if (GameMenu.scratch != 0)
        {
            GameMenu.hpBarShown += ((GameMenu.scratch > 0) ? 1 : -1);
        }
        graphics.drawRegion(GameMenu.hpImage, 0, GameMenu.hpBarOffset, GameMenu.hpBarWidth, GameMenu.hpBarOffset, 0, GameMenu.layoutRect[0], GameMenu.layoutRect[1], 0);
        graphics.drawRegion(GameMenu.hpImage, 0, 0, GameMenu.hpBarShown, GameMenu.hpBarOffset, 0, GameMenu.layoutRect[0], GameMenu.layoutRect[1], 0);
        if (CGame.currentRole.powerLevel > 0)
        {
            // One power icon per level, 14 px apart starting at x 64. For example, powerLevel = 3
            // places icons at x 64, 78 and 92.
            for (int i = 1; i <= CGame.currentRole.powerLevel; ++i)
            {
                graphics.drawImage(GameMenu.powerImages[i - 1], i * 14 + 50, 23, 0);
            }
            GameMenu.iconX = TileMap.getCenterX(8, 2);
            GameMenu.iconY = TileMap.getCenterY(8, 2);
            boolean ready = false;
            // pick the ready icon when the current power can be used
            switch (CGame.currentRole.powerLevel)
            {
                // Levels 1 and 6 are always ready, level 4 while the companion's level is below 2,
                // and levels 2, 3 and 5 while attachments 0, 1 and 2 exist and have not reached
                // their end.
                case 1:
                case 6:
                {
                    ready = true;
                    break;
                }
                case 4:
                {
                    ready = (CGame.currentRole.companion.level < 2);
                    break;
                }
                case 2:
                {
                    ready = CGame.currentRole.attachments[0] != null && !CGame.currentRole.attachments[0].atEnd();
                    break;
                }
                case 3:
                {
                    ready = CGame.currentRole.attachments[1] != null && !CGame.currentRole.attachments[1].atEnd();
                    break;
                }
                case 5:
                {
                    ready = CGame.currentRole.attachments[2] != null && !CGame.currentRole.attachments[2].atEnd();
                    break;
                }
            }
            // Ready power levels show animation powerLevel + 4, so 5 to 10, and every other case
            // shows 11. For example, a ready level 3 plays animation 7.
            GameMenu.scratch = (ready ? (CGame.currentRole.powerLevel + 4) : 11);
            GameData.chunks[GameData.globalChunk].drawAnim(graphics, (short)GameMenu.scratch, GameMenu.iconOffset, GameMenu.iconX, GameMenu.iconY, false);
        }
        DrawUtil.drawDigits(graphics, String.valueOf(CGame.currentRole.coins), TileMap.getBounds(8, 5), 3, (byte)0);
        DrawUtil.drawDigits(graphics, String.valueOf(CGame.currentRole.energy[5]), TileMap.getBounds(8, 4), 3, (byte)2);
    }

    /**
     * Sets each screen's starting state and resources when it becomes current; screens without a
     * case get no setup.
     */
    private static final void onScreenEnter(final MenuScreen screen)
    {
        switch (screen.index)
        {
            case 0:
            {
                GameMenu.subMenuOpen = false;
                GameMenu.confirmQuitOpen = false;
                // State 9 is the first of the four entries that handleTouch maps to cells 9 to 12.
                screen.state = 9;
                screen.open();
                return;
            }
            case 1:
            {
                // State 4 selects the first role, which paint turns into startRoleIndex 0.
                screen.state = 4;
                clearIconPos();
                GameData.loadChunk((short)2);
                GameData.loadChunk((short)8);
                GameData.loadChunk((short)7);
                // The camera is pinned to a 240 by 400 rectangle at the origin; paint drops
                // preview entities whose bounds leave it.
                CGame.cameraX = 0;
                CGame.cameraY = 0;
                CGame.cameraBounds[0] = 0;
                CGame.cameraBounds[1] = 0;
                CGame.cameraBounds[2] = 240;
                CGame.cameraBounds[3] = 400;
                // The role is built only when absent, so re-entry keeps the existing one; paint
                // sets its set id and position every frame anyway.
                if (GameMenu.previewRole == null)
                {
                    (GameMenu.previewRole = new Role()).init(new short[] { 0, 0, 0, 0, 0, 0, (short)CGame.specialTypes[CGame.startRoleIndex], 0, 0, 0, 0, 0, 0, 0, 0 });
                    GameMenu.previewRole.setFlag(16);
                    GameMenu.previewRole.setFlag(8);
                    GameMenu.previewRole.companion = new Companion(GameMenu.previewRole);
                }
                CGame.clearEntities();
                // Clearing pendingConfirm makes the opening animation play again on each entry
                // before selection starts.
                GameMenu.pendingConfirm = false;
                // The companion list starts on its first entry, companionType 0.
                GameMenu.screens[2].state = 2;
                return;
            }
            case 2:
            {
                screen.state = 2;
                return;
            }
            case 6:
            {
                screen.state = 5;
                screen.open();
                return;
            }
            case 3:
            {
                // open runs before the state is set. The state then depends on
                // GameConfig.flags[0], the same flag that ends runStateMachine's pass when screen
                // 3 reports action 3.
                screen.open();
                screen.state = 3;
                if (GameConfig.flags[0])
                {
                    screen.state = 4;
                    return;
                }
                screen.state = 3;
                return;
            }
            default:
            {
            }
        }
    }

    /**
     * Only screen 1 owns resources. This requires previewRole to be non-null, so it must follow
     * onScreenEnter for screen 1 exactly once.
     */
    private static final void exitScreen(final MenuScreen screen)
    {
        switch (screen.index)
        {
            case 1:
            {
                CGame.clearEntities();
                GameMenu.previewRole.companion = null;
                GameMenu.previewRole = null;
                break;
            }
        }
    }

    /**
     * Makes one pass over the screen's current action. -1 does nothing; -101 and -104 go on to the
     * screen's key handling; -100, -102 and -103 change screen or game state; any other value
     * becomes the screen's state through setState. Only screen 1 loops again, handing the pass to
     * screen 2.
     */
    private static final void runStateMachine(MenuScreen screen)
    {
        int transition;
        while (true)
        {
            GameMenu.pendingAction = screen.currentAction();
            // With GameConfig.flags[0] set, action 3 on screen 3 is treated like -1 and ends the
            // pass.
            if ((GameConfig.flags[0] && GameMenu.pendingAction == 3 && screen.index == 3) || GameMenu.pendingAction == -1)
            {
                break;
            }
            switch (GameMenu.pendingAction)
            {
                case -104:
                {
                    transition = 0;
                    break;
                }
                case -101:
                {
                    transition = 0;
                    break;
                }
                case -102:
                {
                    // Goes back to the screen recorded in parent by -100. onScreenEnter is not
                    // called, so the earlier screen resumes in the state it had.
                    final byte parent = screen.parent;
                    exitScreen(GameMenu.currentScreen);
                    GameMenu.currentScreen = GameMenu.screens[parent];
                    KeyState.reset();
                    transition = 1;
                    break;
                }
                case -103:
                {
                    CGame.setState(CGame.prevState);
                    transition = 1;
                    break;
                }
                case -100:
                {
                    // Opens a child screen, recording its parent index for -102 and its nesting
                    // depth.
                    final byte child = screen.childScreen((byte)6);
                    GameMenu.screens[child].parent = GameMenu.currentScreen.index;
                    GameMenu.screens[child].depth = (byte)(GameMenu.currentScreen.depth + 1);
                    GameMenu.currentScreen = GameMenu.screens[child];
                    onScreenEnter(GameMenu.currentScreen);
                    KeyState.reset();
                    transition = 1;
                    break;
                }
                case -1:
                {
                    transition = 1;
                    break;
                }
                default:
                {
                    // For example, action 10 on screen 0 sets state 10 and ends the pass without
                    // reading keys.
                    screen.setState(GameMenu.pendingAction);
                    transition = 1;
                    break;
                }
            }
            // only actions without a transition go on to key handling
            if (transition != 0)
            {
                return;
            }
            // Screens other than 0, 1 and 3 read no keys here.
            switch (screen.index)
            {
                default:
                {
                    return;
                }
                case 0:
                {
                    // Screen 0 ignores keys until its layout has finished drawing in.
                    if (!screen.finished)
                    {
                        return;
                    }
                    switch (screen.state)
                    {
                        case 10:
                        {
                            // State 10 toggles the help panel. 20608 opens it after
                            // CGame.initMenuLayout; while it is open, CGame.checkKeys runs and
                            // 8192 closes it.
                            if (GameMenu.menuOpen)
                            {
                                CGame.checkKeys();
                                if (KeyState.isPressed(8192))
                                {
                                    GameMenu.menuOpen = false;
                                    KeyState.reset();
                                    break;
                                }
                                break;
                            }
                            else
                            {
                                if (KeyState.isPressed(20608))
                                {
                                    CGame.initMenuLayout();
                                    GameMenu.menuOpen = true;
                                    break;
                                }
                                break;
                            }
                        }
                        case 12:
                        {
                            // State 12 first opens the confirmation panel with 20608. Inside the
                            // panel, 20608 sets game state 1 and 8192 closes it, and both return
                            // before the shared 8192 check below.
                            if (GameMenu.confirmQuitOpen)
                            {
                                if (KeyState.isPressed(20608))
                                {
                                    CGame.setState((byte)1);
                                    return;
                                }
                                if (KeyState.isPressed(8192))
                                {
                                    GameMenu.confirmQuitOpen = false;
                                    return;
                                }
                                return;
                            }
                            if (KeyState.isPressed(20608))
                            {
                                GameMenu.confirmQuitOpen = true;
                            }
                            break;
                        }
                        case 11:
                        {
                            // exitRequested is set on every pass while state 11 is selected, even
                            // with no key; 20608 also sets menuMode 2 and game state 1.
                            GameMenu.exitRequested = true;
                            if (KeyState.isPressed(20608))
                            {
                                CGame.menuMode = 2;
                                CGame.setState((byte)1);
                            }
                            break;
                        }
                        case 9:
                        {
                            if (KeyState.isPressed(20608))
                            {
                                CGame.setState((byte)3);
                            }
                            break;
                        }
                    }
                    // Reached from every state except an open confirmation panel: 8192 sets game
                    // state 3, the same result as 20608 on state 9.
                    if (KeyState.isPressed(8192))
                    {
                        CGame.setState((byte)3);
                        return;
                    }
                    return;
                }
                case 1:
                {
                    // Both codes are ignored until paint sets pendingConfirm; after that, 8192
                    // returns to CGame.prevState and 20608 sets game state 16.
                    if (KeyState.isPressed(8192))
                    {
                        if (GameMenu.pendingConfirm)
                        {
                            CGame.setState(CGame.prevState);
                            return;
                        }
                        return;
                    }
                    else if (KeyState.isPressed(20608))
                    {
                        if (GameMenu.pendingConfirm)
                        {
                            CGame.setState((byte)16);
                            return;
                        }
                        return;
                    }
                    else
                    {
                        // let the selection list handle the keys
                        screen = GameMenu.screens[2];
                        break;
                    }
                }
                case 3:
                {
                    if (KeyState.isPressed(8192))
                    {
                        KeyState.reset();
                        CGame.setState((byte)1);
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Runs one state machine pass on the current screen, so openScreen must have run.
     */
    public static void update()
    {
        runStateMachine(GameMenu.currentScreen);
    }

    /**
     * Draws the result screen in stages. Screen 9's layout animates in, then the score bar and
     * percentage appear. Once the score target or limit is reached, the bonus bar is added, and
     * once the bonus target is reached, the extra counts and a rating overlay.
     */
    public static void drawResult(final Graphics graphics)
    {
        GameMenu.screens[9].drawUntilDone(graphics);
        if (GameMenu.screens[9].finished)
        {
            GameMenu.layoutRect = TileMap.getBounds(9, 2);
            // The bar keeps a 2 px margin on each side of the cell. With a 104 px cell, scoreBase
            // 30 and scoreTarget 60, the fill is 30 * 100 / 60 = 50 px and the percentage is 50.
            GameMenu.scratch = CGame.scoreBase * (GameMenu.layoutRect[2] - 4) / CGame.scoreTarget;
            graphics.setColor(48127);
            graphics.fillRect(GameMenu.layoutRect[0] + 2, GameMenu.layoutRect[1] + 2, GameMenu.scratch, GameMenu.layoutRect[3]);
            GameMenu.scratch = CGame.scoreBase * 100 / CGame.scoreTarget;
            DrawUtil.drawDigits(graphics, String.valueOf(GameMenu.scratch), TileMap.getBounds(9, 4), 3, (byte)0);
            GameMenu.layoutRect = TileMap.getBounds(9, 4);
            // Anchor 3 is HCENTER | VCENTER in MIDP Graphics, so the left half of fuhao is centred
            // 30 px right of and 5 px below the digits cell's origin.
            graphics.drawRegion(GameMenu.fuhaoImage, 0, 0, GameMenu.fuhaoWidth / 2, GameMenu.fuhaoOffset, 0, GameMenu.layoutRect[0] + 30, GameMenu.layoutRect[1] + 5, 3);
            if (CGame.scoreBase >= CGame.scoreLimit || CGame.scoreBase >= CGame.scoreTarget)
            {
                GameMenu.layoutRect = TileMap.getBounds(9, 3);
                // scoreBonus may exceed energy[1], so the fill is clamped to the inner cell width
                // while the percentage below can pass 100.
                GameMenu.scratch = CGame.scoreBonus * (GameMenu.layoutRect[2] - 4) / CGame.currentRole.energy[1];
                graphics.setColor(48127);
                graphics.fillRect(GameMenu.layoutRect[0] + 2, GameMenu.layoutRect[1] + 2, (GameMenu.scratch < GameMenu.layoutRect[2] - 4) ? GameMenu.scratch : (GameMenu.layoutRect[2] - 4), GameMenu.layoutRect[3]);
                GameMenu.scratch = CGame.scoreBonus * 100 / CGame.currentRole.energy[1];
                DrawUtil.drawDigits(graphics, String.valueOf(GameMenu.scratch), TileMap.getBounds(9, 5), 3, (byte)0);
                GameMenu.layoutRect = TileMap.getBounds(9, 5);
                graphics.drawRegion(GameMenu.fuhaoImage, 0, 0, GameMenu.fuhaoWidth / 2, GameMenu.fuhaoOffset, 0, GameMenu.layoutRect[0] + 30, GameMenu.layoutRect[1] + 5, 3);
                if (CGame.scoreBonus >= CGame.currentRole.energy[1] || CGame.scoreBonus >= CGame.bonusTarget)
                {
                    DrawUtil.drawDigits(graphics, String.valueOf(CGame.extraScore), TileMap.getBounds(9, 6), 3, (byte)0);
                    DrawUtil.drawDigits(graphics, String.valueOf(CGame.extraBonus), TileMap.getBounds(9, 7), 3, (byte)0);
                    // For example, scoreRating 150 falls in the 120..179 band and gives 2, which
                    // draws overlay frame 3. Frames 1..4 are used.
                    GameMenu.scratch = ((CGame.scoreRating < 60) ? 0 : ((CGame.scoreRating < 120) ? 1 : ((CGame.scoreRating < 180) ? 2 : 3)));
                    TileMap.drawOverlay(graphics, 7, GameMenu.scratch + 1, TileMap.getBounds(9, 8));
                }
            }
        }
    }

    /**
     * Draws one frame of the message set by showMessage, typing one more character per frame and
     * then holding the whole text. For a 10-character message, frames 1 to 9 show 1 to 9
     * characters and frame 10 shows all of it. The box keeps drawing until textDelay passes 20, so
     * the last draw is frame 30.
     */
    public static final void drawMessage(final Graphics graphics)
    {
        // Text is drawn only while the step of cell (10, 7) reports true, and that result is also
        // kept in messageVisible.
        if (GameMenu.textIndex > 0 && (GameMenu.messageVisible = TileMap.drawStep(graphics, 10, 7)))
        {
            drawScrollingText(graphics, GameMenu.messages[GameMenu.textIndex].substring(0, GameMenu.textCharCount), 10, 8, 6, 16777215);
            // type the message out, then keep it shown for a while
            if (GameMenu.textDelay > 20)
            {
                GameMenu.textIndex = -1;
            }
            else if (GameMenu.textDelay > 0)
            {
                ++GameMenu.textDelay;
            }
            else if (++GameMenu.textCharCount >= GameMenu.messages[GameMenu.textIndex].length())
            {
                ++GameMenu.textDelay;
            }
        }
    }

    /**
     * Draws text in the given cell of a layout. The cell flags choose horizontal scrolling, vertical
     * scrolling or plain drawing.
     */
    public static final void drawScrollingText(final Graphics graphics, final String text, final int layer, final int cell, final int align, final int color)
    {
        final short[] bounds = TileMap.getBounds(layer, cell);
        switch (TileMap.getFlags(layer, cell))
        {
            case 0:
            {
                final short stringWidth = TextFont.stringWidth(text);
                // text wider than its box scrolls horizontally
                if (bounds[2] < stringWidth)
                {
                    // The text is drawn at the slot offset plus half the box width. The offset
                    // falls one pixel per frame until it reaches minus the text width, then jumps
                    // to the box width: for a 100 px box and 150 px text it runs 0, -1, ..., -150
                    // and then 100.
                    DrawUtil.drawAlignedText(graphics, text, (short)(GameMenu.textOffsets[GameMenu.textSlot] + (bounds[2] >> 1)), bounds, align, color);
                    if (GameMenu.textOffsets[GameMenu.textSlot] > -stringWidth)
                    {
                        --GameMenu.textOffsets[GameMenu.textSlot];
                    }
                    else
                    {
                        GameMenu.textOffsets[GameMenu.textSlot] = bounds[2];
                    }
                    // Only overflowing text moves to the next slot; text that fits zeroes the
                    // current slot and leaves textSlot unchanged, so the next overflowing text
                    // reuses that slot.
                    ++GameMenu.textSlot;
                    break;
                }
                GameMenu.textOffsets[GameMenu.textSlot] = 0;
                DrawUtil.drawAlignedText(graphics, text, GameMenu.textOffsets[GameMenu.textSlot], bounds, align, color);
                break;
            }
            case 1:
            {
                // text taller than its box scrolls vertically
                final int textHeight = DrawUtil.drawRichText(graphics, text, GameMenu.textOffsets[GameMenu.textSlot], bounds, color);
                if (bounds[3] < textHeight)
                {
                    if (GameMenu.textOffsets[GameMenu.textSlot] > -textHeight)
                    {
                        --GameMenu.textOffsets[GameMenu.textSlot];
                    }
                    else
                    {
                        // The wrap works as in the horizontal case, using the box height.
                        GameMenu.textOffsets[GameMenu.textSlot] = bounds[3];
                    }
                    ++GameMenu.textSlot;
                    break;
                }
                GameMenu.textOffsets[GameMenu.textSlot] = 0;
                break;
            }
            default:
            {
                // Any other flag draws the text fitted in its box, with no scrolling and no slot.
                DrawUtil.drawTextInBox(graphics, text, bounds, align, color);
                break;
            }
        }
    }

    /**
     * Stores state - 2 in CGame.companionType, mapping list states 2..7 to 0..5. paint uses it as the
     * companion sprite.
     */
    private static void paintItem(final Graphics graphics, final MenuScreen screen)
    {
        CGame.companionType = (byte)(screen.state - 2);
        screen.draw(graphics);
    }

    /**
     * Steps a dialog box: 0 and 1 also draw a portrait. It returns the text cell's bounds while
     * the step reports true, and null otherwise or for an unknown box, so callers must handle null.
     */
    public static final short[] drawDialog(final Graphics graphics, final short box)
    {
        switch (box)
        {
            case 0:
            {
                GameMenu.iconX = TileMap.getCenterX(10, 5);
                GameMenu.iconY = TileMap.getCenterY(10, 5);
                CGame.dialogTyping = TileMap.drawStep(graphics, 10, 1);
                // Portraits share cursorPos with the screen 1 opening animation, and resetDialog
                // zeroes it.
                GameData.chunks[GameData.residentChunk].drawAnim(graphics, CGame.portraitAnim, GameMenu.cursorPos, GameMenu.iconX, GameMenu.iconY, true);
                if (CGame.dialogTyping)
                {
                    return TileMap.getBounds(10, 3);
                }
                break;
            }
            case 1:
            {
                GameMenu.iconX = TileMap.getCenterX(10, 6);
                GameMenu.iconY = TileMap.getCenterY(10, 6);
                CGame.dialogTyping = TileMap.drawStep(graphics, 10, 2);
                GameData.chunks[GameData.residentChunk].drawAnim(graphics, CGame.portraitAnim, GameMenu.cursorPos, GameMenu.iconX, GameMenu.iconY, false);
                if (CGame.dialogTyping)
                {
                    return TileMap.getBounds(10, 4);
                }
                break;
            }
            case 2:
            {
                // Box 2 uses the same cells (10, 7) and (10, 8) as drawMessage.
                CGame.dialogTyping = TileMap.drawStep(graphics, 10, 7);
                if (CGame.dialogTyping)
                {
                    return TileMap.getBounds(10, 8);
                }
                break;
            }
        }
        return null;
    }

    /**
     * Rewinds a dialog box and both animation cursors. Box 2 is rewound by showMessage instead.
     */
    public static final void resetDialog(final short box)
    {
        clearIconPos();
        switch (box)
        {
            case 0:
            {
                TileMap.resetState(10, 1);
                return;
            }
            case 1:
            {
                TileMap.resetState(10, 2);
                return;
            }
            default:
            {
            }
        }
    }

    public static final void createScreens(final short[][][] layouts)
    {
        // Screen indices equal their positions in layouts; only the array length is read here.
        GameMenu.screens = new MenuScreen[layouts.length];
        for (short index = 0; index < layouts.length; ++index)
        {
            GameMenu.screens[index] = new MenuScreen(index);
        }
    }

    public static final void closeScreen()
    {
        // Leaves currentScreen null, so openScreen must run before update, paint or handleTouch is
        // called again.
        exitScreen(GameMenu.currentScreen);
        GameMenu.currentScreen = null;
    }

    /**
     * Restarts the typing from one character and resets cell (10, 7) so the box draws in again.
     */
    public static final void showMessage(final byte textIndex)
    {
        GameMenu.messageVisible = false;
        GameMenu.textIndex = textIndex;
        GameMenu.textCharCount = 1;
        GameMenu.textDelay = 0;
        TileMap.resetState(10, 7);
    }

    public static final void clearScratch()
    {
        GameMenu.scratch = 0;
    }

    /**
     * Draws the current screen; screens 0 and 6 draw the game world behind their layout.
     */
    public static void paint(final Graphics graphics)
    {
        // Resetting textSlot each frame gives every scrolling text the same offset slot each
        // frame, as long as texts are drawn in the same order.
        GameMenu.textSlot = 0;
        switch (GameMenu.currentScreen.index)
        {
            case 0:
            {
                CGame.stageManager.draw(graphics);
                CGame.drawObjects(graphics);
                CGame.drawEntities(graphics);
                if (GameMenu.menuOpen)
                {
                    CGame.drawHelpPanel(graphics);
                    return;
                }
                GameMenu.currentScreen.drawUntilDone(graphics);
                GameMenu.layoutRect = TileMap.getBounds(0, 13);
                // For example, a track at x 40 with width 160 keeps the knob between 40 and 200,
                // so gameTime 250 draws it at 200.
                final int knobX = GameMenu.layoutRect[0] + GameMenu.gameTime;
                int clampedX;
                // keep the slider knob inside its track
                if (knobX <= GameMenu.layoutRect[0])
                {
                    clampedX = GameMenu.layoutRect[0];
                }
                else if (knobX >= GameMenu.layoutRect[0] + GameMenu.layoutRect[2])
                {
                    clampedX = GameMenu.layoutRect[0] + GameMenu.layoutRect[2];
                }
                else
                {
                    clampedX = knobX;
                }
                graphics.drawImage(GameMenu.moveImage, clampedX, GameMenu.layoutRect[1], 0);
                // The confirmation panel appears only after screen 0's layout has finished drawing
                // in.
                if (GameMenu.currentScreen.finished && GameMenu.confirmQuitOpen)
                {
                    GameMenu.screens[5].drawUntilDone(graphics);
                    drawScrollingText(graphics, "\u30e1\u30a4\u30f3\u30e1\u30cb\u30e5\u30fc\u3078\u623b\u308a\u307e\u3059\u304b\uff1f", 5, 5, 3, 48127);
                    return;
                }
                break;
            }
            case 1:
            {
                final FrameSet set = GameData.chunks[2];
                // Frame 0 of chunk 2 is drawn at 120, 200, the centre of the 240 by 400 camera
                // bounds set on entry.
                set.drawFrame(graphics, 0, GameMenu.cursorPos[0], 120, 200, false);
                if (GameMenu.pendingConfirm)
                {
                    // States 4 to 6 become startRoleIndex 0 to 2.
                    CGame.startRoleIndex = (byte)(GameMenu.currentScreen.state - 4);
                    GameMenu.currentScreen.draw(graphics);
                    GameMenu.iconX = TileMap.getCenterX(1, 3);
                    GameMenu.iconY = TileMap.getCenterY(1, 3);
                    GameData.chunks[GameData.residentChunk].drawAnim(graphics, CGame.startRoleIndex, GameMenu.iconOffset, GameMenu.iconX, GameMenu.iconY, true);
                    // paintItem runs before the preview, so companionType is already taken from
                    // the list when setSprite uses it below.
                    paintItem(graphics, GameMenu.screens[2]);
                    GameMenu.iconX = TileMap.getCenterX(1, 2);
                    GameMenu.iconY = TileMap.getCenterY(1, 2);
                    // preview the selected ship with its companion
                    // The player and its companion are both placed on the preview cell.
                    GameMenu.previewRole.x = GameMenu.iconX;
                    GameMenu.previewRole.companion.x = GameMenu.iconX;
                    GameMenu.previewRole.y = (GameMenu.previewRole.companion.y = GameMenu.iconY);
                    // The set id and param come from the chosen role every frame, followed by
                    // recalcStats, so a new selection changes the preview at once.
                    GameMenu.previewRole.setId = (short)CGame.specialTypes[CGame.startRoleIndex];
                    GameMenu.previewRole.param = CGame.startRoleIndex;
                    GameMenu.previewRole.recalcStats();
                    GameMenu.previewRole.companion.setSprite(CGame.companionType);
                    GameMenu.previewRole.companion.moveTowardTarget();
                    GameMenu.previewRole.updateAttack();
                    GameMenu.previewRole.draw(graphics, GameMenu.iconX, GameMenu.iconY);
                    GameMenu.previewRole.advanceFrame();
                    // Walks all 140 entity slots from the top. Idle entities without flag 16, and
                    // entities whose bounds leave the camera rectangle, are removed and their
                    // slots cleared; the rest update, move, draw and age by one.
                    for (int i = 139; i >= 0; --i)
                    {
                        if (CGame.entityList[i] != null)
                        {
                            if (!CGame.entityList[i].hasFlag(16) && CGame.entityList[i].isIdle())
                            {
                                CGame.entityList[i].remove();
                                CGame.entityList[i] = null;
                            }
                            else if (!DrawUtil.intersects(CGame.entityList[i].bounds, CGame.cameraBounds))
                            {
                                CGame.entityList[i].remove();
                                CGame.entityList[i] = null;
                            }
                            else
                            {
                                CGame.entityList[i].updateFrame();
                                CGame.entityList[i].move();
                                CGame.entityList[i].paint(graphics);
                                CGame.entityList[i].age++;
                            }
                        }
                    }
                    return;
                }
                // play the opening animation before the selection is shown
                if (!set.isLastFrame(0, GameMenu.cursorPos))
                {
                    set.advanceAnim((short)0, GameMenu.cursorPos);
                    return;
                }
                GameMenu.pendingConfirm = true;
                break;
            }
            case 6:
            {
                // Screen 6 draws the world under its layout as screen 0 does, with no slider or
                // panels.
                CGame.stageManager.draw(graphics);
                CGame.drawObjects(graphics);
                CGame.drawEntities(graphics);
                GameMenu.currentScreen.drawUntilDone(graphics);
                break;
            }
            case 2:
            {
                paintItem(graphics, GameMenu.currentScreen);
                break;
            }
            case 3:
            {
                CGame.drawWorld(graphics);
                CGame.fillScreen(graphics, 0);
                graphics.drawImage(CGame.siwanImage, 0, 0, 0);
                break;
            }
        }
    }
}
