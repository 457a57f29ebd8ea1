import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with bitmap fonts. Each font is a single image strip holding
 * the upper case letters, the lower case letters and further symbols;
 * characters with accents are drawn as a base letter plus a mark.
 */
public final class BitmapFont {

	/** Glyph strip image of each font. */
	public static Image[] glyphImages;
	
	/** Per-font flags; the low nibble is the number of consecutive slots
	 * sharing the same font settings.
	 */
	public static short[] glyphFlags;
	
	/** Slots in glyphImages, glyphFlags. */
	public static int glyphCount;
	
	/** First and last code points of the upper and lower case letters. */
	private static int upperStart=65,upperEnd=90,lowerStart=97,lowerEnd=122;
	/**
	 * The counts are end minus start, one less than the number of letters. For A to Z, 90 - 65 =
	 * 25 for 26 letters.
	 */
	private static int upperCount = upperEnd - upperStart;
	private static int lowerCount = lowerEnd - lowerStart;
	/**
	 * The strip holds upper case at 0..upperCount and lower case at upperCount+1..totalCount+1, so
	 * further symbols start at totalCount + 2 (52 for A to Z).
	 */
	private static int totalCount = upperCount + lowerCount;
	
	/** Characters drawn as base letter plus mark, and their base letters. */
	private static String altChars,altCharsMapped;
	
	/** Mark type of each character in altChars. */
	private static byte[] altFlags;
	
	/** Additional symbols of each font, in strip order. */
	private static String[] glyphNames;
	
	/** Separation between lines */
	private static byte[] lineHeight;
	
	/** Fixed glyph width in pixels, or -1 for variable-width fonts. */
	private static byte[] glyphAdvance;
	
	/** Image Height of font characters in pixels. */
	private static byte[] glyphHeight;
	
	/** Offsets of the marks drawn over characters. */
	private static byte[] offsetX,offsetBottom,offsetTop;
	
	/** Glyph widths of variable-width fonts. */
	private static byte[][] charWidths;
	/** Font has upper case letters only. */
	private static boolean[] caseFold;
	private static boolean[] outlined;

	/** Width of a space in variable-width fonts. */
	public static byte[] spaceWidth;
	
	/** Extra space after each character. */
	public static byte[] letterSpacing;
	
	/** Path of the currently selected font. */
	public static String fontPath;

	/** Target of the drawing methods. */
	public static Graphics graphics;
	
	/** Work buffer for strings being drawn or wrapped. */
	private static char[] charBuffer = new char[64];
	
	/** Number of characters of the last wrapped string. */
	public static int lastLength;
		
	/**
	 * Selects the font and the letter ranges for the current language.
	 * When the font changes, the old glyph images are released.
	 * @return true if the font changed
	 */
	public static boolean selectFontForLocale() {
		String loc = (GameCanvas.languageCodes[GameCanvas.currentLanguage].toLowerCase());
		String font;
		if (loc.equals("el")) {// Greek letters
			font = "/font__el";
			upperStart=913;upperEnd=937;lowerStart=945;lowerEnd=969;
		}else if (loc.equals("ru")) {// Cyrillic (Russian) letters
			font = "/font__ru";
			upperStart=1040;upperEnd=1071;lowerStart=1072;lowerEnd=1103;
		}else{ //english by default
			font = "/font";
			upperStart=65;upperEnd=90;lowerStart=97;lowerEnd=122;
		}
		// This recomputes the counts for the chosen range, because glyph indices and widths all
		// depend on them.
		upperCount = upperEnd - upperStart;
		lowerCount = lowerEnd - lowerStart;
		totalCount = upperCount + lowerCount;
		boolean changedFont = !font.equals(fontPath);
		// Old images are dropped only when the path changes. Selecting the same language again
		// keeps them.
		if (changedFont && glyphImages!=null && glyphImages.length>0) {
			for (int i = glyphImages.length-1; i > -1; i--) {
				glyphImages[i] = null;
			}
		}fontPath = font;
		return changedFont;
	}
	
