package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Analytics agent that reports the start and the end of the application to
 * the tracking server.
 */
public class VservAgent implements Runnable {

    /**
     * config: To store all the key-value pairs
     */
    private Hashtable config = new Hashtable();
    /**
     * Thread Variable
     */
    private Thread thread;
    /**
     * lastRunTime: last Running time of Class
     */
    private long lastRunTime;
    /**
     * now: Current Running Time of Class
     */
    private long now;
    /**
     * elapsed: Elapsed time of Class
     */
    private long elapsed;
    /**
     * running: Boolean - Variable To Start
     */
    private boolean running = false;
    /**
     * trackEvent : start OR End of Class
     */
    private String trackEvent = "";
    /**
     * Unique Analytics ID Generate By Vserv
     */
    private static String analyticsId = "0";
    /**
     * recordStore : RecordStore for reading and writing to/from rms.
     */
    private RecordStore recordStore = null;
    /**
     * RecordStore Name for DB
     */
    private static String recordStoreName = "";
    /**
     * midlet : midlet Instance
     */
    public MIDlet midlet;
    /**
     * endInstanceAlreadyRunning : Boolean - ensures that the end tracking is
     * done only once
     */
    public static boolean endInstanceAlreadyRunning = false;
    /**
     * startTime : Start time
     */
    private static long startTime = 0;
    /**
     * sessionDuration : Session Running Time - End Time - Start Time
     */
    private long sessionDuration = 0l;
    /**
     * trackingUrl : URL to send data to Server
     */
    private String trackingUrl = "";
    /**
     * trackingPending: boolean - false
     */
    private boolean trackingPending = false;
    /**
     * Whether the session duration is saved periodically
     */
    private static boolean timerArmed = false;
    /**
     * To store the miliseconds of the last send or duration save
     */
    private long lastSendTime;

    /**
     * Constructor: VservAgent
     */
    public VservAgent(MIDlet midlet, Hashtable config) {
        try {
            if (endInstanceAlreadyRunning) {
                return;
            }
            this.midlet = midlet;
            this.config = config;
            running = true;
        } catch (Exception e) {
        }
    }

