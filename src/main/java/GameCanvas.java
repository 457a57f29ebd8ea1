/*
 * Shared base for the game's full-screen canvases. It holds static layout values derived from a
 * 176x208 screen, loads the font and per-language texts, and plays MIDI through one static Player.
 * It also reads byte sample streams from numbered .bin resources, draws menu boxes and striped
 * lines, recolors PNGs by rewriting their palette and CRC, and decodes delta-coded animation
 * frames into an image array. Most state is static, so loading texts or samples replaces what
 * every other screen sees. The constructor must run before any drawing because it creates menuTile
 * and cursorTile.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends FullCanvas implements GameView {
	// Screen Variables
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/**
	 * Evaluated once at class load: 176/8 = 22 and 208/8 = 26, so changing screenWidth or
	 * screenHeight later does not update these.
	 */
	public static int unitWidth = screenWidth / 8;
	public static int unitHeight = screenHeight / 8;
	/**
	 * Integer maths truncates: 722*208/1000 = 150.
	 */
	public static int lineHeight = 722 * screenHeight / 1000;
	
	/**
	 * With the default screen: panelHeight = 176, panelWidth = 176/10*7 = 17*7 = 119 (the division
	 * comes first), menuX = 98, menuY = 89, menuGap = 24, marginX = 12.
	 */
	public static int panelHeight = 85 * GameCanvas.screenHeight / 100;
	public static int panelWidth = screenWidth / 10 * 7;
	public static int menuX = screenWidth * 56 / 100;
	public static int menuY = screenHeight * 43 / 100;
	public static int menuGap = screenHeight * 12 / 100;
	public static int marginX = screenWidth * 7 / 100;
	/**
	 * Derived from screenWidth, not screenHeight: 12*176/100 = 21.
	 */
	public static int marginY = 12 * screenWidth / 100;
	public static int footerY = 198;

	public static int[] leftIcons, rightIcons, topIcons, bottomIcons;
	public static int[] labelIds, labelLengths;

	public static MIDlet midlet;
	public int lineLength;
	public int lineStep;
	public int centerOffset;
	public static String appVersion;

	public static SpriteAnimator menuTile, cursorTile;

	public static String[] texts;
	public static String[] headers;
	
	public static Image logo;
	
	public static int languageCount = -1;
	/**
	 * Stays -1 until loadText stores the index of the language whose texts were read.
	 */
	public static int currentLanguage = -1;
	public static String extraText = null;
	public static boolean demoMode;
	
	// Music and sample data
    public static Player player;
    /**
     * readPosition indexes samples and sampleCount counts the samples still unread; both become
     * -1/0 after a reset.
     */
    public static int sampleCount, readPosition;
    public static short[] samples;
    /**
     * Cleared by loadSamples; while it is false, resetSamples also drops the sample array.
     */
    public static boolean dataLoaded, soundStopped = false;
    public static int soundState = 0;
    
    public static String[] languageCodes, demoMessages, levelInfos;
    public static String[] demoUrls;
    public static String portalUrl;
    public int checkBoxSize = 8;

	/**
	 * Because the tiles and logo are static, each new canvas replaces the ones every other canvas
	 * draws with.
	 */
	public GameCanvas() {
		
		menuTile = new SpriteAnimator((short) 1, 12,0);
		cursorTile = new SpriteAnimator((short) 10,4,1); // Cursor 
		cursorTile.step = 1;

		logo = GameDisplay.loadImage((short) 20);
    }

	public void drawLoadingBox() {
		int itemHeight = menuTile.frameHeight;
		int total = 2 + boxLeftTiles.length;
		int y = (screenHeight - itemHeight * total) / 2;

		// Hpos and vPostion of 200 centre the box on both axes, with the side columns taken from
		// boxLeftTiles/boxRightTiles.
		drawMenuBox(GameDisplay.bufferGraphics, 200, topIcons, bottomIcons,
				boxLeftTiles, boxRightTiles, 200, 0);

		BitmapFont.drawStringWith(0, GameDisplay.bufferGraphics,
				texts[69], screenWidth / 2, screenHeight / 2,
				Graphics.HCENTER | Graphics.VCENTER);
		// Two cursor frames flank the loading text at one sixth and five sixths of the screen
		// width; advance() moves the animation on for the next call.
		cursorTile.drawCurrent(GameDisplay.bufferGraphics, screenWidth / 6,
				screenHeight / 2, 6);
		cursorTile.drawCurrent(GameDisplay.bufferGraphics, screenWidth
				- screenWidth / 6, screenHeight / 2, 10);
		cursorTile.advance();
		
		repaint();
		// serviceRepaints blocks until the paint completes, so the box shows even while the
		// calling thread keeps loading.
		serviceRepaints();

	}

    // Load the font/s.
    public void loadFont() {
        // Nothing is loaded when no font is selected; a read failure is swallowed and the
        // previously loaded font stays in use.
        if (!BitmapFont.selectFontForLocale())
            return;
        try {
            DataInputStream dis = new DataInputStream(getClass()
                    .getResourceAsStream(BitmapFont.fontPath));
            BitmapFont.load(dis);
            dis.close();
        } catch (Exception e) {
        }

    }
	
	/**
	 * Vibrates only when the user setting and the device support flag are both set.
	 */
	public static void vibrate(int duration) {
		if (Robinsons.vibrationOn && Robinsons.vibrateSupported)
			Robinsons.display.vibrate(duration);
	}

    // Read the bytes of a PNG resource.
    public static byte[] readResource(String name) {
		try {
			// Reads in 40000-byte chunks until read returns 0 or -1, so the result holds the whole
			// file; a missing resource ends in the catch and returns null.
			byte[] data = new byte[40000];
			Class cl = midlet.getClass();
			InputStream in = cl.getResourceAsStream("/" + name + ".png");
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			for (int length; (length = in.read(data)) > 0;)
				buffer.write(data, 0, length);
			in.close();
			in = null;
			return buffer.toByteArray();
		} catch (Exception ex) {
		}

		return null;
	}

	public void playMusic(String trackName, boolean RepeatPlay) {
		if (!Robinsons.musicOn)
			return;
		// Stopping first keeps at most one Player alive; any creation or start failure is ignored
		// and leaves no music playing.
		stopMusic();
		try {
			startPlayer(trackName, RepeatPlay);
		} catch (Exception e) { }
	}

	public final void startPlayer(String fileName, boolean RepeatPlay) throws Exception {
		player = Manager.createPlayer(
				getClass().getResourceAsStream(fileName), "audio/midi");
		// A loop count of -1 repeats forever; 1 plays the track once.
		player.setLoopCount(RepeatPlay ? -1 : 1);

		// A failure to realize or set the volume (level 35 of 0-100) is ignored and start is still
		// attempted.
		try {
			player.realize();

			VolumeControl vc = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(35);
			}
		} catch (Exception e) { }
		player.start();
	}

	public void playEffect() {
		// Effects go through playMusic, so they stop the current track and are skipped when music
		// is off.
		playMusic("/effect.mid", false);
	}

	public void stopMusic() {
		// With no player, the NullPointerException lands in the empty catch, so calling this at
		// any time has no effect beyond the stop.
		try {
			player.stop();
			player.close();
			player = null;
		} catch (Exception t) {
		}
	}

	public static void loadSamples(String resourceName, int index) {
		try {

			InputStream is = midlet.getClass().getResourceAsStream(resourceName);
			DataInputStream dis = new DataInputStream(is);

			// Layout: a 2-byte header, then a table of 3-byte big-endian absolute offsets; entry
			// index is the start and entry index+1 the end.
			dis.readUnsignedShort();
			dis.skipBytes(index * 3);

			// (u16 << 8) | u8 forms a 24-bit value, e.g. bytes 01 02 03 give 0x010203 = 66051.
			int start = (dis.readUnsignedShort() << 8)
					| dis.readUnsignedByte();
			sampleCount = ((dis.readUnsignedShort() << 8) | dis
					.readUnsignedByte())
					- start;
			// 2 + 3*index + 6 bytes have been consumed by now, so this skip lands on the start
			// offset; for index 2 that is start - 14.
			dis.skipBytes(start - (8 + (index * 3)));
			samples = new short[sampleCount];
			for (int i = 0; i < sampleCount; i++) {
				// Each byte is stored as an unsigned value 0..255.
				samples[i] = (short) dis.readUnsignedByte();
			}

			readPosition = 0;
			dataLoaded = false;

			dis.close();
			dis = null;
			is = null;
		} catch (Exception ex) {
		}
	}

	public static void loadSampleFile(int file, int index) {
		// Resource names are one-based: file 0 reads "/1.bin".
		loadSamples("/" + (file + 1) + ".bin", index);
	}
	public static void loadSampleAt(int area, int sample) {
		// Area 4 uses the sample index as is; other areas shift it by 7, e.g. area 2 sample 1
		// reads entry 8 of "/3.bin".
		if (area == 4) {
			loadSampleFile(area, sample);
		} else {
			loadSampleFile(area, sample + 7);
		}
	}	

	public static int nextSample() {
		// No bounds check; callers go through readSampleOrEnd, which guards with sampleCount.
		return samples[readPosition++];
	}

	/**
	 * Returns -1 once the count is exhausted or after a reset set it to -1; each successful read
	 * uses up one sample.
	 */
	public static int readSampleOrEnd() {
		if (sampleCount <= 0)
			return -1;
		int value = nextSample();
		--sampleCount;
		return value;
	}

	public static void resetSamples() {
		readPosition = 0;
		sampleCount = -1;
		// The array survives a reset only when dataLoaded is true.
		if (!dataLoaded)
			releaseSamples();
	}

	public static void releaseSamples() {
		readPosition = 0;
		sampleCount = -1;
		samples = null;
		dataLoaded = false;
		System.gc();
	}

	// Read a string array from the dis.
	public final static String[] readStringArray(DataInputStream dis)
            throws IOException {
        // The count is a signed 16-bit value and each entry is a length-prefixed modified UTF-8
        // string.
        short count = dis.readShort();
        String[] ret = new String[count];
        for (int i = 0; i < count; i++)
            ret[i] = dis.readUTF();
        return ret;
    }

    // Load the texts for the given index and append the extra entries.
    private final synchronized void loadText(int language) {
        // Synchronized so concurrent language switches cannot interleave their writes to headers
        // and texts.
        currentLanguage = language;
        String pre, post;
        // Reload the font.
        if (!BitmapFont.selectFontForLocale()){
        	
        }else try {
            DataInputStream font = new DataInputStream(getClass()
                    .getResourceAsStream(BitmapFont.fontPath));
            BitmapFont.load(font);
            font.close();
        } catch (Exception e) {
        }
        
        // Read the texts.
        try {

            // The text file holds the headers array followed by the texts array for this language
            // code.
            DataInputStream dis = new DataInputStream(getClass()
                    .getResourceAsStream("/text__" + languageCodes[currentLanguage] + ".txt"));

            headers = null;
            headers = readStringArray(dis);
            texts = null;
            texts = readStringArray(dis);
            dis.close();
            
            if (texts != null){
                int length = texts.length;
                // Index length receives headers[2] and index length+1 the demo message of the
                // current language.
                String[] all = new String[length + 3];
                for (int i = 0; i < length; i++) {
                    all[i] = texts[i];
                }
                all[length + 0] = headers[2];
                all[length + 1] = demoMessages[currentLanguage];
                texts = all;
            }          
            
            // Insert the version at the '%' placeholder.
            String nameText = texts[29];
            // The first '%' in entry 29 is replaced by appVersion, e.g. "v%" becomes "v" followed
            // by the version string.
            pre = nameText.substring(0, nameText.indexOf('%'));
            post = nameText.substring(nameText.indexOf('%') + 1, nameText
                    .length());
            texts[29] = pre.concat(appVersion).concat(post);
            if (demoMode)
            	texts[29] = "DEMO|".concat(texts[29]);

            // The title image is reloaded only when one is already loaded.
            if (MenuScreen.titleImage != null) {
                MenuScreen.titleImage = GameDisplay.loadImage(
                        (short) (1200 + 1), true);
            }
        } catch (Exception e) {
            // On any failure the texts of language 0 are loaded instead; language 0 itself does
            // not retry, which ends the recursion.
            if (currentLanguage != 0){
               loadText(0);
            }
        }
    }

    // Set the language
    public void setLanguage(int language) {
    	loadText(language);
    }

	// Draw a striped line that gets shorter on the right with each stripe.
	public void drawTopLine(Graphics g, int x, int y) {
		int lineY = 0;
		int line;
		// Five stripes 3 px apart, each a dark line over a lighter one; with lineLength 100 and
		// lineStep 10 the stripes end at x+100, x+90 … x+60 and span 14 px in height.
		for (int i = 0; i < 5; i++) {
			line = i;
			g.setColor(0x712F03);
			g.drawLine(x, y + lineY, x + lineLength - lineStep * line, y + lineY);
			g.setColor(0xB35E24);
			g.drawLine(x, y + lineY + 1, x + lineLength - lineStep * line, y
					+ lineY + 1);
			lineY += 3;
		}
	}

	public void drawBottomLine(Graphics g, int x, int y) {
		int lineY = 0;
		int line;
		for (int i = 0; i < 5; i++) {
			line = i;
			g.setColor(0x712F03);
			// Both ends move inward by lineStep per stripe, so stripe i spans x+i*lineStep to
			// x+lineLength-i*lineStep.
			g.drawLine(x + lineStep * line, y + lineY, x + lineLength - lineStep
					* line, y + lineY);
			g.setColor(0xB35E24);
			g.drawLine(x + lineStep * line, y + lineY + 1, x + lineLength
					- lineStep * line, y + lineY + 1);
			lineY += 3;
		}
	}

	// Draw Menu box
	public int drawMenuBox(Graphics g, int hpos, int[] topIcons,
			int[] bottomIcons, int[] leftIcons, int[] rightIcons, int vPostion,
			int extraHeight) {
		// Width counts every top tile, while height covers only the side rows plus extraHeight,
		// without the top and bottom rows.
		int boxWidth = topIcons.length * menuTile.frameWidth;
		int boxHeight = leftIcons.length * menuTile.frameHeight + extraHeight;
		// Get the x, y: 200 and 300 centre the box horizontally, 300 also puts it at the bottom
		int x = 0;
		if (hpos == 200 || hpos == 300) {
			x = (screenWidth - boxWidth) / 2;
		}
		int y;
		if (vPostion == 200) {
			// Centring includes the top and bottom rows: with 10 px tiles, 3 side rows and no
			// extra height, y = (208-30-20)/2 = 79.
			y = (screenHeight - boxHeight - menuTile.frameHeight * 2) / 2;
		} else {
			if (hpos == 300) {
				// hpos 300 with any other vPostion puts the bottom row on the screen's bottom
				// edge.
				y = screenHeight - boxHeight - menuTile.frameHeight * 2;
			} else {
				y = vPostion;
			}
		}
		// Background
		g.setColor(0x9F0E1F);
		// Fills the interior between the side columns and between the top and bottom rows.
		g.fillRect(x + menuTile.frameWidth, y + menuTile.frameHeight, boxWidth
				- menuTile.frameWidth * 2, boxHeight);
		// Sides
		int i = 0;
		for (; i < leftIcons.length; i++) {
			menuTile.draw(g, x, y + menuTile.frameHeight * i + menuTile.frameHeight, leftIcons[i], Graphics.TOP
					| Graphics.LEFT);
			menuTile.draw(g, x + boxWidth - menuTile.frameWidth, y
					+ menuTile.frameHeight * i + menuTile.frameHeight, rightIcons[i], Graphics.TOP
					| Graphics.LEFT);
		}
		// Repeat the last side tiles over the extra height
		int row = i;
		// Points at the last side tile, so leftIcons must be non-empty when extraHeight is
		// positive.
		i--;
		for (int t = extraHeight; t > 0;) {
			menuTile.draw(g, x, y + menuTile.frameHeight * row + menuTile.frameHeight, leftIcons[i], Graphics.TOP
					| Graphics.LEFT);
			menuTile.draw(g, x + boxWidth - menuTile.frameWidth, y
					+ menuTile.frameHeight * row + menuTile.frameHeight, rightIcons[i], Graphics.TOP
					| Graphics.LEFT);
			row++;
			// One extra row per 14 px begun: extraHeight 30 draws rows for 30, 16 and 2, that is
			// three rows.
			t -= 14;
		}

		// Top, Bottom
		for (int t = 0; t < topIcons.length; t++) {
			menuTile.draw(g, x + menuTile.frameWidth * t, y, topIcons[t],
					Graphics.TOP | Graphics.LEFT);
			menuTile.draw(g, x + menuTile.frameWidth * t, y + boxHeight + menuTile.frameHeight,
					bottomIcons[t], Graphics.TOP | Graphics.LEFT);
		}
		// Returns the top edge so callers can place content inside the box.
		return y;
	}

	// Half the line height of font 0
	public void measureText() {
		// Integer halving: a line height of 11 gives 5.
		centerOffset = BitmapFont.getLineHeight(0)
				/ 2;
	}

	public static boolean isHandled(Graphics g, int mx, int my, int mw, int mh) {
		return false;
	}

	/**
	 * Maps the values 4, 5, 6, 51 and 52 to button images; any other value returns null.
	 */
	public static Image getButtonImage(int value) {
		Image bg = null;
		if (value == 4) {
			bg = Game.buttonImages[1];
		} else if (value == 5) {
			bg = Game.buttonImages[0];
		} else if (value == 6) {
			bg = Game.buttonImages[5];
		} else if (value == 51) {
			bg = Game.buttonImages[2];
		} else if (value == 52) {
			bg = Game.buttonImages[3];
		}
		return bg;
	}

	public static Image makeTintedImage(short index, int[] palette) {
		byte[] png = readResource(Integer.toString(index));
		// Find the palette chunk.
		String ps = "PLTE";
		// The chunk length field sits 4 bytes before the "PLTE" type and the palette data 8 bytes
		// after the length field; the CRC follows the data at ppx.
		int pp = new String(png).indexOf(ps) - 4;
		int psl = ((png[pp + 0] & 0xFF) << 24) + ((png[pp + 1] & 0xFF) << 16)
				+ ((png[pp + 2] & 0xFF) << 8) + (png[pp + 3] & 0xFF);
		int ppc = pp + 8;
		int ppx = ppc + psl;
		// Replace the palette
		for (int i = 0; i < palette.length; ++i) {
			// Each RRGGBB entry becomes three bytes; palette.length must not exceed psl/3 or the
			// writes run past the chunk.
			int j = ppc + (3 * i);
			png[j++] = (byte) (palette[i] >> 16);
			png[j++] = (byte) (palette[i] >> 8);
			png[j++] = (byte) (palette[i] >> 0);
		}
		// Calculate the new CRC
		int crc = ~crc32(png, ppc - 4, psl + 4);
		png[ppx + 0] = (byte) (crc >> 24);
		png[ppx + 1] = (byte) (crc >> 16);
		png[ppx + 2] = (byte) (crc >> 8);
		png[ppx + 3] = (byte) (crc >> 0);
		// Return this as an image
		return createImage(png);
	}

	public static Image createImage(byte[] png) {
		try {
			// Returns null when the bytes do not decode as an image.
			return Image.createImage(png, 0, png.length);
		} catch (Exception ex) {
		}
		return null;
	}

	public static int[] crcTable = null;

	/**
	 * The table for the reflected CRC-32 polynomial 0xEDB88320 used by PNG and zlib.
	 */
	public static void buildCrcTable() {
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int j = 8; j > 0; --j) {
				if ((c & 1) == 1)
					c = 0xEDB88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			crcTable[i] = c;
		}
	}

	public static int crc32(byte[] data, int off, int len) {
		// The table is built lazily on first use; the register starts at all ones and is returned
		// without the final inversion.
		int crc = 0xFFFFFFFF;
		if (crcTable == null)
			buildCrcTable();

		for (int i = 0; i < len; ++i)
			crc = crcTable[(crc ^ data[off + i]) & 0xFF] ^ (crc >>> 8);

		return crc;
	}

	// Treat a signed byte as unsigned.
	public static int unsignedByte(byte b) {
		// For example, -1 becomes 255.
		return ((b < 0) ? (b + 256) : b);
	}

	public final static void loadFrames(DataInputStream dis, Image[] images,
			short[] info, int infoOff, int animIndex, boolean needMirrors)
			throws IOException {
		short mask = 0;
		Image prev = null;
		// The compress value
		final byte compress = dis.readByte();
		// The chunk size
		final short chunkSize = dis.readShort();
		// Parse the frame count.
		short nFrames = 0;
		int nPositions = 0;
		int f;

		// When bit value 2 is clear the chunk is a single frame, animIndex is forced to 0 and no
		// frame count follows.
		boolean isCompress = (compress & 2) == 0;
		if (isCompress) {
			nFrames = 1;
			animIndex = 0;
		}
		
		// A zero chunk size returns before info is written.
		if (chunkSize == 0) {
			return;
		}

		final byte[] data = new byte[chunkSize];
		dis.readFully(data);
		if (!isCompress) {
			// After the base image come per-frame change lists: a count byte (0 means a 16-bit
			// count follows), then count entries of a 2-byte offset and a 1-byte value, which is
			// why skips use 3 bytes per entry.
			nFrames = dis.readShort();
		}

		// If all animations ordered to be loaded.
		if (animIndex < 0) {
			final int cnt = infoOff;
			int index = 0;
			final byte[] dat = new byte[chunkSize];
			// Loop through frames until there are no more images
			f = 0;
			while (f < nFrames) {
				mask |= 1 << (8 + f);
				// Every frame restarts from the base image bytes, so each change list is relative
				// to frame 0, not to the previous frame.
				System.arraycopy(data, 0, dat, 0, data.length);
				if (f > 0) {
					nPositions = unsignedByte(dis.readByte());
					if (nPositions == 0)
						nPositions = dis.readShort();

					// Apply the changed bytes of this frame
					for (int i = 0; i < nPositions; ++i) {
						dat[dis.readShort()] = dis.readByte();
					}
				}
				// Get the image
				if (images[cnt + index] == null) {
					final Image image = Image.createImage(dat, 0, dat.length);

					prev = image;
					images[cnt + index] = prev;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
				index++;
				// Flip the frames if it is needed to.
				if ((compress & 4) != 0 && images[cnt + index] == null) {
					images[cnt + index] = Image.createImage(prev, 0, 0, prev
							.getWidth(), prev.getHeight(), Sprite.TRANS_MIRROR);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
				// Leaves a slot for the mirror: with bit value 4 set, mirrors needed and two
				// frames, slots are frame0, mirror0, frame1, mirror1.
				if (((compress & 4) != 0 || info[infoOff] == -1) && needMirrors)
					index++;
				f++;
			}
		} else {
			f = 0;
			if (animIndex > 0) {
				// Parse to the needed image
				while (++f < animIndex) {
					nPositions = unsignedByte(dis.readByte());
					if (nPositions == 0)
						nPositions = dis.readShort();
					dis.skipBytes(3 * nPositions);
				}
				nPositions = unsignedByte(dis.readByte());
				if (nPositions == 0)
					nPositions = dis.readShort();

				// Apply the changed bytes of the frame
				for (int i = 0; i < nPositions; ++i) {
					data[dis.readShort()] = dis.readByte();
				}
			}
			mask |= 1 << (8 + animIndex);
			// With mirrors each frame owns a pair of slots at infoOff + animIndex*2; without them
			// the single slot infoOff is used.
			if ((!needMirrors && images[infoOff] == null)
					|| (needMirrors && images[infoOff + animIndex * 2] == null)) {
				// Load the animation
				final Image image = Image.createImage(data, 0,
						data.length);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				if (needMirrors) {
					images[infoOff + animIndex * 2] = image;
				} else {
					images[infoOff] = image;
				}

				// Flip the frame if it is needed.
				if ((compress & 4) != 0) {
					// The mirror goes into the slot after the frame's pair position, whether or
					// not needMirrors is set.
					images[infoOff + animIndex * 2 + 1] = Image
							.createImage(image, 0, 0, image.getWidth(), image
									.getHeight(), Sprite.TRANS_MIRROR);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}

			}
			// Skip the changes of the remaining frames
			while (++f < nFrames) {
				nPositions = unsignedByte(dis.readByte());
				if (nPositions == 0) {
					nPositions = dis.readShort();
				}
				dis.skipBytes(3 * nPositions);
			}
		}
		// Specify the number of frames
		info[infoOff] = nFrames;
		// Specify that these frames are loaded
		info[infoOff] |= mask;
		// Check if there is flip
		if ((compress & 4) != 0) {
			info[infoOff] |= 0x80;
		}
	}
}