	/**
	 * Reads the font table.
	 * @param dis
	 * @throws IOException
	 */
	public static void load(DataInputStream dis) throws IOException{
		glyphCount = dis.readShort();
		glyphImages = new Image[glyphCount];
		glyphFlags = new short[glyphCount];
		// The low nibble of the flags gives how many slots one loadFrames call fills, so the loop
		// jumps over them.
		for (int n = 0; n < glyphCount; n += (glyphFlags[n] & 0x000F)) {
			GameCanvas.loadFrames(dis,glyphImages,glyphFlags,n,-1,false);
		}
		altChars = dis.readUTF();
		altCharsMapped = dis.readUTF();
		altFlags = new byte[dis.readShort()];
		if (altFlags.length > 0) dis.readFully(altFlags, 0, altFlags.length);
		// This short is read and ignored, which keeps the stream aligned with the table layout.
		dis.readShort();
		glyphNames = new String[glyphCount];
		lineHeight = new byte[glyphCount];
		glyphAdvance = new byte[glyphCount];
		glyphHeight = new byte[glyphCount];
		offsetX = new byte[glyphCount];
		offsetBottom = new byte[glyphCount];
		offsetTop = new byte[glyphCount];
		caseFold = new boolean[glyphCount];
		outlined = new boolean[glyphCount];
		charWidths = new byte[glyphCount][];
		letterSpacing = new byte[glyphCount];
		spaceWidth = new byte[glyphCount];
		dis.readShort();
		for(int n = 0; n < glyphCount; n ++) {
			int inc = (glyphFlags[n] & 0x000F);
			String name = glyphNames[n] = dis.readUTF();
			int len = name.length();
			// The height is stored in a byte, so strip images taller than 127 pixels wrap around.
			glyphHeight[n] = lineHeight[n] = (byte)(glyphImages[n].getHeight());
			// The default line height is height plus a quarter of it. For example, 16 gives 20.
			lineHeight[n] += lineHeight[n] >> 2;
			caseFold[n] = false;
			charWidths[n] = null;
			letterSpacing[n] = 0;
			// This is the number of tagged settings that follow. Tags other than 0 to 8 consume no
			// value byte.
			int j = dis.readShort();
			while (--j >= 0) {
				switch(dis.readByte()) {
				case 0:
					caseFold[n] = dis.readBoolean();
					break;
				case 1:
					charWidths[n] = new byte[dis.readShort()];
					if (charWidths[n].length > 0)
						dis.readFully(charWidths[n]);
					break;
				case 2:
					letterSpacing[n] = dis.readByte();
					break;
				case 3:
					offsetTop[n] = dis.readByte();
					break;
				case 4:
					lineHeight[n] = dis.readByte();
					break;
				case 5:
					offsetX[n] = dis.readByte();
					break;
				case 6:
					offsetBottom[n] = dis.readByte();
					break;
				case 7:
					outlined[n] = dis.readByte()!=0;
					break;
				case 8:
					spaceWidth[n] = dis.readByte();
					break;
				}
			}
			if (charWidths[n] != null) {
				glyphAdvance[n] = -1;
				// A variable-width font without its own space width takes the width of the first
				// glyph.
				if (spaceWidth[n] <= 0)
					spaceWidth[n] = charWidths[n][0];
			} else if (caseFold[n])
				glyphAdvance[n] = (byte)(glyphImages[n].getWidth()/(
						totalCount - lowerCount + 1 + len));
			else
				glyphAdvance[n] = (byte)((glyphImages[n].getWidth()/(
						totalCount + 2 + len)));
			// following slots share the settings of this one
			for(; inc > 1; inc--){
				// Moving n here makes the outer loop skip the slots just filled from the first
				// one.
				n++;
				name = glyphNames[n] = glyphNames[n - 1];
				len = name.length();
				lineHeight[n] = lineHeight[n - 1];
				glyphAdvance[n] = glyphAdvance[n - 1];
				glyphHeight[n] = glyphHeight[n - 1];
				caseFold[n] = caseFold[n - 1];
				charWidths[n] = charWidths[n - 1];
				letterSpacing[n] = letterSpacing[n - 1];
				spaceWidth[n] = spaceWidth[n - 1];
				offsetX[n] = offsetX[n - 1];
				offsetBottom[n] = offsetBottom[n - 1];
				offsetTop[n] = offsetTop[n - 1];
				outlined[n] = outlined[n - 1];
			}
		}
	}
	
