package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas
{
	public Screen m_menu = null;
	public static byte s_gameState = 0;
	public static byte s_mode = 0;
	public static boolean s_active = false;
	public static byte s_phase = 0;
	public static byte s_lastPhase = s_phase;
	private int[] m_pair = new int[2];
	public static int s_accentColor = 0xFF00FF00;
	public static int[][] s_frameBuffers = new int[2][];
	public static int[] s_pixelBuffer;
	public static int s_centerX;
	public static int s_centerY;
	public static int s_cursorY;
	public static long s_elapsed;
	public static int s_textColor = -6951677;
	public static int s_centerOffsetX = 65;
	public static int s_bufferSize = 126;
	public static String[] s_texts;
	private static final String[] EFFECT_FILES = new String[] { "e1.png", "e2.png", "e3.png" };
	private static Image[] s_backgroundImages = null;
	private int m_menuIndex;
	private boolean m_introDone;
	private int m_subIndex;
	public static MultiTapInput s_keyMap = new MultiTapInput(
			"0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	public static BitmapFont s_textFont;
	public static BitmapFont s_menuFont;
	public static BitmapFont s_titleFont;
	public static Image s_borderImage;
	public static Image s_backgroundImage = null;
	public static Graphics s_canvasGraphics = null;
	public int m_cursor = 0;
	public static byte s_messageType = 0;
	public static byte s_hornSound;
	public static byte s_menuMusic;
	public static Sprite s_animations;
	
	public long m_elapsedTime = 0L;
	public int m_selectedIndex = -1;
	public static long s_frameTime;
	public static int s_level;
	public int m_score = -1;
	public int m_bonusTimer = 0;
	public static int m_bestlapTime;
	public static int m_moveCounter;
	public static int m_moveCost;
	public static int s_bonusCount;
	private int m_focusIndex2;
	public static long s_frameTime2;
	public static long s_now;
	public int m_bounceCount = 0;
	public int m_focusIndex = -1;
	public boolean[] m_blockedSides = new boolean[] { false, false, false, false };
	public char[][] m_cheatCodes = { { '1', '3', '1', '3', '1' }, { '2', '2', '2', '2', '2' },
			{ '7', '7', '9', '9' }, { '3', '1', '7', '9' } };
	public static boolean s_gameReady;
	public static boolean s_needsRedraw;
	public static long s_lastRepaint;
	public static long s_totalTime;
	public static long s_lastFrame;
	public static int s_frameDebt;
	public static final long[] sinTable;
	public static String[] m_highscoreLines;
	public static ScoreEntry[] m_highscoreList;
	public static int m_currentPlace;

	public static class ScoreEntry {
		public int id;
		public String code;
		public String name;
		public long time;
	}

	private void handleCommand(int id) {
		if (s_mode == 3) {
			setLanguage(m_focusIndex2);
			if (m_selectedIndex < 0)
				changeScreen((byte) 4, (byte) 1);
			else
				popState();
			return;
		}
		switch (id) {
		case 11:
			loadScores();
			if (s_level == 0) {
				AudioManager.getInstance().stopAll();
				Request.setStats(0L, 0, 1, 0);
				m_score = 0;
				saveScores();
				clearSoundBuffer((byte) 1);
				startLevel(0);
			} else {
				changeScreen((byte) 1, (byte) 5);
			}
			return;
		case 12:
			changeScreen((byte) 2, (byte) 5);
			return;
		case 13:
			changeScreen((byte) 7, (byte) 5);
			return;
		case 14:
			if (Mid.connected) {
				try {
					if (Screen.showDialog(1, 1, s_texts[57].toCharArray(), s_texts[14].toCharArray(), s_menuFont,
							this, 96) == 1) {
						openPurchasePage();
						return;
					}
					changeScreen((byte) 0, (byte) 17);
					return;
				} catch (Exception localException1) {
					break;
				}
			}
			Screen.showDialog(0, 1, s_texts[58].toCharArray(), s_texts[16].toCharArray(), s_menuFont, this, 4);
			break;
		case 15:
			changeScreen((byte) 6, (byte) 5);
			return;
		case 16:
			Screen.showDialog(0, 1,
					new StringBuffer().append(String.valueOf(s_texts[44])).append(" V.").append(Mid.version)
							.append(String.valueOf(s_texts[45])).toString().toCharArray(),
					s_texts[16].toCharArray(), s_titleFont, this, 4);
			return;
		case 17:
			if (Screen.showDialog(1, 1, s_texts[59].toCharArray(), s_texts[17].toCharArray(), s_menuFont, this, 96) == 1) {
				s_gameReady = false;
				return;
			}
			break;
		case 18:
			if (Screen.showDialog(1, 1, s_texts[20].toCharArray(), s_texts[18].toCharArray(), s_menuFont, this, 96) == 1) {
				AudioManager.getInstance().stopAll();
				startLevel(0);
				Request.setStats(0L, 0, 1, 0);
				s_level = 0;
				m_score = 0;
				saveScores();
				clearSoundBuffer((byte) 1);
				return;
			}
			return;
		case 19:
			clearSoundBuffer((byte) -1);
			AudioManager.getInstance().stopAll();
			restartLevel();
			return;
		case 21:
			changeScreen((byte) 4, (byte) 5);
			return;
		case 22:
			changeScreen((byte) 3, (byte) 5);
			return;
		case 23:
			changeScreen((byte) 5, (byte) 5);
			return;
		case 24:
			if (s_mode == 4) {
				Mid.s_paused = true;
				if (s_gameState != 2)
					playSound(s_menuMusic, 0);
				s_lastRepaint = System.currentTimeMillis();
				if (m_selectedIndex >= 0)
					popState();
				else {
					unloadMenuAssets();
					loadCoverImage();
					setMode((byte) 5);
				}
			} else if (s_mode == 5) {
				clearSoundBuffer((byte) 1);
				Mid.s_fullscreen = true;
				popState();
			}
			return;
		case 25:
			if (s_mode == 4) {
				Mid.s_paused = false;
				AudioManager.getInstance().stopAll();
				if (m_selectedIndex >= 0)
					popState();
				else {
					unloadMenuAssets();
					loadCoverImage();
					setMode((byte) 5);
					s_frameTime = s_now;
					changeScreen((byte) 0, (byte) 17);
				}
			} else if (s_mode == 5) {
				clearSoundBuffer((byte) -1);
				Mid.s_fullscreen = false;
				popState();
			}
			return;
		case 26:
		case 27:
			m_bonusTimer = 0;
			changeScreen((byte) 100, (byte) 4);
			return;
		case 28:
			m_score = 0;
			s_level = 0;
			if (submitAction((byte) 1))
				changeScreen((byte) 101, (byte) 4);
			return;
		case 29:
			m_score = 0;
			s_level = 0;
			if (submitAction((byte) 3))
				changeScreen((byte) 102, (byte) 4);
			return;
		case 30:
			Screen.showDialog(0, 1, s_texts[34].toCharArray(), s_texts[30].toCharArray(), s_menuFont, this, 4);
			return;
		case 31:
			Screen.showDialog(0, 1, s_texts[43].toCharArray(), s_texts[31].toCharArray(), s_menuFont, this, 4);
			return;
		case 32:
			changeScreen((byte) 9, (byte) 4);
			return;
		case 33:
			changeScreen((byte) 10, (byte) 4);
			return;
		case 46:
			AudioManager.getInstance().stopAll();
			setPhase(s_lastPhase, s_now);
			return;
		case 47:
			Mid.s_paused = !Mid.s_paused;
			return;
		case 48:
			AudioManager.getInstance().stopAll();
			initRace();
			return;
		case 49:
			saveScores();
			unloadGameAssets();
			loadMenuAssets();
			s_gameState = 1;
			changeScreen((byte) 0, (byte) 17);
			return;
		default:
			return;
		}
		changeScreen((byte) 0, (byte) 17);
	}

	private void handleRaceKey(char key) {
		if (s_phase != 1 && s_phase != 4 && key != '\u0001' && key != '5' && key != '\u0002')
			return;
		if (s_phase == 4) {
			handleOverlayKey(key);
			return;
		}
		switch (key) {
		case '\0':
			if (s_phase == 1 && s_bonusCount == 0) {
				Race.getInstance().handleAction(4);
				return;
			}
			break;
		case '\u0001':
			if (s_phase == 1) {
				setPhase((byte) 4, s_now);
				changeScreen((byte) 8, (byte) 1);
				Request.setStats(s_frameTime2, 0, 0, 0);
				s_frameTime2 = 0L;
			}
			break;
		case '\u0002':
		case '5':
			if (s_hornSound != 0) {
				s_hornSound = 0;
				s_messageType = 0;
				return;
			}
			if (s_phase == 1) {
				if (s_bonusCount == 0) {
					Race.getInstance().handleAction(4);
					return;
				}
				if (s_bonusCount == 1) {
					s_bonusCount = 0;
					Race.getInstance().handleAction(1);
					return;
				}
			}
			break;
		case '\u0003':
		case '4':
			if (s_phase == 1 && s_bonusCount == 0) {
				Race.getInstance().handleActionValue(10, -1);
				return;
			}
			break;
		case '\u0004':
		case '6':
			if (s_phase == 1 && s_bonusCount == 0) {
				Race.getInstance().handleActionValue(10, 1);
				return;
			}
			break;
		case '0':
			if (s_phase == 1 && s_bonusCount == 0) {
				Race.getInstance().handleAction(3);
				return;
			}
			break;
		default:
			break;
		}
	}

	private void handleRaceLostKey(char key) {
		switch (key) {
		case '\0':
		case '\u0002':
		case '5':
			initRace();
			return;
		case '\u0001': {
			if (s_level < 15)
				saveScores();
			setMode((byte) 1);
			unloadGameAssets();
			loadMenuAssets();
			changeScreen((byte) 0, (byte) 17);
			if (insertHighScore())
				changeScreen((byte) 100, (byte) 4);
			int answer = 2;
			if (Mid.onlineEnabled)
				answer = Screen.showDialog(1, 1, m_highscoreLines[0].toCharArray(), m_highscoreLines[4].toCharArray(),
						s_menuFont, this, 96);
			if (answer == 1 && submitAction((byte) 1))
				changeScreen((byte) 101, (byte) 4);
			s_level = 0;
			m_score = 0;
			saveScores();
			break;
		}
		default:
			break;
		}
	}

	private void handleRaceWonKey(char key) {
		switch (key) {
		case '\0':
		case '\u0002':
		case '5':
			s_level++;
			if (s_level < 15) {
				if (Mid.unlockedLevel < s_level) {
					Mid.unlockedLevel++;
					Mid.saveState();
				}
				initRace();
				return;
			}
			unloadGameAssets();
			startLevel(1);
			return;
		case '\u0001':
			if (s_level < 14) {
				s_level++;
				saveScores();
				setMode((byte) 1);
				unloadGameAssets();
				loadMenuAssets();
				changeScreen((byte) 0, (byte) 17);
			}
			break;
		default:
			break;
		}
	}

	private void handleResultKey(char key) {
		switch (key) {
		case '\0':
		case '\u0002':
		case '5':
			setMode((byte) 1);
			unloadResultAssets();
			loadMenuAssets();
			changeScreen((byte) 0, (byte) 17);
			break;
		default:
			break;
		}
	}

	private void handleIntroKey(char key) {
		if (key == '\u0002' || key == '5' || key == '\0' || key == '\u0001') {
			if (key == '\u0001')
				m_menuIndex = 3;
			m_introDone = true;
		}
	}

	// matches typed keys against the cheat sequences; a finished sequence is flagged as entered
	private void handleCheatKey(char key) {
		if (!Mid.cheatsEnabled)
			return;
		for (int i = 0; i < m_cheatCodes.length && m_focusIndex == -1; i++) {
			if (!m_blockedSides[i] && key == m_cheatCodes[i][0]) {
				m_focusIndex = i;
				m_bounceCount = 0;
			}
		}
		if (m_focusIndex != -1 && key == m_cheatCodes[m_focusIndex][m_bounceCount]) {
			m_bounceCount++;
			if (m_bounceCount != m_cheatCodes[m_focusIndex].length)
				return;
			m_blockedSides[m_focusIndex] = true;
		}
		m_focusIndex = -1;
	}

	// finds the rank of the current score and inserts it into the high score table
	private boolean insertHighScore() {
		m_bonusTimer = 0;
		while (m_bonusTimer < Mid.highScores.length && m_score <= Mid.highScores[m_bonusTimer])
			m_bonusTimer++;
		if (m_bonusTimer < Mid.highScores.length) {
			for (int i = Mid.highScores.length - 2; i >= m_bonusTimer; i--)
				Mid.highScores[i + 1] = Mid.highScores[i];
			Mid.highScores[m_bonusTimer] = m_score;
			Mid.saveState();
		}
		if (m_bonusTimer < Mid.highScores.length)
			return true;
		return false;
	}

	public final void mainLoop() {
		s_keyMap.reset();
		s_lastFrame = System.currentTimeMillis();
		s_frameDebt = 0;
		loadAnimations();
		m_elapsedTime = System.currentTimeMillis();
		s_gameReady = true;
		while (s_gameReady) {
			s_needsRedraw = false;
			// game logic runs in fixed 80 ms steps
			s_frameDebt = (int) (s_frameDebt + updateFrameTime());
			while (s_frameDebt >= 80 && s_gameReady) {
				s_needsRedraw = true;
				update();
				s_frameDebt -= 80;
			}
			if (s_needsRedraw) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		s_keyMap.reset();
	}

	private static void loadAnimations() {
		s_animations = new Sprite(ResourceLoader.getInstance().loadResource("load.aej"), -1, true);
	}

	// returns the time since the last call, capped at one logic step; long stalls pause the race
	public final long updateFrameTime() {
		long now = System.currentTimeMillis();
		long delta = now - s_lastFrame;
		s_lastFrame = now;
		s_totalTime += delta;
		if (delta > 2000L) {
			if (s_gameState == 2 && s_phase == 1) {
				changeScreen((byte) 8, (byte) 1);
				setPhase((byte) 4, s_now);
			}
			s_keyMap.reset();
		}
		if (delta < 80L)
			return delta;
		return 80L;
	}

	public static int abs(int i) {
		if (i > 0)
			return i;
		return -i;
	}

	public static long cosine(int angle) {
		return sine(angle + 90);
	}

	// looks up whole degrees in the first-quadrant table
	public static long sine(int angle) {
		int q = 1;
		int a = (angle + 360) % 360;
		if ((a > 90) && (a <= 180)) {
			a = 180 - a;
			q = 1;
		} else if ((a > 180) && (a <= 270)) {
			a -= 180;
			q = -1;
		} else if ((a > 270) && (a <= 360)) {
			a = 360 - a;
			q = -1;
		}
		return q * sinTable[a];
	}

	private static String replaceAll(String string, String pattern, String replace) {
		int siz = string.length();
		if (siz == 0)
			return string;
		if ((siz = pattern.length()) == 0)
			return string;
		int pos = 0;
		StringBuffer retBuffer = new StringBuffer();
		String str1 = string;
		while ((pos = str1.indexOf(pattern)) != -1) {
			if (pos != 0) {
				String str2 = str1.substring(0, pos - siz + pattern.length());
				retBuffer.append(new StringBuffer().append(str2).append(replace).toString());
			} else {
				retBuffer.append(replace);
			}
			str1 = str1.substring(pos + siz);
		}

		retBuffer.append(str1);
		return retBuffer.toString();
	}

	public static String[] split(String s, char symbol) {
		Vector splittedStrings = new Vector();
		int i = 0;
		int j = 0;
		j = s.indexOf(symbol, i);
		while (j >= 0) {
			String valueStr = null;
			if (!s.substring(i, j).equals(""))
				valueStr = s.substring(i, j);
			splittedStrings.addElement(valueStr);
			i = j + 1;
			j = s.indexOf(symbol, i);
		}
		String valueStr = null;
		if (!s.substring(i, s.length()).equals(""))
			valueStr = s.substring(i, s.length());
		splittedStrings.addElement(valueStr);
		String[] retStrings = new String[splittedStrings.size()];
		for (int ind = 0; ind < retStrings.length; ind++) {
			retStrings[ind] = ((String) splittedStrings.elementAt(ind));
		}
		return retStrings;
	}

	private static Image createFilledImage(int color, int w, int h) {
		Image colorImage = null;
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = -16777216;
			rgb[i] = color;
		}
		colorImage = Image.createRGBImage(rgb, w, h, true);
		return colorImage;
	}

	private void saveState(byte mode, DataOutputStream outputStream) throws IOException {
		outputStream.writeByte(mode);
		Request.updateStats();
		Request.writeStats(outputStream);
		outputStream.writeByte(5);
		outputStream.write(Mid.encodeString(Mid.partnerCode));
		outputStream.write(Mid.encodeString(Mid.version));
		outputStream.writeInt(m_score);
		outputStream.writeInt(s_level);
	}

	private boolean loadRecords(ByteArrayInputStream inputStream) throws IOException {
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		byte entryCount = dataInputStream.readByte();
		int place;
		if (entryCount == 0)
			m_highscoreList = (new ScoreEntry[0]);
		if (entryCount != 0) {
			place = dataInputStream.readInt();
			m_currentPlace = place;
			m_highscoreList = (new ScoreEntry[entryCount]);
			for (int i = 0; i < m_highscoreList.length; i++) {
				m_highscoreList[i] = (new ScoreEntry());
				m_highscoreList[i].id = dataInputStream.readInt();
				m_highscoreList[i].name = Mid.readString(inputStream);
				byte[] date = new byte[3];
				dataInputStream.read(date);
				m_highscoreList[i].code = new String(date);
				m_highscoreList[i].time = dataInputStream.readLong();
				dataInputStream.readInt();
			}
		}

		return true;
	}

	private int askChoice(String s) {
		return Screen.showDialog(1, 1, s.toCharArray(), s_texts[13].toCharArray(), s_menuFont, this, 96);
	}

	private void sendRequest(String message, Thread runner) throws Exception {
		Screen.showProgress(message.toCharArray(), s_texts[13].toCharArray(), s_menuFont, runner, this);
	}

	private void showMessage(String s) {
		Screen.showDialog(0, 1, s.toCharArray(), s_texts[13].toCharArray(), s_menuFont, this, 1);
	}

	private String extractText(String s, int prefixLen, int valueIdLen) {
		return Screen.showInput(s.toCharArray(), s_texts[13].toCharArray(), s_menuFont, this, prefixLen, valueIdLen);
	}

	private static void closeConnection(Request request) {
		if ((request != null) && (request.input != null))
			try {
				request.input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if ((request != null) && (request.connection != null))
			try {
				((Connection) request.connection).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		System.gc();
	}

	private boolean verifyRegistration() {
		if (!Mid.accountName.equals(""))
			return true;
		if (askChoice(m_highscoreLines[2]) == 2) {
			return false;
		}
		boolean exit = false;
		Request request = null;
		try {
			while (!exit) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				request = new Request(3, outputStream);
				Thread connectThread = new Thread(request);

				connectThread.start();
				sendRequest(m_highscoreLines[8], connectThread);
				if (request.status == 0) {
					closeConnection(request);
					return fetchKeyCode();
				}
				exit = handleResponse(request);
				closeConnection(request);
				if (!Mid.accountName.equals("")) {
					Mid.saveState();
					return true;
				}
			}
		} catch (Exception e) {
			showMessage(new StringBuffer().append("-1: ").append(m_highscoreLines[7]).toString());
			closeConnection(request);
			return false;
		}
		closeConnection(request);

		return false;
	}

	private boolean fetchKeyCode() {
		Mid.sessionKey = extractText(m_highscoreLines[5], 3, 14);
		if (!Mid.sessionKey.equals(""))
			return confirmKeyCode();
		return false;
	}

	private boolean confirmKeyCode() {
		boolean success = false;
		Request request = null;
		try {
			while (!success) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				request = new Request(2, outputStream);
				Thread runner = new Thread(request);

				byte[] buffer = Mid.sessionKey.getBytes();
				request.output.write(buffer);
				runner.start();

				sendRequest(m_highscoreLines[6], runner);
				if (request.status == 0) {
					Mid.accountName = Mid.sessionKey;
					Mid.saveState();
					closeConnection(request);
					return true;
				}

				success = handleResponse(request);
				closeConnection(request);
			}
		} catch (Exception e) {
			showMessage(new StringBuffer().append("-2: ").append(m_highscoreLines[7]).toString());
			closeConnection(request);
			return false;
		}
		closeConnection(request);

		return false;
	}

	private boolean submitAction(byte action) {
		if (!verifyRegistration()) {
			return false;
		}
		boolean success = false;
		Request request = null;
		try {
			while (!success) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				request = new Request(0, outputStream);
				Thread runner = new Thread(request);
				DataOutputStream dataOutputStream = new DataOutputStream(request.output);
				saveState(action, dataOutputStream);

				runner.start();
				sendRequest(m_highscoreLines[6], runner);

				dataOutputStream.close();
				if (request.status == 0) {
					boolean ok = loadRecords(request.input);
					closeConnection(request);
					return ok;
				}

				success = handleResponse(request);
				closeConnection(request);
			}
		} catch (Exception e) {
			showMessage(new StringBuffer().append("-3: ").append(m_highscoreLines[7]).toString());
			closeConnection(request);
			return false;
		}
		closeConnection(request);

		return false;
	}

	private boolean handleResponse(Request request) throws Exception {
		switch (request.status) {
		default:
			if (askChoice(new StringBuffer().append(m_highscoreLines[7]).append(". ")
					.append(m_highscoreLines[14]).toString()) == 2)
				return true;
			return false;
		case 1:
			showMessage(m_highscoreLines[9]);
			return true;
		case 2:
			showMessage(m_highscoreLines[10]);
			if (!fetchKeyCode())
				return true;
			return false;
		case 3:
			Mid.sessionKey = Mid.readString(request.input).toUpperCase();
			if (askChoice(
					new StringBuffer().append(m_highscoreLines[11]).append(" ").append(Mid.sessionKey).toString()) == 2) {
				if (!fetchKeyCode())
					return true;
				return false;
			}
			return false;
		case 4:
			Mid.accountName = Mid.readString(request.input).toUpperCase();
			Mid.saveState();
			showMessage(new StringBuffer().append(m_highscoreLines[13]).append(" ").append(Mid.accountName)
					.toString());
			return true;
		case 5:
			showMessage(m_highscoreLines[12]);
			Mid.sessionKey = "";
			return true;
		case 6:
		}
		if (askChoice(new StringBuffer().append(
				String.valueOf((byte) request.input.read())).append(": ").append(m_highscoreLines[7]).append(". ")
				.append(m_highscoreLines[14]).toString()) == 2)
			return true;
		return false;
	}

	// builds the encoded purchase request and hands it to the platform browser
	private static void openPurchasePage() throws Exception {
		int partnerCode = Integer.parseInt(Mid.billingId.substring(0, 3));
		byte[] playerCode = hexToBytes(Mid.billingId.substring(3));
		byte smsType = 1;

		int token = 1001;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream gwData;
		(gwData = new DataOutputStream(outputStream)).writeShort(partnerCode);
		gwData.write(playerCode);
		gwData.write(128);
		gwData.write(smsType);
		gwData.writeInt(token);

		String queryParamValue = Mid.toHex(Mid.encrypt(outputStream.toByteArray()), false);
		((MIDlet) Mid.instance)
				.platformRequest(new StringBuffer().append(Mid.gatewayUrl).append("?dat=").append(queryParamValue)
						.toString());
		s_gameReady = false;
	}

	private static byte[] hexToBytes(String hex) {
		byte[] arrayOfByte = new byte[hex.length() / 2];

		for (int i = 0; i < arrayOfByte.length; i++)
			arrayOfByte[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return arrayOfByte;
	}
}
