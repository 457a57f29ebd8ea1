/*
 * Holds one menu or shop entry as an array of pairs, each packed into one int with the first value
 * shifted 16 bits up. Static helpers unpack the codes, and loadKeys copies the last two cells into
 * keyHigh and keyLow.
 */
import javax.microedition.lcdui.Image;

public class ShopItem implements GameView
{
    public int[] cells;
    public String name;
    public String description;
    public String text;
    public int layout, checkBoxRows, level,
        kind, textId;
    public SpriteAnimator sprite;

    public int titleId;
    public int keyHigh, keyLow;
    public Image icon;
    public short iconId;
    public static int lastOpenLevel;

    /**
     * nameOf and kindOf read bits 16 to 30, and indexOf reads bits 0 to 14. The pair {5, 12} packs
     * to 327692, giving kind 5 and index 12.
     */
    public static String nameOf(int code)
    {return GameCanvas.texts[(code&0x7fff0000)>>16];}

    public static int kindOf(int code)
    {return (code&0x7fff0000)>>16;}

    public static int indexOf(int code)
    {return code&0x7fff;}

    /**
     * Needs at least two cells.
     */
    public void loadKeys()
    {
        keyHigh=cells[cells.length-2];
        keyLow=cells[cells.length-1];
    }

    public ShopItem(int[][] frames, int count, int kind, int textId, int titleId)
    {
        this.kind=kind;
        this.titleId=titleId;
        cells=new int[count];
        // frames needs at least count rows; a second value of 65536 or more would overlap the
        // first.
        for (int i=0;i<cells.length;i++)
        cells[i]=frames[i][0]<<16|frames[i][1];
        this.textId=textId;
        loadKeys();
    }

    public ShopItem(int[][] frames, int count, int layout, int textId,
        int titleId, short icon, int checkBoxRows)
    {
        this.kind=TYPE_TEXT;
        this.layout=layout;
        this.iconId=icon;
        if (this.iconId>-1)
        this.icon=GameDisplay.loadImage(this.iconId);
        this.checkBoxRows=checkBoxRows;
        this.titleId=titleId;
        cells=new int[count];
        for (int i=0;i<cells.length;i++)
        cells[i]=frames[i][0]<<16|frames[i][1];
        this.textId=textId;
        loadKeys();
    }

    /**
     * Builds count entries with first part 0 and second parts 300, 301 and so on, then replaces
     * the last two cells with fixed packed keys.
     */
    public ShopItem(int count)
    {
        this.kind=TYPE_LANGUAGES;
        cells=new int[count+2];
        for (int i=0;i<cells.length;i++)
        cells[i]=0<<16|300+i;
        cells[cells.length-2]=24182785;
        cells[cells.length-1]=24051714;
        loadKeys();
    }

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_LANGUAGES = 3;

}
