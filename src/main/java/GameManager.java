/*
 * Holds the game's shared session state and runs the screens around play: state switches with
 * per-state option counts, paged text screens read from bundled text files, music and effect
 * players, saved progress, pay and score records, and the frame-by-frame sequences for level
 * intros, wins, game over, losing a life and boss exits. Those sequences are called once per frame
 * and share two counters: attempts is the phase number and frameCounter counts frames inside the
 * phase. Each sequence draws through the owning GameScreen's graphics and sets both counters back
 * to zero when it hands control back. initialize must run first because it stores the GameScreen
 * that the drawing, state and unlock code dereference.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameManager {
    /**
     * Starts at -1, so the first changeState records -1 in lastState before any real state has
     * been entered.
     */
    public static byte currentState = -1;
    public static byte lastState;
    /**
     * changeState resets this to -1; the end-of-sequence code writes the state it is about to
     * enter (5, 11 or 49) here just before calling the screen's changeState.
     */
    public static byte nextAction;

    /**
     * Cleared by changeState; nothing in this class sets it back to true.
     */
    public static boolean stateChanged;
    /**
     * Holds the last id passed to setScreen, including ids that match no layout case.
     */
    public static int screenId;

    /**
     * One array of wrapped lines per page, built by setScreen or loadLevelPages and released by
     * clearScreen.
     */
    public String[][] pageLines;
    public int pageCount;
    public int textX;
    public int boxTop;
    public int textTop;
    private int textWidth;
    public int boxHeight;
    public int pageIndex;
    public int stepIndex;
    /**
     * Zeroed by changeState so each new state counts its ticks from zero.
     */
    public int stateTicks;
    public int dialogPosition = 1;
    public Random random = new Random();

    public int optionCount;
    public int selection;
    /**
     * Keeps the selection from before the latest state switch so a later switch with
     * restoreSelection set can put it back.
     */
    private int savedSelection;
    public int mapIndex;
    public int levelIndex;
    public int levelNumber;
    public int chapterNumber;

    /**
     * Set to 3 by resetProgress, stored in the progress record and drawn on the life-lost card.
     */
    public int lives;
    public int hearts;
    /**
     * Only index 0 starts unlocked; showUnlockBanner opens the next chapter when the last level of
     * a chapter is cleared.
     */
    public boolean[] chapterLocked = new boolean[4];
    /**
     * Indexed [chapter][level] with four levels per chapter; the unlock code tests [chapter][level
     * + 1] or, after level 3, [chapter + 1][0].
     */
    public boolean[][] levelLocked = new boolean[4][4];
    /**
     * 4 x 4 x 10 flags saved and loaded in full; the save and load loops take their sizes from the
     * first row, so every row must keep the same length.
     */
    public boolean[][][] tutorialSeen = new boolean[4][4][10];

    /**
     * Five-entry high-score table used when fullVersion is nonzero; recordScore folds new scores
     * in and saveData(11) stores it.
     */
    public int[] scores = new int[5];
    /**
     * Best score for each [chapter][level], used when fullVersion is 0 and shown on the win
     * screen.
     */
    private int[][] bestScores = new int[4][4];
    /**
     * Mode switch read across the class: 0 selects per-level best scores, the level-number banner
     * and the unlock chain on the win screen, 1 selects the five-entry score table and saving it
     * when a run or level ends.
     */
    public static int fullVersion = 0;
    public byte musicId;
    public boolean musicOn;
    public boolean effectsOn;
    public Player musicPlayer;
    public Player sfxPlayer;

    /**
     * sendSms sets it to 2 when it launches a send; finishSms and cancelSms set it back to 1.
     */
    public int payState = 1;// 当前支付状态值为1
    public byte pendingRequest;
    /**
     * Frames spent in the current phase of a sequence; each phase resets it when it advances.
     */
    public int frameCounter;
    /**
     * Phase number shared by the intro, win, game-over, life-lost and boss-exit sequences;
     * finishSms also increments it.
     */
    public int attempts;
    /**
     * Set once pay progress reaches its limit and kept in the pay record; the win screen checks it
     * before sending the very first level to state 49.
     */
    public boolean unlockedAll;
    private byte costDivisor;
    private byte arraySize;
    private byte[] priceBase;
    /**
     * Number of sends required per entry, computed in initialize as priceBase / costDivisor.
     */
    public byte[] limits;
    /**
     * Sends made so far per entry; sendSms counts them and the pay record stores one byte per
     * element.
     */
    public byte[] progress;
    /**
     * Runnable handed to a new Thread on each sendSms call, so the send runs outside the calling
     * thread.
     */
    public LoadTask smsSender;
    /**
     * One-shot flag read and cleared by the next changeState.
     */
    public boolean restoreSelection;
    private String pageText;

    private GameScreen game;
    private RecordStore store;
    CgScreen cgScreen = null;

    public boolean shaking;
    /**
     * Counts shakeScreen calls; even values move the view up, odd values move it down.
     */
    private int shakeTick = 0;

    /**
     * Stores the GameScreen, sizes the three pay arrays to arraySize (1) and resets progress. With
     * priceBase[0] = 4 and costDivisor = 1, limits[0] becomes 4 / 1 = 4 required sends.
     */
    public final void initialize(GameScreen game) {
        this.game = game;
        arraySize = 1;
        pendingRequest = 0;
        priceBase = new byte[arraySize];
        progress = new byte[arraySize];
        limits = new byte[arraySize];
        unlockedAll = false;
        costDivisor = 1;
        priceBase[0] = 4;
        limits[0] = (byte) (priceBase[0] / costDivisor);
        for (int i = 0; i < progress.length; i++) {
            progress[i] = 0;
        }
        smsSender = new LoadTask();
        // resetProgress dereferences game, so it has to follow the assignment of this.game above.
        resetProgress();
    }

    /**
     * Returns to a fresh run: three lives, first map and level, and a lock table where only
     * chapter 0 and its level 0 are open. Tutorial flags, scores and pay state are left as they
     * are.
     */
    public final void resetProgress() {
        lives = 3;
        mapIndex = 0;
        levelIndex = 0;
        levelNumber = 0;
        chapterNumber = 0;
        game.waitingChoice = false;
        // For i = 0 chapter 0 and level [0][0] stay open; the other three chapters and all 15
        // other levels are locked.
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                chapterLocked[i] = false;
            } else {
                chapterLocked[i] = true;
            }
            for (int j = 0; j < 4; j++) {
                if (i == 0 && j == 0) {
                    levelLocked[i][j] = false;
                } else {
                    levelLocked[i][j] = true;
                }

            }
        }
    }

    /**
     * Switches to newState, recording the old one in lastState and zeroing the per-state counters.
     * optionCount starts at 0 and is set only for menu states; for example state 43 gets 5 options
     * when fullVersion is 0 and 4 otherwise.
     */
    public final void changeState(byte newState) {
        lastState = currentState;
        nextAction = -1;
        // Example: with selection 2, a switch without the flag saves 2 and shows 0; the next
        // switch with the flag set restores 2.
        if (restoreSelection) {
            restoreSelection = false;
            selection = savedSelection;
        } else {
            savedSelection = selection;
            selection = 0;
        }
        optionCount = 0;
        stepIndex = 0;
        stateTicks = 0;
        // States without a case keep optionCount at 0.
        switch (newState) {
        case 5:
            optionCount = 6;
            break;
        case 9:
            optionCount = 4;
            break;
        case 23:
        case 27:
        case 37:
        case 39:
            optionCount = 2;
            break;
        case 41:
            optionCount = 3;
            break;
        case 43:
            if (fullVersion == 0) {
                optionCount = 5;
            } else {
                optionCount = 4;
            }break;
        }
        // Written only after lastState took the old value, so the pair always describes the latest
        // switch made here.
        currentState = newState;
        stateChanged = false;
    }

    /**
     * Sets layout and wrapped page text for a screen id. Most cases load a bundled text file, cut
     * sections between a start tag and the !! marker with GameUtil.extractBetween, and wrap them
     * to textWidth with the canvas font. Cases 11 and 20 set only width and height, so textX,
     * boxTop and textTop keep the values left from before; case 15 fills arrays on the GameScreen
     * instead of pageLines.
     */
    public final void setScreen(int screen) {
        switch (screen) {
        case 1:
            textX = 10;
            boxTop = 60;
            textTop = 60;
            textWidth = GameCanvas.screenWidth - 20;
            boxHeight = GameCanvas.screenHeight - 100;
            pageCount = 1;
            pageLines = new String[pageCount][];
            pageLines[0] = GameUtil.wrapText(GameUtil.extractBetween(GameUtil.loadText("info/help.bmt"), "[Control]", "!!", 0), GameCanvas.font, textWidth);
            break;
        case 2:
            textX = 20;
            boxTop = 50;
            textTop = 50;
            textWidth = 200;
            boxHeight = 220;
            pageCount = 1;
            pageLines = new String[pageCount][];
            pageLines[0] = GameUtil.wrapText(GameUtil.extractBetween(GameUtil.loadText("info/about.bmt"), "[About]", "!!", 0), GameCanvas.font, textWidth);
            break;
        case 3:
            textX = 20;
            // Fixed 240 x 320 layout: with textX 20 and boxTop 20, textWidth is 240 - 40 = 200 and
            // boxHeight is 320 - 40 - 10 = 270.
            textTop = boxTop = 20;
            textWidth = 240 - (textX << 1);
            boxHeight = (320 - (boxTop << 1)) - 10;
            pageCount = 1;
            // Reloads the pay record so the counts below come from the stored progress when one
            // has been saved.
            loadRecord((byte) 3);
            // number of messages still to be sent
            int res = limits[0] - progress[0];
            // The text embeds progress[0] and then res; with limits[0] = 4 and progress[0] = 1 the
            // two numbers are 1 and 3.
            pageText="这才是刚刚开始~精彩的CG，爽快的BOSS战，超强的武器，更多刺激的冒险等待着你！继续游戏需消费4元验证正版：永久开启所有关卡，并开启自由模式。信息费1元/条，共4条，合计4元，不含通信费，点击“点播”开始享受服务，返回则不扣费，客服电话：0000-00000000。您将选择本公司提供的手机游戏产品，信息费1元/条，继续点播开始享受服务，返回则不扣费。您已经发送了"+progress[0]+"条短信，还需发送"+res+"条短信。";
            pageLines = new String[pageCount][];
            pageLines[0] = GameUtil.wrapText(pageText, GameCanvas.font, textWidth);
            break;
        case 11:
            textWidth = 160;
            boxHeight = 80;
            pageCount = 5;
            pageText = GameUtil.loadText("info/cg.bmt");
            pageLines = new String[pageCount][];
            // Five pages, page i taken from the section that starts with [cg][i].
            for (int i = 0; i < pageCount; i++) {
                pageLines[i] = GameUtil.wrapText(GameUtil.extractBetween(pageText, "[cg][" + i + "]", "!!", 0), GameCanvas.font, textWidth);
            }
            break;
        case 12:
            textX = GameCanvas.lineHeight;
            textTop = boxTop = 226;
            textWidth = 160;
            boxHeight = 80;
            pageCount = 10;
            pageText = GameUtil.loadText("info/teach.bmt");
            pageLines = new String[pageCount][];
            // Ten pages, tagged [teach_0][0] through [teach_0][9].
            for (int i = 0; i < pageCount; i++) {
                pageLines[i] = GameUtil.wrapText(GameUtil.extractBetween(pageText, "[teach_0][" + i + "]", "!!", 0), GameCanvas.font, textWidth);
            }
            break;
        case 15:
            pageText = GameUtil.loadText("info/big_map.bmt");
            // One description per entry of game.descriptions plus four detail texts each, tagged
            // [bigMap][i] and [smallMap][i][j]; every detailTexts row needs at least four slots.
            for (int i = 0; i < game.descriptions.length; i++) {
                game.descriptions[i] = GameUtil.extractBetween(pageText, "[bigMap][" + i + "]", "!!", 0);
                for (int j = 0; j < 4; j++) {
                    game.detailTexts[i][j] = GameUtil.extractBetween(pageText, "[smallMap][" + i + "][" + j + "]", "!!", 0);
                }
            }
            break;
        case 20:
            textWidth = 160;
            boxHeight = 78;
            // Loads only the raw dialog text; loadLevelPages later cuts pages out of it by
            // chapter, level and dialog.
            pageText = GameUtil.loadText("info/dialog_game.bmt");
            break;
        case 21:
            textX = 30;
            textTop = boxTop = 240;
            // textWidth is screenWidth - 60, a 30-pixel margin on each side; the box runs from y
            // 240 to the bottom of the screen.
            textWidth = GameCanvas.screenWidth - (textX << 1);
            boxHeight = GameCanvas.screenHeight - textTop;
            pageCount = 4;
            pageText = GameUtil.loadText("info/game_end.bmt");
            pageLines = new String[pageCount][];
            for (int i = 0; i < pageCount; i++) {
                pageLines[i] = GameUtil.wrapText(GameUtil.extractBetween(pageText, "[end][" + i + "]", "!!", 0), GameCanvas.font, textWidth);
            }
            break;
        }
        // Stored even when screen matched no case, in which case nothing else changes.
        screenId = screen;
    }

    /**
     * Resets the layout and drops every page, clearing each line slot before the array reference
     * is released. textTop and screenId keep their values.
     */
    public final void clearScreen() {
        textX = 0;
        boxTop = 0;
        textWidth = 0;
        boxHeight = 0;
        pageCount = 0;
        pageIndex = 0;
        pageText = null;
        if (pageLines != null) {
            for (int i = 0; i < pageLines.length; i++) {
                if (pageLines[i] != null) {
                    for (int j = 0; j < pageLines[i].length; j++) {
                        pageLines[i][j] = null;
                    }
                }
            }
            pageLines = null;
        }
    }

    /**
     * Builds the pages of one in-level dialog from the text loaded by setScreen(20), which must
     * have run first so pageText and textWidth are set. Each page ends at its own closing tag
     * instead of the !! marker.
     */
    public final void loadLevelPages(int dialog, int pages) {
        pageIndex = 0;
        pageCount = pages;
        pageLines = new String[pageCount][];
        for (int i = 0; i < pageCount; i++) {
            // Example: chapter 1, level 2, dialog 0, page 3 is read between [1][2][0][3] and
            // [/1][2][0][3].
            String startTag = "[" + chapterNumber + "][" + levelNumber + "][" + dialog + "][" + i + "]";
            String endTag = "[/" + chapterNumber + "][" + levelNumber + "][" + dialog + "][" + i + "]";
            pageLines[i] = GameUtil.wrapText(GameUtil.extractBetween(pageText, startTag, endTag, 0), GameCanvas.font, textWidth);
        }
    }

    /**
     * Prepares but does not start a player: kind 1 is background music, kind 2 a one-shot effect.
     * When a player of that kind already exists the call loads nothing, so changing tracks needs
     * closePlayer first; startPlayer begins playback.
     */
    public final void playSound(byte kind, byte soundId) {
        Player player;
        switch (kind) {
        case 1:
            // musicId is recorded even when the early exit below keeps the current player.
            musicId = soundId;
            try {
                if (musicPlayer != null) {
                    break;
                }

                String fileName = null;
                switch (soundId) {
                case 1:
                    fileName = "/music/music_cg.mid";
                    break;
                case 2:
                    fileName = "/music/music_cover.mid";
                    break;
                case 3:
                    fileName = "/music/music_spring.mid";
                    break;
                case 4:
                    fileName = "/music/music_battle.mid";
                    break;
                case 11:
                    fileName = "/music/music_logo.mid";
                    break;
                }
                // Each track is read from the application's resources as MIDI; prefetch acquires
                // the player's resources now so the later start has less to do.
                player = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
                musicPlayer = player;
                musicPlayer.prefetch();
                // Track 11 plays once; every other track loops until stopped, because a loop count
                // of -1 repeats indefinitely.
                if (soundId == 11) {
                    musicPlayer.setLoopCount(1);
                } else {
                    musicPlayer.setLoopCount(-1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case 2:

            try {
                // Same reuse rule as music: an existing effect player is kept whatever effect it
                // holds.
                if (sfxPlayer != null) {
                    break;
                }
                String fileName = null;
                switch (soundId) {
                case 2:
                    fileName = "/music/music_success.mid";
                    break;
                case 3:
                    fileName = "/music/music_fail.mid";
                    break;
                }

                player = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
                sfxPlayer = player;
                sfxPlayer.prefetch();
                sfxPlayer.setLoopCount(1);

            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
    }

    /**
     * Starts playback only when the matching option (musicOn or effectsOn) is on and playSound has
     * prepared a player; otherwise nothing happens. A MediaException is printed and not rethrown.
     */
    public final void startPlayer(byte channel) {
        try {
            switch (channel) {
            case 1:
                if (!musicOn) {
                    break;
                }
                if (musicPlayer == null) {
                    break;
                }
                musicPlayer.start();
                break;

            case 2:
                if (!effectsOn) {
                    break;
                }
                if (sfxPlayer == null) {
                    break;
                }
                sfxPlayer.start();

                break;
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops without closing, so startPlayer can start the same player again; like startPlayer it
     * acts only when the matching option is on.
     */
    private void stopPlayer(byte soundType) {
        try {
            switch (soundType) {
            case 1:
                if (musicOn && musicPlayer != null) {
                    musicPlayer.stop();
                }
                break;

            case 2:
                if (effectsOn && sfxPlayer != null) {
                    sfxPlayer.stop();
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the player and clears the field so the next playSound of that kind loads a new file.
     * For music, musicId is reset to 0 even when no player existed.
     */
    public final void closePlayer(byte soundType) {
        switch (soundType) {
        case 1:
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
            musicId = 0;
            break;
        case 2:
            if (sfxPlayer == null) {
                break;
            }
            sfxPlayer.close();
            sfxPlayer = null;
            break;
        }
    }

    // Opens (or creates) a record store; a new store gets one record marked as empty (-1)
    private static RecordStore openRecordStore(String storeName) {
        RecordStore rs = null;
        // Record store names are limited to 32 characters, so longer names are refused before
        // opening.
        if (storeName.length() > 32)
         {
            return null;
        }
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // Record id 1 is the only record used: saveData overwrites it and loadRecord checks
            // its first byte.
            if (rs.getNumRecords() == 0) {
                byte[] recordData = new byte[] { (byte) 0xFF };
                rs.addRecord(recordData, 0, recordData.length);
            }
        } catch (Exception e) {
            // Any failure yields null, and each caller skips its save or load in that case.
            return null;
        }
        return rs;
    }

    /**
     * Writes one record into record 1 of its own store: type 1 is progress, 3 is pay state, 11 is
     * the score table. The field order must match loadRecord exactly. Exceptions are swallowed, so
     * if one occurs before setRecord the previous record stays.
     */
    public final void saveData(byte saveType) {
        switch (saveType) {
        case 1:
            store = openRecordStore("baseDataAlways");
            if (store != null){
            int i, j, k;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                // The progress record is 256 bytes: lives (4), chapter flags (4), level flags
                // (16), tutorial flags (4 * 4 * 10 = 160), best scores (16 ints = 64), then
                // mapIndex and levelIndex (8).
                dos.writeInt(lives);
                for (i = 0; i < 4; i++) {
                    dos.writeBoolean(chapterLocked[i]);
                }
                for (i = 0; i < 4; i++) {
                    for (j = 0; j < 4; j++) {
                        dos.writeBoolean(levelLocked[i][j]);
                    }
                }
                for (i = 0; i < tutorialSeen.length; i++) {
                    for (j = 0; j < tutorialSeen[0].length; j++) {
                        for (k = 0; k < tutorialSeen[0][0].length; k++) {
                            dos.writeBoolean(tutorialSeen[i][j][k]);
                        }
                    }
                }
                for (i = 0; i < bestScores.length; i++) {
                    for (j = 0; j < bestScores[0].length; j++) {
                        dos.writeInt(bestScores[i][j]);
                    }
                }
                dos.writeInt(mapIndex);
                dos.writeInt(levelIndex);
                dos.close();
                byte[] data = baos.toByteArray();
                // Record 1 exists because openRecordStore seeds a new store with it.
                store.setRecord(1, data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
            }
            }

            break;
        case 3:

            store = openRecordStore("baseDataPay");
            if (store != null){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
            try {

                // Two bytes in total: the unlockedAll flag and one byte per progress entry.
                dos.writeBoolean(unlockedAll);
                for (int i = 0; i < progress.length; i++) {
                    // write keeps the low eight bits of each value, which loadRecord reads back
                    // with readByte.
                    dos.write(progress[i]);
                }
                dos.close();
                byte[] data = baos.toByteArray();
                store.setRecord(1, data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
            }
            }

            break;
        case 11:
            // Folds the current game.score into the table before it is written.
            recordScore();
            store = openRecordStore("baseDataScore");
            if (store != null){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    // Five ints, 20 bytes.
                    for (int i = 0; i < scores.length; i++) {
                        dos.writeInt(scores[i]);
                    }
                    dos.close();
                    byte[] data = baos.toByteArray();
                    store.setRecord(1, data, 0, data.length);
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
            break;
        }
    }

    /**
     * Reads the record saveData wrote for the same type, in the same field order. A first byte of
     * -1 means the store still holds only its seed record, and the fields keep their current
     * values. Errors are swallowed, so fields read before an error keep their new values.
     */
    public final void loadRecord(byte loadType) {
        byte[] data;
        ByteArrayInputStream bais;
        DataInputStream dis;
        int i, j, k;
        switch (loadType) {
        case 1:
            store = openRecordStore("baseDataAlways");
            if (store != null)
                try {
                    data = store.getRecord(1);
                    // A real save starts with the high byte of lives, which is 0 for any lives
                    // from 0 to 16777215, so it is not taken for the seed.
                    if (data[0] != -1) {
                        bais = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bais);
                        lives = dis.readInt();
                        for (i = 0; i < 4; i++) {
                            chapterLocked[i] = dis.readBoolean();
                        }
                        for (i = 0; i < 4; i++) {
                            for (j = 0; j < 4; j++) {
                                levelLocked[i][j] = dis.readBoolean();
                            }
                        }
                        for (i = 0; i < tutorialSeen.length; i++) {
                            for (j = 0; j < tutorialSeen[0].length; j++) {
                                for (k = 0; k < tutorialSeen[0][0].length; k++) {
                                    tutorialSeen[i][j][k] = dis.readBoolean();
                                }
                            }
                        }
                        for (i = 0; i < bestScores.length; i++) {
                            for (j = 0; j < bestScores[0].length; j++) {
                                bestScores[i][j] = dis.readInt();
                            }
                        }
                        mapIndex = dis.readInt();
                        levelIndex = dis.readInt();
                        dis.close();
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            break;

        case 3:
            store = openRecordStore("baseDataPay");
            if (store != null)
                try {
                    data = store.getRecord(1);
                    // A real pay record starts with the unlockedAll boolean, written as 0 or 1.
                    if (data[0] != -1) {
                        bais = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bais);
                        unlockedAll = dis.readBoolean();
                        for (i = 0; i < progress.length; i++) {
                            progress[i] = dis.readByte();
                        }
                        dis.close();
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            break;
        case 11:
            store = openRecordStore("baseDataScore");
            if (store != null)
                try {
                    data = store.getRecord(1);
                    if (data[0] != -1) {
                        bais = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bais);
                        for (i = 0; i < scores.length; i++) {
                            scores[i] = dis.readInt();
                        }
                        dis.close();
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            break;
        }
    }

    /**
     * Starts one send while fewer than limits[0] have been made; progress is counted and payState
     * set to 2 before the worker thread starts. With a limit of 4, calls at progress 0 to 3 each
     * launch a send and a fifth call does nothing.
     */
    public final void sendSms() {
        if (progress[0] < limits[0]) {
            smsSender.setUrl("00000000");
            smsSender.setPath("YOUR_BILLING_CODE");
            payState = 2;
            progress[0]++;
            new Thread(smsSender).start();
        }
    }

    /**
     * Completion path for a send: bumps attempts, opens level [0][1] with levelIndex 1, sets
     * unlockedAll once progress equals the limit, saves the pay record and switches the screen to
     * state 11.
     */
    public final void finishSms() {
        attempts++;
        frameCounter = 0;
        mapIndex = 0;
        levelIndex = 1;
        levelLocked[0][1] = false;
        // progress was already counted in sendSms, so with a limit of 4 the completion after the
        // fourth send sets unlockedAll.
        if (progress[0] == limits[0]) {
            unlockedAll = true;
        }
        saveData((byte) 3);
        nextAction = 11;
        game.changeState((byte) 11);
        payState = 1;
    }

    /**
     * Abandon path: payState returns to 1 and the pay record is still saved, so sends already
     * counted in progress persist; then state 5.
     */
    public final void cancelSms() {
        payState = 1;
        saveData((byte) 3);
        game.changeState((byte) 5);
    }

    /**
     * Asks the platform to open the URL, then quits through _Project.instance; if either call
     * throws, the exception is printed and the app keeps running.
     */
    public static void openUrl(String url) {
        try {
            _Project.instance.platformRequest(url);
            _Project.instance.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-frame intro for a level where the hero drops in: phase 0 waits for the landing, 1 runs
     * the countdown, 2 shows the level banner for 15 frames, 3 returns control to play. The first
     * call needs attempts and frameCounter at 0.
     */
    public final void drawFirstLevelIntro() {
        game.heroSprite.nextFrame();
        // While frozen, the intro moves the hero by the player's velocity itself each frame.
        if (game.player.frozen)
            game.heroSprite.translate(game.player.velX, game.player.velY);
        switch (attempts) {
        case 0:
            // Lands once the next step would take the hero more than 184 pixels below the scroll
            // position.
            if (game.heroSprite.getY() + game.player.velY > (game.scrollY + 184)) {
               //游戏元素与场景卷动速度一致游戏开始时变为坠落姿态
                game.heroSprite.setAction(9);
                game.heroSprite.setFrameIndex(0);
                    // Level type 8 lands on the first tile sprite, other types on the last; in
                    // both the y is that tile's y minus its height plus 3.
                    if(GameScreen.levelType==8){
                    //将主角当前的位置由脚底调整到脚踝
                    game.heroSprite.setPosition(game.heroSprite.getX(), game.stage.tileSprites[0].getY()-game.stage.tileSprites[0].getHeight()+3);
                }else{
                game.heroSprite.setPosition(game.heroSprite.getX(),game.stage.tileSprites[game.stage.tileCount - 1].getY()-game.stage.tileSprites[game.stage.tileCount - 1].getHeight()+3);
                }
                // Clearing vertical speed stops the frozen translate above from moving the hero
                // further.
                game.player.velY = 0;
                attempts++;
                frameCounter = 0;
                 //加载倒计时图片并且创建精灵显示
                game.countdownImage = GameUtil.loadImage("images/123");
                game.countdownSprite = new Sprite(new DataTable("/sprite/start123.sprite", game.countdownImage));
            }
            frameCounter++;
            break;
        case 1:
            game.countdownSprite.drawAt(game.graphics, 120, 160);
            //这里绘制地图指引（箭头）
                    game.directionTipSprite.nextFrame();
                    game.directionTipSprite.drawAt(game.graphics, 100, 190);
        
            frameCounter++;
            // The countdown advances one frame per call and the phase ends on the call that finds
            // it on its last frame, so an n-frame countdown takes n calls.
            if (game.countdownSprite.getFrameIndex() < game.countdownSprite.getFrameCount() - 1) {
                game.countdownSprite.nextFrame();
            } else {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 2:
            // Level banner; in mode 0 it also shows chapterNumber and levelNumber from the number
            // strip, with each cell a quarter of the strip's width.
            Painter.drawRegion(game.graphics, game.pauseImage, GameCanvas.screenWidth / 2, 130, 0, 0, 144, 35, (byte) 0, 17);
            if (fullVersion == 0) {
                Painter.drawRegion(game.graphics, game.pauseImage, 70, 175, 0, 69, 20, 20, (byte) 0, 17);
                Painter.drawRegion(game.graphics, game.pauseImage, 170, 175, 106, 67, 24, 22, (byte) 0, 17);
                // Anchor 17 is Graphics.TOP | HCENTER, so the bar is centred two pixels right of
                // the screen middle.
                game.graphics.drawImage(game.barImage, GameCanvas.screenWidth / 2 + 2, 184, 17);
                Painter.drawNumber(game.graphics, game.numberMapTipImage, chapterNumber, 103, 175, game.numberMapTipImage.getWidth() / 4, game.numberMapTipImage.getHeight(), 0, false, 20);
                Painter.drawNumber(game.graphics, game.numberMapTipImage, levelNumber, 132, 175, game.numberMapTipImage.getWidth() / 4, game.numberMapTipImage.getHeight(), 0, false, 20);
            }
            frameCounter++;
            // >= 15 ends the phase on its 15th call.
            if (frameCounter >= 15) {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 3:
            // Hands control back: sets the player state and runner phase, unfreezes, resets the
            // player and releases the countdown image and sprite references.
            game.player.state = 5;
            LevelRunner.phase = 1;
            game.stage.transitioning = false;
            game.player.frozen = false;
            game.stage.cleared = true;
            game.heroSprite.setAction(8);
            game.heroSprite.setFrameIndex(0);
            game.player.velX = 0;
            game.player.velY = 0;
            game.player.reset();
            attempts = 0;
            frameCounter = 0;
            game.stage.enabled = false;
            game.countdownSprite = null;
            game.countdownImage = null;
            break;
        }
    }

    /**
     * The same countdown and banner without the drop-in: phase 0 loads the countdown on its first
     * frame and runs it, 1 shows the banner for 15 frames, 2 returns control to play.
     */
    public final void drawLevelIntro() {
        game.heroSprite.nextFrame();
        switch (attempts) {
        case 0:
            if (frameCounter == 0) {
                game.countdownImage = GameUtil.loadImage("images/123");
                game.countdownSprite = new Sprite(new DataTable("/sprite/start123.sprite", game.countdownImage));
            }
            game.countdownSprite.drawAt(game.graphics, 120, 160);
            // The direction tip is drawn only for level types 8 (y 190) and 2 (y 65), but its
            // animation advances every frame regardless.
            if (GameScreen.levelType==8){
                game.directionTipSprite.drawAt(game.graphics, 100, 190);
            } else if (GameScreen.levelType==2) {
                game.directionTipSprite.drawAt(game.graphics, 100, 65);
            }
		    game.directionTipSprite.nextFrame();
            frameCounter++;
            if (game.countdownSprite.getFrameIndex() < game.countdownSprite.getFrameCount() - 1) {
                game.countdownSprite.nextFrame();
            } else {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 1:
            Painter.drawRegion(game.graphics, game.pauseImage, GameCanvas.screenWidth / 2, 130, 0, 0, 144, 35, (byte) 0, 17);
            if (fullVersion == 0) {
                Painter.drawRegion(game.graphics, game.pauseImage, 70, 175, 0, 69, 20, 20, (byte) 0, 17);
                Painter.drawRegion(game.graphics, game.pauseImage, 170, 175, 106, 67, 24, 22, (byte) 0, 17);
                game.graphics.drawImage(game.barImage, GameCanvas.screenWidth / 2 + 2, 184, 17);
                Painter.drawNumber(game.graphics, game.numberMapTipImage, chapterNumber, 103, 175, game.numberMapTipImage.getWidth() / 4, game.numberMapTipImage.getHeight(), 0, false, 20);
                Painter.drawNumber(game.graphics, game.numberMapTipImage, levelNumber, 132, 175, game.numberMapTipImage.getWidth() / 4, game.numberMapTipImage.getHeight(), 0, false, 20);
            }
            frameCounter++;
            if (frameCounter >= 15) {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 2:
            LevelRunner.phase = 1;
            game.stage.transitioning = false;
            game.player.frozen = false;
            game.stage.cleared = true;
            game.player.reset();
            attempts = 0;
            frameCounter = 0;
            game.stage.enabled = false;
            game.countdownSprite = null;
            game.countdownImage = null;
            break;
        }
    }

    /**
     * Per-frame level-clear sequence: phase 0 freezes play and plays the success effect for 21
     * frames, 1 draws the success panel for 16 frames, 2 shows scores in mode 0, 3 settles
     * unlocking or sends the first level to state 49, 4 clears for 6 frames, and 5 saves, resets
     * and enters state 7.
     */
    public final void updateWinScreen() {
        game.heroSprite.nextFrame();
        switch (attempts) {
        case 0:
            if (frameCounter == 0) {
                game.successImage = GameUtil.loadImage("images/success");
                // Both players are stopped and the effect started only when effects are on;
                // stopPlayer also checks each option itself.
                if (effectsOn) {
                    stopPlayer((byte) 1);
                    stopPlayer((byte) 2);
                    playSound((byte) 2, (byte) 2);
                    startPlayer((byte) 2);
                }
                game.stage.transitioning = true;
                game.player.frozen = true;
                LevelRunner.phase = 3;
                game.player.velX = 0;
                game.player.velY = 0;
                game.heroSprite.setAction(1);
                game.heroSprite.setFrameIndex(0);
            }
            // When action 1 reaches its last frame the hero switches to action 9; nextFrame at the
            // top of the method keeps animating it.
            if (game.heroSprite.getAction() == 1 && game.heroSprite.getFrameIndex() == game.heroSprite.getFrameCount() - 1) {
                game.heroSprite.setAction(9);
                game.heroSprite.setFrameIndex(0);
            }
            frameCounter++;
            // > 20 means the phase lasts 21 calls, the first of which did the setup.
            if (frameCounter > 20) {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 1:
            Painter.drawRegion(game.graphics, game.successImage, 40, 110, 0, 0, 11, 102, (byte) 0, 20);
            Painter.drawRegion(game.graphics, game.successImage, 215, 110, 165, 0, 10, 107, (byte) 0, 24);
            Painter.drawRegion(game.graphics, game.successImage, 40, 110, 0, 0, 175, 18, (byte) 0, 20);
            Painter.drawRegion(game.graphics, game.successImage, 40, 185, 0, 79, 175, 26, (byte) 0, 20);
            Painter.drawRegion(game.graphics, game.successImage, 40, 135, 0, 105, 175, 41, (byte) 0, 20);
            frameCounter++;
            if (frameCounter > 15) {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 2:
            if (fullVersion == 0) {
                // Runs on every frame of this phase; after the first call bestScores already holds
                // at least game.score, so repeats change nothing.
                recordScore();
                String bestLabel = "本关最高分：" + bestScores[chapterNumber][levelNumber];
                String scoreLabel = "本关得分：" + game.score;
                // For a 320-pixel-high screen baseY is 160 + 32 = 192, and the frame spans y 128
                // to 192.
                int baseY = GameCanvas.screenHeight / 2 + 32;
                Painter.fillRect(game.graphics, 4, (baseY - 64) + 4, GameCanvas.screenWidth - 8, 56, 15784126);
                Painter.drawString(game.graphics, bestLabel, GameCanvas.screenWidth / 2, (baseY - 64) + 12, 5846562, 17);
                Painter.drawString(game.graphics, scoreLabel, GameCanvas.screenWidth / 2, (baseY - 64) + 32, 5846562, 17);
                // The frame is tiled: 100 edge pieces two pixels apart along top and bottom, eight
                // side pieces six pixels apart, then four corners.
                for (int i = 0; i < 100; i++) {
                    Painter.drawRegion(game.graphics, game.dialogImage, 20 + i * 2, baseY - 64, 30, 2, 9, 5, (byte) 0, 20);
                    Painter.drawRegion(game.graphics, game.dialogImage, 20 + i * 2, baseY, 30, 2, 9, 5, (byte) 2, 36);
                }
                for (int i = 0; i < 8; i++) {
                    Painter.drawRegion(game.graphics, game.dialogImage, 0, (baseY - 64) + 10 + i * 6, 15, 9, 9, 6, (byte) 0, 20);
                    Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth, (baseY - 64) + 10 + i * 6, 15, 9, 9, 6, (byte) 2, 24);
                }
                Painter.drawRegion(game.graphics, game.dialogImage, 0, baseY - 64, 15, 2, 22, 13, (byte) 0, 20);
                Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth - 22, baseY - 64, 15, 2, 22, 13, (byte) 4, 20);
                Painter.drawRegion(game.graphics, game.dialogImage, 0, baseY, 15, 2, 22, 13, (byte) 6, 36);
                Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth, baseY, 15, 2, 22, 13, (byte) 2, 40);
                frameCounter++;
                if (frameCounter > 20) {
                    attempts++;
                    frameCounter = 0;
                }
            } else {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 3:
            // Clearing chapter 0 level 0 without unlockedAll leads to state 49 instead of the
            // unlock chain.
            if (levelNumber == 0 && chapterNumber == 0 && !unlockedAll) {
                nextAction = 49;
                game.changeState((byte) 49);
            } else if (fullVersion == 0) {
                // Mode 0: if the next level, or after level 3 the next chapter's first level, is
                // still locked, showUnlockBanner runs each frame until it unlocks it and advances
                // the phase; otherwise the phase advances at once and the level or map index moves
                // forward here.
                if (levelNumber < 3) {
                    if (levelLocked[chapterNumber][levelNumber + 1]) {
                        showUnlockBanner();
                    } else {
                        attempts++;
                        frameCounter = 0;
                        levelIndex++;
                    }
                } else if (chapterNumber < 3) {
                    if (levelLocked[chapterNumber + 1][0]) {
                        showUnlockBanner();
                    } else {
                        attempts++;
                        frameCounter = 0;
                        levelIndex = 0;
                        mapIndex++;
                    }
                }
            } else {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 4:
            game.clearScreen();
            frameCounter++;
            if (frameCounter > 5) {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 5:
            // Mode 1 writes the score table at the end of a cleared level.
            if (fullVersion == 1) {
                saveData((byte) 11);
            }
            game.clearScreen();
            frameCounter = 0;
            attempts = 0;
            game.player.frozen = false;
            game.successImage = null;
            game.stage.transitioning = false;
            LevelRunner.phase = 1;
            game.stage.levelComplete = false;
            // Counters and flags are restored before the switch, so the next sequence starts from
            // phase 0.
            game.changeState((byte) 7);
            break;
        }
    }

    /**
     * Draws the unlock notice each frame and after 21 frames opens the next level, level + 1 in
     * the same chapter or level 0 of the next chapter after level 3, moving levelIndex or mapIndex
     * to match. Callers first check that the target is locked and exists.
     */
    private void showUnlockBanner() {
        int drawY;
        int nextChapter = 0;
        int nextLevel = 0;
        // The message is one-based: chapter 0, level 1 gives 1-3; chapter 1, level 3 rolls over to
        // 3-1.
        if (levelNumber < 3) {
            nextChapter = chapterNumber + 1;
            nextLevel = levelNumber + 2;
        } else if (chapterNumber < 3) {
            nextChapter = chapterNumber + 2;
            nextLevel = 1;
        }
        String message = "第" + nextChapter + "-" + nextLevel + "关已解锁";

        // For a 320-pixel-high screen baseYSmall is 175 and the banner spans y 145 to 175, with
        // three side pieces instead of eight.
        int baseYSmall = GameCanvas.screenHeight / 2 + 15;
        Painter.fillRect(game.graphics, 4, (baseYSmall - 30) + 4, GameCanvas.screenWidth - 8, 22, 15784126);
        Painter.drawString(game.graphics, message, GameCanvas.screenWidth / 2, (baseYSmall - 30) + 6, 5846562, 17);

        for (int i = 0; i < 100; i++) {
            drawY = baseYSmall - 30;
            Painter.drawRegion(game.graphics, game.dialogImage, 20 + i * 2, drawY, 30, 2, 9, 5, (byte) 0, 20);
            Painter.drawRegion(game.graphics, game.dialogImage, 20 + i * 2, baseYSmall, 30, 2, 9, 5, (byte) 2, 36);
        }
        for (int i = 0; i < 3; i++) {
            Painter.drawRegion(game.graphics, game.dialogImage, 0, (baseYSmall - 30) + 10 + i * 6, 15, 9, 9, 6, (byte) 0, 20);
            Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth, (baseYSmall - 30) + 10 + i * 6, 15, 9, 9, 6, (byte) 2, 24);
        }
        Painter.drawRegion(game.graphics, game.dialogImage, 0, baseYSmall - 30, 15, 2, 22, 13, (byte) 0, 20);
        Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth - 22, baseYSmall - 30, 15, 2, 22, 13, (byte) 4, 20);
        Painter.drawRegion(game.graphics, game.dialogImage, 0, baseYSmall, 15, 2, 22, 13, (byte) 6, 36);
        Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth, baseYSmall, 15, 2, 22, 13, (byte) 2, 40);
        frameCounter++;
        if (frameCounter > 20) {
            if (levelNumber < 3) {
                levelLocked[chapterNumber][levelNumber + 1] = false;
                levelIndex++;
            } else if (chapterNumber < 3) {
                levelLocked[chapterNumber + 1][0] = false;
                levelIndex = 0;
                mapIndex++;
                // chapterLocked is indexed by the new mapIndex, so mapIndex must equal
                // chapterNumber on entry for the right chapter to open.
                chapterLocked[mapIndex] = false;
            }
            attempts++;
            frameCounter = 0;
        }
    }

    /**
     * Per-frame game-over sequence; every call keeps the stage in transition and the runner in
     * phase 3. Phase 0 loads the panel image, plays effect 3 and starts action 3; 1 animates for
     * 11 frames; 2 draws the panel for 11 frames; the last phase clears for 6 frames, saves scores
     * in mode 1 and enters state 5.
     */
    public final void updateGameOver() {
        game.stage.transitioning = true;
        LevelRunner.phase = 3;
        switch (attempts) {
        case 0:
            game.successImage = GameUtil.loadImage("images/success");
            if (effectsOn) {
                stopPlayer((byte) 1);
                stopPlayer((byte) 2);
                playSound((byte) 2, (byte) 3);
                startPlayer((byte) 2);
            }
            game.heroSprite.setAction(3);
            game.heroSprite.setFrameIndex(0);
            attempts++;
            break;
        case 1:
            frameCounter++;
            // Action 3 is stepped by hand to its last frame, then replaced by action 9, which
            // keeps looping.
            if (game.heroSprite.getAction() == 3) {
                if (game.heroSprite.getFrameIndex() < game.heroSprite.getFrameCount() - 1) {
                    game.heroSprite.nextFrame();
                } else {
                    game.heroSprite.setAction(9);
                    game.heroSprite.setFrameIndex(0);
                }
            }
            if (game.heroSprite.getAction() == 9) {
                game.heroSprite.nextFrame();
            }
            if (frameCounter > 10) {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 2:
            Painter.drawRegion(game.graphics, game.successImage, 40, 110, 0, 0, 175, 106, (byte) 0, 20);
            frameCounter++;
            if (frameCounter > 10) {
                attempts++;
                frameCounter = 0;
            }
            break;
        default:
            game.clearScreen();
            frameCounter++;
            if (frameCounter > 5) {
                if (fullVersion == 1) {
                    saveData((byte) 11);
                }
                attempts = 0;
                frameCounter = 0;
                LevelRunner.phase = 1;
                game.stage.gameOver = false;
                game.successImage = null;
                nextAction = 5;
                game.changeState((byte) 5);
            }
            break;
        }
    }

    /**
     * Per-frame respawn after losing a life: phase 0 hides the active bullets and shows the lives
     * card, then after 22 frames puts the hero at the top centre moving down 3 pixels a frame;
     * phase 1 waits until it passes 80 pixels below the scroll position and enables flight; the
     * last phase waits for the hero to leave action 8, then restores play.
     */
    public final void updateLifeLost() {
        if (game.player.frozen) {
            game.heroSprite.translate(game.player.velX, game.player.velY);
        }

        switch (attempts) {
        case 0:
            game.player.velX = 0;
            game.player.velY = 0;
            // Only the bullet set of the current attackMode is hidden; modes 0 to 3 select the
            // four bullet collections on the stage.
            switch (LevelRunner.attackMode) {
            case 0:
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < game.stage.slotsPerRow; j++) {
                        game.stage.playerBullets[i][j].setVisible(false);
                    }
                }
                break;
            case 1:
                for (int i = 0; i < game.stage.homingBullets.length; i++) {
                    game.stage.homingBullets[i].setVisible(false);
                }
                break;
            case 2:
                game.stage.shieldBullet.setVisible(false);
                break;
            case 3:
                for (int i = 0; i < game.stage.spreadBullets.length; i++) {
                    game.stage.spreadBullets[i].setVisible(false);
                }
                break;
            }

            frameCounter++;
            game.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Frames 1 to 4 and 18 to 21 fill the screen with colour 0; frames 5 to 17 draw the
            // lives card.
            if (frameCounter <= 4 || frameCounter >= 18) {
                Painter.fillRect(game.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
            } else {
                game.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                Painter.fillRect(game.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 15784126);
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 5; j++) {
                        Painter.drawImage(game.graphics, game.coverUi01Image, (j * 110) + game.backgroundOffset, (j % 2 * -33) + (i * 120), 20);
                    }
                }
                for (int i = 0; i < 14; i++) {
                    Painter.drawImage(game.graphics, game.coverUi00Image, i * game.coverUi00Image.getWidth(), 0, 20);
                    Painter.drawImage(game.graphics, game.coverUi00Image, i * game.coverUi00Image.getWidth(), GameCanvas.screenHeight - 25, 20);
                }
                Painter.drawRegion(game.graphics, game.lifeImage, GameCanvas.screenWidth / 2, 54, 0, 0, 119, 33, (byte) 0, 17);
                Painter.drawRegion(game.graphics, game.lifeImage, 74, 128, 118, 0, 25, 33, (byte) 0, 20);
                Painter.drawRegion(game.graphics, game.lifeImage, 120, 142, 143, 15, 6, 8, (byte) 0, 20);
                Painter.drawNumber(game.graphics, game.bigNumberImage, lives, 147, 140, 16, 16, 0, false, 20);
            }
            // On frame 22 the hero respawns at screenWidth / 2, 10 pixels below the scroll
            // position, with velY 3.
            if (frameCounter >= 22) {
                game.heroSprite.setAction(8);
                game.heroSprite.setFrameIndex(0);
                game.heroSprite.setPosition(0 + GameCanvas.screenWidth / 2, 10 + game.scrollY);
                game.player.velX = 0;
                game.player.velY = 3;
                attempts++;
                frameCounter = 0;
            }
            break;
        case 1:
            game.heroSprite.nextFrame();
            // While frozen, the top of this method moves the hero 3 pixels a call, so from 10 it
            // takes 24 calls to pass 80 (10 + 72 = 82).
            if (game.heroSprite.getY() > (game.scrollY + 80)) {
                game.player.frozen = false;
                game.player.flying = true;
                game.player.wingTimer = 0;
                LevelRunner.phase = 5;
                attempts++;
                frameCounter = 0;
            }
            break;
        default:
            // Nothing in this method changes action 8, so this phase repeats until another part of
            // play does.
            if (game.heroSprite.getAction() != 8) {
                LevelRunner.phase = 1;
                game.player.reset();

                game.stage.transitioning = false;
                game.player.frozen = false;

                attempts = 0;
                frameCounter = 0;
                game.stage.lifeLost = false;
            }
            break;
        }
    }

    /**
     * Per-frame exit after a boss: phase 0 steers the key sprite into place, 1 plays game.anim and
     * waits 30 frames, 2 settles the unlock chain, 3 ends the game at the last level (state 33) or
     * flies the hero up and out to state 9.
     */
    public final void updateBossExit() {


        if (game.player.frozen) {
            game.heroSprite.translate(game.player.velX, game.player.velY);
        }
        switch (attempts) {
        case 0:
            LevelRunner.phase = 3;
            // Target window: x from 108 to 120 and at most 220 pixels below the scroll position;
            // the 12-pixel window is wider than the 2-pixel step, so x cannot jump past it.
            if (game.stage.keySprite.getY() <= (game.scrollY + 220) && (game.stage.keySprite.getX() >= 108 && game.stage.keySprite.getX() <= 120)) {
                attempts++;
                frameCounter = 0;
            } else {
                int dx = 0;
                int dy = 0;
                if (game.stage.keySprite.getX() < 108) {
                    dx = 2;
                } else if (game.stage.keySprite.getX() > 120) {
                    dx = -2;
                }
                if (game.stage.keySprite.getY() - game.scrollY > 220) {
                    dy = -3;
                }
                game.stage.keySprite.translate(dx, dy);
            }
            // Drawn in screen coordinates by subtracting scrollY from the sprite's y.
            game.stage.keySprite.drawAt(game.graphics, game.stage.keySprite.getX(), game.stage.keySprite.getY() - game.scrollY);
            break;
        case 1:
            game.anim.paint(game.graphics);
            // The animation holds its last frame while the 30-frame wait runs out.
            if (game.anim.getFrame() < game.anim.getFrameCount() - 1) {
                game.anim.nextFrame();
            }
            frameCounter++;
            if (frameCounter >= 30) {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 2:
            // Unlike the win screen, the final level (chapter 3, level 3) reaches the last else
            // here and advances straight to phase 3.
            if (levelNumber < 3) {
                if (levelLocked[chapterNumber][levelNumber + 1]) {
                    showUnlockBanner();
                } else {
                    attempts++;
                    frameCounter = 0;
                    levelIndex++;
                }
            } else if (chapterNumber < 3) {
                if (levelLocked[chapterNumber + 1][0]) {
                    showUnlockBanner();
                } else {
                    attempts++;
                    frameCounter = 0;
                    levelIndex = 0;
                    mapIndex++;
                }
            } else {
                attempts++;
                frameCounter = 0;
            }
            break;
        case 3:
            // The final level clears its own lock flag and enters state 33 without the fly-out.
            if (chapterNumber == 3 && levelNumber == 3) {
                attempts = 0;
                frameCounter = 0;
                levelLocked[chapterNumber][levelNumber] = false;
                game.changeState((byte) 33);
            } else {

                // The first call sets action 7 moving up 4 pixels a frame; frozen makes the top of
                // this method apply that velocity.
                if (game.heroSprite.getAction() != 7) {
                    game.heroSprite.setAction(7);
                    game.heroSprite.setFrameIndex(0);
                    game.player.velX = 0;
                    game.player.velY = -4;
                    game.player.frozen = true;
                }
                game.heroSprite.nextFrame();
                // Ends once the hero is less than 30 pixels below the scroll position, marking the
                // cleared level unlocked and entering state 9.
                if (game.heroSprite.getY() < (game.scrollY + 30)) {
                    attempts = 0;
                    frameCounter = 0;
                    game.stage.exiting = false;
                    LevelRunner.phase = 1;
                    levelLocked[chapterNumber][levelNumber] = false;
                    game.changeState((byte) 9);
                }
            }
            break;

        }
    }

    /**
     * Draws a panel that grows over successive calls, using game.stage.stepCount as its step: step
     * 0 a 64 x 32 box, step 1 a 130 x 90 box, later steps the full-width framed panel. Positions 1
     * and 3 use y 220 in step 0 and the top panel; 7 and 9 use y 70 in step 0 and the bottom
     * panel; other values draw no box in the first two steps.
     */
    public final void drawPanel(int position) {
        int i;
        switch (game.stage.stepCount) {

        case 0:
            switch (position) {
            case 1:
                game.graphics.setColor(12414248);
                // The inner rectangle is inset by 3 pixels and 6 smaller, leaving a 3-pixel border
                // of the first colour.
                game.graphics.fillRoundRect(3, 220, 64, 32, 3, 3);
                game.graphics.setColor(15784126);
                game.graphics.fillRoundRect(6, 223, 64 - 6, 32 - 6, 3, 3);
                break;
            case 3:
                game.graphics.setColor(12414248);
                game.graphics.fillRoundRect(174, 220, 64, 32, 3, 3);
                game.graphics.setColor(15784126);
                game.graphics.fillRoundRect(177, 223, 64 - 6, 32 - 6, 3, 3);
                break;
            case 7:
                game.graphics.setColor(12414248);
                game.graphics.fillRoundRect(3, 70, 64, 32, 3, 3);
                game.graphics.setColor(15784126);
                game.graphics.fillRoundRect(6, 73, 64 - 6, 32 - 6, 3, 3);
                break;
            case 9:
                game.graphics.setColor(12414248);
                game.graphics.fillRoundRect(174, 70, 64, 32, 3, 3);
                game.graphics.setColor(15784126);
                game.graphics.fillRoundRect(177, 73, 64 - 6, 32 - 6, 3, 3);
                break;
            }
            game.stage.stepCount++;
            break;

        case 1:
            switch (position) {
            case 1:
                game.graphics.setColor(12414248);
                game.graphics.fillRoundRect(3, 130, 130, 90, 3, 3);
                game.graphics.setColor(15784126);
                game.graphics.fillRoundRect(6, 133, 130 - 6, 90 - 6, 3, 3);
                break;
            case 3:
                game.graphics.setColor(12414248);
                game.graphics.fillRoundRect(108, 130, 130, 90, 3, 3);
                game.graphics.setColor(15784126);
                game.graphics.fillRoundRect(111, 133, 130 - 6, 90 - 6, 3, 3);
                break;
            case 7:
                game.graphics.setColor(12414248);
                game.graphics.fillRoundRect(108, 180, 130, 90, 3, 3);
                game.graphics.setColor(15784126);
                game.graphics.fillRoundRect(111, 183, 130 - 6, 90 - 6, 3, 3);
                break;
            case 9:
                game.graphics.setColor(12414248);
                game.graphics.fillRoundRect(108, 180, 130, 90, 3, 3);
                game.graphics.setColor(15784126);
                game.graphics.fillRoundRect(111, 183, 130 - 6, 90 - 6, 3, 3);
                break;
            }
            game.stage.stepCount++;
            break;
        default:
            if (position == 1 || position == 3) {
                Painter.fillRect(game.graphics, 4, 4, GameCanvas.screenWidth - 8, 102, 15784126);
                for (i = 0; i < 5; i++) {
                    Painter.drawImage(game.graphics, game.coverUi01Image, i * 125 + game.backgroundOffset, 8, 20);
                }
                for (i = 0; i < 100; i++) {
                    Painter.drawRegion(game.graphics, game.dialogImage, 20 + i * 2, 0, 30, 2, 9, 5, (byte) 0, 20);
                    Painter.drawRegion(game.graphics, game.dialogImage, 20 + i * 2, 110, 30, 2, 9, 5, (byte) 6, 36);
                }
                for (i = 0; i < 15; i++) {
                    Painter.drawRegion(game.graphics, game.dialogImage, 0, 10 + i * 6, 15, 9, 9, 6, (byte) 0, 20);
                    Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth, 10 + i * 6, 15, 9, 9, 6, (byte) 2, 24);
                }
                Painter.drawRegion(game.graphics, game.dialogImage, 0, 0, 15, 2, 22, 13, (byte) 0, 20);
                Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth - 22, 0, 15, 2, 22, 13, (byte) 4, 20);
                Painter.drawRegion(game.graphics, game.dialogImage, 0, 110, 15, 2, 22, 13, (byte) 6, 36);
                Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth, 110, 15, 2, 22, 13, (byte) 2, 40);
                game.buttonSprite.drawAt(game.graphics, GameCanvas.screenWidth / 2, 100);
                game.buttonSprite.nextFrame();
            } else {
                // Bottom variant: the panel spans from screenHeight - 110 to the bottom, with the
                // button sprite 10 pixels above the bottom.
                int baseY = GameCanvas.screenHeight;
                Painter.fillRect(game.graphics, 4, (baseY - 110) + 4, GameCanvas.screenWidth - 8, 102, 15784126);
                for (i = 0; i < 5; i++) {
                    Painter.drawImage(game.graphics, game.coverUi01Image, i * 125 + game.backgroundOffset, (baseY - 110) + 8, 20);
                }
                for (i = 0; i < 100; i++) {
                    Painter.drawRegion(game.graphics, game.dialogImage, 20 + i * 2, baseY - 110, 30, 2, 9, 5, (byte) 0, 20);
                    Painter.drawRegion(game.graphics, game.dialogImage, 20 + i * 2, baseY, 30, 2, 9, 5, (byte) 2, 36);
                }
                for (i = 0; i < 15; i++) {
                    Painter.drawRegion(game.graphics, game.dialogImage, 0, (baseY - 110) + 10 + i * 6, 15, 9, 9, 6, (byte) 0, 20);
                    Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth, (baseY - 110) + 10 + i * 6, 15, 9, 9, 6, (byte) 2, 24);
                }
                Painter.drawRegion(game.graphics, game.dialogImage, 0, baseY - 110, 15, 2, 22, 13, (byte) 0, 20);
                Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth - 22, baseY - 110, 15, 2, 22, 13, (byte) 4, 20);
                Painter.drawRegion(game.graphics, game.dialogImage, 0, baseY, 15, 2, 22, 13, (byte) 6, 36);
                Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth, baseY, 15, 2, 22, 13, (byte) 2, 40);
                game.buttonSprite.drawAt(game.graphics, GameCanvas.screenWidth / 2, baseY - 10);
                game.buttonSprite.nextFrame();
            }
            game.stage.stepCount++;
        }
    }

    /**
     * Draws the bottom panel of drawPanel's later steps without touching stepCount, with the
     * button 8 pixels above the bottom.
     */
    public final void drawDialogBox() {
        int i;
        int baseY = GameCanvas.screenHeight;
        Painter.fillRect(game.graphics, 4, (baseY - 110) + 4, GameCanvas.screenWidth - 8, 102, 15784126);
        for (i = 0; i < 5; i++) {
            Painter.drawImage(game.graphics, game.coverUi01Image, i * 125 + game.backgroundOffset, (baseY - 110) + 8, 20);
        }
        for (i = 0; i < 100; i++) {
            Painter.drawRegion(game.graphics, game.dialogImage, 20 + i * 2, baseY - 110, 30, 2, 9, 5, (byte) 0, 20);
            Painter.drawRegion(game.graphics, game.dialogImage, 20 + i * 2, baseY, 30, 2, 9, 5, (byte) 2, 36);
        }
        for (i = 0; i < 15; i++) {
            Painter.drawRegion(game.graphics, game.dialogImage, 0, (baseY - 110) + 10 + i * 6, 15, 9, 9, 6, (byte) 0, 20);
            Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth, (baseY - 110) + 10 + i * 6, 15, 9, 9, 6, (byte) 2, 24);
        }
        Painter.drawRegion(game.graphics, game.dialogImage, 0, baseY - 110, 15, 2, 22, 13, (byte) 0, 20);
        Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth - 22, baseY - 110, 15, 2, 22, 13, (byte) 4, 20);
        Painter.drawRegion(game.graphics, game.dialogImage, 0, baseY, 15, 2, 22, 13, (byte) 6, 36);
        Painter.drawRegion(game.graphics, game.dialogImage, GameCanvas.screenWidth, baseY, 15, 2, 22, 13, (byte) 2, 40);
        game.buttonSprite.drawAt(game.graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 8);
        game.buttonSprite.nextFrame();
    }

    /**
     * 屏幕震动(抖动)
     */
    public final void shakeScreen() {
        // Alternates 8 pixels up and down; over the 10 calls of one shake the five subtractions
        // and five additions cancel, so scrollY ends where it started.
        if (shakeTick%2==0) {
            game.scrollY -= 8;
        } else {
            game.scrollY += 8;
        }

          shakeTick++ ;
          // The caller keeps calling while shaking is true; the tenth call clears it and rewinds
          // the tick for the next shake.
          if (shakeTick >=  10 ) {
            shaking=false ;
            shakeTick=0 ;
          }

    }

    /**
     * Mode 1 merges game.score into the five-entry table; mode 0 keeps the best score of the
     * current level.
     */
    private void recordScore() {
        int i;
        if (fullVersion != 0) {
            GameUtil.sortDescending(scores);
            for (i = 0; i < scores.length; i++) {
                // With the table highest first, a smaller entry exists exactly when the score
                // beats the last one, which is replaced and re-sorted. Example: {50, 40, 30, 20,
                // 10} with score 25 becomes {50, 40, 30, 25, 20}; a score of 10 changes nothing.
                if (game.score > scores[i]) {
                    scores[scores.length - 1] = game.score;
                    break;
                }
            }
            GameUtil.sortDescending(scores);
        } else if (game.score > bestScores[chapterNumber][levelNumber]) {
            bestScores[chapterNumber][levelNumber] = game.score;
        }
    }

    /**
     * Both sprites need at least one hit box before collidesWith is consulted, with zero offsets
     * and its flag set to true.
     */
    public static boolean collides(Sprite firstSprite, Sprite secondSprite) {
        return firstSprite.getHitBoxCount() > 0 && secondSprite.getHitBoxCount() > 0 && firstSprite.collidesWith(secondSprite, 0, 0, true);
    }
}
