/*
 * Stores the best reached level in the LevelData store as one short, and a ten-entry table in
 * ScoreData as score and name pairs, both through MainApp's record helpers. Menu events arrive in
 * handleEvent, which starts or resumes the game, toggles music or quits. It can also show message
 * boxes, built on first use, by switching MainApp.currentScreen and hiding the menu.
 * updateLevelMenu keeps the continue entry and the level selector in step with the game's state
 * and best level, and commandAction inserts a new score, then returns to the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// base game screen: keeps the best level and the hall of fame, handles menu events

public abstract class MenuScreen extends AnimatedItem  implements CommandListener
{
    public Vector menuItems = new Vector();
    public int backgroundColor = 0; // fill behind the message boxes
    public String title = "";
    public int textColor = 0xffffff;
    public int highlightColor = 0xffffff;
    public int shadowColor = 0;
    public String helpText = "<p>No help is available.</p>";
    public MessageBox scoreForm=null;
    public MessageBox helpForm=null;
    public TextField nameField;
    public int bestLevel, level = 0, maxLevels = 0;
    /**
     * updateLevelMenu treats state 3 on mainScreen as a game that can be continued.
     */
    public byte state;
    public int rows, cols;
    public long totalScore = 0;

    /**
     * Filled by getHallOfFame; commandAction reads scores[maxScores] as the score to insert.
     */
    public int[] scores= new int[10];
    public String[] names = new String[10];
    /**
     * commandAction uses this as the 0-based table slot for the new entry; values outside 0 to 9
     * save nothing.
     */
    public int maxScores=10;

    public Graphics graphics;

    public Image image;

    /**
     * Only ever raises the stored level; e.g. level 4 with bestLevel 2 writes 4, while level 2
     * writes nothing.
     */
    public void saveBestLevel()
    {
        if (level<=bestLevel) return;
        byte []types={ RECORD_SHORT_TYPE };
        String recordStoreName="LevelData";
        MainApp.instance.initRecordStore(recordStoreName,types,1);

        Vector content=new Vector();
        content.addElement(new Short((short)level));

        MainApp.instance.writeRecord(recordStoreName, 0, content, types);
        bestLevel = level;
    }

    /**
     * Every command inserts a score at slot maxScores. Slots 8 down to maxScores each move one
     * place down, overwriting slot 9; e.g. with maxScores 2, slot 8 goes to 9 and slot 2 goes to
     * 3. The new score and the name typed in nameField then go to slot 2.
     */
    public void commandAction(Command c, Displayable s)
    {
        byte []types={RECORD_INT_TYPE, RECORD_UTF_TYPE };
        String recordStoreName="ScoreData";
        MainApp.instance.initRecordStore(recordStoreName,types,10);

        if (maxScores<0 || maxScores>=10) //placed not in top ten ?
        {
        }
        else
        {
            Vector content=new Vector();

            byte[][] data=MainApp.instance.readRecords(recordStoreName,0,10);
            // shift the lower entries down by one place
            for (int q=8;q>=maxScores;q--)
            {
                Vector decodedVect=MainApp.instance.decodeRecord(data[q],types);
                if (decodedVect.size()>0) //jesli dane byly zakodowane
                    MainApp.instance.writeRecord(recordStoreName, q+1,decodedVect, types);
            }

            content.addElement(new Integer(scores[maxScores]));
            content.addElement(nameField.getString());
            MainApp.instance.writeRecord(recordStoreName, maxScores, content, types);
        }

        updateLevelMenu();

        MainApp.instance.menuScreen.active = true;
        MainApp.instance.menuScreen.visible = true;
        // Gives the display back to the canvas and makes the menu the screen that gets keys.
        MainApp.showDisplayable(MainApp.instance.gameCanvas);
        MainApp.instance.currentScreen = MainApp.instance.menuScreen;
    }

    abstract public void startLevel(int level);
    abstract public void pause();
    abstract public void resume();
    abstract public void init();

    /**
     * Needs MainApp.instance, so subclasses must be built after MainApp's constructor; bestLevel
     * stays 0 when the stored record cannot be decoded.
     */
    public MenuScreen()
    {
        byte []types={ RECORD_SHORT_TYPE };
        String recordStoreName="LevelData";
        MainApp.instance.initRecordStore(recordStoreName,types,1);

        byte[][] data=MainApp.instance.readRecords(recordStoreName,0,1);
        bestLevel=0;
        if (data.length>0)
        {
            Vector decodedVect=MainApp.instance.decodeRecord(data[0],types);
            if (decodedVect.size()>0) //jesli dane byly zakodowane
            {
                bestLevel=((Short)decodedVect.elementAt(0)).shortValue();
            }
        }
    }

    /**
     * Rebuilds scores and names from ScoreData and returns them as markup lines such as "<br>1.
     * name : 120". Padding records decode as 0 with an empty name and are listed too.
     */
    public String getHallOfFame()
    {
        String returnText="<p><br>Hall of Fame<br>";
        byte []types={RECORD_INT_TYPE, RECORD_UTF_TYPE };
        String recordStoreName="ScoreData";
        MainApp.instance.initRecordStore(recordStoreName,types,10);

        byte[][] data=MainApp.instance.readRecords(recordStoreName,0,10);
        //fill the records
            int numRecords=Math.min(data.length,10);
            for (int q=0;q<numRecords;q++)
            {
                Vector decodedVect=MainApp.instance.decodeRecord(data[q],types);

                if (decodedVect.size()>0) //jesli dane byly zakodowane
                {
                    scores[q]=((Integer)decodedVect.elementAt(0)).intValue();
                    names[q]=(String)decodedVect.elementAt(1);
                    returnText+="<br>"+(q+1)+". "+names[q]+" : "+scores[q];
                }
            }
        returnText+="</p>";
        return returnText;
    }

    /**
     * With callback false only the option toggle is handled; with callback true the selected
     * action runs.
     */
    public void handleEvent(Event ev, boolean callback)
    {
        if (!callback)
        {
            switch (ev.type)
            {
                case 4: // option toggle
                // Frame 0 of the toggle means music on; any other frame turns it off.
                audio.musicEnabled = (ev.frameIndex==0); break;
            }
        }
        else
        {
            switch (ev.type)
            {
                case 5: // quit
                try
                {
                    // destroyApp runs first, so the timers stop and the stores close before the
                    // app exits.
                    MainApp.instance.destroyApp(false);
                    MainApp.instance.notifyDestroyed();
                } catch (Exception ex){}
                break;
                case 0: // continue
                MainApp.instance.mainScreen.resume();
                break;
                case 3: // start the selected level
                // frameIndex is 0-based while the labels start at 1, e.g. label "3" starts level
                // 2.
                MainApp.instance.mainScreen.startLevel(selectEvent.frameIndex);
                break;
                case 6: // help
                // The help box is built and registered once, then shown again on later requests.
                if (helpForm==null)
                {
                    helpForm = new MessageBox(new Rect(0, 0, width, height), new Rect(0, 0, width, height), Font.getDefaultFont());

                    MainApp.instance.addScreen(helpForm);
                    helpForm.setText(MainApp.instance.mainScreen.helpText, MainApp.instance.mainScreen.menuItems);
                    helpForm.wrapText(title);
                    helpForm.nextScreen = MainApp.instance.menuScreen;
                }
                helpForm.visible = true;
                helpForm.active = true;
                MainApp.instance.currentScreen = helpForm;

                // Hiding the menu leaves the box receiving keys instead of the menu.
                MainApp.instance.menuScreen.active = false;
                MainApp.instance.menuScreen.visible = false;
                 break;
                 case 2: // hall of fame
                 if (scoreForm==null)
                {
                    scoreForm = new MessageBox(new Rect(0, 0, width, height), new Rect(0, 0, width, height), Font.getDefaultFont());
                    MainApp.instance.addScreen(scoreForm);
                    scoreForm.wrapText(title);
                    scoreForm.nextScreen = MainApp.instance.menuScreen;
                }
                // Unlike help, the score text is rebuilt on each request, so new entries show.
                scoreForm.setText(getHallOfFame(),null);

                scoreForm.visible = true;
                scoreForm.active = true;
                MainApp.instance.currentScreen = scoreForm;

                MainApp.instance.menuScreen.active = false;
                MainApp.instance.menuScreen.visible = false;
                break;
                case 1: // new game
                System.out.println("new game"+MainApp.instance.mainScreen);
                MainApp.instance.mainScreen.startLevel(0);
                break;
            }
        }
    }

    public Event continueEvent, selectEvent;

    /**
     * Continue is enabled only when the game's state is 3; the root menu then selects it, or else
     * the next entry. The selector offers bestLevel+1 levels capped at maxLevels; e.g. bestLevel 2
     * with maxLevels 10 gives labels 1 to 3. A frameIndex out of that range resets to 0.
     */
    public void updateLevelMenu()
    {
        continueEvent.enabled = (MainApp.instance.mainScreen.state == 3);
        MainApp.instance.menuScreen.rootMenu.selectedIndex = continueEvent.enabled ? 0 : 1;
        int max = MainApp.instance.mainScreen.bestLevel >= maxLevels ? maxLevels : MainApp.instance.mainScreen.bestLevel + 1;
        selectEvent.frameCount = max;
        selectEvent.labels = new String[max];
        for(int i = 0; i < max; i++)
        {
            selectEvent.labels[i] = String.valueOf(i + 1);
        }
        if (selectEvent.frameIndex < 0 || selectEvent.frameIndex >= selectEvent.frameCount)
        {
            selectEvent.frameIndex = 0;
        }
    }

    /**
     * Keeps the type 0 and type 3 events for updateLevelMenu; other types are ignored.
     */
    public void setEvent(Event ev)
    {
        if (ev.type == 0)
        continueEvent = ev;
        else if (ev.type == 3)
        selectEvent = ev;
    }


   /**
    * Must equal MainApp's codes, since the codes decide how each field's bytes are read.
    */
   private static final byte RECORD_INT_TYPE    = (byte)3;
   private static final byte RECORD_SHORT_TYPE  = (byte)5;
   private static final byte RECORD_UTF_TYPE = (byte)6;

}
