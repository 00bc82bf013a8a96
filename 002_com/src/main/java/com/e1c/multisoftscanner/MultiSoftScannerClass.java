/*
 * Bridges a host application to a barcode scanner obtained from a fiscal-core service and delivers
 * scanned codes through a polled queue. openConnect reads the Volume and Duration settings, checks
 * that the scanner can be reached, and on the NEW9830 model registers a receiver for physical key
 * broadcasts. Each press of key 102 starts one worker thread that calls the scanner's ScanCode,
 * Base64-encodes the first non-empty code, queues it and beeps. getScanCode then takes codes from
 * that queue without blocking. closeConnect raises stopScan and unregisters the receiver, and
 * isScanning keeps more than one worker from running at once.
 */
package com.e1c.multisoftscanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.multisoft.drivers.fiscalcore.IFiscalCore;
import com.multisoft.drivers.fiscalcore.IScanner;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements Runnable so that show() can post run() to the activity's UI thread to load the native
 * library.
 */
public class MultiSoftScannerClass implements Runnable
{
    static final String VERSION = "0.0.1.4";

    long m_CallObject;
    Activity m_Activity;

    /**
     * Holds the message from the latest failure. equipmentParameters, getDescription,
     * equipmentTest and getScanCode clear it on entry, but openConnect does not.
     */
    private String m_LastError = "";
    private int m_LastErrorCode = 0;

    boolean m_IsAllLoaded;

    private static final String LANG_DEFAULT = "Ru-ru";
    private static final String ENVIRONMENT = "";

    private static final String EMPTY_STRING = "";
    private static final String _FALSE = String.valueOf(false);
    private static final String _TRUE = String.valueOf(true);

    /**
     * openConnect and closeConnect return this on success; openConnect returns EMPTY_STRING on any
     * failure.
     */
    private static final String SUCCESS_STRING = "_1";

    private FiscalCoreServiceConnection _connection;
    static final String LOG_TAG = "SCAN_1C_DRV";
    /**
     * Holds up to five Base64-encoded codes in FIFO order. The scan worker adds to it and
     * getScanCode removes from it.
     */
    BlockingQueue<String> BarcodeQueue = new ArrayBlockingQueue<>(5);

    private DisplayCapacityCalculator.DisplayCapacity displayCapacity = null;
    
    /**
     * Both values are static, so they are shared by every instance. openConnect writes them and
     * the scan worker reads them.
     */
    private static int BeepVolume = 100; // 0-100%, default 100%
    private static int ScanDuration = 10;

    /**
     * isScanning is set by the receiver and cleared by the worker's finally block. stopScan is set
     * by closeConnect and reset by openConnect. Both are volatile because the receiver, the worker
     * and the host's calls run on different threads.
     */
    private volatile boolean isScanning = false;
    private volatile boolean stopScan = false; // Флаг остановки сканирования

    private IntentFilter mkeyEventIntentFilter = new IntentFilter("com.newpos.action.PHYSICAL_KEY_EVENT");
    /**
     * Registered only by openConnect on the NEW9830 model. It is removed by closeConnect or
     * finalize.
     */
    private BroadcastReceiver mkeyEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.newpos.action.PHYSICAL_KEY_EVENT".equals(intent.getAction())) {

                KeyEvent mKeyEvent = intent.getParcelableExtra("key_event");
                Log.d(LOG_TAG, "PHYSICAL_KEY_EVENT onReceive " + mKeyEvent.getKeyCode());

