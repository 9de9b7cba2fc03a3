package app.sprite;

import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.trashracer.Mid;

/**
 * 视图类
 *
 */
public final class GameCanvas extends Canvas {

    public Image placeholderImage = Image.createImage(16, 16);
    public Screen menu = null;
    public static final String carFiles[] = {"hummer.aej", "sport.aej", "trabant.aej"};
    public static byte gameState = 0;
    public static byte countdown = 0;
    public static boolean active = false;
    public static byte phase = 0;
    public static int accentColor = -16711936;
    public static int frameBuffers[][] = new int[2][];
    public static Image background2;
    public static int startTimer = 0;
    public static int textColor = -6951677;
    public static int height = 65;
    public static int width = 126;
    public static String texts[];
    public static Image coverImage;
    public static MultiTapInput keyMap = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont menuFont;
    public static BitmapFont titleFont;
    public static Image borderImage;
    public static Image backgroundImage = null;
    public static Graphics canvasGraphics = null;
    public int scrollX = 0;
    public int cursor = 0;
    public static boolean gameActive = false;
    public static Image roadImage = null;
    public static Image carImage = null;
    public static Sprite trackSprite = null;
    public static Sprite avatarSprite = null;
    public static Sprite enemySprite = null;
    public static Sprite endSprite = null;
    public static int cameraPos[]; //摄像机位置
    public static int cameraTarget[]; //摄像机目标
    public static int cameraLast[]; //摄像机上次位置
    public static short mapCells[];
    public static short roadLayer[][];
    public static short groundLayerA[][];
    public static byte tileAttrs[];
    public static short bonusTiles[][];
    public static short bonusIndex[][];
    public static short bonusRoad[];
    public static int cursorX;
    public static int cursorY2;
    public short itemTextIds[];
    public int selectedIndex = -1;
    public static final int levelMode[];
    public static int level;
    public int score = -1;
    public int countdown2 = 0;
    public int coins = 0;
    public static int bestLap;
    public static int playerPos[];
    public static int carAngle;
    public static int distance;
    public static final int levelScores[];
    public static int bonusCount;
    public static int bonusLeft;
    public static int bonusMax;
    private int laneIndex2 = -1;
    private int focusIndex2; // 当前选中项在 itemTextIds 中的下标
    public static long now;   // 动画计时
    public int focusIndex = -1;
    public static int frameDebt;
    public static int shiftAmount;
    public static int currentPlace;

    /**
     * 更新摄像机全局的 cameraPos 坐标
     *
     * @param snap false则每次最多移动16像素，true则直接设置坐标
     */
    private static void updateCamera(boolean snap) {
        int i = (Vehicle.getInstance().speed * 100) / 384;
        int dispX =
                (int) (((60 * i) * sine(Vehicle.getInstance().getHeading())) >> shiftAmount);
        dispX = (int) (dispX / 100);
        int dispY =
                (int) (((60 * i) * -cosine(Vehicle.getInstance().getHeading())) >> shiftAmount);
        dispY = (int) (dispY / 100);

        cameraLast[0] = cameraPos[0];
        cameraLast[1] = cameraPos[1];

        /* (int) (120 - dispX) << 16 修正摄像机，确保摄像机和车保持一定距离 */
        cameraTarget[0] = Math.max(0, Vehicle.getInstance().pos[0] - ((120 -
                dispX) << 16));
        cameraTarget[0] =
                Math.min(185597952,
                        cameraTarget[0]); //限定范围

        cameraTarget[1] = Math.max(0, Vehicle.getInstance().pos[1] - ((160 -
                dispY) << 16));
        cameraTarget[1] =
                Math.min(348127232, cameraTarget[1]);

        if (snap) {
            cameraPos[0] = cameraTarget[0];
            cameraPos[1] = cameraTarget[1];
        }else{
            /**
             * 限制摄像机x,y轴每次移动幅度
             * 1048576 / 65536 == 16
             */
            int maxMoveDistance = 65536 << 4;
            int distanceToTarget = 0;
            if (cameraTarget[0] != cameraPos[0]) {
                distanceToTarget = cameraTarget[0] - cameraPos[0];
                /**
                 * middleValue 代表移动距离
                 * middleValue 为负值时表示摄像机需要向x轴负方向移动
                 */ 
                int middleValue = Math.max( -maxMoveDistance, Math.min(maxMoveDistance, distanceToTarget));
                cameraPos[0] = cameraPos[0] + middleValue;
            }

            distanceToTarget = 0;
            if (cameraTarget[1] != cameraPos[1]) {
                distanceToTarget = cameraTarget[1] - cameraPos[1];
                int middleValue = Math.max( -maxMoveDistance, Math.min(maxMoveDistance, distanceToTarget));
                cameraPos[1] = cameraPos[1] + middleValue;
            }
        }

    }

