/*
 * Builds the canvas, the settings and two screens, runs the game tick on a timer, and offers
 * helpers for typed records in the device record store. Screens are kept in an array that GameView
 * paints in order, and currentScreen receives key input. A record is a flat sequence of fields
 * whose layout is given by a byte array of type codes. The same array must be passed to write and
 * to read a record, since the codes themselves are not stored. Record indexes are 0-based and map
 * to record IDs index+1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class MainApp extends MIDlet
{
    /**
     * Scheduled on gameTimer in startApp at the rate mainScreen reports.
     */
    public AnimationTask tickTask=new AnimationTask();

    public AnimatedItem[] screens=new AnimatedItem[0];
    /**
     * Set by the constructor; other classes reach the app through it, so no screen may be built
     * before it.
     */
    public static MainApp instance;
    public Timer animTimer=new Timer();
    public MainMenu menuScreen;
    public AnimatedItem currentScreen;
    public Timer gameTimer=new Timer();
    public MenuScreen mainScreen;
    public Display display;
    public GameView gameCanvas;
    public Settings settings = null;
    public static String message="";

    /**
     * Maps a store name to its open RecordStore; filled by initRecordStore and emptied by
     * closeAllRecordStores.
     */
    public Hashtable recordStores = new Hashtable();

    /**
     * Grows the array by one, giving the new screen its position as index and the creation time.
     */
    public void addScreen(AnimatedItem newScreen)
    {
        int oldLen=screens.length;
        AnimatedItem[] temp=new AnimatedItem[oldLen+1];
        System.arraycopy(screens, 0, temp, 0, oldLen);
        temp[oldLen]=newScreen;
        screens=new AnimatedItem[oldLen+1];
        System.arraycopy(temp, 0, screens, 0, oldLen+1);
        newScreen.index=oldLen;
        newScreen.createdAt=System.currentTimeMillis();
    }

    public MainApp()
    {
        instance=this;
    }

    public static void showDisplayable(Displayable screen)
    {
        instance.display.setCurrent(screen);
    }

    public void startApp() throws MIDletStateChangeException
    {
        if (display!=null) return; // resumed after pauseApp: the screens and the timer are running
        display=Display.getDisplay(this);

        // The canvas and the settings exist before the screens, which take the settings as audio
        // and the canvas in onShow.
        gameCanvas=new GameView();

        settings = new Settings();

        menuScreen=new MainMenu();
        menuScreen.audio = settings;
        menuScreen.onShow(gameCanvas);

        mainScreen=new GameScreen();
        currentScreen=mainScreen;
        mainScreen.audio = settings;
        mainScreen.onShow(gameCanvas);
        mainScreen.init();
        // The first tick comes after 50 ms, then every getRepeatDelay() ms; mainScreen.init has
        // already run by then.
        gameTimer.schedule(tickTask, 50, mainScreen.getRepeatDelay());

        // mainScreen is added first, so the menu is painted over the game.
        addScreen(mainScreen);
        addScreen(menuScreen);
        menuScreen.loadMenu();

        // Reads mainScreen's continueEvent and selectEvent and menuScreen.rootMenu, so all of
        // these must be set by now.
        mainScreen.updateLevelMenu();

        display.setCurrent(gameCanvas);
    }

    public void pauseApp()
    {
        // Guards a pause that arrives before startApp has created mainScreen.
        if (mainScreen!=null)
        {
            mainScreen.pause();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        gameTimer.cancel();
        animTimer.cancel();
        closeAllRecordStores();
    }

   /**
   * Read raw records from an already opened record store.
   * <p>
   * @param recordStoreName Name of the record store.
   * @return One byte array per record retrieved.
   */
    public byte[][] readRecords(String recordStoreName, int first, int count)
    {
       // The name must already be open through initRecordStore. Otherwise rs is null, the size
       // call below throws and null is returned.
       RecordStore rs=(RecordStore)recordStores.get(recordStoreName);
       byte[][] records=null;
       try
       {
           // The length is the number of records left after first, capped at count; e.g. 3 records
           // with first 0 and count 10 give 3 slots.
           records=new byte[Math.min(rs.getNumRecords()-first,count)][];
           if ((rs != null) && (first >= 0))
           {
               // read records starting at specified index
               for (int ix=0;ix<count;ix++)
               {
                       // Record IDs start at 1, hence the +1. When count exceeds the records left,
                       // the loop throws once the array or the store runs out. The exception is
                       // swallowed and the slots filled so far are returned.
                       records[ix]=rs.getRecord(ix+first+1);
               }
            }
        }
        catch (Exception ex)
        {
        }
        return records;
    }

    /**
     * Reads one field per type code in order and appends it to the vector. If b is null or too
     * short, the exception ends decoding and only the fields read so far are returned, so callers
     * check size() before using the result.
     */
    public Vector decodeRecord(byte[] b, byte[] types)
    {
        // return the vector of objects
        Vector theObjectVector=new Vector();
        try
        {
            DataInputStream dstream = new DataInputStream(new ByteArrayInputStream(b));
            Object theObject=null;
            for (int q=0;q<types.length;q++)
            {
                switch (types[q])
                {
                    case RECORD_BYTE_TYPE:
                    theObject = new Byte(dstream.readByte());
                    break;
                    case RECORD_INT_TYPE:
                    theObject = new Integer(dstream.readInt());
                    break;
                    case RECORD_CHAR_TYPE:
                    theObject = new Character(dstream.readChar());
                    break;
                    case RECORD_BOOL_TYPE:
                    theObject = new Boolean(dstream.readBoolean());
                    break;
                    case RECORD_SHORT_TYPE:
                    theObject = new Short(dstream.readShort());
                    break;
                    case RECORD_LONG_TYPE:
                    theObject = new Long(dstream.readLong());
                    break;
                    case RECORD_UTF_TYPE:
                    theObject=new String(dstream.readUTF());
                    break;
                    case RECORD_UBYTE_TYPE:
                    theObject = new Integer(dstream.readUnsignedByte());
                    break;
                    case RECORD_USHORT_TYPE:
                    theObject = new Integer(dstream.readUnsignedShort());
                    break;
                    // An unknown code reads nothing and appends the previous field again, or null
                    // for the first.
                    default:
                    break;
                }
                theObjectVector.addElement(theObject);
            }
            dstream.close();
        }
        catch (Exception ex)
        {
        }
        return theObjectVector;
    }

    /**
     * Encodes one field per type code from content. A missing or null element is written as 0,
     * false or an empty string, so an empty vector gives a record of defaults.
     */
    public void writeRecord(String recordStoreName, int index, Vector content, byte[] types)
    {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        DataOutputStream dstream = new DataOutputStream(bstream);
        for (int ix=0;ix<types.length;ix++)
        {
            // Get the element of a vector
            Object theObject=null;
            if (content.size()>ix)
                theObject=content.elementAt(ix);
            try
            {
                switch (types[ix])
                {
                    case RECORD_BYTE_TYPE:
                    if (theObject==null) dstream.writeByte(0);
                    else dstream.writeByte(((Byte) theObject).byteValue());
                    break;
                    case RECORD_INT_TYPE:
                    if (theObject==null) dstream.writeInt(0);
                    else dstream.writeInt(((Integer) theObject).intValue());
                    break;
                    case RECORD_CHAR_TYPE:
                    if (theObject==null) dstream.writeChar(0);
                    else dstream.writeChar(((Character) theObject).charValue());
                    break;
                    case RECORD_BOOL_TYPE:
                    if (theObject==null) dstream.writeBoolean(false);
                    else dstream.writeBoolean(((Boolean) theObject).booleanValue());
                    break;
                    case RECORD_SHORT_TYPE:
                    if (theObject==null) dstream.writeShort(0);
                    else dstream.writeShort(((Short) theObject).shortValue());
                    break;
                    case RECORD_LONG_TYPE:
                    if (theObject==null) dstream.writeLong(0);
                    else dstream.writeLong(((Long) theObject).longValue());
                    break;
                    case RECORD_UTF_TYPE:
                    if (theObject==null) dstream.writeUTF("");
                    else dstream.writeUTF((String) theObject);
                    break;
                    // The unsigned codes take an Integer and keep only the low 8 or 16 bits, e.g.
                    // 300 is stored as byte 44.
                    case RECORD_UBYTE_TYPE:
                    if (theObject==null) dstream.writeByte(0);
                    else dstream.writeByte(((Integer) theObject).intValue());
                    break;
                    case RECORD_USHORT_TYPE:
                    if (theObject==null) dstream.writeShort(0);
                    else dstream.writeShort(((Integer) theObject).intValue());
                    break;
                    default:
                    break;
                }
            } catch (Exception ie) {
                // A field of the wrong class is left out, and encoding goes on with the next
                // field.
                System.err.println("appendToRecord: "+ie); }

        }
        RecordStore rs=(RecordStore)recordStores.get(recordStoreName);
        try
        {
            if (rs != null)
            {
                byte[] b = bstream.toByteArray();
                // An index at or past the record count appends, so the record gets the store's
                // next ID, not necessarily index+1; e.g. in a store with IDs 1 and 2, index 5
                // becomes record 3. Otherwise record index+1 is replaced.
                if (rs.getNumRecords()<=index)
                    rs.addRecord(b, 0, b.length);
                else {
                    rs.setRecord(index+1,b, 0, b.length);
                }
            }
            dstream.close();
            bstream.close();
        }
        catch (Exception ex)
        {
        }
    }

   /**
    * Opens the named store once, creating it if absent, and caches it. It then pads the store with
    * default records up to capacity; e.g. a new store with capacity 10 gets 10 records of defaults
    * for the given type codes.
    */
   public void initRecordStore(String recordStoreName, byte[] content, int capacity)
   {
      try
      {
          RecordStore rs=(RecordStore)recordStores.get(recordStoreName);
          if (rs!=null)return;//Already exists



          // open record store
          rs= RecordStore.openRecordStore(recordStoreName, true);
          recordStores.put(recordStoreName,rs);

          Vector emptyData=new Vector();

          int size=rs.getNumRecords();
          if (size<capacity)
            {
                for (int w=size;w<capacity;w++)
                {
                    // content is the type-code array here; the empty vector makes every field take
                    // its default.
                    writeRecord(recordStoreName,w,emptyData,content);
                }
            }

      }
      catch(Exception ex)
      {
        System.err.println("Ex initRecordStore: "+ex);
      }
   }
    // Here, we close all the open record store.  Keep track of them all
    //   in a Hashtable.

   public void closeAllRecordStores()
   {
      // set up enumeration to be able to get all the key values

      Enumeration names = recordStores.keys();

      // loop through all the names, closing them all
      while (names.hasMoreElements())  // as long as there are names
      {
         Object item = names.nextElement();  // get the item

         // get record store for this name
         RecordStore rs=(RecordStore)recordStores.get(item);

         try
         {
               // A store that fails to close stays in the table.
               rs.closeRecordStore();
               recordStores.remove(item);
         }
         catch (Exception e) {  }
      }
   }

   /**
    * Type codes shared by writeRecord and decodeRecord; MenuScreen declares the same values for
    * its records, and they must stay equal.
    */
   private static final byte RECORD_BYTE_TYPE   = (byte)1;
   private static final byte RECORD_LONG_TYPE   = (byte)4;
   private static final byte RECORD_INT_TYPE    = (byte)3;
   private static final byte RECORD_CHAR_TYPE   = (byte)2;
   private static final byte RECORD_BOOL_TYPE   = (byte)0;
   private static final byte RECORD_SHORT_TYPE  = (byte)5;
   private static final byte RECORD_UTF_TYPE = (byte)6;
   private static final byte RECORD_UBYTE_TYPE = (byte)7;
   private static final byte RECORD_USHORT_TYPE = (byte)8;

}
