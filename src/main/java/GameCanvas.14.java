import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas
    implements Runnable, PlayerListener
{
	private String label = "";
	private String hint = "";
	private Image backgroundImage;
	public static short[] fontWidths;
	public final int[] menuOffsets = { 50, 35 };
	public final int[] hitBoxes = {
		50, 15, 50, 15, 70, 100
	};
	public final int[] hitboxOffsets = {
		-12, -4, 24, 8
	};
	public final int[] animationFrames = {
		1, 1, 2, 1, 1, 2, 3
	};
	public final int[] actionMasks = {
		15, 7, 4, 8, 0, 0, 0, 0
	};

	public final String[] menuItems = {
		"1: Vibrar", "2: Continuar", "3: Menu Principal"
	};
	public final String[] stageNames = {
		"[Double Dragon]", "[Fase 1: Periferia]", "[Fase 2: F\u00e1brica]", "[Fase 3: Castelo]", "[Chefe Final]", "[Fight of Fate]", "[Miss\u00e3o Conclu\u00edda]"
	};
	public final String[] creditLines = {
		"Example Publisher", "/ Sample Studio", "Vers\u00e3o 1.0.1", "Para suporte t\u00e9cnico", "entre em contato", "atrav\u00e9s do site:", "www.support.example"
	};
	public DOUBLEDRAGON game;
	public byte facing;
	public int counter;
	public int[] blockData;
	public int[] enemyStates;
	public int[][] grid;
	public int[][] enemyTable;
	public int confirmChoice;
	public boolean gameOver = false;
	public int[] prevLinks = new int[64];
	public int[] nextLinks = new int[64];
	public int[] doneFlags = new int[64];
	public int[] actionCodes = new int[64];
	public int[] directions = new int[64];
	public int[] xFixed = new int[64];
	public int[] posX = new int[64];
	public int[] yFixed = new int[64];
	public int[] baseY = new int[64];
	public int[] zFixed = new int[64];
	public int[] zPos = new int[64];
	public int[] hitEffectTypes = new int[64];
	public int[] animType = new int[64];
	public int[] aiFlags = new int[64];
	public int[] animState = new int[64];
	public int[] entityAnim = new int[64];
	public int[] delays = new int[64];
	public int[] animFrame = new int[64];
	public int[] boxLeft = new int[64];
	public int[] angle = new int[64];
	public int[] blockStates = new int[64];
	public int[] controlFlags = new int[64];
	public int[] stateFlags = new int[64];
	public int[] attributes = new int[64];
	public int[] hitboxIds = new int[64];
	public int[] attackIds = new int[64];
	public int[] grabTarget = new int[64];
	public int[] childIndex = new int[64];
	public int[] effects = new int[64];
	public int[] actionTimers = new int[64];
	public int[] countdowns = new int[64];
	public int[] actionIds = new int[64];
	public int[] headLinks = new int[6];
	public int[] playerY = new int[6];
	public int[] counts2 = new int[6];
	public int entityCount, scrollY;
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
	public int bossTimer;
	public int bgmId = -1;
	public int activeTileSet = -1;
	public int activeBgm = 0;
	public boolean dialogOpen = false;
	public boolean confirmOpen = false;
	public int[] settings = new int[16];

	/**
	 * Keeps actTables 0 to 2 and 7, and convTables 0 to 2 and 7. releaseStageAssets frees those as
	 * well.
	 */
	private void releaseLevelAssets()
	{
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < frameSprites[i].length; j++) {
				frameSprites[i][j] = null;
			}
		}
		cursorSprite = null;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < frameImages[i].length; j++) {
				frameImages[i][j] = null;
			}
		}
		backBuffer = null;
		auxImage = null;
		bannerImage = null;
		hudImages[2] = null;
		for (int i = 0; i < 5; i++) {
			fontImages[i] = null;
		}
		for (int i = 3; i < 7; i++) {
			actTables[i] = null;
		}
		for (int i = 3; i < 9; i++) {
			if (i != 7) {
				convTables[i] = null;
			}
		}
		if (blockData != null) {
			blockData = null;
		}
		if (enemyStates != null) {
			enemyStates = null;
		}
		grid = null;
		enemyTable = null;
		System.gc();
	}

	private void releaseStageAssets()
	{
		releaseLevelAssets();
		logoImage = null;
		hudImages[0] = null;
		hudImages[1] = null;
		actTables[0] = null;
		actTables[1] = null;
		actTables[2] = null;
		actTables[7] = null;
		convTables[0] = null;
		convTables[1] = null;
		convTables[2] = null;
		convTables[7] = null;
		System.gc();
	}

	// 每个设置值以8位十进制数字保存在第1条记录中
	private boolean loadSaveData()
	{
		RecordStore store = null;
		int offset = 0;
		try
		{
			store = RecordStore.openRecordStore("DDragonNV", true);
			if (store.getNumRecords() == 0)
			{
				store.closeRecordStore();
				return false;
			}
			byte[] record = store.getRecord(1);
			// Reads the 16 fixed-width 8-digit fields written by writeSaveData.
			for (int i = 0; i < 16; i++)
			{
				settings[i] = Integer.parseInt(new String(record, offset, 8), 10);
				offset += 8;
			}
			store.closeRecordStore();
			return true;
		} catch (Exception exception)
		{
			exception.getMessage();
		}
		try
		{
			store.closeRecordStore();
		} catch (RecordStoreException e) { }
		return false;
	}

	/**
	 * The stored values for settings 2 and 3 are copied from the live fields first, so the saved
	 * record always matches the current state.
	 */
	private void writeSaveData()
	{
		RecordStore store = null;
		String s = "";
		settings[2] = bossTimer;
		settings[3] = soundOn ? 1 : 0;
		try
		{
			store = RecordStore.openRecordStore("DDragonNV", true);
			// The whole store is deleted and recreated so that the new record gets ID 1 again,
			// which is the ID loadSaveData reads.
			if (store.getNumRecords() != 0)
			{
				store.deleteRecord(1);
				store.closeRecordStore();
				RecordStore.deleteRecordStore("DDragonNV");
			} else
			{
				store.closeRecordStore();
			}
		} catch (RecordStoreException exception)
		{
			System.out.println((new StringBuffer()).append("Record Write Error1:").append(exception.getMessage()).toString());
			try
			{
				store.closeRecordStore();
			} catch (RecordStoreException e) { }
		}
		store = null;
		try
		{
			store = RecordStore.openRecordStore("DDragonNV", true);
			// Each value becomes exactly 8 decimal digits, so the record is 128 bytes; for
			// example, 1234 is written as "00001234". Digits above the eighth are dropped, so
			// values must stay below 100000000.
			for (int i = 0; i < 16; i++)
			{
				int k = settings[i];
				s = (new StringBuffer()).append(s).append(k / 10000000 % 10).toString();
				s = (new StringBuffer()).append(s).append(k / 1000000 % 10).toString();
				s = (new StringBuffer()).append(s).append(k / 100000 % 10).toString();
				s = (new StringBuffer()).append(s).append(k / 10000 % 10).toString();
				s = (new StringBuffer()).append(s).append(k / 1000 % 10).toString();
				s = (new StringBuffer()).append(s).append(k / 100 % 10).toString();
				s = (new StringBuffer()).append(s).append(k / 10 % 10).toString();
				s = (new StringBuffer()).append(s).append(k % 10).toString();
			}

			byte[] bytes = s.getBytes();
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (RecordStoreException exception)
		{
			try
			{
				store.closeRecordStore();
			} catch (RecordStoreException e) { }
			System.out.println((new StringBuffer()).append("Record Write Error2:").append(exception.getMessage()).toString());
		}
		System.gc();
	}

	private static void fillBlack(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, 132, 176);
		g.fillRect(0, 0, 132, 176);
	}

	private static void fillWhite(Graphics g)
	{
		g.setColor(0xffffff);
		g.setClip(0, 0, 132, 176);
		g.fillRect(0, 0, 132, 176);
	}

	/**
	 * Restores the caller's clip afterwards, so drawing that follows is not limited to the bar.
	 */
	private static void clearBottomBar(Graphics g)
	{
		int i = g.getClipX();
		int j = g.getClipY();
		int k = g.getClipWidth();
		int l = g.getClipHeight();
		g.setColor(0);
		g.setClip(0, 144, 132, 32);
		g.fillRect(0, 144, 132, 32);
		g.setClip(i, j, k, l);
	}

	/**
	 * Bit 2 of k centres the text by shifting it left by half its measured width. Anchor 20 is
	 * TOP|LEFT.
	 */
	private void drawText(Graphics g, String s, int i, int j, int k)
	{
		int l = 0;
		if ((k & 2) != 0)
		{
			l = measureText(s, fontWidths) >> 1;
		}
		drawTextAt(g, s, i - l, j, 20);
	}

	private void drawTextImage(Graphics g, String s, int i, int j, int k, Image image)
	{
		int l = 0;
		if ((k & 2) != 0)
		{
			l = measureText(s, fontWidths) >> 1;
		}
		drawTextWithFont(g, s, i - l, j, 20, image);
	}

	private int drawWrappedText(Graphics graphics, Vector vector, int y, int page)
	{
		// Anchor 17 is TOP|HCENTER.
		return drawTextPage(graphics, vector, 64, y, page, 17);
	}

	// 返回总页数
	private int drawTextPage(
	Graphics graphics, Vector vector,
	int x, int y, int page,
	int anchor)
	{
		// Lines are budgeted at 20 pixels each; for example, with y = 40 the page is 120 pixels
		// high and holds 6 lines.
		int pageHeight = 160 - y;
		int totalHeight = 16 * vector.size() + 5 * (vector.size() - 1);
		int pages = totalHeight / pageHeight;
		int linesPerPage = pageHeight / 20;
		int first = page * linesPerPage;
		int last = first + linesPerPage;
		last = Math.min(last, vector.size());
		for (int line = first; line < last; line++)
		{
			String text;
			// The blank lines added by wrapText are the same literal "", so the identity test
			// picks them out and gives them an 8-pixel gap instead of a full line.
			if ((text = (String) vector.elementAt(line)) != "")
			{
				drawTextAt(graphics, text, x + 10, y, anchor);
				y += 16;
			} else
			{
				y += 8;
			}
		}

		return pages;
	}

	// 按128像素宽度换行, '%' 强制换行并插入空行
	private static Vector wrapText(String s)
	{
		Vector vector = new Vector();
		StringBuffer buffer = new StringBuffer(s);
		int i = 0;
		int j = 0;
		int k = 0;
		while (i < buffer.length())
		{
			for (; i < buffer.length() && buffer.charAt(i) != ' '; i++)
			{
				if (buffer.charAt(i) == '%')
				{
					if (measureTextRange(buffer.toString(), j, i - j, fontWidths) <= 128)
					{
						char word[] = new char[i - j];
						buffer.getChars(j, i, word, 0);
						vector.addElement(new String(word));
					} else
					{
						char word[] = new char[k - j];
						buffer.getChars(j, k, word, 0);
						vector.addElement(new String(word));
						char tail[] = new char[i - k - 1];
						buffer.getChars(k + 1, i, tail, 0);
						vector.addElement(new String(tail));
					}
					vector.addElement("");
					k = ++i;
					j = i;
				}
			}

			int lastBreak = k;
			k = i;
			if (measureTextRange(buffer.toString(), j, buffer.length() - j, fontWidths) <= 128)
			{
				char word[] = new char[buffer.length() - j];
				buffer.getChars(j, buffer.length(), word, 0);
				vector.addElement(new String(word));
				i = buffer.length();
			} else if (measureTextRange(buffer.toString(), j, i - j, fontWidths) >= 128)
			{
				if (lastBreak != j)
				{
					char word[] = new char[lastBreak - j];
					buffer.getChars(j, lastBreak, word, 0);
					vector.addElement(new String(word));
					i = lastBreak;
				} else
				{
					char word[] = new char[i - j];
					buffer.getChars(j, i, word, 0);
					vector.addElement(new String(word));
				}
				i++;
				// Spaces after a cut are removed from the buffer so the next line does not start
				// with a space.
				while (i < buffer.length() && buffer.charAt(i) == ' ')
				{
					buffer = buffer.delete(i, i + 1);
				}

				k = i;
				j = i;
			}
			while (i < buffer.length() && buffer.charAt(i) == ' ')
			{
				i++;
			}
		}
		return vector;
	}

	private static int abs(int i)
	{
		if (i < 0)
		{
			return -i;
		}
		return i;
	}

	// 小于8的编号为音效(wav), 其余为音乐(midi)
	private void playTrack(int i)
	{
		// activeTileSet holds the id currently loaded, so asking for the same id again does
		// nothing.
		if (i == activeTileSet)
		{
			return;
		}
		try
		{
			if (i < 8)
			{
				if (music != null)
				{
					// stopTrack only releases the player when dialogOpen is set, and flagTrackStop
					// sets it only if a track was started.
					flagTrackStop();
					stopTrack();
				}
				InputStream stream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(i).append(".wav").toString());
				music = Manager.createPlayer(stream, "audio/x-wav");
				music.realize();
				music.setLoopCount(1);
				music.prefetch();
				activeTileSet = i;
				return;
			}
			if (music != null)
			{
				flagTrackStop();
				stopTrack();
			}
			InputStream stream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(i).append(".mid").toString());
			music = Manager.createPlayer(stream, "audio/midi");
			music.realize();
			// Track 14 plays once; every other MIDI track loops forever (-1).
			if (i == 14)
			{
				music.setLoopCount(1);
			} else
			{
				music.setLoopCount(-1);
			}
			music.prefetch();
			activeTileSet = i;
			return;
		} catch (IOException e)
		{
			return;
		} catch (MediaException e)
		{
			return;
		}
	}

	/**
	 * Only records the id; playback happens on the next resumeTrack call, and only if sound is on.
	 */
	private void queueTrack(int i)
	{
		bgmId = i;
		if (!soundOn)
		{
			return;
		} else
		{
			confirmOpen = true;
			return;
		}
	}

	private void flagTrackStop()
	{
		if (loaded)
		{
			dialogOpen = true;
		}
	}

	private void resumeTrack()
	{
		if (soundOn && confirmOpen)
		{
			playTrack(bgmId);
			try
			{
				if (music == null)
				{
					return;
				} else
				{
					music.start();
					music.addPlayerListener(this);
					loaded = true;
					confirmOpen = false;
					return;
				}
			} catch (MediaException e)
			{
				// The pending request is cleared even when start fails, so it is not retried on
				// every call.
				loaded = true;
				confirmOpen = false;
			}
			loaded = true;
			confirmOpen = false;
			return;
		} else
		{
			return;
		}
	}

	private void stopTrack()
	{
		if (!dialogOpen)
		{
			return;
		}
		try
		{
			if (music != null)
			{
				music.stop();
				music.deallocate();
				music.close();
				music = null;
			}
		} catch (Exception e) { }
		loaded = false;
		dialogOpen = false;
		activeTileSet = -1;
	}

	public final void playerUpdate(Player player, String s, Object obj)
	{
		if (s.equals("PlayerListener.END_OF_DATA") && soundOn && facing == 6 && bossTimer == 1)
		{
			queueTrack(activeBgm);
		}
	}

	private void vibrate(int i)
	{
		System.out.println("VIB");
		// Vibration is used only when setting 4 is 1.
		if (settings[4] == 1)
		{
			game.display.vibrate(i);
		}
	}

	// 64个槽位组成双向链表: 一个空闲链表和6个分组链表
	private void initSpritePool()
	{
		for (int i = 0; i < 6; i++)
		{
			headLinks[i] = -1;
			playerY[i] = -1;
			counts2[i] = 0;
		}
		entityCount = 0;
		scrollY = 0;
		for (int j = 0; j < 64; j++)
		{
			if (j == 0)
			{
				prevLinks[j] = -1;
				nextLinks[j] = j + 1;
			} else if (j == 63)
			{
				prevLinks[j] = j - 1;
				nextLinks[j] = -1;
			} else
			{
				prevLinks[j] = j - 1;
				nextLinks[j] = j + 1;
			}
			doneFlags[j] = 0;
		}

		gameOver = true;
	}

	/**
	 * Takes the free-list head and appends it to the tail of group j. Returns -1 once all 64 slots
	 * are in use, so callers must check the result before indexing.
	 */
	private int allocSprite(int i, int j, int k, int l, int i1, int j1,
	int k1)
	{
		if (64 <= scrollY)
		{
			return -1;
		}
		int i2 = entityCount;
		int l2 = playerY[j];
		playerY[j] = entityCount;
		entityCount = nextLinks[entityCount];
		if (entityCount != -1)
		{
			prevLinks[entityCount] = -1;
		}
		if (l2 == -1)
		{
			headLinks[j] = i2;
			prevLinks[i2] = -1;
		} else
		{
			nextLinks[l2] = i2;
			prevLinks[i2] = l2;
		}
		nextLinks[i2] = -1;
		actionCodes[i2] = i;
		doneFlags[i2] = 0;
		// The group number is kept above bit 8 so freeSprite can find the owning list; the low
		// byte is left for state flags.
		doneFlags[i2] += j << 8;
		counts2[j]++;
		scrollY++;
		directions[i2] = j;
		animType[i2] = k;
		animState[i2] = k1;
		// Positions are kept twice, as whole pixels and as 16.16 fixed point; for example, 5
		// becomes 327680.
		xFixed[i2] = l << 16;
		yFixed[i2] = i1 << 16;
		zFixed[i2] = j1 << 16;
		posX[i2] = l;
		baseY[i2] = i1;
		zPos[i2] = j1;
		entityAnim[i2] = -1;
		controlFlags[i2] = 0;
		stateFlags[i2] = 0;
		attributes[i2] = 0;
		aiFlags[i2] = 0;
		hitboxIds[i2] = -1;
		grabTarget[i2] = -1;
		attackIds[i2] = -1;
		effects[i2] = -1;
		childIndex[i2] = -1;
		actionTimers[i2] = 0;
		countdowns[i2] = 0;
		actionIds[i2] = 0;
		return i2;
	}

	/**
	 * Unlinks the slot from its group list and pushes it onto the front of the free list. The slot
	 * must currently be allocated, because the group is read from doneFlags.
	 */
	private void freeSprite(int i)
	{
		int j = entityCount;
		int k = doneFlags[i] >> 8;
		if (prevLinks[i] == -1 && nextLinks[i] == -1)
		{
			headLinks[k] = -1;
			playerY[k] = -1;
		} else if (prevLinks[i] == -1)
		{
			headLinks[k] = nextLinks[i];
			prevLinks[headLinks[k]] = -1;
		} else if (nextLinks[i] == -1)
		{
			playerY[k] = prevLinks[i];
			nextLinks[playerY[k]] = -1;
		} else
		{
			nextLinks[prevLinks[i]] = nextLinks[i];
			prevLinks[nextLinks[i]] = prevLinks[i];
		}
		if (j == -1)
		{
			entityCount = i;
			prevLinks[i] = -1;
			nextLinks[i] = -1;
		} else
		{
			prevLinks[j] = i;
			entityCount = i;
			prevLinks[i] = -1;
			nextLinks[i] = j;
		}
		counts2[k]--;
		scrollY--;
	}

	/**
	 * Each freeSprite call moves the head forward, so the loop ends once the group list is empty.
	 */
	private void freeAllSprites()
	{
		for (int i = 0; i < 6; i++)
		{
			while (headLinks[i] != -1) 
				freeSprite(headLinks[i]);
		}

		gameOver = false;
	}

	/**
	 * Succeeds only when the low-byte flags are all clear; the group bits above bit 8 do not block
	 * it.
	 */
	private int tryLock(int i)
	{
		if ((doneFlags[i] & 0xff) == 0)
		{
			doneFlags[i] |= 2;
			return 1;
		}
		return 0;
	}

	/**
	 * The format is a 3-digit decimal row count, then 6 entries per row. Each entry is a sign
	 * digit (1 means positive, anything else negative) followed by 3 hex digits; for example,
	 * "10FF" is 255 and "0010" is -16. If the resource cannot be read, the previous table is left
	 * in place.
	 */
	private void loadConvTable(int i)
	{
		confirmChoice = 1;
		byte data[] = null;
		int j = 0;
		if ((data = readResource((new StringBuffer()).append("/conv_").append(i).toString())) == null)
		{
			return;
		}
		int l = Integer.parseInt(new String(data, j, 3), 10);
		j += 3;
		convTables[i] = new int[l][6];
		for (int i1 = 0; i1 < l; i1++)
		{
			for (int k1 = 0; k1 < 6; k1++)
			{
				int l1 = Integer.parseInt(new String(data, j, 1), 10);
				l1 = l1 == 1 ? 1 : -1;
				j++;
				int i2 = Integer.parseInt(new String(data, j, 3), 16);
				i2 *= l1;
				j += 3;
				convTables[i][i1][k1] = i2;
			}

		}

		System.gc();
	}

	/**
	 * The format is a 2-digit decimal row count. Each row has a 2-digit decimal length, then
	 * entries made of a sign digit and 2 hex digits; for example, "114" is 20 and "014" is -20.
	 */
	private void loadActTable(int i)
	{
		byte data[] = null;
		int j = 0;
		if ((data = readResource((new StringBuffer()).append("/act_").append(i).toString())) == null)
		{
			return;
		}
		int l = Integer.parseInt(new String(data, j, 2), 10);
		j += 2;
		actTables[i] = new int[l][];
		for (int i1 = 0; i1 < l; i1++)
		{
			int j1 = Integer.parseInt(new String(data, j, 2), 10);
			j += 2;
			actTables[i][i1] = new int[j1];
			for (int k1 = 0; k1 < j1; k1++)
			{
				int l1 = Integer.parseInt(new String(data, j, 1), 10);
				l1 = l1 == 1 ? 1 : -1;
				j++;
				int i2 = Integer.parseInt(new String(data, j, 2), 16);
				i2 *= l1;
				j += 2;
				actTables[i][i1][k1] = i2;
			}

		}

		System.gc();
	}

	/**
	 * The format is a 4-digit decimal count followed by 2 hex digits per value.
	 */
	private void loadMonsterCodes(int i)
	{
		byte data[] = null;
		int j = 0;
		if ((data = readResource((new StringBuffer()).append("/mc_").append(i).toString())) == null)
		{
			return;
		}
		int l = Integer.parseInt(new String(data, j, 4), 10);
		j += 4;
		blockData = new int[l];
		for (int i1 = 0; i1 < l; i1++)
		{
			int j1 = Integer.parseInt(new String(data, j, 2), 16);
			j += 2;
			blockData[i1] = j1;
		}

	}

	/**
	 * The format is a 3-digit decimal count followed by 3 hex digits per value.
	 */
	private void loadMoveData(int i)
	{
		byte data[] = null;
		int j = 0;
		if ((data = readResource((new StringBuffer()).append("/md_").append(i).toString())) == null)
		{
			return;
		}
		int l = Integer.parseInt(new String(data, j, 3), 10);
		j += 3;
		enemyStates = new int[l];
		for (int i1 = 0; i1 < l; i1++)
		{
			int j1 = Integer.parseInt(new String(data, j, 3), 16);
			j += 3;
			enemyStates[i1] = j1;
		}

	}

	/**
	 * Returns null if the resource cannot be opened or read, and every loader then returns without
	 * touching its table.
	 */
	private byte[] readResource(String s)
	{
		byte data[] = null;
		try
		{
			InputStream input = getClass().getResourceAsStream(s);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int i;
			while ((i = input.read()) >= 0)
			{
				output.write(i);
			}
			input.close();
			data = output.toByteArray();
			output.close();
		} catch (Exception exception)
		{
			System.out.println((new StringBuffer()).append("getRes ERROR:").append(exception.getMessage()).toString());
			exception.printStackTrace();
		}
		System.gc();
		return data;
	}

}