                // Only the key-down of code 102 starts a scan, so one press starts at most one
                // worker.
                if (mKeyEvent.getKeyCode() == 102 && mKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                    // A press that arrives while a worker is still running is dropped rather than
                    // queued.
                    if (isScanning) {
                        Log.d(LOG_TAG, "Scan already in progress, ignoring...");
                        return;
                    }

                    isScanning = true;
                    Log.d(LOG_TAG, "Key SCAN pressed");

                    // The blocking ScanCode calls run on a separate thread and not on the thread
                    // that delivers broadcasts, which for this registerReceiver form is the main
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // One callback is reused for every round. The loop below runs
                                // ScanDuration/10 times: with ScanDuration 30, i takes the values
                                // 10, 20 and 30, giving three ScanCode calls; with the default 10
                                // it makes a single call.
                                ExceptionCallback callback = new ExceptionCallback();
                                
                                // Внутренний цикл (время жизни одного нажатия)
                                for (int i = 10; i <= ScanDuration; i += 10) {
                                    
                                    // Checked before each round, so closeConnect stops the worker
                                    // at the next round boundary rather than during a ScanCode
                                    // call.
                                    if (stopScan) break;

                                    String barcode = "";
                                    try {
                                        // checkAndThrow runs right after the call, so any failure
                                        // reported through the callback is raised before the
                                        // result is used.
                                        barcode = getScanner().ScanCode(callback);
                                        callback.checkAndThrow();
                                    } catch (FiscalCoreException e) {
                                        // Ошибка 6/2 не прерывает сканирование
                                        if (e.errCode != 6 || e.extErrCode != 2) {
                                            // Any other error leaves the loop and reaches the
                                            // outer catch, which ends this press.
                                            throw e;
                                        }
                                    }

                                    // A null or empty result means nothing was read this round,
                                    // and the loop moves on to the next call.
                                    if (barcode != null && !barcode.isEmpty()) {
                                        // Re-checked so that a code read after closeConnect is not
                                        // queued.
                                        if (stopScan) break;

                                        // Codes travel as Base64 of their UTF-8 bytes without line
                                        // breaks, for example "123" becomes "MTIz".
                                        String barcodeb64 = android.util.Base64.encodeToString(barcode.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
                                        Log.d(LOG_TAG, "Scan (Async): " + barcodeb64);
                                        // offer does not block. When five codes are already
                                        // waiting it returns false and this code is discarded,
                                        // although the beep below still plays.
                                        BarcodeQueue.offer(barcodeb64);
                                        playBeep(BeepVolume);
                                        // At most one code is taken per press.
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // Failures are only logged here; m_LastError is not changed, so
                                // the host sees no error from a failed scan.
                                Log.e(LOG_TAG, "Scan error: " + e.getMessage());
                            } finally {
                                // Cleared in finally, so a failing worker still lets the next
                                // press through.
                                isScanning = false;
                            }
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Creates and initializes the service connection, then tries to reach the scanner once.
     * Construction succeeds even when the service is not yet connected.
     */
    public MultiSoftScannerClass(Activity _activity, long callObject)
    {
        Log.d(LOG_TAG, "MultiSoftScannerClass constructor call");

        m_Activity = _activity;
        m_CallObject = callObject;

        m_IsAllLoaded = false;
        m_LastError = "";

        _connection = new FiscalCoreServiceConnection(m_Activity);
        _connection.Initialize(LANG_DEFAULT, ENVIRONMENT);

        // Failures here are only printed; openConnect repeats the check and reports it.
        initCore();
    }

    private void initCore() {
        try {
            getScanner();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the receiver and releases the connection if the host never called closeConnect.
     * Exceptions are swallowed or logged so that cleanup continues.
     */
    @Override
    protected void finalize() throws Throwable
    {
        Log.d(LOG_TAG,"finalize");

        super.finalize();

        try {
            m_Activity.unregisterReceiver(mkeyEventReceiver);
        } catch (Exception e) {
        }

        try
        {
            if(_connection != null) _connection.Uninitialize();
            _connection = null;
        }
        catch (Exception e)
        {
            Log.d(LOG_TAG,"finalize Exception");
            Log.d(LOG_TAG,e.getMessage());
            setError(e.getMessage());
        }
    }

    /**
     * Expects XML whose Parameter elements carry Name and Value attributes. The names are matched
     * without regard to case.
     */
    public String openConnect(String inputParameters) {
        Log.d(LOG_TAG,"openConnect");
        // Drops any codes left over from an earlier session.
        BarcodeQueue.clear();

        // Парсинг громкости и длительности
        try {
            Document doc = loadXMLFromString(inputParameters);
            doc.getDocumentElement().normalize();
            
            NodeList nodeList = doc.getElementsByTagName("Parameter");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String name = element.getAttribute("Name");
                    if ("Volume".equalsIgnoreCase(name)) {
                        String vol = element.getAttribute("Value");
                        if (!vol.isEmpty()) {
                            try {
                                // Clamped to 0..100, so a Value of "150" gives 100 and "-5" gives
                                // 0. A value that is not an integer is logged and the previous
                                // volume is kept.
                                BeepVolume = Math.max(0, Math.min(Integer.parseInt(vol), 100));
                                Log.d(LOG_TAG, "Set volume to: " + BeepVolume);
                            } catch (NumberFormatException e) {
                                Log.e(LOG_TAG, "Invalid volume format: " + vol);
                            }
                        }
                    } else if ("Duration".equalsIgnoreCase(name)) {
                        String dur = element.getAttribute("Value");
                        if (!dur.isEmpty()) {
                            try {
                                // Clamped to 10..60, so "5" gives 10 and "90" gives 60. Values in
                                // between keep their number, and the loop count is derived from it
                                // by integer division.
                                ScanDuration = Math.max(10, Math.min(Integer.parseInt(dur), 60));
                                Log.d(LOG_TAG, "Set duration to: " + ScanDuration);
                            } catch (NumberFormatException e) {
                                Log.e(LOG_TAG, "Invalid duration format: " + dur);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Malformed or null input lands here. The connection still proceeds with the volume
            // and duration from before, which are static and may come from an earlier instance.
            Log.e(LOG_TAG, "Error parsing Volume parameter: " + e.getMessage());
        }


        try {
            // Fails with the message "service_not_connected" when the core cannot be obtained even
            // after a reinitialization.
            getScanner();
        } catch (Exception e) {
            setError(e.getMessage());
            return EMPTY_STRING;
        }

        // On any other model the method returns EMPTY_STRING without setting an error message.
        if ("NEW9830".equals(Build.MODEL)) {
            Log.d(LOG_TAG, "registerReceiver");
            // Reset before registering, so a worker started after a reopen is not stopped by the
            // previous closeConnect.
            stopScan = false; // Сброс флага при открытии
            try {
                m_Activity.registerReceiver(mkeyEventReceiver, mkeyEventIntentFilter);
            } catch (Exception e) {
                setError(e.getMessage());
                return EMPTY_STRING;
            }
        } else {
            Log.w(LOG_TAG, "Model mismatch: hardware scan button not supported for " + Build.MODEL);
            return EMPTY_STRING;
        }

        return SUCCESS_STRING;
    }

    /**
     * Always reports success. Calling it without an earlier successful openConnect is harmless
     * because the exception from unregisterReceiver is swallowed.
     */
    public String closeConnect() {
        Log.d(LOG_TAG,"closeConnect");
        stopScan = true; // Даем сигнал завершаться
        try {
            // If unregistering throws, the clear below is skipped and queued codes remain until
            // the next openConnect.
            m_Activity.unregisterReceiver(mkeyEventReceiver);
            BarcodeQueue.clear();
        } catch (Exception e) {
        }
        return SUCCESS_STRING;
    }

    private IScanner getScanner() throws Exception {
        Log.d(LOG_TAG, "getCore() start");

        // A null core triggers one reinitialization and one retry before giving up.
        IFiscalCore core_ = _connection.GetCore();
        if (core_ == null) {
            _connection.Initialize(LANG_DEFAULT,"");
            core_ = _connection.GetCore();
        }
        if (core_ == null) {

            Log.d(LOG_TAG, "getCore service_not_connected");

            throw new Exception("service_not_connected");
        }

        // A fresh callback is used for each lookup, so errors from earlier scans cannot leak into
        // it.
        ExceptionCallback callback = new ExceptionCallback();
        IScanner scanner = core_.GetScanner(callback);
        callback.checkAndThrow();

        return scanner;
    }

    /**
     * Returns the settings-form XML, or an empty string with the error message set if building it
     * fails.
     */
    public String equipmentParameters() {
        Log.d(LOG_TAG, "equipmentParameters");
        setNoError();
        String output = "";

        try {
            output = createTableParametersOut();
        } catch (Exception e) {
            setError(e.getMessage());
            output = "";
        }
        return output;
    }

    public String getDescription() {
        Log.d(LOG_TAG, "getDescription");
        setNoError();
        String output = "";

        try {
            output = createDescriptionParamOut();
        } catch (Exception e) {
            setError(e.getMessage());
            output = "";
        }
        return output;
    }

    public String equipmentTest() {
        Log.d(LOG_TAG, "equipmentTest");
        setNoError();
        return "1234567890";
    }

    /**
     * Returns the oldest queued code, or an empty string when nothing is waiting. Each call
     * consumes one code.
     */
    public String getScanCode() {
        String output = "";
        setNoError();
        try {
            // poll never waits, so the host must call repeatedly to pick up codes scanned later.
            String barcodeb64 = BarcodeQueue.poll();
            if (barcodeb64 != null) {
                output = barcodeb64;
            }
        } catch (Exception e) {
            setError(e.getMessage());
            output = "";
            return output;
        }
        return output;
    }

    Document getDocXML() throws ParserConfigurationException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        return documentBuilder.newDocument();
    }

    /**
     * Serializes the document element as indented XML with two-space steps. The result is also
     * written to the debug log.
     */
    String getStringXML(Document doc) throws TransformerException
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This output property is recognized by the Apache-based XSLT transformer that sets the
        // indent width.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(2));
        StringWriter sw = new StringWriter();
        StreamResult sr = new StreamResult(sw);
        DOMSource source = new DOMSource(doc.getDocumentElement());
        transformer.transform(source, sr);
        String res = sw.toString();

        Log.d(LOG_TAG, res);

        return res;
    }

    /**
     * Builds the Settings, Page, Group and Parameter tree that describes the driver's settings
     * form. Its Duration and Volume names match the ones openConnect parses.
     */
    String createTableParametersOut() throws Exception
    {
        Document doc =getDocXML();

        Element settings = doc.createElement("Settings");
        doc.appendChild(settings);

        {
            Element root = doc.createElement("Page");
            root.setAttribute("Caption", "Параметры");
            settings.appendChild(root);

                Element connectionSettings = doc.createElement("Group");
                connectionSettings.setAttribute("Caption", "Параметры подключения");
                root.appendChild(connectionSettings);

                    {
                        Element nestedElement = doc.createElement("Parameter");
                        nestedElement.setAttribute("Name", "Version");
                        nestedElement.setAttribute("Caption", "Версия драйвера");
                        nestedElement.setAttribute("Type", "String");
                        nestedElement.setAttribute("DefaultValue", VERSION);
                        nestedElement.setAttribute("ReadOnly", "true");
                        connectionSettings.appendChild(nestedElement);
                    }

                    {
                        Element nestedElement = doc.createElement("Parameter");
                        nestedElement.setAttribute("Name", "Duration");
                        nestedElement.setAttribute("Caption", "Длительность сканирования, сек");
                        nestedElement.setAttribute("Type", "Number");
                        // The choices 10..60 in steps of 10 match the range openConnect clamps to,
                        // so each choice gives exactly that many tenths of a loop round.
                        nestedElement.setAttribute("DefaultValue", "10");
                        
                        Element choiceList = doc.createElement("ChoiceList");
                        String[] durationVariants = {"10", "20", "30", "40", "50", "60"};
                        for (String variant : durationVariants) {
                            Element item = doc.createElement("Item");
                            item.setAttribute("Value", variant);
                            item.setTextContent(variant + " сек.");
                            choiceList.appendChild(item);
                        }
                        nestedElement.appendChild(choiceList);
                        
                        connectionSettings.appendChild(nestedElement);
                    }

                    {
                        Element nestedElement = doc.createElement("Parameter");
                        nestedElement.setAttribute("Name", "Volume");
                        nestedElement.setAttribute("Caption", "Громкость сигнала");
                        nestedElement.setAttribute("Type", "Number");
                        // The choices 0..100 match the clamp in openConnect; choosing 0 makes
                        // playBeep return without sounding.
                        nestedElement.setAttribute("DefaultValue", "100");
                        
                        Element choiceList = doc.createElement("ChoiceList");
                        String[] volumeVariants = {"0", "25", "50", "75", "100"};
                        for (String variant : volumeVariants) {
                            Element item = doc.createElement("Item");
                            item.setAttribute("Value", variant);
                            item.setTextContent(variant + "%");
                            choiceList.appendChild(item);
                        }
                        nestedElement.appendChild(choiceList);
                        
                        connectionSettings.appendChild(nestedElement);
                    }

        }

        return getStringXML(doc);
    }

    /**
     * Builds a single DriverDescription element whose attributes describe the driver. Both version
     * attributes report VERSION.
     */
    String createDescriptionParamOut() throws Exception {
        Document doc = getDocXML();

        Element root = doc.createElement("DriverDescription");
        doc.appendChild(root);


        root.setAttribute("Name", "MSPOS: Сканер штрихкода");
        root.setAttribute("Description", "MSPOS: Сканер штрихкода");
        root.setAttribute("EquipmentType", "СканерШтрихкода");
        root.setAttribute("IntegrationComponent", _TRUE);
        root.setAttribute("MainDriverInstalled", _TRUE);
        root.setAttribute("DriverVersion", VERSION);
        root.setAttribute("IntegrationComponentVersion", VERSION);

        root.setAttribute("DownloadURL", "");

        root.setAttribute("LogIsEnabled", _FALSE);

        root.setAttribute("LogPath", "");

        return getStringXML(doc);
    }

    public int getLastErrorCode()
    {
        return m_LastErrorCode;
    }

    public String getLastError()
    {
        return m_LastError;
    }

    private void setError(String _newLastError)
    {
        m_LastError = _newLastError;
    }

    /**
     * Resets only the message; m_LastErrorCode is left as it is.
     */
    private void setNoError()
    {
        m_LastError = "";
    }

    /**
     * Throws on malformed XML. openConnect catches this and keeps the previous settings.
     */
    static Document loadXMLFromString(String xml) throws Exception
    {
        return DocumentBuilderFactory
                .newInstance()
                .newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Runs run() on the activity's UI thread, not on the caller's thread.
     */
    public void show(){
        m_Activity.runOnUiThread(this);
    }

    /**
     * Sets m_IsAllLoaded only when loading succeeds. On failure it records a message in
     * m_LastError instead.
     */
    @Override
    public void run() {
        try {
            System.loadLibrary("com_1c_MultiSoftScanner");
            m_IsAllLoaded = true;
        } catch (UnsatisfiedLinkError ule) {
            m_LastError = "Error loading library com_1c_MultiSoftScanner";
            ule.printStackTrace();
        }
    }

    /**
     * Forwards to the native side only after run() has loaded the library; otherwise the message
     * is dropped.
     */
    private void trace(String strObj){
        if(m_IsAllLoaded){
            NativeTrace(strObj);
        }
    }


    /**
     * Zeroes the callObject value passed to the constructor.
     */
    public void clearObjectsReference(){
        m_CallObject = 0;
    }

    private static native void NativeTrace(String strObj);

    /**
     * Creates and releases a ToneGenerator for each beep. It runs on the scan worker, so the
     * worker stays busy and isScanning stays true until the beep has finished.
     */
    private void playBeep(int volume) {
        if (volume <= 0) return;
        ToneGenerator tg = null;
        try {
            tg = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
            tg.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
            // Sleeping longer than the 150 ms tone lets it finish before release in finally cuts
            // it off.
            Thread.sleep(200);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Beep error: " + e.getMessage());
        } finally {
            if (tg != null) tg.release();
        }
    }

    /**
     * Compares only the low eight bits of each argument. The result is true when every bit set in
     * state is also set in input: input 0x0F with state 0x05 gives 0x05 and true, while state 0x10
     * gives 0 and false. A state of 0 always gives true.
     */
    boolean checkByteMask(int input, int state)
    {
        byte byteInput = (byte)input;
        byte byteState = (byte)state;
        return byteState == (byteInput & byteState);
    }

    static {
        // Loads the native library when the class is initialized, before any instance is created.
        System.loadLibrary("com_1c_MultiSoftScanner");
    }
}
