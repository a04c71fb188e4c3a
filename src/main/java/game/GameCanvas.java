package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.alexa.GameMIDlet;

public final class GameCanvas extends Canvas implements Runnable 
{
    public static char[][] keyLetters = 
    {
        {'0'},
        {'1'},
        {'A', 'B', 'C', '2'},
        {'D', 'E', 'F', '3'},
        {'G', 'H', 'I', '4'},
        {'J', 'K', 'L', '5'},
        {'M', 'N', 'O', '6'},
        {'P', 'Q', 'R', 'S', '7'},
        {'T', 'U', 'V', '8'},
        {'W', 'X', 'Y', 'Z', '9'},
        {},
        {}
    };
    
    public static final String[] musicFiles;
    public static int menuMusicId;
    public static int gameMusicId;
    
    public static byte gameState = 0;
    public static byte nextScene;
    public static byte nextSubScene;
    public static boolean transitionPending = false;
    
    public static final int[][] cheatCodes;
    public static byte cheatIndex;
    public static byte cheatStep;
    public static boolean[] cheatUnlocked;

    public static int textHeight;
    public static byte textPhase;
    public static long textStartTime;
    
    public static byte menuMode = 0;
    
    public static Image logoImage;
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static int logoWidth = 126;
    public static Image playwImage;
    public static int playwWidth;
    public static int playwHeight;
    public static int introFrameGrowth;
    public static long lastActionTime;
    public static int introStage = 0;
    private long splashStartTime;
    
    public static String[] strings;
    public static BitmapFont font;
    
    public static final String[] backgroundFiles = {"bg2.png", "bg4.png", "bg4.png", "bg2.png", "bg4.png", "bg4.png", "bg4.png",
            "bg2.png"};
    public static Image menuBackground;
    public static Image splashImage;
    public static Image loseImage;
    public static Image winImage;
    public static Image pointerImage;
    public static Image lockImage;
    
    public static Game game;
    public static byte[][][] tileMap;
    public static byte[][][] tileFlags;
    public static Image[] sceneImages = new Image[8];
    public static int mapCols;
    public static int mapRows;
    public static int unlockedLevels = 1;
    public static TileSet[] tilesets;
    public static TileMap currentMap;
    public static Unit[] mapItems;
    public static byte levelIndex;
    public static int score;
    public static int bonus;
    public static PackedSprite spareSprite;
    public static PackedSprite reserveSprite;
    public static boolean levelReady;
    public static byte difficulty = 3;
    
    public static PackedSprite introSprite;
    public static PackedSprite spriteEnemy;
    public static PackedSprite spriteArcher;
    public static PackedSprite spriteArrow;
    public static PackedSprite spriteDrako;
    public static PackedSprite landscapeSprite;
    public static PackedSprite forestSprite;
    public static PackedSprite hudSprite;
    public static PackedSprite spriteLandscape;
    public static PackedSprite spriteRobber;
    public static final String[] sprite07Files = {"07_1.aej", "07_1.aej", "07_1.aej"};
    public static final String[] sprite08Files = {"08.aej", "08.aej", "08.aej"};
    public static byte spriteVariant;
    public static byte softKeysIndex = 0;
    
    public static short[][] menuLayouts = {{7, 8, 9, 10, 11, 12, 13}, {15, 14}, {17, 18}, GameMIDlet.languageMenu, {19, 20}, {23, 25},
            {22, 21}, {42, 43, 44, 45, 46, 47, 48, 49}};
    
    public short[] currentMenu;
    public int firstVisible;
    public int lastVisible;
    public int selected;
    public int startY;
    
    public byte[] savedMenus;
    public byte[] savedSoftKeys;
    public byte[] savedPositions;
    public int menuStackDepth;
    
    public static int loadProgress = 0;
    public static int loadTarget = 0;
    public static boolean loading;
    public static final StringBuffer typedText;

    public static boolean[] keyHeld = new boolean[20];
    public static byte[] keysPressed;
    public static byte[] keyPressCount;
    public static long lastKeyTime;
    public static int charIndex;
    public static int lastKey;
    public static int maxTextLength = 16;
    public static boolean textInputEnabled = false;
    
    public MenuScreen dialog;
    public boolean assetsLoaded;
    private boolean levelLoaded;
    private boolean hudLoaded;
    public boolean readyToDraw;
    
    public static long gameTime;
    public static boolean running;
    public static boolean frameUpdated;
    public static long lastMusicTime;
    public static long totalElapsed;
    public static long lastFrameTime;
    public static int accumulatedTime;
    public static int updatesThisFrame;
    
    public static String[] networkStrings;
    public static SaveEntry[] saveEntries;
    public static int saveCount;
    
    static {
        cheatCodes = new int[][]{{8, 8, 8}, {10, 10, 10}, {14, 14, 14}, {16, 16, 16}, {7, 7, 7}};
        
        score = 0;
        bonus = 0;
        keysPressed = new byte[20];
        keyPressCount = new byte[20];        
        gameTime = 0L;
        running = false;
        frameUpdated = false;
        lastMusicTime = 0L;
        totalElapsed = 0L;
        loading = false;
        
        typedText = new StringBuffer();
        musicFiles = new String[]{"music0.mid", "music1.mid"};    
    }
    
    
    public GameCanvas()
    {        
        this.savedMenus = new byte[4];
        this.savedSoftKeys = new byte[4];
        this.savedPositions = new byte[4];
        this.menuStackDepth = -1;        
        this.dialog = null;        
        this.assetsLoaded = false;
        this.readyToDraw = false;        
        setFullScreenMode(true);
        resetCheats();
        gameState = 0;
        menuMode = 0;
    }

    private static void resetCheats() {
        if(cheatUnlocked == null)
        {
            cheatUnlocked = new boolean[5];
        }
        for(int i = 0; i < 5; i++)
        {
            cheatUnlocked[i] = false;
        }
        cheatIndex = 0;
        cheatStep = 0;
    }

    private static void checkCheatCode() {
        if(gameState != 1)
        {
            return;
        }
        int keyFound = -1;
        for (int i = 0; i < 20; i++) {
            if (keysPressed[i] > 0)
                keyFound = i;
        }

        if (keyFound == -1) {
            return;
        }
        if (cheatCodes[cheatIndex][cheatStep] == keyFound) {
            cheatStep++;
            if (cheatStep == cheatCodes[cheatIndex].length) {
                switch(cheatIndex)
                {
                    case 0: //Unlock levels
                        unlockedLevels = 8;
                        System.out.println("CHEAT_UNLOCK_LEVELS");
                        break;
                    case 1: //God mode
                        System.out.println("CHEAT_GOD_MODE");
                        break;
                    case 2: //Weapons                        
                        System.out.println("CHEAT_ALL_WEAPONS");
                        break;
                    case 3: //Unlimited ammo
                        System.out.println("CHEAT_UNLIMITED_AMMO");
                        break;
                    case 4: //Fake highscores
                        System.out.println("CHEAT_FAKE_HIGHSCORES");
                        break;
                }
                cheatUnlocked[cheatIndex] = true;
                cheatStep = 0;
                cheatIndex = 0;

            }

        } else {

            cheatIndex = 0;
            cheatStep = 0;

            for (int i = 0; cheatCodes[cheatIndex][cheatStep] != keyFound && i < 5; i++)
              cheatIndex = (byte) ((cheatIndex + 1) % 5);


            if (cheatCodes[cheatIndex][cheatStep] == keyFound)
                cheatStep = (byte) (cheatStep + 1);
            else {
                cheatIndex = 0;
                cheatStep = 0;
            }

        }
    }
    
