/*
 * STAND-IN for the Vserv ad SDK's class: the ad service is not rebuilt here.
 * It shows no ad; it only hands on to the MIDlet where the SDK would once its
 * start ad is done, so that the game runs.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VSERV_BCI_CLASS_000 {

    private final MIDlet midlet;

    public VSERV_BCI_CLASS_000(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    /**
     * The start ad is done at once: the MIDlet's own start goes on.
     */
    public void showAtStart() {
        ((TP) midlet).VSERV_BCI_orgApp_Start_001();
    }

    /**
     * No end ad is shown.
     */
    public void showAtEnd() {
    }
}