    private static short tileAt(int x, int y, int p) {

        /**
         * 地图分三级索引：512 像素的区块(每行 6 个，共 11 行)、
         * 区块内 64 像素的子块(8 x 8)、子块内 16 像素的 tile(4 x 4)
         */
        int fvi1 = (Math.max(0, x)) / 512 % 6;
        int fvi2 = (Math.max(0, y)) / 512 % 11;
        int i3 = (fvi2 * 6) + fvi1;
        int fh1 =
                (((Math.max(0, x)) % (512) / 64) +
                        (((Math.max(0, y)) % (512) / 64) * 8));
        int fv1 = (((Math.max(0, x)) % (64) / 16) +
                (((Math.max(0, y)) % (64) / 16) * 4));

        // p == 0: 地面层 tile
        if (p == 0) {
            return
                    groundLayerA[roadLayer[mapCells[i3] & 0x1ff][fh1] & 0x1ff][fv1];
        }

        // p == 1: 覆盖层 tile
        if (p == 1) {
            short tileIndex = 0;    //默认空值
            int fv2 = 0;
            if (((bonusRoad[i3] & 0x1ff)) != 0) {
                fv2 = (bonusRoad[i3] & 0x1ff) - 1;
                if ((fv2 >= 0)) {
                    if (((bonusIndex[fv2][fh1] & 0x1ff)) != 0) {
                        int bi = (bonusIndex[fv2][fh1] & 0x1ff) - 1;
                        if ((bi >= 0)) {
                            tileIndex = bonusTiles[bi][fv1];
                        }
                    }
                }
            }
            return tileIndex;
        }

        if (p == 2) {
            // 取当前位置地面 tile 的属性值
            int tileIdx = groundLayerA[roadLayer[mapCells[i3] & 0x1ff][fh1] &   0x1ff][fv1] & 0x1ff;

            return tileAttrs[tileIdx];
        }

        return -1;
    }


    /**
     * 根据摄像机的移动，把新露出的 tile 绘制到 canvasGraphics（环形缓冲）；gameActive 为 true 时整屏重绘
     */
    private void refreshTiles() {
        int cellX = ((cameraPos[0] >> 16));
        int cellY = ((cameraPos[1] >> 16));

        short rx = (short) (((cellX / 16) * 16));
        short ry = (short) (((cellY / 16) * 16));
        if ((gameActive)) {
            cursor = 0;
            scrollX = 0;
            drawTiles(-1, rx, ry, 16, 21);
        } else {
            byte bx = (byte) ((cellX / 16) - ((cameraLast[0] >> 16) / 16));
            byte by = (byte) ((cellY / 16) - ((cameraLast[1] >> 16) / 16));


            if (bx < 0) {
                drawTiles(0, cellX, cellY - (by * 16), -bx, 21);
            } else if (bx > 0) {
                drawTiles(1, cellX + 240, cellY - (by * 16), bx, 21);
            }
            if (by < 0) {
                drawTiles(2, cellX, cellY, 16, -by);
            } else if (by > 0) {
                drawTiles(3, cellX, cellY + 320, 16, by);
            }
        }
        gameActive = false;
    }

    /**
     * 把环形缓冲的地图图像分四块拼到屏幕上
     *
     * @param g
     */
    private void drawMapBuffer(Graphics g) {
        int x = cameraPos[0] >> 16;
        int y = cameraPos[1] >> 16;
        byte offsetX = (byte) (x % 16);
        byte offsetY = (byte) (y % 16);
        g.drawImage(backgroundImage, -(cursor * 16) - offsetX, -(scrollX * 16) - offsetY, 20);
        g.drawImage(backgroundImage, (16 - cursor) * 16 - offsetX, -(scrollX * 16) - offsetY, 20);
        g.drawImage(backgroundImage, -(cursor * 16) - offsetX, (21 - scrollX) * 16 - offsetY, 20);
        g.drawImage(backgroundImage, (16 - cursor) * 16 - offsetX, (21 - scrollX) * 16 - offsetY, 20);
    }