    /**
     * showAtStart(): Track The Running Status of Application
     */
    public void showAtStart() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            trackEvent = "start";
            try {
                this.sendTrackingRequest();
            } catch (Exception e) {
            }
        } else {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * showAtEnd(): Track End Of Application
     */
    public void showAtEnd() {
        if (endInstanceAlreadyRunning) {//Only the first destroyApp should have its listeners destroyed
            return;
        }
        trackEvent = "end";
        timerArmed = false;
        saveDuration();
        endInstanceAlreadyRunning = true;
        try {
            this.sendTrackingRequest();
        } catch (Exception e) {
        }
    }

    private void saveDuration() {
        // Making DB Value Save
        sessionDuration = System.currentTimeMillis() - startTime;
        try {
            this.openRecordStore();
            this.updateRecord("" + sessionDuration, 2);
            this.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
        } catch (Exception e) {
        }
    }

    private void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void writeRecord(String val) {
        byte[] buffer = val.getBytes();
        try {

            // Add new record to the record store.
            recordStore.addRecord(buffer, 0, buffer.length);
        } catch (Exception e) {
        }
    }

    public void updateRecord(String val, int recID) {
        byte[] buffer = val.getBytes();
        try {
            recordStore.setRecord(recID, buffer, 0, buffer.length);
        } catch (Exception e) {
        }
    }

    public String getRecordFormRMS(int indx) {
        String value = "";
        try {
            byte[] recData = new byte[5];
            for (int i = indx; i < (indx + 1); i++) {
                if (recordStore.getRecordSize(i) > recData.length) {
                    recData = new byte[recordStore.getRecordSize(i)];
                }
                int len = recordStore.getRecord(i, recData, 0);
                value = new String(recData, 0, len);
            }
        } catch (Exception e) {
        }
        return value;
    }

    private void sendTrackingRequest() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }

        String trackURL = "http://s.vserv.mobi/analytic/track.php?propId=" + this.config.get("propId");

        if (this.trackEvent.equals("start")) {

            //Getting the Java version
            String profileProperty = "";
            String confProperty = "";
            String platformProperty = "";
            if (System.getProperty("microedition.profiles") != null) {
                profileProperty = System.getProperty("microedition.profiles");
            }
            if (System.getProperty("microedition.configuration") != null) {
                confProperty = System.getProperty("microedition.configuration");
            }
            if (System.getProperty("microedition.platform") != null) {
                platformProperty = System.getProperty("microedition.platform");
            }
            String userAgent = "" + platformProperty + " Profile/" + profileProperty + " Configuration/" + confProperty;

            trackURL = trackURL + "&ua=" + urlEncode(userAgent);

            // ISO 639-1 - Code for the language (e.g. 'en' for English, 'de' for German,
            // etc.) preference of the user's handset.
            if (System.getProperty("microedition.locale") != null) {
                trackURL = trackURL + "&lc=" + urlEncode(System.getProperty("microedition.locale"));
            }
            // Getting the SMS service centre number
            // wireless.messaging.sms.smsc
            if (System.getProperty("wireless.messaging.sms.smsc") != null) {
                trackURL = trackURL + "&smsc=" + urlEncode(System.getProperty("wireless.messaging.sms.smsc"));
            }
            // Getting the IMEI number
            Vector v = new Vector();
            v.addElement("phone.imei");
            v.addElement("com.nokia.IMEI");
            v.addElement("com.nokia.mid.imei");
            v.addElement("com.sonyericsson.imei");
            v.addElement("IMEI");
            v.addElement("com.motorola.IMEI");
            v.addElement("com.samsung.imei");
            v.addElement("com.siemens.imei");
            v.addElement("com.lge.imei");
            Enumeration em = v.elements();
            while (em.hasMoreElements()) {
                String key = (String) em.nextElement();
                String value = null;
                if ((value = System.getProperty(key)) != null && value.trim().length() >= 8) {
                    trackURL = trackURL + "&im=" + urlEncode(value);
                    break;
                }
            }
            // Getting the CellID of the phone

            v = new Vector();
            v.addElement("phone.cid");
            v.addElement("CellID");
            v.addElement("Cell-ID");
            v.addElement("com.nokia.mid.cellid");
            v.addElement("com.sonyericsson.net.cellid");
            v.addElement("com.samsung.cellid");
            v.addElement("com.siemens.cellid");
            em = v.elements();
            while (em.hasMoreElements()) {
                String key = (String) em.nextElement();
                String value = null;
                if ((value = System.getProperty(key)) != null && value.trim().length() >= 0) {
                    trackURL = trackURL + "&ce=" + urlEncode(value);
                    break;
                }
            }
            // Network ID

            v = new Vector();
            v.addElement("com.nokia.mid.networkid");
            em = v.elements();
            while (em.hasMoreElements()) {
                String key = (String) em.nextElement();
                String value = null;
                if ((value = System.getProperty(key)) != null && value.trim().length() >= 0) {
                    trackURL = trackURL + "&nc=" + urlEncode(value);
                    break;
                }
            }
            // Some information on current country code

            v = new Vector();
            v.addElement("com.nokia.mid.countrycode");
            em = v.elements();
            while (em.hasMoreElements()) {
                String key = (String) em.nextElement();
                String value = null;
                if ((value = System.getProperty(key)) != null && value.trim().length() >= 0) {
                    trackURL = trackURL + "&cc=" + urlEncode(value);
                    break;
                }
            }
            // Local Area Code
            v = new Vector();
            v.addElement("phone.lac");
            v.addElement("com.nokia.mid.lac");
            v.addElement("com.sonyericsson.net.lac");
            em = v.elements();
            while (em.hasMoreElements()) {
                String key = (String) em.nextElement();
                String value = null;
                if ((value = System.getProperty(key)) != null && value.trim().length() >= 0) {
                    trackURL = trackURL + "&lac=" + urlEncode(value);
                    break;
                }
            }
            if (this.config.containsKey("analyticsName")) {
                trackURL = trackURL + "&mn=" + urlEncode(this.config.get("analyticsName").toString());
            } else if (midlet.getAppProperty("MIDlet-Name") != null) {
                trackURL = trackURL + "&mn=" + urlEncode(midlet.getAppProperty("MIDlet-Name"));
            }
            if (this.config.containsKey("propId")
                    && this.config.get("propId").toString().length() < 32) {
                int availalable = 32 - this.config.get("propId").toString().length() - 1;
                int nameLength = midlet.getAppProperty("MIDlet-Name").toString().trim().length();
                String midletName = "";
                if (availalable > 0 && nameLength > availalable) {
                    midletName = midlet.getAppProperty("MIDlet-Name").toString().trim().substring(0, availalable);
                } else {
                    midletName = midlet.getAppProperty("MIDlet-Name").toString().trim();
                }
                recordStoreName = this.config.get("propId").toString() + "_" + midletName;
            } else {
                recordStoreName = "vserv";
            }
            // MIDlet vendor.
            if (midlet.getAppProperty("MIDlet-Vendor") != null) {
                trackURL = trackURL + "&mv=" + urlEncode(midlet.getAppProperty("MIDlet-Vendor"));
            }            // Version
            trackURL = trackURL + "&vr=" + urlEncode("0.0.10");

        }

        if (this.trackEvent.equals("end")) {
            // uId & st

            if (Integer.parseInt(analyticsId) > 0) {
                trackURL = trackURL + "&uId=" + urlEncode(analyticsId);
            } else {
                trackURL = trackURL + "&uId=";
            }

            trackURL = trackURL + "&st=" + urlEncode("" + this.sessionDuration);
        }

        this.trackingUrl = trackURL;

        if (this.trackEvent.equals("start")) {
            try {
                this.openRecordStore();
                if (recordStore.getNumRecords() == 0 && recordStore.getNextRecordID() == 1) {
                    this.writeRecord(analyticsId);
                    this.writeRecord("" + this.sessionDuration);
                    this.trackingUrl = this.trackingUrl + "&uId=";
                } else {
                    String uId = this.getRecordFormRMS(1);
                    if (Integer.parseInt(uId) > 0) {
                        this.trackingUrl = this.trackingUrl + "&uId=" + urlEncode(uId);
                    } else {
                        this.trackingUrl = this.trackingUrl + "&uId=";
                    }
                    String recoreDurationValue = this.getRecordFormRMS(2);
                    this.trackingUrl = this.trackingUrl + "&st=" + urlEncode(recoreDurationValue);
                    analyticsId = uId;
                    this.updateRecord("0", 2);
                }
                this.closeRecordStore();
            } catch (Exception ex) {
            }

        }

        this.trackingPending = true;
    }

    /**
     * Percent-encodes space, '-', '/', ':', '<' and '>' in the given string
     */
    private static String urlEncode(String url) {

        if (url == null) {
            return null;
        }

        StringBuffer encodedUrl = new StringBuffer();

        for (int i = 0; i < url.length(); i++) {
            switch (url.charAt(i)) {
                case ' ':
                    encodedUrl.append("%20");
                    break;
                case '<':
                    encodedUrl.append("%3C");
                    break;
                case '>':
                    encodedUrl.append("%3E");
                    break;
                case ':':
                    encodedUrl.append("%3A");
                    break;
                case '/':
                    encodedUrl.append("%2F");
                    break;
                case '-':
                    encodedUrl.append("%2D");
                    break;
                default:
                    encodedUrl.append(
                            url.charAt(i));
                    break;
            }
        }

        return encodedUrl.toString();
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            while (this.running) {
                if (timerArmed) {
                    if (System.currentTimeMillis() - lastSendTime >= 30000) {
                        saveDuration();
                        lastSendTime = System.currentTimeMillis();
                    }
                }
                this.lastRunTime = System.currentTimeMillis();
                if (trackingPending) {
                    String url = this.trackingUrl;
                    HttpConnection connection = null;
                    try {

                        while (true) {
                            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                            int responseCode = connection.getResponseCode();

                            if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
                                url = connection.getHeaderField("location");
                                connection.close();
                            } else if (responseCode == 200) {
                                if (connection.getHeaderField("X-VSER-ANALYTIC-ID") != null) {
                                    if (this.trackEvent.equals("start")) {
                                        analyticsId = connection.getHeaderField("X-VSER-ANALYTIC-ID");
                                        this.openRecordStore();
                                        this.updateRecord(analyticsId, 1);
                                        this.closeRecordStore();
                                    }
                                }

                                break;
                            } else {
                                break;
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            if (connection != null) {
                                connection.close();
                            }
                            System.gc();
                        } catch (Exception ex)
                        {
                        }
                    }
                    lastSendTime = System.currentTimeMillis();
                    timerArmed = true;
                    trackingPending = false;
                }
                now = System.currentTimeMillis();
                elapsed = now - lastRunTime;
                if (elapsed < 80) {
                    Thread.sleep(80 - elapsed);
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
        }
    }
}
