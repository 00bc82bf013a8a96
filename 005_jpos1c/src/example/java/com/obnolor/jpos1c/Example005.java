/*
 * Drives a whole fiscal-register session through the driver, in the order a host would use. The
 * session covers parameters, open, self-test, registration and data readout, then open shift, a
 * check, status, drawer, close shift and close. Each step prints its boolean result, the driver's
 * last error code and description, and any output. Drawer and display bindings are registered
 * before the driver is created, and the main looper is idled whenever queued binding or display
 * work must finish before the next read.
 */
package com.obnolor.jpos1c;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.azur.ble.srvlib.ICashboxControlSrv;
import ru.azur.cashbox.ble.srv.CashboxControlSrv;
import ru.azurbase.ble.srv.AzurbaseBleSrv;
import ru.azurbase.ble.srvlib.IAzurbaseBleSrv;

/**
 * The hosts' part for 005: Android (Robolectric) provides the context and the drawer and display services
 * (stand-ins); the 1C host creates the driver with `new AzurJpos1CDriver(context)` and calls its methods
 * (the driver has no natives). Input: -Dinput=<xml file> with Settings, ParametersFiscal and CheckPackage
 * (sample: src/example/resources/example005.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class Example005 {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("input");
        Element root;
        // The file named by -Dinput takes priority; otherwise the bundled example005.xml resource
        // on the classpath is used.
        try (InputStream in = file != null ? new FileInputStream(file) : Example005.class.getResourceAsStream("/example005.xml")) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        Application app = RuntimeEnvironment.getApplication();
        CashboxControlSrv cashbox = Robolectric.buildService(CashboxControlSrv.class).create().get();
        AzurbaseBleSrv display = Robolectric.buildService(AzurbaseBleSrv.class).create().get();
        // Each binding is keyed by an intent with an explicit package and class, so a bindService
        // for that component receives the binder from calling onBind on the created service.
        bind(app, ICashboxControlSrv.class.getName(), "ru.azur.cashbox.ble.srv", CashboxControlSrv.class.getName(), cashbox.onBind(null));
        bind(app, IAzurbaseBleSrv.class.getName(), "ru.azurbase.ble.srv", AzurbaseBleSrv.class.getName(), display.onBind(null));

        AzurJpos1CDriver d = new AzurJpos1CDriver(app);
        // Idling delivers any pending service connections before the first driver call.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getDescription: " + d.getDescription());
        print("getParameters", d.getParameters(), d, null);
        // Every Parameter element in the document is applied in order: name first, then value,
        // then setParameter.
        NodeList settings = root.getElementsByTagName("Parameter");
        for (int i = 0; i < settings.getLength(); i++) {
            Element p = (Element) settings.item(i);
            d.setParameterName(p.getAttribute("Name"));
            d.setParameterValue(p.getAttribute("Value"));
            print("setParameter " + p.getAttribute("Name"), d.setParameter(), d, null);
        }
        // Java evaluates arguments left to right, so getDeviceID and the other output getters run
        // after the call before them. They show the state after that call.
        print("open", d.open(), d, d.getDeviceID());
        print("deviceTest", d.deviceTest(), d, d.getDeviceTestDescription());
        // Operation type 1 is sent with the ParametersFiscal element serialized as the input XML.
        // The print label calls this registration.
        d.setOperationType(1);
        d.setInputParameters(xml(root, "ParametersFiscal"));
        print("operationFN(register)", d.operationFN(), d, null);
        print("getDataKKT", d.getDataKKT(), d, d.getOutputParameters());
        // The cashier name comes from the first ParametersFiscal element and is reused for both
        // openShift and closeShift.
        String cashier = ((Element) root.getElementsByTagName("ParametersFiscal").item(0)).getAttribute("CashierName");
        d.setInputParameters("<InputParameters><Parameters CashierName=\"" + cashier + "\"/></InputParameters>");
        print("openShift", d.openShift(), d, d.getOutputParameters());
        d.setInputParameters(xml(root, "CheckPackage"));
        print("processCheck", d.processCheck(), d, d.getOutputParameters());
        // Work the driver posted to the main looper must run before display.shown is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("display shows: " + display.shown);
        print("getCurrentStatus", d.getCurrentStatus(), d, d.getOutputParameters());
        print("openCashDrawer", d.openCashDrawer(), d, "drawer calls " + cashbox.calls);
        d.setInputParameters("<InputParameters><Parameters CashierName=\"" + cashier + "\"/></InputParameters>");
        print("closeShift", d.closeShift(), d, d.getOutputParameters());
        print("close", d.close(), d, null);
    }

    /**
     * When out is null, nothing is appended after the error part.
     */
    static void print(String call, boolean ok, AzurJpos1CDriver d, String out) {
        System.out.println(call + ": " + ok + " (" + d.getLastError() + " " + d.getLastErrorDescription() + ")" + (out != null ? " " + out : ""));
    }

    static void bind(Application app, String action, String pkg, String cls, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setClassName(pkg, cls), new ComponentName(pkg, cls), binder);
    }

    /**
     * Serializes the first element with the given tag, without an XML declaration, so it can be
     * passed as the driver's input parameters.
     */
    static String xml(Element root, String tag) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(root.getElementsByTagName(tag).item(0)), new StreamResult(w));
        return w.toString();
    }
}
