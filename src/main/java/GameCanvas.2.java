import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	// ── Tamanho base do jogo (referência) ────────────────────────
	// A área do jogo é centralizada na tela real
	private static final int GAME_W = 128;
	private static final int GAME_H = 150;

	public DOUBLEDRAGON game;
	public Thread gameThread = null;
	public long lastFrameTime;
	public long currentTime;
	public int frameDelay;
	public final int[] speedTable = { 145, 145, 145 };
	public boolean needsRedraw;
	public byte difficulty;
	public int blinkFrame;
	public int screenWidth, screenHeight;
	public int originX, originY;
	public static int shakeX = 0;
	public final int[] frameOrder = { 0, 3, 4 };

	private String label = ""; // texto da tecla -1 (vazio desativa a tecla)
	private String hint = ""; // texto da tecla -4 (vazio desativa a tecla)
	private Image backgroundImage;

	public static int creditsStep = 0;
	public final int[] menuWidths = { 64, 44 };
	public final int[] menuOffsets = { 50, 35 };
	public final int[] hitboxOffsets = { -12, -4, 24, 8 };
	public final String[] menuItems = { "1: Vibrar", "2: Continuar", "3: Menu Principal" };

	public byte facing;
	public byte pendingInput;
	public int counter;
	public int comboCount2;
	public int currentKeys;
	public int actionBits;
	public int[][] grid;
	public int cursor;
	public Vector pageList = null;
	public boolean gameOver = false;

	public int[] animType = new int[64];
	public int[] animState = new int[64];
	public int[] delays = new int[64];
	public int[] extentX = new int[64];
	public int[] extentY = new int[64];
	public int[] extentZ = new int[64];
	public int[] spriteTimer = new int[64];
	public byte[] facingFlags = new byte[64];
	public int[] controlFlags = new int[64];
	public int[] stateFlags = new int[64];
	public int[] attributes = new int[64];
	public int[] hitboxIds = new int[64];
	public int[] attackIds = new int[64];
	public int[] grabTarget = new int[64];
	public int[] childIndex = new int[64];
	public int[] effects = new int[64];
	public int[] rightBounds = new int[64];
	public int[] enemySpeed = new int[64];
	public int[] damage = new int[64];
	public int[] actionTimers = new int[64];
	public int[] countdowns = new int[64];
	public int[] actionIds = new int[64];

	public int[] headLinks = new int[6];
	public int[] playerY = new int[6];
	public int[] counts2 = new int[6];
	public int entityCount;
	public int scrollY;
	public int[][][] convTables = new int[9][][];
	public int[][][] actTables = new int[8][][];
	public Image[][] frameImages = new Image[6][];

	public Image backBuffer = null;
	public Image logoImage = null;

	public Image auxImage = null;
	public Sprite[][] frameSprites = new Sprite[6][];
	public Sprite cursorSprite = null;
	public Image bannerImage = null;
	public Image[] hudImages = new Image[3];
	public Image[] fontImages = new Image[5];

	public Player music = null;
	public boolean soundOn = true;
	public boolean loaded = false;
	private boolean initialized;
	public int bossTimer;
	public int bgmId = -1;
	public int activeTileSet = -1;
	public int activeBgm = 0;

	public boolean dialogOpen = false;
	public boolean confirmOpen = false;
	public int[] settings = new int[16];

	// Fontes: pares (posição X, largura) e imagens dos glifos
	public static short[] fontWidths;
	public static Image fontImage = null;
	public static Image indicatorImage = null;
	public static Image fontHighlight = null;
	public static Image fontBlue = null;

	// ── Construtor ────────────────────────────────────────────
	public GameCanvas(DOUBLEDRAGON mid) {
		game = mid;
		setFullScreenMode(true);
		screenWidth  = getWidth();
		screenHeight = getHeight();

		// A 240×320 screen gives origin (56, 85). A screen smaller than 128×150 gives a negative
		// origin.
		originX = (screenWidth  - GAME_W) / 2;
		originY = (screenHeight - GAME_H) / 2;

		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		facing     = 0;

		// difficulty must be 0 to 2 to index speedTable. All three entries give the same 145 ms
		// delay.
		frameDelay = speedTable[difficulty];

		gameThread = new Thread(this);
		gameThread.start();
	}

	// ── Resize ────────────────────────────────────────────────
	public final void sizeChanged(int w, int h) {
		screenWidth  = w;
		screenHeight = h;
		// The shift rounds down, while the division in the constructor rounds toward zero. For an
		// odd negative difference they disagree: -3 / 2 is -1, but -3 >> 1 is -2.
		originX = (screenWidth  - GAME_W) >> 1;
		originY = (screenHeight - GAME_H) >> 1;
	}

	// ── Encerramento de aplicação ─────────────────────────────
	public final synchronized void stopThread() { gameThread = null; }

	private void exitGame() {
		game.destroyApp(true);
		game.notifyDestroyed();
		game = null;
	}

	// ─────────────────────────────────────────────────────────
	// [MISC]
	// ─────────────────────────────────────────────────────────

	public final void update() {
		if (loaded) { flagTrackStop(); stopTrack(); }
		releaseStageAssets();
		if (gameOver) freeAllSprites();
	}

	public final void hideNotify() {

		// Bit 8 of counter is set while the canvas is hidden. showNotify clears it with & -9 (~8).
		counter |= 8;

		flagTrackStop();
		stopTrack();

		pendingInput = (byte)facing;
		// facing is saved so showNotify can tell it was 6 and reset the cursor. A facing of 6
		// becomes 8, and the texts set here enable the -1 and -4 keys.
		if (facing == 6) { facing = 8; label = "Continuar"; hint = soundOn ? "Vol: 100" : "Vol: 0"; }
	}

	public final void showNotify() {

		counter &= -9;

		if (bossTimer == 1 && soundOn && facing == 6) queueTrack(activeBgm);

		// Key state is wiped so that keys released while the canvas was hidden do not leave bits
		// set.
		comboCount2 = 0;
		currentKeys = 0;
		actionBits  = 0;

		if (pendingInput == 6) cursor = 0;
		// -1 means no saved state is waiting for showNotify.
		pendingInput = -1;

		needsRedraw = true;
	}

	// ─────────────────────────────────────────────────────────
	// [FONTE] Carregamento e renderização
	// ─────────────────────────────────────────────────────────

	/**
	 * Lê pares (posição X, largura) de um arquivo .dat.
	 */
	private short[] loadFontWidths(String resourcePath) {
		short[] result = null;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + resourcePath));
			// The file holds a count N followed by N (X, width) pairs, so 2N shorts in all. A
			// missing resource returns null. If reading fails partway, the array comes back with
			// the unread entries at zero.
			result = new short[2 * dis.readShort()];
			for (int i = 0; i < result.length; i++) result[i] = dis.readShort();
		} catch (IOException e) { System.out.println("IOException reading font"); }
		  catch (Exception e)   { System.out.println("Exception reading font: " + e.getMessage()); }
		return result;
	}

	/**
	 * Renderiza texto alinhado, recortando cada glifo da imagem de fonte com setClip.
	 *
	 * @param text     texto a renderizar
	 * @param ax, ay   posição de âncora
	 * @param anchor   combinação de TOP/BASELINE/BOTTOM/LEFT/RIGHT/HCENTER (BASELINE centraliza na vertical)
	 * @param font     imagem do sprite sheet de fonte
	 * @param widths   array [posX, width, ...] carregado por loadFontWidths()
	 * @param gHeight  altura de cada glifo em pixels
	 * @param g        Graphics de destino
	 * @return largura total do texto em pixels
	 */
	private static int drawText(String text, int ax, int ay, int anchor,
	                             Image font, short[] widths, int gHeight, Graphics g) {
		int charIdx = 0, x = 0, len = 0, totalW = 0;
		try {
			// Somar largura total
			for (int i = 0; i < text.length(); i++) {
				// Codes 32 to 191 map straight to slots 0 to 159. From 192 up the index drops by
				// 65, so 'À' (192) lands on slot 95, right after '~' (126 → 94), and codes 127 to
				// 191 share slots with 192 to 256. Codes below 32 give a negative index.
				charIdx = text.charAt(i) - 32;
				if (charIdx >= 160) charIdx -= 65;
				// The total uses full glyph widths, but drawing advances by width minus one. The
				// returned width is therefore one pixel per character wider than the drawn text:
				// widths 6 and 5 return 11 for a 10-pixel span.
				totalW += widths[2 * charIdx + 1];
			}
			// LEFT takes priority over the other horizontal flags. With none of LEFT, HCENTER or
			// RIGHT set, the text starts at ax.
			if ((anchor & Graphics.LEFT) == 0) {
				if ((anchor & Graphics.HCENTER) != 0) x = ax - (totalW >> 1);
				else if ((anchor & Graphics.RIGHT) != 0) x = ax - totalW;
				else x = ax;
			} else {
				x = ax;
			}
			if ((anchor & Graphics.TOP) == 0) {
				// BASELINE centers the text on ay. With 16 px glyphs and ay 100, the top is at 92.
				if ((anchor & Graphics.BASELINE) != 0) len = ay - (gHeight >> 1);
				else if ((anchor & Graphics.BOTTOM) != 0) len = ay - gHeight;
				else len = ay;
			} else {
				len = ay;
			}
			for (int i = 0; i < text.length(); i++) {
				charIdx = text.charAt(i) - 32;
				if (charIdx >= 160) charIdx -= 65;
				// Recorta o glifo e desloca a imagem da fonte até a posição dele
				g.setClip(x, len, widths[2 * charIdx + 1], gHeight);
				g.drawImage(font, x - widths[2 * charIdx], len, 20);
				x += widths[2 * charIdx + 1] - 1;
			}
		} catch (NullPointerException e) {}
		return totalW;
	}

	/**
	 * Versão simplificada: sem alinhamento, mede apenas a largura total do texto.
	 */
	private static int measureText(String text, short[] widths) {
		int width = 0;
		try {
			for (int i = 0; i < text.length(); i++) {
				int idx = text.charAt(i) - 32;
				if (idx >= 160) idx -= 65;
				// Width minus one per character matches the drawing advance. The widths 6 and 5
				// above give 9 here. An unknown character ends the sum and returns what was
				// counted so far.
				width += widths[2 * idx + 1] - 1;
			}
		} catch (NullPointerException e) {}
		  catch (ArrayIndexOutOfBoundsException e) {}
		return width;
	}

	/** measureText para substring */
	private static int measureTextRange(String text, int from, int len, short[] widths) {
		// from + len must stay within the text. A bad range throws from substring and is not
		// caught.
		return measureText(text.substring(from, from + len), widths);
	}

	/**
	 * Desenha a moldura de um menu de duas opções e seus rótulos.
	 */
	private void drawChoiceBox(Graphics g, String opt1, String opt2) {
		g.setClip(50, 153, 17, 12); g.drawImage(backgroundImage, 50, 153, Graphics.TOP | Graphics.LEFT);
		// Each pair clips one tile of the box and offsets the background so the wanted region
		// falls inside the clip. This clip at x 67 shows image columns 47 to 63 (67 - 20).
		g.setClip(67, 153, 17, 12); g.drawImage(backgroundImage, 20, 153, Graphics.TOP | Graphics.LEFT);
		// Rows at y 165 draw the image at y 145, so they show image rows 20 to 31 rather than the
		// top rows again.
		g.setClip(50, 165, 17, 12); g.drawImage(backgroundImage, 50, 145, Graphics.TOP | Graphics.LEFT);
		g.setClip(67, 165, 17, 12); g.drawImage(backgroundImage, 20, 145, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 153, 24, 12);  g.drawImage(backgroundImage, 0, 153, Graphics.TOP | Graphics.LEFT);
		g.setClip(24, 153, 26, 12); g.drawImage(backgroundImage, -14, 153, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 165, 24, 12);  g.drawImage(backgroundImage, 0, 145, Graphics.TOP | Graphics.LEFT);
		g.setClip(24, 165, 26, 12); g.drawImage(backgroundImage, -14, 145, Graphics.TOP | Graphics.LEFT);
		g.setClip(84, 153, 24, 12); g.drawImage(backgroundImage, 84, 153, Graphics.TOP | Graphics.LEFT);
		g.setClip(108, 153, 25, 12); g.drawImage(backgroundImage, 68, 153, Graphics.TOP | Graphics.LEFT);
		g.setClip(84, 165, 24, 12);  g.drawImage(backgroundImage, 84, 145, Graphics.TOP | Graphics.LEFT);
		g.setClip(108, 165, 25, 12); g.drawImage(backgroundImage, 68, 145, Graphics.TOP | Graphics.LEFT);
		// Label esquerdo (centralizado por estimativa de 5 px por caractere)
		drawText(opt1, 12 + (42 - opt1.length() * 5) / 2 - 11, 157, Graphics.TOP | Graphics.LEFT,
				indicatorImage, fontWidths, 16, g);
		// Label direito
		drawText(opt2, 76 + (42 - opt2.length() * 5) / 2 + 8, 157, Graphics.TOP | Graphics.LEFT,
				indicatorImage, fontWidths, 16, g);
	}

	// ─────────────────────────────────────────────────────────
	// drawImage / setClip / drawString / drawRect / fillRect / drawLine
	// com deslocamento vertical de 10 pixels
	// ─────────────────────────────────────────────────────────

	private static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y + 10, anchor);
	}

	private static void setClipAt(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y + 10, w, h);
	}

	private static void drawTextAt(Graphics g, String s, int x, int y, int anchor) {
		drawText(s, x, y + 10, anchor, fontImage, fontWidths, 16, g);
	}

	private static void drawTextWithFont(Graphics g, String s, int x, int y, int anchor, Image fontImg) {
		drawText(s, x, y + 10, anchor, fontImg, fontWidths, 16, g);
	}

	private static void drawRectAt(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y + 10, w, h);
	}

	private static void fillRectAt(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y + 10, w, h);
	}

	private static void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1 + 10, x2, y2 + 10);
	}

	// ─────────────────────────────────────────────────────────
	// keyPressed / keyReleased — bitmasks de entrada
	// 1=UP 2=DOWN 4=LEFT 8=RIGHT 16=FIRE
	// 32..16384 = botões 0..9
	// 32768=* 65536=# 131072=tecla 255 262144=tecla -1
	// 524288=tecla -4 1048576=tecla -11
	// ─────────────────────────────────────────────────────────

	public final void keyPressed(int keyCode) {
		int flag = 0, bit = 0;
		switch (keyCode) {
			// With no hint text the key is ignored: flag is still 0, so the ORs change nothing.
			case -4: if (hint.equals("")) { comboCount2 |= flag; currentKeys |= flag; return; }
			          flag = 0x80000; bit = flag; break;
			case -1: if (label.equals("")) { comboCount2 |= flag; currentKeys |= flag; return; }
			          flag = 0x40000; bit = flag; break;
			case -11: flag = 0x100000; bit = flag;   break;
			case 255: flag = 0x20000;  bit = flag;   break;
			case 48:  flag = 32; bit = flag; break;  // '0'
			case 49:  flag = 64; bit = flag; break;
			case 50:  flag = 128; bit = flag; break;
			case 51:  flag = 256; bit = flag; break;
			case 52:  flag = 512; bit = flag; break;
			case 53:  flag = 1024; bit = flag; break;
			case 54:  flag = 2048; bit = flag; break;
			case 55:  flag = 4096; bit = flag; break;
			case 56:  flag = 8192; bit = flag; break;
			case 57:  flag = 16384; bit = flag; break;
			case 42:  flag = 32768; bit = flag; break;
			case 35:  flag = 65536; bit = flag; break;
			default:
				switch (getGameAction(keyCode)) {
					case Canvas.UP:    flag = 1; bit = flag; break;
					case Canvas.LEFT:  flag = 4; bit = flag; break;
					case Canvas.RIGHT: flag = 8; bit = flag; break;
					case Canvas.DOWN:  flag = 2; bit = flag; break;
					case Canvas.FIRE:  flag = 16; bit = flag; break;
					// Keys with no game action are ignored the same way.
					default: comboCount2 |= flag; currentKeys |= flag; return;
				}
		}
		// Release clears actionBits and comboCount2 but not currentKeys. currentKeys keeps every
		// key pressed until showNotify zeroes it.
		actionBits |= bit;
		comboCount2 |= flag;
		currentKeys |= flag;
	}

	public final void keyReleased(int keyCode) {
		int flag = 0, mask = 0;
		switch (keyCode) {
			// For the two soft keys, release sets the bit in actionBits instead of clearing it. It
			// does so even when the press was ignored because the key's text was empty.
			case -4: flag = 0x80000; actionBits |= flag; comboCount2 &= ~flag; return;
			case -1: flag = 0x40000; actionBits |= flag; comboCount2 &= ~flag; return;
			// Each mask is the complement of its flag: ~0x100000 is -1048577 and ~32 is -33.
			case -11: flag = 0x100000; mask = -1048577; break;
			case 255: flag = 0x20000;  mask = -131073; break;
			case 48:  flag = 32;   mask = -33; break;
			case 49:  flag = 64;   mask = -65; break;
			case 50:  flag = 128;  mask = -129; break;
			case 51:  flag = 256;  mask = -257; break;
			case 52:  flag = 512;  mask = -513; break;
			case 53:  flag = 1024; mask = -1025; break;
			case 54:  flag = 2048; mask = -2049; break;
			case 55:  flag = 4096; mask = -4097; break;
			case 56:  flag = 8192; mask = -8193; break;
			case 57:  flag = 16384; mask = -16385; break;
			case 42:  flag = 32768; mask = -32769; break;
			case 35:  flag = 65536; mask = -65537; break;
			default:
				switch (getGameAction(keyCode)) {
					case Canvas.UP:    flag = 1; mask = -2; break;
					case Canvas.LEFT:  flag = 4; mask = -5; break;
					case Canvas.RIGHT: flag = 8; mask = -9; break;
					case Canvas.DOWN:  flag = 2; mask = -3; break;
					case Canvas.FIRE:  flag = 16; mask = -17; break;
					default: comboCount2 &= ~flag; return;
				}
		}
		actionBits &= mask;
		comboCount2 &= ~flag;
	}

	// ─────────────────────────────────────────────────────────
	// [MISC] Carregamento de imagens
	// ─────────────────────────────────────────────────────────

	private static Image loadImage(String filename) {
		Image img = null;
		try {
			img = Image.createImage("/" + filename);
		} catch (IOException e) {
			System.out.println("IOException loading Image " + filename);
		} catch (Exception e) {
			System.out.println("Error loading Image " + filename);
		}
		return img;
	}

	public final void run() {

		// Fontes
		fontWidths = loadFontWidths("fonte_doubledragon.dat");

		fontImage = loadImage("fonte_doubledragon_int.png");

		indicatorImage = loadImage("fonte_doubledragon_menu.png");

		pageList = setCreditsString("Cinco anos se passaram desde a Guerra Negra, deixando o mundo em chamas, uma explos\u00e3o de \u00f3dio e f\u00faria.%Esta \u00e9 a situa\u00e7\u00e3o da cidade de Nova York e o pouco que sobrou dela.%Morando entre os becos da cidade existem dois irm\u00e3os g\u00eameos chamados Billy e Jimmy Lee.%Juntamente com um pequeno grupo de sobreviventes, os irm\u00e3os mantiveram uma escola de artes marciais com o objetivo de restabelecer a ordem em Nova York.%Durante uma fria virada de ano, os irm\u00e3os Lee receberam uma liga\u00e7ao telef\u00f4nica amea\u00e7adora:%\"Se voc\u00eas querem sua preciosa Marian de volta, devem nos dar a escritura do sagrado punho Sousetsu. Os Guerreiros da Sombra estar\u00e3o esperando!\"%\"Guerreiros da Sombra?\"%Jimmy lembrou do nome.%\"Billy, este \u00e9 o maior sindicato do crime de Nova York!\"%\"Jimmy, eu acho que est\u00e1 na hora de n\u00f3s derrotarmos Willy e os Guerreiros da Sombra para sempre!\"%Sem hesitar, Jimmy e Billy pegaram seus uniformes.%Os dois se dirigem as ruas com uma ora\u00e7\u00e3o, em voz baixa, para seu antigo mestre.%\"Mestre, nos perdoe por trazer a maldade aos seus ensinamentos. Esta ser\u00e1 a \u00faltima vez.\"%A luta para recuperar as ruas de Nova York come\u00e7a agora!");
		fontHighlight = loadImage("fonte_doubledragon_yellow.png");
		fontBlue = loadImage("fonte_doubledragon_gray.png");

		lastFrameTime = System.currentTimeMillis();
		while (true) {
			repaint();
			// Masking with 32767 wraps the counter to 0 after 32767, so it never goes negative.
			blinkFrame = blinkFrame + 1 & 32767;
			currentTime = System.currentTimeMillis();
			long elapsed  = currentTime - lastFrameTime;
			// Each pass aims to last frameDelay. With 145 ms and 30 ms elapsed it sleeps 115 ms; a
			// pass that runs over still sleeps 10 ms.
			long sleepMs  = (elapsed < frameDelay) ? (frameDelay - elapsed) : 10L;
			try { Thread.sleep(sleepMs); } catch (Exception e) {}
			lastFrameTime = System.currentTimeMillis();
		}
	}

}