    private void loadLogo()
    {
        loading = true;
        loadTarget = 3;
        loadProgress = 0;
        repaintLoading();                
        playwImage = ResourceLoader.getInstance().loadImage("playw.png");
        playwWidth = playwImage.getWidth();
        playwHeight = playwImage.getHeight();
        repaintLoading();
        
        if(GameMIDlet.showSplashLogo)
        {
            logoImage = ResourceLoader.getInstance().loadImage("zed.png");
        }
        else
        {
            logoImage = playwImage;
            logoWidth = logoImage.getWidth();
        }
        logoHeight = logoImage.getHeight();
        logoX = 120 - (logoWidth >> 1);
        logoY = 160 - (logoHeight >> 1); 
        repaintLoading();
        loading = false;
    }

    private static void unloadLogo() {
        playwImage = null;
        logoImage = null;
        Game.releaseImages();
    }

    private static void loadMusic() {
        menuMusicId = SoundPlayer.getInstance().load(musicFiles[0]);
        gameMusicId = SoundPlayer.getInstance().load(musicFiles[1]);
    }

    private void loadIntro() {
        font = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("gamefont1.nfont"));
        introSprite = new PackedSprite(ResourceLoader.getInstance().loadBytes("01.aej"), -1);
        introSprite.replaceColor(2, -16777216, 0);
        introSprite.setLayer(2);
        introSprite.replaceColor(1, -16738048, 39168);        
        introSprite.setLayer(0);
        loadMusic();
    }
 
    private void loadMenuImages() {
        if(assetsLoaded)
        {
            return;
        }
        loading = true;
        if(introSprite != null)
        {
            introSprite.setLayer(0);
        }
        loadTarget = 3;
        loadProgress = 0;

        repaintLoading();
        repaintLoading();

        menuBackground = ResourceLoader.getInstance().loadImage("m_bg.png");        
        splashImage = ResourceLoader.getInstance().loadImage("splash.png");
        loseImage = ResourceLoader.getInstance().loadImage("lose.png");

        winImage = loseImage;
        if(null == pointerImage)
        {
            pointerImage = ResourceLoader.getInstance().loadImage("pointer.png");
        }
        if(null == lockImage)
        {
            lockImage = ResourceLoader.getInstance().loadImage("lock.png");
        }

        repaintLoading();
        
        repaintLoading();
        assetsLoaded = true;
        loading = false;
    }
    
    private void repaintLoading()
    {
        if (loading)
        {            
            ++loadProgress;
            repaint();
            serviceRepaints();
        }
    }

    private void unloadMenuImages() {
        
        menuBackground = null;        
        splashImage = null;
        loseImage = null;
        winImage = null;
        
        Game.releaseImages();
        assetsLoaded = false;
    }
    
    private void loadAndEnterScene(byte scene)
    {        
        loading = true; 
        introSprite.setLayer(0);
        loadTarget = 10;
        loadProgress = 0;   
        loadLevel(scene);        
        loadHud();
        introSprite.setLayer(0); 
        loading = false;
        lastFrameTime = System.currentTimeMillis();
    }
    
    private final void loadLevel(byte scene)
    {
        if (!levelLoaded)
        {                
            sceneImages[scene] = ResourceLoader.getInstance().loadImage(backgroundFiles[scene]);                            
            int[] colors = new int[1];
            
            currentMap = TileMap.load("level" + scene + ".map");
            repaintLoading();
            
            if (tilesets == null)
            {
                tilesets = new TileSet[2];
            }
            
            repaintLoading();
            
            levelReady = false;
            
            for (byte iterator = 0; iterator < 2; iterator++)
            {
                
                tilesets[iterator] = new TileSet("tileset" + currentMap.getSlot(iterator) + ".png", currentMap.cellWidth, currentMap.cellHeight);
                                       
                TileSet.loadIndices("graphicSet" + currentMap.getSlot(iterator) + ".nfo", tilesets[iterator]);
                repaintLoading();
                                
            }
            
            spriteArcher = new PackedSprite(ResourceLoader.getInstance().loadBytes("archer.aej"), colors, false, 3000); 
            spriteArrow = new PackedSprite(ResourceLoader.getInstance().loadBytes("arrow.aej"), colors, false, 3000);
                        
            switch (levelIndex)
            {
                case 2: 
                    spriteEnemy = new PackedSprite(ResourceLoader.getInstance().loadBytes("03.aej"), colors, false, 3000);
                    spriteDrako = new PackedSprite(ResourceLoader.getInstance().loadBytes("03.aej"), -1);
                    break;
                case 7: 
                    spriteEnemy = new PackedSprite(ResourceLoader.getInstance().loadBytes("03.aej"), colors, false, 3000);
                    spriteDrako = new PackedSprite(ResourceLoader.getInstance().loadBytes("03.aej"), -1);
                    break;
                default:                   
                    spriteEnemy = new PackedSprite(ResourceLoader.getInstance().loadBytes("03.aej"), colors, false, 3000);
                    spriteDrako = null;
                    break;
               
            }
            
            switch (currentMap.getSlot((byte)0))
            {
                case 0:
                case 1: spriteVariant = 0; break;
                case 2:
                case 3: spriteVariant = 1; break;
                case 4:
                case 5: spriteVariant = 2; break;
                default: spriteVariant = 0; break;                
            }
            
            forestSprite = new PackedSprite(ResourceLoader.getInstance().loadBytes(sprite08Files[spriteVariant]), colors, false, -1);            
            spriteLandscape = new PackedSprite(ResourceLoader.getInstance().loadBytes("fr.aej"), colors, false, -1);
            spriteRobber = new PackedSprite(ResourceLoader.getInstance().loadBytes("soldier.aej"), colors, false, -1);
                            
            mapItems = TileMap.loadEntities("level" + scene + ".map.items");
            
            landscapeSprite = new PackedSprite(ResourceLoader.getInstance().loadBytes(sprite07Files[spriteVariant]), colors, false, -1);           
            
            repaintLoading();
            levelLoaded = true;
        }
        else
        {
            for (int i = 0; i < 5; i++)
            {
                repaintLoading();
            }
        }
    }

    private final void loadHud() {
        if (!hudLoaded)
        {
            font = null;         

            font = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("gamefont2.nfont"));
            int[] layers = new int[1];  
            setupMapSize(240, Game.viewHeight, (byte)20, (byte)20);
            repaintLoading();
            if (game == null)
            {
                game = new Game();
            }            
            Game.initMap(currentMap.width, currentMap.height, currentMap.cellWidth, currentMap.cellHeight);
            game.reset();
            repaintLoading();  
            hudSprite = new PackedSprite(ResourceLoader.getInstance().loadBytes("display.aej"), layers, false, -1);                                    
            repaintLoading();
            repaintLoading();
            hudLoaded = true;                        
            repaintLoading();
        }
        else
        {
            for (int i = 0; i < 5; i++)
            {
                repaintLoading();
            }
        }
    }
    
    private static void setupMapSize(int width, int height, byte tileWidth, byte tileHeight)
    {
        
        mapCols = width / tileWidth + ((width % tileWidth == 0) ? 1 : 2);
        mapRows = height / tileHeight + ((height % tileHeight == 0) ? 1 : 2);
        tileMap = new byte[2][mapRows][mapCols];
        tileFlags = new byte[2][mapRows][mapCols];    
        
    }
    
    private static void clearMapData() {
        tileMap = null;
        tileFlags = null;
    }
    
    private void unloadAll()
    {        
        unloadHud();
        unloadLevel();        
    }

    private final void unloadLevel() {
        if (levelLoaded)
        {                 
            sceneImages[levelIndex] = null;
            
            currentMap = null;

            mapItems = null;                        
            
            tilesets = null;
            
            spriteEnemy = null;
            spriteArcher = null;
            spriteArrow = null;             
            spriteDrako = null;             
            landscapeSprite = null;
            forestSprite = null;            
            spriteLandscape = null; 
            spriteRobber = null;
            
            levelLoaded = false;
            
            Game.releaseImages();
        }
    }

    private final void unloadHud() {
        if (hudLoaded)
        {
            font = null;         

            font = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("gamefont1.nfont"));
            clearMapData();    
            game = null;            
            hudSprite = null;     
            hudLoaded = false;
            
            Game.releaseImages();
        }
        
    }
    
    private static void setMenuLanguage(int index)
    {
        GameMIDlet.languageIndex = index;
        GameMIDlet.saveSettings();
        strings = readLines("lang" + GameMIDlet.languageCodes[GameMIDlet.languageIndex] + ".dat");
        networkStrings = readLines("highscores" + GameMIDlet.languageCodes[GameMIDlet.languageIndex] + ".dat");
    }
    
    private static String replaceAll(String text, String search, String replace)
    {
        if (text.length() == 0)
        {
            return text;
        }
        int searchLength = 0;
        if ((searchLength = search.length()) == 0)
        {
            return text;
        }
        StringBuffer buffer = new StringBuffer();                
        int index;
        
        while ((index = text.indexOf(search)) != -1)
        {            
            if (index != 0)
            {
                buffer.append(text.substring(0, index - searchLength + search.length()) + replace);
            }
            else
            {
                buffer.append(replace);
            }
            
            text = text.substring(index + searchLength); 
        }
        buffer.append(text);
        return buffer.toString();        
    }
    
    private static String[] readLines(String filename)
    {      
        String[] items = null;
        
        try 
        {                     
            byte[] dataBuffer = ResourceLoader.getInstance().loadBytes(filename);  
            Vector entries = new Vector();
            int data;
            ByteArrayInputStream inputStream = new ByteArrayInputStream(dataBuffer);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        
            while ((data = inputStream.read()) != -1)
            {
                if (data != 0x0a) outputStream.write(data);
                if (data == 0x0a)
                {
                    entries.addElement(new String(outputStream.toByteArray(), "UTF-8"));
                    outputStream.reset();
                }
            }                        
            
            items = new String[entries.size()];
            for (int i = 0; i < entries.size(); i++)
            {                
                items[i] = (String)entries.elementAt(i);
                items[i] = replaceAll(items[i], "^", "\n");
                
                if (items[i].endsWith("\r"))
                {
                    items[i] = items[i].substring(0, items[i].length() - 1);
                }                
            }
            inputStream.close();
            outputStream.close();
        } 
        catch (Exception e)
        {
            return null;
        }
        
        Game.releaseImages();
        return items;
    }
    
    private static final void writeCheats(DataOutputStream stream)
    {
        try
        {                                    
            for(int i = 0; i < 5; i++)
            {
                boolean result = false;
                if(cheatUnlocked[2])
                {
                    result = true;
                }
                else
                {                
                    switch(i)
                    {
                        case 0:
                            result = true;
                            break;
                        default:
                            result = false;
                            break;
                    }
                }
                stream.writeBoolean(result);
                stream.writeInt(cheatUnlocked[3] ? 99 : 0);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static final void saveGame()
    {                
        try
        {            
            RecordStore recordStore = RecordStore.openRecordStore("alexaDA", true);
            
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false); 
            
            while (enumeration.hasNextElement())
            {
                int index = enumeration.nextRecordId();
                recordStore.deleteRecord(index);
            }
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(byteArray);
            data.writeByte(levelIndex);
            data.writeByte(unlockedLevels);
            data.writeInt(score);
            if(Game.hero != null)
            {
                Game.hero.writeState(data);
            }
            else
            {
                writeCheats(data);
            }
            
            
            byte[] byteData = byteArray.toByteArray();
            recordStore.addRecord(byteData, 0, byteData.length);
            recordStore.closeRecordStore();    
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
    } 
    
    private static boolean loadGame()
    {
        try
        {
            DataInputStream data = GameMIDlet.loadRecord("alexaDA");
            if (data == null)
            {
                return false;
            }
            levelIndex = data.readByte();
            unlockedLevels = data.readByte(); 
            score = data.readInt();            
            if(Game.hero == null)
            {
                Game.hero = new Hero();
            }            
            Game.hero.readState(data);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
       
    }

    public final void hideNotify() {
        if(game != null)
        {
            if (gameState == 2 && !loading)
            {
                clearKeys();
                keyHeld[6] = true;
            } 
        }
        
    }

    public final void showNotify() {
        if(game != null)
        {
            if (gameState == 2 && !loading)
            {
                clearKeys();
                keyHeld[6] = true;
            } 
        }       
    }    

    public final void paint(Graphics g) 
    {
        if (!running)
        {
            g.setColor(0x00000000);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        if (loading)
        {
            drawLoading(g);
            
            if (loadProgress < loadTarget)
            {
                return;
            }
            
            loading = false;
        }
        if (dialog != null)
        {
            drawBackground(g);
            dialog.render(g);
            return;
        }
        switch (gameState)
        {
            case 0:
                drawIntro(g);
                return;
            case 2:
                drawLevel(g);
                return;
            case 1:
                if (assetsLoaded)
                {
                    drawBackground(g);
                    drawMenuScreen(g);
                    return;
                }
                
                break;
                
            case 3:
                drawSplashText(g);
                return;
            case 4:
                return;
            default:
                g.setColor(0x00000000);
                g.fillRect(0, 0, 240, 320);
                break;
        }
    }
    
    private static void drawSplashText(Graphics g)
    {
        long ticks = System.currentTimeMillis();    
        long cycle = (ticks % 900L);
        int index = (int)(cycle / 300L);
        
        g.drawImage(splashImage, 0, 0, 20);
        
        switch(index)
        {
            case 0:
            {   
                g.setClip(0, 0, 240, 320);    
                g.setColor(0xffffff);
                g.fillRect(0, 240, 240, 40);
                font.drawWrapped(g, " - " + strings[50] + " - ", 0, 240, 240, 40, 3);
                break;
            }
        }
    }
    
    private void drawIntro(Graphics g)
    {
        readyToDraw = false;
        switch (introStage)
        {
            case 1:
                if (GameMIDlet.showSplashLogo)
                {
                    g.setColor(-6369778);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(logoImage, logoX, logoY, 20);
                    break;
                }
                g.setColor(-26368);
                g.fillRect(0, 0, 240, 320);
                break;
            case 2:
                g.setColor(0x00000000);
                if (GameMIDlet.showSplashLogo)
                {
                    drawCorner(g, logoX + logoWidth - 24, logoY + logoHeight, 24);
                }
                // frame lines around the logo grow longer as introFrameGrowth increases
                g.drawLine(logoX - (introFrameGrowth >> 10), logoY, logoX + logoWidth + (introFrameGrowth >> 10), logoY);
                g.drawLine(logoX - (introFrameGrowth >> 10), logoY + logoHeight, logoX + logoWidth + (introFrameGrowth >> 10), logoY + logoHeight);
                g.drawLine(logoX, logoY - (introFrameGrowth >> 10), logoX, logoY + logoHeight + (introFrameGrowth >> 10));
                g.drawLine(logoX + logoWidth, logoY - (introFrameGrowth >> 10), logoX + logoWidth, logoY + logoHeight + (introFrameGrowth >> 10));
                break;
        }
        readyToDraw = true;
    }
    
    private static void drawCorner(Graphics g, int x, int y, int size)
    {
        for (int i = 0; i < size; i++)
        {
            g.drawLine(x + i, y - i, x + size, y - i);
        }
    }
    
    private void drawMenuScreen(Graphics g)
    {        
        switch(textPhase)
        {
            case 0: 
            {
                g.setClip(0, 0, 240, textHeight + 1);
                return;
            }
            case 1:
            {
                g.setClip(0, 0, 240, textHeight + 1);
                drawTextAnimation(g);
                return;
            }
            case 2:
            {
                
                g.setClip(0, 0, 240, textHeight + 1);   
                drawTextAnimation(g);
                return;
            }
            case 3:
            {
                g.setClip(0, 0, 240, textHeight + 1);   
                drawTextAnimation(g);    
                drawMenu(g);
                return;
            }
            case 4:
            {
                g.setClip(0, 0, 240, 320);   
                drawTextAnimation(g);     
                drawMenu(g);  
                
                return;
            }
        }
    }
    
    private static void drawTextAnimation(Graphics g)
    {
        font.render(g, System.currentTimeMillis());
    }
    
    private static void drawScores(Graphics g)
    {
        int line = 99;

        for (int i = 0; i < 5; i++)
        {
            g.setClip(0, 0, 240, 320);
            font.drawString(g, strings[73 + i], 6, line, 20);
            
            switch(i)
            {           
                case 0: 
                    font.drawString(g, "500", 232, line, 24);
                    break;
                case 1:
                    font.drawString(g, String.valueOf(Game.getKills()), 232, line, 24);
                    break;
                case 2:      
                    font.drawString(g, String.valueOf(Game.getItems()), 232, line, 24);
                    break;
                case 3:
                    font.drawString(g, String.valueOf(Game.getLevels()), 232, line, 24);
                    break;
                case 4:
                    font.drawString(g, "" + score, 232, line, 24);
                    break;
            }
            
            line += 30;
        }               
        drawSoftKeys(g, softKeysIndex);
    }

        
    
    private final void drawMenu(Graphics g)
    {
        switch(menuMode)
        {
            case 12: //Scores
                drawScores(g);
                return;
        }
        drawMenuList(g);
    }
    
    private final void drawMenuList(Graphics g)
    {
        int line = startY;
        int size = (23 - font.lineHeight) >> 1;

        for (int i = firstVisible; i <= lastVisible; i++)
        {
            if (i == selected)
                switch(menuMode)
                {
                    
                    case 3:
                            drawPointer(g, 120 - font.measureText(GameMIDlet.languageNames[i].toCharArray()) / 2, line - size);
                    break;
                    default:              
                            drawPointer(g, 120 - font.measureText(strings[currentMenu[i]].toCharArray()) / 2, line - size);
                    break;
                    
                    
                }
            
            g.setClip(0, 0, 240, 320);
            
            switch(menuMode)
            {
                case 3:
                    font.drawString(g, GameMIDlet.languageNames[i], 120, line, 17);
                    break;                    
                default:                                                            
                    font.drawString(g, strings[currentMenu[i]], 120, line, 17);
                    break;
            }
            
            line += 30;
        }

        if (lastVisible < (currentMenu.length))
        {            
            MenuScreen.drawScrollArrows(g, 0xFF2B83A3);
        }        
        drawSoftKeys(g, softKeysIndex);
    }
    
    private static void drawBackground(Graphics g)
    {
        if (menuBackground != null)
        {
            g.drawImage(menuBackground, 0, 0, 20);
        }
    }
    
    private void drawPointer(Graphics g, int x, int y)
    {
        g.setClip(0, 0, 240, 320);        

        if (menuMode == 7 && selected >= unlockedLevels)
        {
            g.drawImage(lockImage, x - pointerImage.getWidth(), y, 0);
        }
        else
        {
            g.drawImage(pointerImage, x - pointerImage.getWidth(), y - (pointerImage.getHeight() / 5), 0);
        }
    }
    
    public static void drawSoftKeys(Graphics g, int keys)
    {
        g.setClip(0, 0, 240, 320);
        
        if ((keys & 1) == 1)
        {
            font.drawWrapped(g, strings[32], 3, 296, 54, 24, 3);
        }
        
        if ((keys & 2) == 2)
        {
            font.drawWrapped(g, strings[33], 183, 296, 54, 24, 3);
        }
        
        if ((keys & 4) == 4)
        {
            font.drawWrapped(g, strings[34], 183, 296, 54, 24, 3);
        }
        
        if ((keys & 8) == 8)
        {
            font.drawWrapped(g, strings[35], 183, 296, 54, 24, 3);
        }
    }
    
    private static void drawLoading(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);        
        g.setClip(0, 0, 240, 320);        
        g.setColor(0x000000);
        g.drawRect(2, 312, 236, 6);                
        g.setColor(0x39c5f7);
        g.fillRect(4, 314, loadProgress * (234/loadTarget), 2);
        
        if (introSprite != null)
        {
            introSprite.drawAnimation(g, 0, System.currentTimeMillis(), 120, 160, true);
        }
    }
   
    
    public final void keyPressed(int code)
    {
        if (!running)
        {
            return;
        }
        
        mapKey(code, true);
        
        if (!textInputEnabled)
        {
            lastKeyTime = Game.currentTime();            
        }
    }
    
    public final void keyReleased(int code)
    {
        if (!running)
        {
            return;
        }
        
        int key = mapKey(code, false);
        
        switch(gameState)
        {
            case 2:
                game.handleKey(key);
                break;
        }
    }

    
    private static void drawLevel(Graphics g)
    {
        if (running && game != null)
        {            
            game.drawAt(g, -game.getX(), -game.getY() + Game.menuPadding);
        }
    }
    
    private final void tick()
    {
        gameTime += 30;
    
        switch(gameState)
        {
            case 0:
                updateIntro();
                return;
            case 2:
                if (GameMIDlet.musicEnabled && (System.currentTimeMillis() - lastMusicTime) > 1000L)
                {
                    playSound(gameMusicId);
                }
                game.update(30L);
                break;
                
            case 3:
                updateSplash();
                return;
            case 1:
                if (GameMIDlet.musicEnabled && (System.currentTimeMillis() - lastMusicTime) > 38000L)
                {
                    playSound(menuMusicId);
                }
                if (transitionPending)
                {                    
                    unloadAll();
                    loadMenuImages();
                    setMenu(nextScene, nextSubScene);
                    transitionPending = false;
                    if (gameState != 1)
                    {
                        return;
                    }
                }
                updateTextAnimation();
                updateGameLogic();
                break;    
            default:
                break;
        }
    }    
    
    private final void updateSplash()
    {
        checkSplashKeys();

        if (gameTime - splashStartTime > 5000L) 
        {            
            gameState = 1;
            setMenu((byte)0, (byte)1);
            resetTextAnimation();
        }
    }
    
    private static void advanceStage(int steps)
    {
        lastActionTime = gameTime;
        introStage += steps;
    }
    
    private void updateIntro()
    {
        switch(introStage)
        {
            case 0:
                loadIntro();
                loadLogo();
                
                advanceStage(1);
                
                return;
            case 1:                
                if (readyToDraw && gameTime - lastActionTime > 1000L)
                {
                    if (GameMIDlet.showSplashLogo)
                    {
                        advanceStage(1);
                    }
                    else
                    {
                        advanceStage(2);
                    }
                    return;
                }
                
                break;
                
            case 2:

                introFrameGrowth += 1843;

                if (introFrameGrowth >> 10 > logoX && introFrameGrowth >> 10 > logoY)
                {                    
                    advanceStage(1);
                    introFrameGrowth = 0;
                    return;
                }
                break;
                
            case 3:                                                                                         
                unloadLogo();
                loadMenuImages();
            
                if(GameMIDlet.languageIndex != -1) // language already chosen
                {
                    setMenuLanguage(GameMIDlet.languageIndex);
                    setMenu((byte)4, (byte)1);
                }
                else
                { 
                    GameMIDlet.languageIndex = 0;
                    setMenuLanguage(GameMIDlet.languageIndex);
                    setMenu((byte)3, (byte)1);
                }
                gameState = 1;
                startTextAnimation();
                break;
        }
    }
    
    private static void updateInputDevice()
    {
        byte[] state = new byte[2];
        game.pollInput();        
        int steps;
        steps = game.fillInput(state);
        
        if (steps != 0)
        {
            game.applyInput(state);
        }
    }
    
    public static final void pushMenuGame()
    {
        SoundPlayer.getInstance().stopAll();
        gameState = 1;
        transitionPending = true;
    }
    
    private void setMenu(byte menu, byte softkey)
    {        
        switch (menu)
        {
            case 10:
                MenuScreen.runScreenWithImage(0, 5, strings[57].toCharArray(), strings[56].toCharArray(), font, this, 1, loseImage);
                if (GameMIDlet.onlineEnabled)
                {
                    if (showDialog(networkStrings[0]) == 1 && checkRegistration()
                        && uploadState((byte)1))
                    {
                        MenuScreen.runDialog(0, 1, null, strings[22].toCharArray(), font, this, 1);
                    }
                }
                bonus = 0;
                setMenu((byte)0, (byte)1);
                return;
            case 11:
                MenuScreen.runScreenWithImage(0, 4, (strings[28] + " V." + GameMIDlet.version + strings[29]).toCharArray(), strings[56].toCharArray(), font, this, 1, winImage);
                if (GameMIDlet.onlineEnabled)
                {
                    if (showDialog(networkStrings[0]) == 1 && checkRegistration()
                        && uploadState((byte)1))
                    {
                        MenuScreen.runDialog(0, 1, null, strings[22].toCharArray(), font, this, 1);
                        setMenu((byte)0, (byte)1);
                    }
                }
                bonus = 0;
                resetCheats();
                setMenu((byte)0, (byte)1);
                return;            
            case 8: 
                if (1 == MenuScreen.runDialog(1, 0, strings[57].toCharArray(),
                    strings[56].toCharArray(), font, this, 1))
                {
                    setMenu((byte)9, (byte)1);
                }
                return;
            case 9:
                if (1 == MenuScreen.runDialog(1, 0, strings[59 + levelIndex].toCharArray(),
                    strings[58].toCharArray(), font, this, 1))
                {
                    startNewGame();
                }
                return;
            case 12:
                
                selected = 0;                
                firstVisible = 0;                
                menuMode = menu;
                softKeysIndex = softkey;                
                break;
            default:
                if ((softkey & 4) == 4)
                {
                    pushMenu();
                }
                else
                {
                    menuStackDepth = -1;
                }
                selected = 0;                
                firstVisible = 0;                
                menuMode = menu;
                currentMenu = menuLayouts[menu];
                softKeysIndex = softkey;      
                layoutMenu();
                break;
        }
        resetTextAnimation();
    }
    
    private static void resetTextAnimation()
    {
        if (menuMode == 0 || menuMode == 6 || menuMode == 12)
       {
            textStartTime = System.currentTimeMillis();
            textPhase = 0;
            textHeight = 41;        
       }        
    }
    
    public static final void startTextAnimation()
    {
        textStartTime = System.currentTimeMillis();
        textPhase = 4;
        textHeight = 279;
        
        String menuText = "";
        
        switch(menuMode)
        {
            case 0:
                menuText = strings[0];
                break;
            case 12: //Score
                menuText = strings[72];
                break;   
            case 3: //Language
                menuText = GameMIDlet.languageTitles[GameMIDlet.languageIndex];                
                break;
            default:
                menuText = strings[menuMode];
                break;
        }
            
        font.setText(menuText, 24, 41, 188, 23, 3);
        font.setStartTime(textStartTime);
        font.setSpeed(15);
    }
    
    private static void updateTextAnimation()
    {
        String menuText = "";
        long ticks = System.currentTimeMillis();
        long elapsed = ticks - textStartTime;
        
        switch (textPhase)
        {
            case 0:
            {
                if (elapsed > 0L)
                {
                    menuText = "";
                    textPhase = 1;
                    textStartTime = ticks;
                    
                    switch(menuMode)
                    {
                        case 0:                        
                            menuText = strings[0];
                            break;
                        case 12: //Score
                            menuText = strings[72];
                            break;   
                        case 3: //Language
                            menuText = GameMIDlet.languageTitles[GameMIDlet.languageIndex];
                            break;    
                        case 6:
                            menuText = strings[9];
                            break;
                        default:
                            menuText = strings[menuMode];
                            break;
                    }
                   
                    textHeight = 64;
                    font.setText(menuText, 24, 41, 188, 23, 3);
                    font.setStartTime(textStartTime);
                    font.setSpeed(15);
                    return;     
                }
                
                textHeight = Game.interpolate(41, 64, elapsed, 0L);                

                
                return;

            }
            case 1:
                
                if (elapsed > 0L)
                {
                    textPhase = 2;
                    textStartTime = ticks;
                    return;
                }               
                
                return;
                    
            case 2:
                
                if (elapsed > 0L)
                {
                    textPhase = 3;
                    textStartTime = ticks;
                    textHeight = 279;
                    return;
                }
                
                textHeight = Game.interpolate(64, 279, elapsed, 0L);
                
                return;
                
            case 3:
                
                if (elapsed > 1L)
                {
                    textPhase = 4;
                    textStartTime = ticks;
                    return;
                }                
                return;          

        }
    }
    
    private void popMenu()
    {
        firstVisible = savedPositions[menuStackDepth] >> 4;
        selected = savedPositions[menuStackDepth] & 0xf;
        menuMode = savedMenus[menuStackDepth];
        currentMenu = menuLayouts[savedMenus[menuStackDepth]];
        softKeysIndex = savedSoftKeys[menuStackDepth];        
        layoutMenu();
        resetTextAnimation();
        --menuStackDepth;
    }
    
    private void layoutMenu() {
        int length;
        updateVisibleRange();

        length = currentMenu.length;

        if (length > 6)
        {
            length = 6;
        }

        startY = 75 + (204 - (length * 23 + (length - 1) * 7) >> 1);
       
    }
    
    private void pushMenu()
    {
        ++menuStackDepth;
        savedMenus[menuStackDepth] = menuMode;
        savedSoftKeys[menuStackDepth] = softKeysIndex;        
        // first visible row in the high nibble, selection in the low nibble
        savedPositions[menuStackDepth] = (byte)(firstVisible << 4);
        savedPositions[menuStackDepth] |= selected & 0xf;
    }
    
    private void updateVisibleRange()
    {
        int page = (firstVisible + 6) - 1;
        int last;
        
        if (page < currentMenu.length)
        {
            last = firstVisible + 6;
        }
        else
        {
            last = currentMenu.length;            
        }
        
        lastVisible = last - 1;
    }
    
    private static void playSound(int soundIndex)
    {
        if (GameMIDlet.musicEnabled)
        {                    
            SoundPlayer.getInstance().play(soundIndex);     
            lastMusicTime = System.currentTimeMillis();
        }      
    }
    
    public final void run()
    {
        lastFrameTime = System.currentTimeMillis();
        accumulatedTime = 0;
        running = true;
        
        while (running)
        {
            frameUpdated = false;
            accumulatedTime += elapsedFrameTime();
            updatesThisFrame = 0;

            while (accumulatedTime > 30 && running)
            {
                updateKeys();
                tick();
                accumulatedTime -= 30;
                ++updatesThisFrame;
                frameUpdated = true;
            }

            if (frameUpdated)
            {
                if (gameState == 2)
                {
                    updateInputDevice();
                }
                repaint();
                serviceRepaints();
            }
        }
    }
    
    private final void checkSplashKeys() {

        int keys = 0;
        
        keys += keysPressed[12];
        keys += keysPressed[5];
        keys += keysPressed[4];

        if (keys > 0)
        {         
            gameState = 1;
            setMenu((byte)0, (byte)1);
            resetTextAnimation();
        }
    }

    private final void updateGameLogic()
    {
        checkCheatCode();

        switch(textPhase)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                if (keysPressed[5] > 0 || keysPressed[4] > 0 || keysPressed[12] > 0)
                {
                    startTextAnimation();
                    return;
                }
                break;            
            case 4:
                for (int i = keysPressed[0] + keysPressed[9]; i-- > 0;) 
                {
                    selected = selected - 1 >= 0 ? selected - 1 : 0;
                    if (selected <= firstVisible)
                    {
                        firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
                        updateVisibleRange();
                    }
                }

                for (int i = keysPressed[1] + keysPressed[15]; i-- > 0;) 
                {
                    selected = (selected + 1) < currentMenu.length ? selected + 1 : currentMenu.length - 1;

                    if (selected >= lastVisible && currentMenu.length > lastVisible + 1) 
                    {
                        firstVisible = firstVisible + 1 < currentMenu.length - 6 ? firstVisible + 1 : currentMenu.length - 6;
                        updateVisibleRange();
                    }
                }
                
                if (keysPressed[6] > 0  && menuStackDepth >= 0)
                {
                    popMenu();
                }
                
                if (keysPressed[5] > 0 || keysPressed[4] > 0 || keysPressed[12] > 0) {                    
                    handleAction(currentMenu[selected]); 
                }                
                break;
        }
    }
    
    private final void startNewGame()
    {             
        SoundPlayer.getInstance().stopAll();        
        unloadMenuImages();
        loadAndEnterScene(levelIndex);        
        Game.hero.placeAt(Game.lastX, Game.lastY);
        clearKeys();
        game.phase = 2;        
        ServerRequest.addStats(0L, 1, 0, 0);
        gameState = 2;
    }
    
    private void handleAction(int action)
    {   
        if (menuMode == 3)
        {            
            setMenuLanguage(selected);
            
            if (menuStackDepth < 0)
            {                
                font.setText(strings[17], 24, 41, 188, 23, 3);
                font.setStartTime(textStartTime);
                font.setSpeed(15);
                setMenu((byte)4, (byte)1);                   
                return;
            }
            
            popMenu();
            
            return;
        }
        
        if (menuMode == 12)
        {
            if (levelIndex == 7)
            {
                setMenu((byte)11, (byte)1); 
                nextScene = 11;
                nextSubScene = 1;
                return;
            }
            
            ++levelIndex;
            setMenu((byte)9, (byte)1);   
                
            return;
        }
        
        switch(action)
        {
            case 8:
                
                setMenu((byte)2, (byte)5);
                return;
            case 9:                
                
                ServerRequest.addStats(gameTime, 0, 0, 0);
                gameTime = 0L;                
                setMenu((byte)6, (byte)5);
                
                return;
            case 10:
            {      
                if(GameMIDlet.purchaseEnabled)
                {
                    try
                    {
                        if (MenuScreen.runDialog(1, 0, strings[36].toCharArray(), strings[10].toCharArray(), font, this, 3) == 1)
                        {                
                            openPurchaseUrl();  
                        }    
                        else 
                        {                       
                            setMenu((byte)0, (byte)1); 
                            selected = 3;
                            return;
                        }
                    }
                    catch (Exception exception)
                    {                
                        setMenu((byte)0, (byte)1); 
                        selected = 3;
                        return;
                    } 
                }
                else
                {
                    MenuScreen.runDialog(0, 0, strings[37].toCharArray(), strings[10].toCharArray(), font, this, 1);                    
                    setMenu((byte)0, (byte)1); 
                    selected = 3;
                    return;
                }
                break;
            }
            case 11: 
            {
                setMenu((byte)5, (byte)5);  
                return;                
            }
            case 13:
                if (MenuScreen.runDialog(1, 0, strings[38].toCharArray(), strings[13].toCharArray(), font, this, 3) == 1)
                {
                    GameMIDlet.instance.quit();                    
                    return;
                }
                break;
            case 12:
                MenuScreen.runDialog(1, 0, (strings[28] + " V." + GameMIDlet.version + strings[29]).toCharArray(), strings[12].toCharArray(), font, this, 5);
                return;
            case 14:
                {
                    if (MenuScreen.runDialog(1, 0, strings[16].toCharArray(), null, font, this, 3) == 1)
                    {
                        GameMIDlet.deleteRecordStore("alexaDA");
                        score = 0;
                        unlockedLevels = cheatUnlocked[0] ? 8 : 1;

                        ServerRequest.addStats(0L, 0, 1, 0);
                        score = 0;
                        levelIndex = 0;
                        difficulty = 3;                        
                        Game.hero = null;
                        saveGame();
                        setMenu((byte)7, (byte)5); //CHANGE_LEVEL_MENU
                        savedMenus[menuStackDepth] = 0;
                        savedSoftKeys[menuStackDepth] = 1;
                        return;
                    }
                    
                    popMenu();
                    return;
                }         
            case 15:
                setMenu((byte)7, (byte)5);
                selected = unlockedLevels - 1;
                if (selected >= 6)
                {
                    firstVisible = selected - 6 + 1;
                }
                layoutMenu();
                return;
            case 17:
                setMenu((byte)4, (byte)5);
                return;
            case 18:
                setMenu((byte)3, (byte)5);
                
                return;
            case 19:
                {                                       
                    SoundPlayer.getInstance().enabled = true;
                    GameMIDlet.musicEnabled = true;
                    playSound(gameState != 2 ? menuMusicId : gameMusicId);
                    
                    lastMusicTime = System.currentTimeMillis();
                    if (menuStackDepth >= 0)
                        {
                            popMenu();
                            return;
                        }
                    splashStartTime = gameTime;
                    gameState = 3;                    
                    return;
                }
            case 20:
                {                                        
                    SoundPlayer.getInstance().enabled = false;
                    GameMIDlet.musicEnabled = false;
                    SoundPlayer.getInstance().stopAll();
                    if (menuStackDepth >= 0)
                    {
                        popMenu();
                        return;
                    }
                    splashStartTime = gameTime;
                    gameState = 3;                    
                    return;
                }
            case 21:
                if (!GameMIDlet.onlineEnabled)
                {
                    setMenu((byte)0, (byte)1);                                    
                    break;
                }
                
                if (!checkRegistration())
                {
                    setMenu((byte)0, (byte)1);
                    return;
                }
                                
                if (uploadState((byte)3))
                {
                    switch(MenuScreen.runDialog(1, 1, null, strings[21].toCharArray(), font, this, 1))
                    {
                        case 1: 
                            setMenu((byte)0, (byte)1);
                            break;
                    }
                }                                                    
                return;
            case 22:
                if (!GameMIDlet.onlineEnabled)
                {
                    setMenu((byte)0, (byte)1);                                    
                    break;
                }
                
                if (!checkRegistration())
                {
                    setMenu((byte)0, (byte)1);
                    return;
                }
                                
                if (uploadState((byte)1))
                {
                    switch(MenuScreen.runDialog(1, 1, null, strings[22].toCharArray(), font, this, 1))
                    {
                        case 1: 
                            setMenu((byte)0, (byte)1);
                            break;
                    }
                }                                                    
                return;   
            case 7:
                if (loadGame())
                {
                    setMenu((byte)1, (byte)5);         
                }
                else
                {                                        
                    ServerRequest.addStats(0L, 0, 1, 0);
                    setMenu((byte)7, (byte)5); //CHANGE_LEVEL_MENU
                }
                return;   
            case 23:
                MenuScreen.runDialog(1, 0, strings[39].toCharArray(), strings[53].toCharArray(), font, this, 5);    
                return;
            case 24:
                MenuScreen.runDialog(1, 0, strings[40].toCharArray(), strings[54].toCharArray(), font, this, 5);    
                return;
            case 25:
                MenuScreen.runDialog(1, 0, strings[41].toCharArray(), strings[55].toCharArray(), font, this, 5);    
                return;            
            case 31: //MAIN_MENU                
                unloadAll();                
                loadMenuImages();            
                gameState = 1;
                menuStackDepth = -1;
                setMenu((byte)0, (byte)1);                
                playSound(menuMusicId);
                return;
                
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                if (selected < unlockedLevels)
                {                                        
                    levelIndex = (byte)selected;
                    
                    switch(levelIndex)
                    {
                        case 0:
                            setMenu((byte)8, (byte)1);    
                            break;                                             
                        default:
                            setMenu((byte)9, (byte)1);    
                            break;
                    }
                }                
                break;

        }
    }
   
    public static long elapsedFrameTime()
    {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - lastFrameTime;
        lastFrameTime = currentTime;
        totalElapsed += diff;
        if(diff > 2000) //Frame is waiting more than 2 sec 
        {
            if (game != null)
            {
                if (gameState == 2)
                {
                    clearKeys();
                    keyHeld[6] = true;
                }
            }
            
        }
        if (diff < 120L)
        {
            return diff;
        }
        return 120L;
    }
    
    private static int keyToDigit(int code)
    {
        switch (code)
        {
            case 35:
                return 11;
            case 42:
                return 10;
            case 48:
                return 0;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 53:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;
        }
        return -1;
    }
    
    private static int mapKey(int code, boolean pressed) 
    {
        int key = -1;

        switch (CharLookup.charFor(code))
        {            
            case '\0':
                key = 5;
                break;
            case '\u0001':
                key = 6;
                break;
            case '\u0002':
                key = 4;
                break;
            case '\u0004':
                key = 2;
                break;
            case '\t':
                key = 19;
                break;
            case '\u0003':
                key = 3;
                break;
            case '\u0005':
                key = 0;
                break;
            case '\u0006':
                key = 1;
                break;
        }
        
        if (key == -1)
        {
            switch (code) 
            {
                case 48:
                    key = 7;
                    break;
                case 49:
                    key = 8;
                    break;
                case 50:
                    key = 9;
                    break;
                case 51:
                    key = 10;
                    break;
                case 52:
                    key = 11;
                    break;
                case 53:
                    key = 12;
                    break;
                case 54:
                    key = 13;
                    break;
                case 55:
                    key = 14;
                    break;
                case 56:
                    key = 15;
                    break;
                case 57:
                    key = 16;
                    break;
                case 35:
                    key = 17;
                    break;
                case 42:
                    key = 18;
                    break;
            }
        }
        if (key != -1)
        {
            keyHeld[key] = pressed;
        }
        if (pressed)
        {            
            if (key != -1)
            {
                ++keyPressCount[key];                
            }
            if (textInputEnabled)
            {
                if (code == 9 && typedText.length() > 0)
                {
                    typedText.deleteCharAt(typedText.length() - 1);
                }
                int digit = keyToDigit(code);
                if (digit == -1)
                {
                    return key;
                }               
                if (key != -1)
                {
                    --keyPressCount[key];
                }
                long timePressed = System.currentTimeMillis();
                char[] letters = keyLetters[digit];
                if (letters.length != 0)
                {
                    if (timePressed - lastKeyTime < 500L && lastKey == code)
                    {
                        charIndex = (charIndex + 1) % letters.length;
                        typedText.deleteCharAt(typedText.length() - 1);
                    }
                    else
                    {
                        charIndex = 0;
                    }
                    if (typedText.length() < maxTextLength)
                    {
                        typedText.append(letters[charIndex]);
                    }
                    lastKeyTime = timePressed;
                    lastKey = code;
                }
            }
        }
        return key;
    }
    
    public static final void updateKeys()
    {
        for (int i = 0; i < 20; ++i)
        {
            keysPressed[i] = 0;
        }
        
        for (int i = 0; i < 20; ++i)
        {
            while (keyPressCount[i] > 0)
            {
                keysPressed[i]++;
                keyPressCount[i]--;
            }
        }
    }

    private static void clearKeys()
    {
        for (int i = 0; i < 20; ++i)
        {
            keyPressCount[i] = 0;
            keysPressed[i] = 0;
            keyHeld[i] = false;
        }
    }
    
    private static void writeState(byte dif, DataOutputStream stream) throws IOException
    {
        stream.writeByte(dif);
        ServerRequest.loadStats();
        ServerRequest.writeStats(stream);        
        stream.writeByte(5);        
        stream.write(GameMIDlet.encodeString(GameMIDlet.gameId));
        stream.write(GameMIDlet.encodeString(GameMIDlet.version));        
        stream.writeInt(bonus);
        stream.writeInt(unlockedLevels); 
    }
    
    private boolean readSaveEntries(ByteArrayInputStream byteArray) throws IOException
    {        
        DataInputStream stream = new DataInputStream(byteArray);
        byte count = stream.readByte();
        if (count == 0)
        {
            saveEntries = new SaveEntry[0];
        }
        if (count != 0)
        {
            saveCount = stream.readInt();
            saveEntries = new SaveEntry[count];
            for (int i = 0; i < saveEntries.length; i++)
            {
                saveEntries[i] = new SaveEntry();  
                saveEntries[i].id = stream.readInt();
                saveEntries[i].name = GameMIDlet.readString(byteArray);
                byte[] buffer = new byte[3];
                stream.read(buffer);
                saveEntries[i].tag = new String(buffer);
                saveEntries[i].score = stream.readLong();
                stream.readInt();
            }
        }        
        return true;
    }
    
    private int showDialog(String text)
    {
        return MenuScreen.runDialog(1, 0, text.toCharArray(), strings[9].toCharArray(), font, this, 3);
    }
    
    private void runNetworkTask(Thread task) throws Exception
    {
        MenuScreen.runLoading(networkStrings[6].toCharArray(), font, task, this);
    }

    private void showMessage(String text)
    {
        MenuScreen.runDialog(0, 0, text.toCharArray(), strings[9].toCharArray(), font, this, 1);
    }

    private String promptText(String prompt, int minLen, int maxLen)
    {
        return MenuScreen.runTextInput(prompt.toCharArray(), strings[9].toCharArray(), font, this);
    }
    
    private static void closeTransfer(ServerRequest request)
    {
        if (request != null && request.responseData != null)
            try 
            {                
                request.responseData.close();
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
        if (request != null && request.connection != null)
        {
            try
            {
                request.connection.close();
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
        }
        System.gc();
    }
    
    private boolean checkRegistration()
    {
        if (!GameMIDlet.registrationCode.equals(""))
        {
            return true;
        }
        if (showDialog(networkStrings[2]) == 2)
        {
            return false;
        }
        
        ServerRequest request = null;
        try
        {            
            boolean quit = false;
              
            while (!quit)
            {                
                request = new ServerRequest(3, new ByteArrayOutputStream());                                
                Thread task = new Thread(request);                
                task.start();            
                runNetworkTask(task);
                
                if (request.status == 0)
                {
                    closeTransfer(request);
                    return fetchRegistrationKey();
                }  
                quit = handleTransferResult(request);
                closeTransfer(request);  
                
                if (!GameMIDlet.registrationCode.equals(""))
                {
                    GameMIDlet.saveSettings();
                    return true;
                }
            }
        }
        catch (Exception exception)
        {
            showMessage("-1: " + networkStrings[7]);
            closeTransfer(request);
            return false;
        }
        closeTransfer(request);
        return false;
    }    
    
    private boolean fetchRegistrationKey()
    {
        GameMIDlet.enteredCode = promptText(networkStrings[5], 3, 14);
        if (!GameMIDlet.enteredCode.equals(""))
        {
            return submitRegistration();
        }
        return false;
    }
    
    private boolean submitRegistration()
    {
        ServerRequest request = null;
        try
        {         
            boolean quit = false;            
            while (!quit)
            {
                request = new ServerRequest(2, new ByteArrayOutputStream());                
                final Thread task = new Thread(request);            
                request.requestBody.write(GameMIDlet.enteredCode.getBytes());
                task.start();
                runNetworkTask(task);
                
                if (request.status == 0)
                {                
                    GameMIDlet.registrationCode = GameMIDlet.enteredCode;
                    GameMIDlet.saveSettings();
                    closeTransfer(request);
                    return true;
                }   
                quit = handleTransferResult(request);
                closeTransfer(request);                
            }   
        }
        catch (Exception exception)
        {
            showMessage("-2: " + networkStrings[7]);
            closeTransfer(request);
            return false;
        }
        closeTransfer(request);
        return false;
    }

    private boolean uploadState(byte difficulty)
    {
        ServerRequest task = null;
        
        try 
        {            
            boolean quit = false;
            while (!quit)
            {
                task = new ServerRequest(0, new ByteArrayOutputStream());        
                final Thread thr = new Thread(task);
                DataOutputStream data = new DataOutputStream(task.requestBody);

                writeState(difficulty, data);

                thr.start();
                runNetworkTask(thr);                
                data.close();

                if (task.status == 0)
                {
                    boolean success = readSaveEntries(task.responseData);
                    closeTransfer(task);
                    return success;
                }   
                quit = handleTransferResult(task);   
                closeTransfer(task);                
            } 
        }    
        catch (Exception exception)
        {
            showMessage("-3: " + networkStrings[7]);
            closeTransfer(task);
            return false;
        }
        closeTransfer(task);
        return false;
    }
    
    private boolean handleTransferResult(ServerRequest task) throws Exception
    {
        switch (task.status)
        {      
            case 1:
                showMessage(networkStrings[9]);
                return true;
            case 2:
                showMessage(networkStrings[10]);
                fetchRegistrationKey();
                return true;
            case 3:
                GameMIDlet.enteredCode = GameMIDlet.readString(task.responseData).toUpperCase();
                if (showDialog(networkStrings[11] + " " + GameMIDlet.enteredCode) == 2)
                {
                    fetchRegistrationKey();
                    return true;
                }
                break;
            case 4:
                GameMIDlet.registrationCode = GameMIDlet.readString(task.responseData).toUpperCase();
                GameMIDlet.saveSettings();
                showMessage(networkStrings[13] + " " + GameMIDlet.registrationCode);
                return true;
            case 5:
                showMessage(networkStrings[12]);
                GameMIDlet.enteredCode = "";
                return true;
            case 6:
                if (showDialog((byte) task.responseData.read() + ": " + networkStrings[7] + ". " + networkStrings[14]) == 2)
                {
                    return true;
                }
                break;
            default:
                if (showDialog(networkStrings[7] + ". " + networkStrings[14]) == 2)
                {
                    return true;
                }
                break;
        }
        return false;
    }

    private static void openPurchaseUrl() throws Exception {
        try {
            int number = Integer.parseInt(GameMIDlet.purchaseCode.substring(0, 3));
            byte[] data = hexToBytes(GameMIDlet.purchaseCode.substring(3));
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            DataOutputStream stream;
            (stream = new DataOutputStream(payload)).writeShort(number);
            stream.write(data);
            stream.write(134);
            stream.write(1);
            stream.writeInt(1001);
            String url = GameMIDlet.urlEncode(GameMIDlet.encodeBytes(payload.toByteArray()), false);
            ((MIDlet) GameMIDlet.instance).platformRequest(GameMIDlet.purchaseUrl + "?dat=" + url);
            running = false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; ++i) {
            int start = i * 2;
            String hexByte = hex.substring(start, start + 2);
            result[i] = (byte) Integer.parseInt(hexByte, 16);
        }
        return result;
    }
 
 }

final class SaveEntry
{
    public int id;
    public long score;    
    public String name;    
    public String tag;
}