    /**
     * 将地图数据通过 placeholderImage 画到 canvasGraphics 里
     *
     * @param p 绘制方向：-1 整屏，0 左，1 右，2 上，3 下
     * @param rx 绘制的起始坐标x
     * @param ry 绘制的起始坐标y
     * @param count x轴需要绘制的 Tile 个数
     * @param count2 y轴需要绘制的 Tile 个数
     */
    private void drawTiles(int p, int rx, int ry, int count, int count2) {

        if ((gameActive)) {
            canvasGraphics.setColor(-1 & 255 << 24);
            canvasGraphics.fillRect(0, 0, 241, 320 + 1);
        }

        for (int i3 = 0; i3 < count2; i3++) {
            int y;
            int j2;
            if (p == 2) {
                y = Math.max(0, ry - (i3 * 16));
                j2 = scrollX + 20 - i3;
            } else {
                y = ((ry + (i3 * 16)) % (352 * 16));
                j2 = scrollX + i3;
            }

            int tileY = ((j2 % 21));

            for (int i = 0; i < count; i++) {
                int x;
                if (p == 0) {
                    x = Math.max(0, rx - (i * 16));
                    j2 = cursor + 15 - i;
                } else {
                    x = ((rx + (i * 16)) % (192 * 16));
                    j2 = cursor + i;
                }

                int tileX2 = ((j2 % 16));

                short fTile = tileAt(x, y, 0);
                short rTile = tileAt(x, y, 1);

                // 高位是 DirectGraphics 的翻转/旋转方式
                int i5 = 0;
                if ((fTile & 0xfe00) != 0) {
                    int v = (fTile >> 9) & 0x1ff;
                    switch (v) {
                        case 1 : i5 = 8192; break;
                        case 2 : i5 = 16384; break;
                        case 3 : i5 = 180; break;
                        case 4 : i5 = 270; break;
                        case 5 : i5 = 8282; break;
                        case 6 : i5 = 8462; break;
                        case 7 : i5 = 90; break;
                    }
                }

                // 取出 fTile 在图块图中的行列
                int ftx = (fTile & 0x1ff) / 16;
                int fty = (fTile & 0x1ff) % 16;

                // 将坐标点 fx fy 的大图画到 placeholderImage 里
                placeholderImage.getGraphics().drawImage(roadImage, -fty * 16, -ftx * 16, 16 + 4);
                // 将 placeholderImage 中的地图数据 写入 canvasGraphics
                DirectUtils.getDirectGraphics(canvasGraphics).drawImage(placeholderImage, tileX2 * 16, tileY * 16, 16 + 4, i5);

                int rftx = (rTile & 0x1ff);
                if ((rftx > 0)) {

                    int i4 = 0;
                    if ((rTile & 0xfe00) != 0) {
                        int rv = (rTile >> 9) & 0x1ff;
                        switch (rv) {
                            case 1 : i4 = 8192; break;
                            case 2 : i4 = 16384; break;
                            case 3 : i4 = 180; break;
                            case 4 : i4 = 270; break;
                            case 5 : i4 = 8282; break;
                            case 6 : i4 = 8462; break;
                            case 7 : i4 = 90; break;
                        }
                    }

                    int rtx = (rftx - 1) / 20;
                    int rty = (rftx - 1) % 20;

                    placeholderImage.getGraphics().drawImage(carImage, -rty * 16, -rtx * 16, 16 + 4);
                    DirectUtils.getDirectGraphics(canvasGraphics).drawImage(placeholderImage, tileX2 * 16, tileY * 16, 16 + 4, i4);
                }
            }
        }

        cursor = ((p == 0) ? ((cursor + 16) - count) : (cursor + count)) % 16;
        scrollX = ((p == 2) ? ((scrollX + 21) - count2) : (scrollX + count2)) % 21;
    }