	/**
	 * Draws the characters with the given font. A '|' starts a new line.
	 * @param stringData The characters to draw.
	 * @param startAt The index of the first character.
	 * @param howMany The number of characters.
	 * @throws Exception if drawing fails
	 */
	public static void drawChars(int fontIndex,char[] stringData, int startAt, int howMany,int startX, int y,
			int anchor) throws Exception {
		int x = startX;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		Image img = glyphImages[fontIndex];
		byte xO = offsetX[fontIndex];
		byte yOb = offsetBottom[fontIndex];
		byte yOt = offsetTop[fontIndex];
		byte sp = letterSpacing[fontIndex];
		int startX0 = x;// x at which each line starts
		// In fixed-width fonts a space is one glyph advance wide.
		byte width = (byte)((glyphAdvance[fontIndex] != -1) ? glyphAdvance[fontIndex] : spaceWidth[fontIndex]);
		int wLen = ((glyphAdvance[fontIndex] != -1) ? 0 : charWidths[fontIndex].length);
		boolean caseFold = BitmapFont.caseFold[fontIndex];
		// Right and centre alignment shift by the width of the first line only, up to the first
		// '|'. Later lines are re-aligned at each '|'.
		if ((anchor & Graphics.RIGHT) != 0) x -= charsWidthRange(fontIndex,stringData, 0, howMany);
		else if ((anchor & Graphics.HCENTER) != 0) x -= charsWidthRange(fontIndex,stringData, 0, howMany) >> 1;
		int y0;
		if ((anchor & Graphics.BOTTOM) != 0) y0 = y - lineHeight[fontIndex];
		else if ((anchor & Graphics.VCENTER) != 0) y0 = y - (lineHeight[fontIndex] >> 1);
		else y0 = y + (lineHeight[fontIndex] >> 2);
		y = y0;
		int yOff = 0;//vertical offset of the mark image
		byte charWidth = width;
		byte height = glyphHeight[fontIndex];
		int index = 0;
		// Symbols follow the letters in the strip. Without lower case they start right after the
		// upper case letters.
		int indTop = totalCount + 2;
		if (caseFold) indTop = lowerCount + 1;//has upper only
		// Characters of lines above the clip are skipped but spaces still move x. The test is
		// renewed at each '|'.
		boolean ok = y>=clipY;// y test only done with new line
		for (int i = startAt, n = startAt + howMany; i < n; i++) {
			char c = stringData[i];
			if (c == '|') {// new line
				// Lines are lineHeight + 1 apart, the same spacing measureLines uses.
				y = y0 += lineHeight[fontIndex] + 1;
				ok = y >= clipY;
				if (y >= clipY + clipHeight) {
					break;// finished drawing whole visible height 
				}x = startX0;
				if ((anchor & Graphics.HCENTER) != 0) x -=
						charsWidthRange(fontIndex,stringData, i + 1, howMany) >> 1;
				else if ((anchor & Graphics.RIGHT) != 0) {
					int j = i + 1;
					x -= charsWidthRange(fontIndex,stringData, j, howMany);
				}
			} else if (c == ' ') x += width;
			else if (ok) {
				// For a case-folded font whose letters are not Latin, plain a to z are folded too.
				// The 32-point gap between cases in all three ranges makes 'a' map to 'A'.
				if (caseFold && ((c >= upperStart && c <= upperEnd)
						|| (c >= lowerStart && c <= lowerEnd)
						|| (lowerStart != 97 && c >= 'a' && c <= 'z'))) c = mapCase(c);
				boolean isFold = false;
				byte type = 0;
				boolean isUpper = (c >= upperStart && c <= upperEnd);
				boolean isSmall = false;
				if (!isUpper && !caseFold) isSmall = (c >= lowerStart && c <= lowerEnd);
				if(!isUpper && !isSmall) {
					// look up accented characters
					int diacritics = altChars.length();
					for(int altIndex = 0; altIndex < diacritics; altIndex++){
						if(altChars.charAt(altIndex) == c) {
							c = altCharsMapped.charAt(altIndex);
							type = altFlags[altIndex];
							if(caseFold) {
								c = mapCase(c);
							}
							break;
						}
					}
					isUpper = (c >= upperStart && c <= upperEnd);
					isSmall = false;
					if (!isUpper && !caseFold) isSmall = (c >= lowerStart&&c<=lowerEnd);
				}
				
				if(isUpper) {
					index = (c - upperStart);
					if(caseFold) isFold = true;
				}else if(isSmall) {
					isFold = true;
					index = (c - lowerStart) + upperCount + 1;
				}else {// other symbols follow the letters in the strip
					// If the character is in no list, index keeps its value from the previous
					// character drawn.
					int j = glyphNames[fontIndex].length();
					char xC = c;
					if (caseFold && c=='ç') xC = 'Ç';
					for(int i2 = 0; i2 < j; i2++) {
						char ch = glyphNames[fontIndex].charAt(i2);
						if (ch == c || (caseFold && ch == xC)) {
							index = i2 + indTop;
							break;
						}
					}
				}
				int offset;// x of the glyph within the strip
				if(glyphAdvance[fontIndex]==-1) {
					int widthIndex = 0;
					offset = 0;
					// Variable-width offset example: widths {5,6,4} and index 2 give offset 11 and
					// width 4.
					while((index > widthIndex) && (index < wLen)) {
						offset += charWidths[fontIndex][widthIndex];
						widthIndex++;
					}
					charWidth = charWidths[fontIndex][widthIndex];
				}else
					offset = index * charWidth;
				
				// Clipping to one glyph cell and shifting the strip left by offset shows just that
				// glyph.
				graphics.setClip(x, y, charWidth, height);
				graphics.drawImage(img, x - offset, 
						y - yOff, Graphics.TOP | Graphics.LEFT);
				if(type>0){
					// draw the mark, taken from the last glyphs of the strip
					int markCenter = charWidth >> 1;
					// Marks are the last glyphs of the strip. Types 1 to 3 use the fourth from the
					// end, 4 and 5 the third, 6 and 7 the second, and higher types the last.
					int marksFromEnd = 4;
					if (type == 4 || type == 5) marksFromEnd = 3;
					else if (type == 6 || type == 7) marksFromEnd = 2;
					else if (type > 7) marksFromEnd = 1;
					byte markWidth;
					int markOffset;
					if (glyphAdvance[fontIndex] == -1) {
						markWidth = charWidths[fontIndex][wLen - marksFromEnd];
						markOffset = img.getWidth();
						for (; marksFromEnd > 0; marksFromEnd--) {
							// After the loop, markOffset is the x of the chosen mark, which is the
							// strip width minus the widths of the glyphs from it to the end.
							markOffset -= charWidths[fontIndex][wLen - marksFromEnd];
						}
					} else {
						markWidth = charWidth;
						markOffset = img.getWidth() - markWidth * marksFromEnd;
					}
					// Odd types show the lower half of the mark cell, and even types show the
					// upper half.
					if(type==3||type==5||type==7||type==9) 
						yOff=(height>>1);
					if (type == 2) markCenter += markWidth >> 1;
					else if (type == 8) markCenter -= markWidth;
					int markX = markCenter + xO;
					byte markY = yOt;
					// Lower case and case-folded letters place the mark by offsetBottom, while
					// upper case letters use offsetTop.
					if (isFold || caseFold) markY = yOb;
					markX -= markWidth >> 1;
					graphics.setClip(x + markX, 
							y + markY - (height >> 1), markWidth, height >> 1);
					graphics.drawImage(img, x + markX - markOffset, 
							y + markY - yOff - (height >> 1), 
							Graphics.TOP | Graphics.LEFT);
					// This reset is needed because yOff is shared across characters.
					yOff=0;
				}
				x += charWidth+sp;
			}
		}
		// The caller's clip is restored here, and the break on leaving the visible height still
		// reaches it.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Copies the given string to a temporary character buffer.
	 * @param s The given string.
	 * @return The number of characters copied. 
	 */
	private static int copyToBuffer(String s) {
		int len = s.length();
		// The buffer only grows and is shared. Data past the copied length is left over from
		// earlier strings.
		if (charBuffer.length < len) charBuffer = new char[len];
		s.getChars(0, len, charBuffer, 0);
		return len;
	}

	public static void drawString(int fontIndex,String s, int x, int y, int anchor) {
		if (s == null) return;
		int len = copyToBuffer(s);
		if ((anchor & Graphics.VCENTER) != 0) {
			// For three lines of height 20, measureLines gives 62, so y becomes y - 31 + 10.
			// drawChars then subtracts half a line again, which puts the top at y - 31.
			y = y-(measureLines(fontIndex,charBuffer, len) >> 1) + 
					(getLineHeight(fontIndex) >> 1);
		}
		try {
			drawChars(fontIndex,charBuffer, 0, len, x, y, anchor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int charWidth(int fontIndex,char c) {
		if (charWidths != null && fontIndex < charWidths.length) {
			boolean caseFold = BitmapFont.caseFold[fontIndex];
			int width = glyphAdvance[fontIndex];
			if (width == -1) {
				int index = 0;
				// Accented characters are mapped to their base letters only above the lower case
				// range.
				if (c > lowerEnd) {
					int len = altChars.length();
					for (int i = 0; i < len; i++) {
						if (altChars.charAt(i) == c) {
							c = altCharsMapped.charAt(i);
							break;
						}
					}
				}
				if (caseFold && ((c >= upperStart && c <= upperEnd)
						|| (c >= lowerStart && c <= lowerEnd)
						|| (lowerStart != 97 && c >= 'a' && c <= 'z'))) c = mapCase(c);
				if (c >= upperStart && c <= upperEnd)
					index = (c - upperStart);
				else if (c >= lowerStart && c <= lowerEnd) {
					index = ((c - lowerStart) + upperCount + 1);
					// Lower case letters of a case-folded font take the index of their upper case
					// form.
					if (caseFold) index -= upperCount + 1;
				} else {
					// A space gets no letter spacing here, the same as in drawChars.
					if (c == ' ')return spaceWidth[fontIndex];
					int i = 0, len = glyphNames[fontIndex].length();
					while (i < len) {
						if (glyphNames[fontIndex].charAt(i) == c) {
							if (caseFold) index = (i + totalCount) - lowerCount + 1;
							else index = i + totalCount + 2;
							break;
						}
						i++;
					}
				}
				// Characters found in no list use the width at index 0.
				width = charWidths[fontIndex][index] + letterSpacing[fontIndex];
			} else if (c != ' ') width += letterSpacing[fontIndex];
			return width;
		}
		// This returns -1 when no font table has been loaded for fontIndex.
		return -1;
	}
	
	/** Maps a letter to its upper case form. */
	public static char mapCase(char ascii) {
		if ((ascii >= upperStart && ascii <= upperEnd)) return ascii;
		// Greek final sigma maps to capital sigma
		if(ascii==962)return 931;
		// The upper and lower ranges are assumed to lie at a fixed distance. Any other character
		// is shifted too, so only letters should be passed.
		return (char)(ascii + (upperStart-lowerStart));
	}

	/** Returns the height of a line of text. */
	public static int getLineHeight(int fontIndex) {
		return ((lineHeight != null && fontIndex < lineHeight.length) ? lineHeight[fontIndex] : -1);
	}

	public static void drawStringWith(int fontIndex,Graphics g, String s, int x, int y, int anchor) {
		BitmapFont.graphics = g;
		drawString(fontIndex,s, x, y, anchor);
	}
	
	public static int stringWidth(int fontIndex,String s) {
		return charsWidth(fontIndex, s.toCharArray(), 0);
	}
	
	public static int charsWidth(int fontIndex,char[] ch, int ofs) {
		return charsWidthRange(fontIndex, ch, ofs, ch.length);
	}
	
	/** Width of the characters up to the end index or the end of the line. */
	public static int charsWidthRange(int fontIndex,char[] ch, int ofs, int len) {
		int width = 0;
		// len is an end index, not a count. Measuring stops at '|' or at 0xffff.
		while (ofs < len) {
			char c = ch[ofs++];
			if (c != '|' && c != 0xffff) width += charWidth(fontIndex, c);
			else break;
		}
		return width;
	}
	
	public static int measureChars(int fontIndex,char[] ch) {
		return measureLines(fontIndex, ch, ch.length);
	}
	
	/** Calculates the height assuming one line for each | */
	public static int measureLines(int fontIndex,char[] ch, int len) {
		int value = getLineHeight(fontIndex), height = value;
		for (int i = 0; i < len; i ++)
			if (ch[i] == '|')height += 1 + value;
		return height;
	}
	
	/**Wraps the string to line break at spaces and markers, where present.
	 **/
	public static char[] wrapText(int fontIndex, String text, int width) {
		int index = 0;
		
		int total = 0;
		byte space = spaceWidth[fontIndex];

		// The returned array is the shared buffer. Only its first lastLength chars belong to the
		// text, and the next draw or wrap overwrites it.
		int len = copyToBuffer(text);
		lastLength = len;
		char[] data = charBuffer;
		for (index = 0; index < len; index++) {
			if (data[index] == ' ') {// Turn space to new line if the next word does not fit.
				int next = 0;// how much longer for next word?
				int ch = index + 1;
				if (ch<len) {
					do {
						char c = data[ch];
						// The look-ahead stops once the word already overflows, since its full
						// width is not needed.
						if (c == ' ' || c == '|' || (total + next > width))
							break;// hit whitespace before end of line.
						next += charWidth(fontIndex, c);
						ch++;
					} while (ch<len);
				}
				// The space becomes a break when the space plus the next word would pass width. A
				// word wider than width is never split.
				if (total + next + space > width) data[index] = '|';
				else total += space;
			}
			if (data[index] == '|' || data[index] == ' ') {
				if (data[index] == '|') total = 0;
			} else {
				total += charWidth(fontIndex, data[index]);
			}
		}
		return data;
	}

	  	/**
	  	 * Replaces the first occurrence of a character with a string.
	  	 * @param str
	  	 * @param newString
	  	 * @param pos
	  	 * @return
	  	 */
	  	public static String replaceChar(String str, String newString, char pos){
	  		int index = str.indexOf(pos);
	  		// pos must occur in str, since substring throws when indexOf returns -1.
	  		return str.substring(0, index) + newString + str.substring(index + 1);
	  	}
}
