package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet Java class containing necessary methods to handle mobile phone life
 * cycle interaction.
 * 
 */
public class TP extends MIDlet {

    /**
     * Current Canvas instance, it's necessary for define when the current
     * Canvas need to be destroyed
     */
    private FruitMatchGame gameCanvas;

    /**
     * Creates or simply shows instance
     */
    public void VSERV_BCI_orgApp_Start_001() {
        // instancia y muestra el canvas del juego
        if (gameCanvas == null) {
            gameCanvas = new FruitMatchGame(this);
            gameCanvas.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean desc) {
        // detiene la lógica para dibujar el canvas, libera recursos y se sale
        FruitMatchGame.shutdown();
        vservConfigHashTable = new Hashtable();
        // this property name is used for track your all devices
        vservConfigHashTable.put("analyticsName", "SIM_CARD_1");
        // this property id is used for track your app ,please make use of this
        // id. this id is created corresponding to your property name.
        vservConfigHashTable.put("propId", "YOUR_PROP_ID");
        (new VservAgent(this, vservConfigHashTable)).showAtEnd();
        vservConfigHashTable = new Hashtable();
        vservConfigHashTable.put("appId_end", "YOUR_APP_ID");
        vservConfigHashTable.put("showAt", "both");
        vservConfigHashTable.put("cancelLabel", "Continue");
        vservConfigHashTable.put("viewMandatory_end", "false");
        new VSERV_BCI_CLASS_000(this, vservConfigHashTable).showAtEnd();
    }
    /**
     * All the product and developer related information will be need to save in
     * Hashtable as a form of <key,value> and pass to the agent class(VservAgent)
     */
    //To store all the key-value pairs from user
    static Hashtable vservConfigHashTable;

    /**
     * Creation the instance of VservAgent class, showAtStart method initialized
     * agent class for ad view/tracking Method.
     */
    public void VSERV_BCI_orgApp_Start_000() {
        vservConfigHashTable = new Hashtable();
        // please give your unique property name for track your ad ,this
        // required.
        vservConfigHashTable.put("analyticsName", "SIM_CARD_1");

        // please give your unique property id for track your ad ,this
        // required.
        vservConfigHashTable.put("propId", "YOUR_PROP_ID");

        // All the product and developer related information will be need to
        // save in Hashtable
        // and pass to the agent class(VservAgent)
        (new VservAgent(this, vservConfigHashTable)).showAtStart();
        gameCanvas = null;
    }

    protected void startApp() {
        vservConfigHashTable = new Hashtable();
        // this property name is used for track your all devices
        vservConfigHashTable.put("analyticsName", "SIM_CARD_1");
        // this property id is used for track your app ,please make use of this
        // id. this id is created corresponding to your property name.
        vservConfigHashTable.put("propId", "YOUR_PROP_ID");
        (new VservAgent(this, vservConfigHashTable)).showAtStart();

        //Vserv Ad or Vserv admediation ad for app can be called from here as shown below

        vservConfigHashTable = new Hashtable();
        vservConfigHashTable.put("showAt", "both");
        vservConfigHashTable.put("cancelLabel", "Continue");
        vservConfigHashTable.put("appId_start", "YOUR_APP_ID");
        vservConfigHashTable.put("viewMandatory_start", "false");
        (new VSERV_BCI_CLASS_000(this, vservConfigHashTable)).showAtStart();
    }
}