    /**
     * 绘制对手、玩家车辆和进度条
     *
     * @param g
     */
    private static void drawCars(Graphics g) {
        int i = 0;
        int j = 0;

        if ((((levelMode[level]) == (2))) && playerPos[1] < Vehicle.getInstance().pos[1]) {
            i = (playerPos[0] - cameraPos[0]) >> 16;
            j = (playerPos[1] - cameraPos[1]) >> 16;
            int k = carAngle / Vehicle.snapRange >> 1;
            int j2 = 0;
            if ((carAngle > 180)) {
                k = 12 - (carAngle / Vehicle.snapRange >> 1);
                j2 = 8192;
            }


            if (!((i < -(16 + 16)) || (i > 240 + (16 + 16)) || (j < -(16 + 16)) || (j > (320 + 16) + 16))) {
                trackSprite.setFrame(distance + 1);
                trackSprite.playSequenceAt(g, k, now, i + 0, j + 0, j2, true);
            }
        }

        if (((phase) == (2)) && (phase != 2 || active)) {
            Vehicle.getInstance().drawShadow(g);
        } else {
            trackSprite.setFrame(0);
            Vehicle.getInstance().drawCar(g);
        }
        
        if (((bonusCount) == (1)) || (bonusCount == 2) && (Vehicle.getInstance().speed == 0)) {
            i = (((Vehicle.getInstance().pos[0] - cameraPos[0]) >> 16) - 20) + 0;
            j = (((Vehicle.getInstance().pos[1] - cameraPos[1]) >> 16) - 20) + 0;
            g.setColor(-1 & 255 << 24);
            g.fillRect(i, j, 20 << 1, 6);
            g.setColor(-16711936);
            g.fillRect(i + 1, j + 1, ((bonusLeft) * 38) / bonusMax, 4);
        }

        if ((((levelMode[level]) == (2))) && ((playerPos[1]) >= (Vehicle.getInstance().pos[1]))) {
            i = (playerPos[0] - cameraPos[0]) >> 16;
            j = (playerPos[1] - cameraPos[1]) >> 16;
            int k = carAngle / Vehicle.snapRange >> 1;
            int j2 = 0;
            if ((carAngle > 180)) {
                k = 12 - (carAngle / Vehicle.snapRange >> 1);
                j2 = 8192;
            }

            if (!((i < -(16 + 16)) || (i > 240 + (16 + 16)) || (j < -(16 + 16)) || (j > (320 + 16) + 16))) {
                trackSprite.setFrame(distance + 1);
                trackSprite.playSequenceAt(g, k, now, i + 0, j + 0, j2, true);
            }
        }
    }

    /**
     * 竖条式的黑色转场效果，flag 决定条纹变化的方向
     * @param g
     * @param flag
     * @param pos
     * @param step
     */
    private void drawFade(Graphics g, boolean flag, int pos, int step) {
        int i = 0;
        g.setColor(-1 & 255 << 24);
        for (int j = 0; j < 13; j++) {
            i = flag ? Math.max(0, Math.min(10, 10 * step * Math.max(0, 24 - j - countdown2 + pos) / 12))
                    : 10 - Math.max(0, Math.min(10, 10 * step * Math.max(0, 24 - j - countdown2 + pos) / 12));
            g.fillRect((j * 20) + i, 0, (10 - i) << 1, 320);
        }
    }

    /**
     * 打印结束时内容
     * @param g
     */
    private void drawResults(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        menuFont.setStyle(1);
        menuFont.drawString(g, texts[81], 120, 240 / 5, 17);

        avatarSprite.playSequenceAt(g, 11, now, 0, 320 - 32, 0, true);
        if ((levelMode[level]) == 0) {
            titleFont.setStyle(3);
            titleFont.drawString(g, texts[82], 120, 96, 17);
            titleFont.setStyle(2);
            enemySprite.paint(g, 6, Mid.bounds[0], Mid.bounds[1], 0);
            titleFont.drawString(g, (" X ").concat(String.valueOf(coins)).concat(" = ").concat(String.valueOf(coins * 600)), 120, 128, 17);
        } else if ((levelMode[level]) == 1) {
            titleFont.setStyle(3);
            titleFont.drawString(g, texts[82], 120, 96, 17);
            titleFont.setStyle(2);
            enemySprite.paint(g, 6, Mid.bounds[0], Mid.bounds[1], 0);
            titleFont.drawString(g, (" X ").concat(String.valueOf(Vehicle.getInstance().getCoins())).concat(" = ").concat(String.valueOf(Vehicle.getInstance().getCoins() * 100)), 120, 128, 17);
        } else {
            titleFont.setStyle(3);
            titleFont.drawString(g, texts[83], 120, 96, 17);
            titleFont.setStyle(2);
            titleFont.drawString(g, String.valueOf(levelScores[0 + distance]), 120, 128, 17);

        }

        titleFont.setStyle(3);
        titleFont.drawString(g, texts[84], 120, 160, 17);
        titleFont.setStyle(2);
        titleFont.drawString(g, String.valueOf(score), 120, 192, 17);
        menuFont.drawString(g, texts[19], 2, 240 + 60, 6);
        if ((level) < 14) {
            menuFont.drawString(g, texts[54], 238, 240 + 60, 10);
        }
    }

    /**
     * 通关动画
     *
     * @param g
     */
    private static void drawEnding(Graphics g) {
        g.setColor(-1 & 255 << 24);
        g.fillRect(0, 0, 240, 320);
        if ((now) < (3 * 200)) {
            endSprite.playSequence(g, 0, now, 240 / 2, 320 / 2, false);
        } else {
            endSprite.playSequence(g, 1, now, 240 / 2, 320 / 2, true);
        }
        menuFont.drawString(g, texts[19], 2, 240 + 60, 6);
        menuFont.drawString(g, texts[54], 238, 240 + 60, 10);
    }

    /**
     * Intro界面处理
     *
     * @param g
     */
    private static void drawIntro(Graphics g) {
        g.drawImage(coverImage, 240 / 2, 320 / 2, 1 << 1 | 1);
        g.drawImage(borderImage, 0, 244, 6);
        if (((((now) / 320) % 2)) == 0) {
            menuFont.setStyle(0);
            menuFont.drawString(g, texts[61], 240 / 2, 240, 1 << 1 | 1);
        }
    }

    // 当按下 键盘 或 手机物理按键 会触发这个函数
    public final void keyPressed(int keyCode) {
        keyMap.onKeyPress(keyCode);
    }

    // 当抬起 键盘 或 手机物理按键 会触发这个函数
    public final void keyReleased(int keyCode) {
        keyMap.onKeyRelease(keyCode);
    }

    public final void pointerPressed(int x, int y) {
    }

    // 触屏响应
    public final void pointerReleased(int x, int y) {
        if (x <= (240 / 2) && y >= 280) {    //按下的位置是左下角
            keyMap.enqueue((byte) 0, (char) 0);
            keyMap.enqueue((byte) 1, (char) 0);
        } else if (x >= 240 / 2 && y >= 280) {  //按下的位置是右下角
            keyMap.enqueue((byte) 0, (char) 1);
            keyMap.enqueue((byte) 1, (char) 1);
        }
    }

    private void processInput() {
        char ch2;
        if (keyMap == null) {
            return;
        }

        while (keyMap.hasChars) {
            ch2 = keyMap.readChar();
            switch (keyMap.kind) {
                case 0 :
                    matchCheatCode(ch2);
                    dispatchKey(ch2);
                    break;
                case 1 :
                    handleKeyState((char) ch2);
                    break;
                default:
                    continue;
            }

            keyMap.kind = -100;
        }
    }

    private void handleKeyState(char keyChar) {
        switch ((byte) gameState) {
            case 1 :
                clearLane();
                break;
            case 2 :
                handleMenuKey(keyChar);
                break;
        }
    }

    private void clearLane() {
        laneIndex2 = -1;
    }

    private static void handleMenuKey(char keyChar) {
        if ((((phase) == (1))) && (bonusCount == 0)) {
            switch (keyChar) {
                case '0' :
                    Vehicle.getInstance().setSteer(0, 0);
                case '\0' :
                case '\u0002' :
                case '5' :
                    Vehicle.getInstance().setState(1);
                    break;
                case '\u0003' :
                case '\u0004' :
                case '4' :
                case '6' :
                    Vehicle.getInstance().setSteer(0, 0);
                    return;
            }
        }
    }

    private void dispatchKey(char keyChar) {
        switch ((byte) gameState) {
            case 0 :
                setStartDelay();
                break;
            case 1 :
                laneIndex2 = -1;
                handleRaceKey(keyChar);
                break;
            case 2 :
                handleMainKey(keyChar);
                break;
            case 3 :
                handleStartKey(keyChar);
                break;
            case 4 :
                handleNextKey(keyChar);
                break;
            case 5 :
                handleBackKey(keyChar);
            case 6 :
                handleMarkKey(keyChar);
        }
    }

    private static void setStartDelay() {
        startTimer = 7;
    }

    private void handleRaceKey(char keyChar) {
        switch (keyChar) {
            case '\0' :
            case '\u0002' :
            case '5' :
                handleCommand(itemTextIds[focusIndex2]);
                break;
            case '\u0001' :
                switch ((byte) gameState) {
                    case 1 :
                        if (((selectedIndex) >= (0))) {
                            popState();
                            return;
                        }
                        handleCommand(17);
                        break;
                    default:
                        break;
                }
                return;
            case '\u0003' :
            case '4' :
                return;
            case '\u0004' :
            case '6' :
                return;
            case '\u0005' :
            case '2' :
                applyScroll(1);
                return;
            case '\u0006' :
            case '8' :
                applyScroll(0);
                return;
            default:
                break;
        }

    }

    private static void clearSoundBuffer(byte value) {
        // 只写入偶数下标
        for (int i = 0; i < Mid.codes.length / 2; i++) {
            Mid.codes[i * 2] = value;
        }
    }
}
