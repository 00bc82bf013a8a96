/*
 * Exposes a fiscal cash register to a host application as a stateful API built on properties. The
 * caller fills fields through setters (device ID, XML input, amount, table coordinates and so on),
 * calls an action that returns a boolean, and then reads getLastError, getLastErrorDescription and
 * XML from getOutputParameters or another getter. open() builds and claims an ObnolorFiscalPrinter
 * through JavaPOS and stores it in a map under a random UUID that becomes deviceID. Later actions
 * look up that entry, usually call prepare(), and issue printer commands and fiscal-storage TLV
 * tags. XML input and output are bound to model classes with the Simple XML Persister. The same
 * object also drives a customer display and a cash drawer, and keeps marking-code check results in
 * memory between requestKM, getProcessingKMResult and confirmKM.
 */
package com.obnolor.jpos1c;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;

import com.obnolor.barcode.PrinterBarcode;
import com.obnolor.fiscalprinter.DeviceException;
import com.obnolor.fiscalprinter.FontNumber;
import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;
import com.obnolor.fiscalprinter.SmFiscalPrinterException;
import com.obnolor.fiscalprinter.TLVItem;
import com.obnolor.fiscalprinter.TLVItems;
import com.obnolor.fiscalprinter.TLVParser;
import com.obnolor.fiscalprinter.TLVReader;
import com.obnolor.fiscalprinter.TLVRecord;
import com.obnolor.fiscalprinter.TLVWriter;
import com.obnolor.fiscalprinter.command.BeginNonFiscalDocument;
import com.obnolor.fiscalprinter.command.CloseNonFiscal;
import com.obnolor.fiscalprinter.command.DeviceMetrics;
import com.obnolor.fiscalprinter.command.FSBindMC;
import com.obnolor.fiscalprinter.command.FSCloseReceipt;
import com.obnolor.fiscalprinter.command.FSCommunicationStatus;
import com.obnolor.fiscalprinter.command.FSDateTime;
import com.obnolor.fiscalprinter.command.FSDocumentInfo;
import com.obnolor.fiscalprinter.command.FSDocumentReceipt;
import com.obnolor.fiscalprinter.command.FSFindDocument;
import com.obnolor.fiscalprinter.command.FSPrintRecItem;
import com.obnolor.fiscalprinter.command.FSReadDayParameters;
import com.obnolor.fiscalprinter.command.FSReadFiscalization;
import com.obnolor.fiscalprinter.command.FSReceiptItem;
import com.obnolor.fiscalprinter.command.FSResetState;
import com.obnolor.fiscalprinter.command.FSStatusInfo;
import com.obnolor.fiscalprinter.command.LongPrinterStatus;
import com.obnolor.fiscalprinter.command.OpenReceipt;
import com.obnolor.fiscalprinter.command.PrinterDate;
import com.obnolor.fiscalprinter.command.PrinterModelParameters;
import com.obnolor.fiscalprinter.command.PrinterTime;
import com.obnolor.fiscalprinter.command.ReadFontMetrics;
import com.obnolor.fiscalprinter.command.ReadPrinterModelParameters;
import com.obnolor.fiscalprinter.command.VoidFiscalReceipt;
import com.obnolor.jpos.fiscalprinter.FSCheckMCResult;
import com.obnolor.jpos.fiscalprinter.JposExceptionHandler;
import com.obnolor.jpos1c.config.JposConfig;
import com.obnolor.jpos1c.config.LogbackConfig;
import com.obnolor.jpos1c.xml.FractionalQuantity;
import com.obnolor.jpos1c.xml.ObnolorJposXMLException;
import com.obnolor.jpos1c.xml.check.AgentData;
import com.obnolor.jpos1c.xml.check.Barcode;
import com.obnolor.jpos1c.xml.check.CheckPackage;
import com.obnolor.jpos1c.xml.check.CustomerDetail;
import com.obnolor.jpos1c.xml.check.FiscalString;
import com.obnolor.jpos1c.xml.check.IndustryAttribute;
import com.obnolor.jpos1c.xml.check.OperationalAttribute;
import com.obnolor.jpos1c.xml.check.TextString;
import com.obnolor.jpos1c.xml.check.UserAttribute;
import com.obnolor.jpos1c.xml.check.VendorData;
import com.obnolor.jpos1c.xml.documentoutputparameters.DocumentOutputParameters;
import com.obnolor.jpos1c.xml.driverdescription.DriverDescription;
import com.obnolor.jpos1c.xml.finddocument.FsDocumentData;
import com.obnolor.jpos1c.xml.fnoperation.ParametersFiscal;
import com.obnolor.jpos1c.xml.inputparameters.InputParameters;
import com.obnolor.jpos1c.xml.kktdata.TableParametersKKT;
import com.obnolor.jpos1c.xml.km.ProcessingKMResult;
import com.obnolor.jpos1c.xml.km.RequestKM;
import com.obnolor.jpos1c.xml.km.RequestKMResult;
import com.obnolor.jpos1c.xml.outputparameters.OperationCounters;
import com.obnolor.jpos1c.xml.outputparameters.OutputParameters;
import com.obnolor.jpos1c.xml.textdocument.Document;
import com.obnolor.util.BitUtils;
import com.obnolor.util.CompositeLogger;
import com.obnolor.util.Hex;
import com.obnolor.util.Localizer;
import com.obnolor.util.SysUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;

import org.simpleframework.xml.core.Persister;

/**
 * Each action reads whatever the setters last stored, so a caller must set deviceID and the
 * relevant inputs before calling it. Those values persist across calls until they are overwritten.
 * Every public action finishes by updating lastError and lastErrorDescription through setLastError
 * or one of the exception mappers.
 */
public class AzurJpos1CDriver {
	private static CompositeLogger log = CompositeLogger.getLogger(AzurJpos1CDriver.class);

	/**
	 * Split point used by firstPart and secondPart. Desktop models store long company, address and
	 * provider names across paired table fields 7/17, 9/18 and 10/19, and getDataKKT joins them
	 * back together.
	 */
	private static final int firstPartLength = 128;
	/**
	 * Both locale strings count as Russian in getErrorDescription and getObnolorFiscalPrinter; any
	 * other value, including one with different letter case, selects English text.
	 */
	public static final String RuLocale = "ru-RU";
	public static final String RuLocale1 = "rus_rus";

	/**
	 * The application context, not the Activity, so it can outlive the screen; it is used to
	 * restart the service, for JposConfig and for the cashbox and display helpers.
	 */
	private final Context appContext;
	/**
	 * Driver error codes 0 to -4 mapped to Russian text; errorDescriptionsEn holds the same codes
	 * in English, and any other code falls back to an "unknown error" text.
	 */
	private final LongSparseArray<String> errorDescriptions = new LongSparseArray<String>();
	/**
	 * Defaults to Russian until setLocale is called. The printer's message file is chosen only
	 * when getObnolorFiscalPrinter builds a printer, so a later change does not affect a device
	 * that is already open.
	 */
	private String locale = RuLocale;

	/**
	 * 0 means success and negative values are driver codes: -1 internal, -2 bad parameters or
	 * state, -3 no connection, -4 marking request not found, -11 XML error. Positive values come
	 * from printer exceptions, or are 2 for shift-state conflicts.
	 */
	private int lastError;
	private String lastErrorDescription;
	private final LongSparseArray<String> errorDescriptionsEn = new LongSparseArray<String>();
	
	/**
	 * Name and value pair that setParameter consumes; both stay set after the call.
	 */
	private String parameterName;
	private String parameterValue;
	private String parametersTable;
	/**
	 * Key into devices. open() overwrites it with a fresh UUID, and setDeviceID can point it at
	 * another device that is still open.
	 */
	private String deviceID;
	private String deviceTestDescription;
	private String additionalActionName;
	private String inputParameters;
	/**
	 * XML produced by the last successful action. A failing action leaves it unchanged, so read it
	 * only after a true return.
	 */
	private String outputParameters;
	private int lineLength;
	/**
	 * Amount in currency units for cashInOutcome; its sign picks cash in (zero or positive) or
	 * cash out (negative).
	 */
	private double amount;
	private String documentPackage;
	/**
	 * Selects the operationFN branch: 1, 2 or 3; any other value is rejected with -2.
	 */
	private int operationType;
	private int kmRequestStatus;
	/**
	 * 0 makes acceptOrRejectItemCode send 0x01; any other value sends 0x00.
	 */
	private int kmConfirmationType;
	/**
	 * GUID that confirmKM combines with deviceID to find a saved request in kmRequests.
	 */
	private String kmRequestID;
	/**
	 * Shared by readCashRegister and readOperationsRegister, which read different register kinds
	 * with the same number.
	 */
	private int registerNumber;
	private double cashRegisterValue;
	private boolean electronically;
	private int operationsRegisterValue;
	private int feedLines;
	private int tableNumber;
	private int tableRowNumber;
	private int tableFieldNumber;
	private String tableFieldValue;
	private int documentType;
	private String documentData;
	private int documentNumber;
	/**
	 * Connection settings passed to JposConfig in getObnolorFiscalPrinter. portType "0" uses
	 * portName with port type "2"; any other value uses the Bluetooth port class with
	 * btDeviceParameter as its name.
	 */
	private String portName = "127.0.0.1:12345";
	private String protocol = "1";
	private String portType = "0";
	private String btDeviceParameter = "00:00:00:00:00:00";
	/**
	 * Compared ignoring case with "true". When enabled it sets the FSPrintTags option and lets
	 * fsWriteTLV print the text of the tags it writes.
	 */
	private String printTags = "true";
	/**
	 * Set only through setParameter. When it equals "true" in any letter case, connect restarts
	 * the service and retries after a failed open.
	 */
	private String restartCashCore = "false";
	private String advertisingText = "Реклама";
	/**
	 * Kept as strings and parsed with Integer.valueOf every time the display is updated in
	 * processCheck; the timeout is in seconds and is also used for the thread's sleep.
	 */
	private String advertisingTextTimeout = "5";
	private String advertisingTextFont = "35";
	/**
	 * When false, openCashDrawer reports success without opening anything.
	 */
	private boolean isCashBoxWork = false;
	private boolean isBase = true;
	private boolean isInverse = false;
	private boolean isBitmap = false;
	/**
	 * Default picture path. It is decoded into bmp only when setParameter receives bitmapFile
	 * while isBitmap is already true.
	 */
	private String bitmapFile = "/storage/emulated/0/Download/AzurKKT.png";
	/**
	 * Decoded picture that the background display thread in processCheck shows when isBitmap is
	 * set; it stays null until bitmapFile is applied.
	 */
	private Bitmap bmp = null;
	private final AzurCashbox azurCashbox;
	private final AzurDisplay azurDisplay;

	/**
	 * Open printers keyed by the UUID that open() generated; close() removes an entry, and
	 * deviceTest never adds one.
	 */
	private final HashMap<String, ObnolorFiscalPrinter> devices = new HashMap<String, ObnolorFiscalPrinter>();
	/**
	 * Latest requestKM result for each deviceID, replaced by every request and read by
	 * getProcessingKMResult.
	 */
	private final HashMap<String, RequestKMInfo> currentKmRequest = new HashMap<String, RequestKMInfo>();
	/**
	 * Requests whose server check returned error code 0, keyed by "deviceID_GUID"; confirmKM
	 * removes an entry once it succeeds, and closeSessionRegistrationKM clears them all.
	 */
	private final HashMap<String, RequestKMInfo> kmRequests = new HashMap<String, RequestKMInfo>();

	/**
	 * FillInErrorDescriptions must run first: configureDirsAndLogger calls getVersion, which calls
	 * setLastError(0) and looks up code 0. If the table were empty at that point, the description
	 * would fall back to the unknown-error text.
	 */
	public AzurJpos1CDriver(Activity activity) {
		FillInErrorDescriptions();
		appContext = activity.getApplicationContext();
		configureDirsAndLogger(appContext);
		azurCashbox = new AzurCashbox(appContext);
		azurDisplay = new AzurDisplay(appContext);
	}

	/**
	 * Same order as the Activity constructor, but the context is stored as passed rather than
	 * converted to the application context.
	 */
	public AzurJpos1CDriver(Context context) {
		FillInErrorDescriptions();
		appContext = context;
		configureDirsAndLogger(context);
		azurCashbox = new AzurCashbox(appContext);
		azurDisplay = new AzurDisplay(appContext);
	}

	/**
	 * Chooses the app's external documents directory, or the internal files directory when that is
	 * missing. It stores the path with a trailing separator in SysUtils and points Logback at it.
	 * The version line is logged only after LogbackConfig.configure, so it goes to the configured
	 * log.
	 */
	private void configureDirsAndLogger(Context context){
		// каталог логов: внешний каталог документов, иначе внутренний каталог файлов
		File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
		// getExternalFilesDir returns null when shared storage is unavailable, so the internal
		// directory is used in that case.
		if (externalDir == null || !externalDir.exists()) externalDir = context.getFilesDir();
		
		SysUtils.setFilesPath(externalDir.getAbsolutePath() + File.separator);
		String logdir = SysUtils.getFilesPath();
		Log.d("ShtrihJpos1CDriver", "Log dir: " + logdir);
		LogbackConfig.configure(logdir);
		log.debug(getName() + " " + getVersion()
				+ "(ObnolorJavaPOS 1.4.6.674)");
	}

	/**
	 * Only codes 0 to -4 have texts. Other codes, such as -11 or printer codes, get their
	 * description from setLastError(int, String), or else the unknown-error fallback.
	 */
	private void FillInErrorDescriptions() {
		errorDescriptions.put(0, "Ошибок нет");
		errorDescriptions.put(-1, "Внутренняя ошибка");
		errorDescriptions.put(-2, "Некорректные параметры в команде");
		errorDescriptions.put(-3, "Нет связи");
		errorDescriptions.put(-4, "Запрос проверки КМ не найден");
		// ----- для английской локали ---------
		errorDescriptionsEn.put(0, "Success");
		errorDescriptionsEn.put(-1, "Internal error");
		errorDescriptionsEn.put(-2, "Incorrect parameters");
		errorDescriptionsEn.put(-3, "No connection");
		errorDescriptionsEn.put(-4, "MC request not found");
	}

	/**
	 * A locale of "en-US" returns English and "rus_rus" returns Russian. A code with no entry,
	 * such as -7, returns "Unknown error" or "Неизвестная ошибка".
	 */
	private String getErrorDescription(final long errorCode) {
		if (!locale.equals(RuLocale) && !locale.equals(RuLocale1))
			return errorDescriptionsEn.get(errorCode, "Unknown error");
		return errorDescriptions.get(errorCode, "Неизвестная ошибка");
	}

	/**
	 * Takes effect at once for error descriptions, but the printer message file changes only for
	 * printers created afterwards.
	 */
	public void setLocale(String lc) {
		log.debug("setLocale(" + lc + ")");
		this.locale = lc;
	}

	/**
	 * Also resets lastError to 0 as a side effect, so getDescription, which calls it twice, clears
	 * any earlier error.
	 */
	public String getVersion() {
		log.debug("getVersion()");
		setLastError(0);
		return "1.1.1.0";
	}

	public String getName() {
		log.debug("getName()");
		return "Пример: драйвер ККМ";
	}

	/**
	 * Builds the DriverDescription XML from the other descriptive getters. On any exception it
	 * returns an empty string with lastError -1.
	 */
	public String getDescription() {
		try {
			log.debug("getDescription()");
			DriverDescription ddesc = new DriverDescription(
					getName(),
					"",
					getEquipmentType(),
					getIntegrationLibrary(),
					getMainDriverInstalled(),
					getVersion(),
					getVersion(),
					getDownloadURL(),
					true,
					"");
			String rc = ddesc.toXml();
			log.debug(rc);
			return rc;
		} catch (Exception ex) {
			setUnknownError(ex);
			return "";
		}
	}

	public String getEquipmentType() {
		log.debug("getEquipmentType()");
		
		return "ККТ";
	}

	public int getInterfaceRevision() {
		log.debug("getInterfaceRevision()");
		return 3007;
	}

	public boolean getIntegrationLibrary() {
		log.debug("getIntegrationLibrary()");
		return false;
	}

	public boolean getMainDriverInstalled() {
		log.debug("getMainDriverInstalled()");
		return true;
	}

	public String getDownloadURL() {
		log.debug("getDownloadURL()");
		return "https://www.vendor.example/";
	}

	/**
	 * Holds the code from the most recent action; setLastError writes it together with the
	 * description, so the two always match.
	 */
	public int getLastError() {
		log.debug("getLastError()");
		return lastError;
	}

	public String getLastErrorDescription() {
		log.debug("getLastErrorDescription()");
		return lastErrorDescription;
	}

	// заполнить таблицу параметров драйвера
	public boolean getParameters() {
		// Takes the settings description XML from AzurJpos1CDriverSettings and caches it for
		// getParametersTable; on failure the old table is kept and lastError becomes -1.
		log.debug("getParameters()");
		try {
			String parTable = AzurJpos1CDriverSettings.getXmlDescription();
			setLastError(0);
			this.parametersTable = parTable;
			return true;
		} catch (Exception ex) {
			return setUnknownError(ex);
		}
	}

	/**
	 * Null until getParameters has succeeded once.
	 */
	public String getParametersTable() {
		return parametersTable;
	}
	
	// установка имени параметра работы драйвера устройства
	public void setParameterName(String name) {
		this.parameterName = name;
	}

	// установка значения параметра работы драйвера устройства
	public void setParameterValue(String value) {
		this.parameterValue = value;
	}
	
	// применение параметра, заданного через setParameterName/setParameterValue
	public boolean setParameter() {
		// Dispatches on parameterName by exact string comparison. Boolean names are true only for
		// the exact text "true", unlike printTags and restartCashCore, which ignore case. A null
		// name and an unknown name both return true with lastError 0.
		log.debug("setParameter(" + this.parameterName + ", " + this.parameterValue + ")");
		
		if(this.parameterName == null){
			setLastError(0);
			return true;
		}
		
		// Если передан параметр на включение экрана
		if("isBase".equals(this.parameterName)){
			// Turns the customer display on or off through azurDisplay.
			this.isBase=this.parameterValue.equals("true");
			
			azurDisplay.setEnable(isBase);
			setLastError(0);		
			return true;
		}
		
		// признак вывода картинки
		if("isBitmap".equals(this.parameterName)){
			// Must be sent before bitmapFile: the picture is decoded and shown only if this flag
			// is already true when bitmapFile arrives.
			this.isBitmap=this.parameterValue.equals("true");
			
			setLastError(0);		
			return true;
		}
		
		// имя файла с картинкой
		if("bitmapFile".equals(this.parameterName)){
			// The raw value first passes through AzurJpos1CDriverSettings.getMultiString. When
			// isBitmap is set, the picture is decoded into bmp and the display is connected with
			// the file path.
			this.bitmapFile=AzurJpos1CDriverSettings.getMultiString(this.parameterValue);
			if(isBitmap == true){
				this.bmp = BitmapFactory.decodeFile(bitmapFile);
				azurDisplay.connect(bitmapFile);
			}
			setLastError(0);
			return true;
		}
		
		if("isInverse".equals(this.parameterName)){
			// Passed straight to the display helper; it does not affect the printer.
			this.isInverse=this.parameterValue.equals("true");
			
			azurDisplay.setInverse(isInverse);
			setLastError(0);		
			return true;
		}
		
		if("advertisingText".equals(this.parameterName)){
			// Shown right away only while isBitmap is false; otherwise the text is stored for the
			// background thread in processCheck.
			this.advertisingText = AzurJpos1CDriverSettings.getMultiString(this.parameterValue);
			
			if(!isBitmap){
				azurDisplay.connect(advertisingText);
			}
			setLastError(0);
			return true;
		}
		
		if("advertisingTextTimeout".equals(this.parameterName)){
			// Stored unparsed; a value that is not an integer fails later, when processCheck calls
			// Integer.valueOf.
			advertisingTextTimeout = this.parameterValue;					
			setLastError(0);
			return true;
		}
		
		if("advertisingTextFont".equals(this.parameterName)){
			advertisingTextFont = this.parameterValue;					
			setLastError(0);
			return true;
		}	
		
		if("isCashBoxWork".equals(this.parameterName)){
			// Configuration runs only when the drawer is enabled; setting it to false just makes
			// openCashDrawer skip the drawer.
			this.isCashBoxWork = this.parameterValue.equals("true");
			
			// включение денежного ящика
			if(this.isCashBoxWork == true){
				azurCashbox.configure();
			}
			setLastError(0);
			return true;
		}	
		
		// Для ручной настройки параметра работы CashCore
		if("restartCashCore".equals(this.parameterName)){
			// Stored raw; shouldRestartCashCore interprets it on the next connect.
			this.restartCashCore = this.parameterValue;
			
			setLastError(0);
			return true;
		}
		
		// параметр не найден
		setLastError(0);
		// Unknown names are accepted without effect, so a misspelled name reports success.
		return true;
	}
	
	// DeviceID - ID устройства, назначаемое при открытии
	public String getDeviceID() {
		// Returns the ID of the last opened device, or whatever setDeviceID stored.
		log.debug("getDeviceID()");
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		log.debug("setDeviceID(" + deviceID + ")");
		this.deviceID = deviceID;
	}

	/**
	 * A successful connect registers the printer under a new UUID, which replaces deviceID. Any
	 * earlier device stays in the map until a caller sets its ID back and calls close. IOException
	 * and DeviceException both map to -3.
	 */
	public boolean open() {
		log.debug("open()");
		try {
			ObnolorFiscalPrinter device = connect();
			deviceID = UUID.randomUUID().toString();
			devices.put(deviceID, device);
			log.debug("Device [" + deviceID + "] opened");
			// The display is connected with the advertising text only after the printer is open
			// and registered.
			azurDisplay.connect(advertisingText);
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (IOException e) {
			log.error("Method failed", e);
			setLastError(-3);
			return false;
		} catch (DeviceException e) {
			log.error("Method failed", e);
			setLastError(-3);
			return false;
		} catch (SmFiscalPrinterException e) {
			return setPrinterException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Opens and enables a fresh printer under the logical name "ObnolorFptr", claiming it with a
	 * 3000 ms timeout. On failure it rethrows at once unless restartCashCore is "true" in any
	 * letter case. In that case it restarts the service and retries.
	 */
	private ObnolorFiscalPrinter connect() throws Exception {	
		// The first printer object is kept in printer while device may be replaced by retries, so
		// the restart path can still close that first object.
		ObnolorFiscalPrinter printer = getObnolorFiscalPrinter();
		ObnolorFiscalPrinter device = printer;
		try {
			device.open("ObnolorFptr");
			device.claim(3000);
			device.setDeviceEnabled(true);
		} catch (Exception e) {
			// Without the restart option, the original exception propagates and open() or
			// deviceTest map it to an error code.
			if (shouldRestartCashCore()) {
				// The first printer object is released before new ones open under the same name;
				// it may not have been opened at all, so a failing close is ignored.
				try {
					printer.close();
				} catch (Exception ignored) {
				}
				// The service is restarted before any retry, so each retry builds a brand-new
				// printer object against the restarted service.
				restartCashCore();
				int reconnectionAttempts = 5;
				// Attempts 1 to 5; a successful attempt breaks out and that object is returned.
				// This gives at most four pauses of 2000 ms between attempts.
				for (int i = 1; i <= reconnectionAttempts; i++) {
					try {
						log.error("Reconnection attempt #" + i);
						device = getObnolorFiscalPrinter();
						device.open("ObnolorFptr");
						device.claim(3000);
						device.setDeviceEnabled(true);
						break;
					} catch (Exception e1) {
						log.error("Connection failed, attempt #" + i, e1);
						// Each failed attempt's object is closed before the next one is created
						// under the same logical name; the fifth failure rethrows that attempt's
						// exception.
						device.close();
						if (i == reconnectionAttempts){
							throw e1;
						}
						try {
							// An interrupt during the pause ends the retries by rethrowing the
							// attempt's exception rather than the InterruptedException.
							Thread.sleep(2000);
						} catch (InterruptedException ex) {
							throw e1;
						}
					}
				}
			} else {
				throw e;
			}
		}
		return device;
	}
	
	/**
	 * Нужно ли перезапускать CashCore в случае проблем с подключением
	 */
	private boolean shouldRestartCashCore() {
		return restartCashCore.equalsIgnoreCase("true");
	}
	
	/**
	 * Перезапуск CashCore
	 */
	private void restartCashCore() throws JposException {
		// Stops and then starts the service component named below through the application context.
		// Android's stopService and startService return before the service has finished stopping
		// or starting, and connect's paused retries give it that time.
		log.debug("Restarting CashCore");
		
		Intent azurCoreServiceCore = new Intent();
		azurCoreServiceCore.setComponent(new ComponentName("ru.shtrihm.droidcashcore", "ru.shtrihm.droidcashcore.CashcoreService"));

		appContext.stopService(azurCoreServiceCore);
		appContext.startService(azurCoreServiceCore);
	}

	/**
	 * Builds the option map from the current locale, protocol, port settings and printTags, and
	 * registers it before the new printer object is created. The object is returned unopened;
	 * connect opens, claims and enables it.
	 */
	private ObnolorFiscalPrinter getObnolorFiscalPrinter() throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		if (locale.equals(RuLocale) || locale.equals(RuLocale1)) {
			options.put("messagesFileName", "messages_ru.txt");
		} else {
			options.put("messagesFileName", "messages_en.txt");
		}
		options.put("protocolType", protocol);
		// portType "0" maps to option portType "2" with portName; any other value maps to "3" with
		// the Bluetooth port class and the Bluetooth device parameter as the port name.
		if (portType.equals("0")) {
			options.put("portName", portName);
			options.put("portType", "2");
		} else {
			options.put("portType", "3");
			options.put("portClass",
					"com.obnolor.jpos1c.bluetooth.BluetoothPort");
			options.put("portName", btDeviceParameter);
		}
		// Fixed option passed to the library for every connection; its value is not derived from
		// any setting.
		options.put("swapGraphicsLine", "2");
		options.put("FSPrintTags", isPrintTagsEnabled() ? "1" : "0");
		// Options are registered under "ObnolorFptr", the same logical name connect() opens, so
		// every printer object is configured before it is opened.
		JposConfig.configure("ObnolorFptr", appContext, options);
		return new ObnolorFiscalPrinter(new FiscalPrinter());
	}

	/**
	 * Requires deviceID to be present in devices. After a successful close the entry is removed
	 * but deviceID keeps its value, so a second close returns -2.
	 */
	public boolean close() {
		log.debug("close()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			device.close();
			devices.remove(deviceID);
			log.debug("Device [" + deviceID + "] closed");
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Uses its own printer from connect and never registers it, so it works without open(). The
	 * description becomes the model name, a space, and the serial from getData. The finally block
	 * closes the test printer unless it is already closed.
	 */
	public boolean deviceTest() {
		log.debug("deviceTest()");
		try {
			ObnolorFiscalPrinter device = connect();
			try {
				String[] snm = new String[1];
				device.getData(FiscalPrinterConst.FPTR_GD_PRINTER_ID, null, snm);
				DeviceMetrics metrics = device.readDeviceMetrics();
				setDeviceTestDescription(metrics.getDeviceName() + " "
						+ snm[0]);
				setLastError(0);
				return true;
			} finally {
				// 1 - устройство закрыто
				if (device.getState() != JposConst.JPOS_S_CLOSED) {
					device.close();
				}
			}
		} catch (JposException e) {
			return setJposException(e);
		} catch (IOException e) {
			setLastError(-3);
			return false;
		} catch (SmFiscalPrinterException e) {
			return setPrinterException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Maps by cause. An SmFiscalPrinterException cause gives the printer code and the message text
	 * after the first comma. An IOException or DeviceException cause, or no cause at all, gives
	 * -3. Any other cause gives -1. Always returns false so callers can return it directly.
	 */
	private boolean setJposException(JposException e) {
		log.error("Method expectedly failed", e);
		Throwable cause = e.getCause();
		if (cause != null && cause instanceof SmFiscalPrinterException) {
			SmFiscalPrinterException pe = (SmFiscalPrinterException) cause;
			String str = "";
			// The message "12, Some text" has its comma at index 2, so the description becomes "
			// Some text", which setLastError trims to "Some text". If there is no comma, or the
			// comma is at index 0, the whole message is used.
			int pos = e.getMessage().indexOf(",");
			if (pos > 0) {
				str = e.getMessage().substring(pos + 1);
			} else {
				str = e.getMessage();
			}
			setLastError(pe.getCode(), str);
		} else if (cause != null && cause instanceof IOException) {
			setLastError(-3);
		} else if (cause != null && cause instanceof DeviceException) {
			setLastError(-3);
		} else if (cause == null) {
			setLastError(-3);
		} else {
			setLastError(-1);
		}
		return false;
	}

	/**
	 * Same comma split as setJposException, but the code comes straight from the exception passed
	 * in.
	 */
	private boolean setPrinterException(SmFiscalPrinterException e) {
		log.error("Method failed", e);
		String str = "";
		int pos = e.getMessage().indexOf(",");
		if (pos > 0) {
			str = e.getMessage().substring(pos + 1);
		} else {
			str = e.getMessage();
		}
		setLastError(e.getCode(), str);
		return false;
	}

	/**
	 * Logs the stack trace and sets -1; returns false so catch blocks can return it directly.
	 */
	private boolean setUnknownError(Exception e) {
		log.error("Unknown error", e);
		setLastError(-1);
		return false;
	}

	public String getDeviceTestDescription() {
		log.debug("getDeviceTestDescription()");
		return deviceTestDescription;
	}

	private void setDeviceTestDescription(String value) {
		log.debug("setDeviceTestDescription(" + value + ")");
		this.deviceTestDescription = value;
	}
	
	/**
	 * Always returns an empty string.
	 */
	public String getDeviceTestDemoModeIsActivated() {
		log.debug("getDeviceTestDemoModeIsActivated()");
		return "";
	}

	// получить список допустимых действий из списка
	public boolean getAdditionalActions() {
		// Always succeeds; getAdditionalActionsTable returns an empty Actions element, and
		// doAdditionalAction fails with -2 whatever name was set.
		log.debug("getAdditionalActions()");
		setLastError(0);
		return true;
	}

	// возвращает список допустимых действий из списка
	public String getAdditionalActionsTable() {
		log.debug("getAdditionalActionsTable()");
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Actions></Actions>";
	}

	// выполение дополнительного действия с устройством
	public boolean doAdditionalAction() {
		log.debug("doAdditionalAction()");
		setLastError(-2);
		return false;
	}

	// установить значение дополнительного действия, которое необходимо выполнить
	public void setAdditionalActionName(String value) {
		log.debug("setAdditionalActionName(" + value + ")");
		this.additionalActionName = value;
	}

	// считать данные о ККТ
	public boolean getDataKKT() {
		// Collects identity, fiscal registration and mode data into TableParametersKKT XML. It
		// starts with prepare, which cancels any document open in fiscal storage, so calling it in
		// the middle of a receipt cancels that receipt.
		log.debug("getDataKKT()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			prepare(device);
			TableParametersKKT kkt = new TableParametersKKT();
			String[] snm = new String[1];
			device.getData(FiscalPrinterConst.FPTR_GD_PRINTER_ID, null, snm);
			FSStatusInfo fstate = device.fsReadStatus();
			DeviceMetrics metrics = device.readDeviceMetrics();
			LongPrinterStatus status = device.readLongPrinterStatus();
			// Firmware string is the version, the build and the firmware date as dd.mm.yyyy,
			// separated by spaces.
			kkt.FirmwareVersion = status.getFirmwareVersion() + " "
					+ status.getFirmwareBuild() + " "
					+ format(status.getFirmwareDate());
			kkt.KKTModelName = metrics.getDeviceName();
			kkt.KKTSerialNumber = snm[0];
			kkt.Fiscal = fstate.getStatus().isFiscalModeOpened();
			kkt.FNSerialNumber = fstate.getFsSerial();
			kkt.FFDVersionKKT = null;
			kkt.FFDVersionFN = null;
			// Everything below is read only after fiscalization; otherwise both FFD versions stay
			// null and the other fiscal fields keep their defaults.
			if (fstate.getStatus().isFiscalModeOpened()) {
				FSReadFiscalization fsReadFiscalization = new FSReadFiscalization();
				fsReadFiscalization.setSysPassword(device.getSysPassword());
				device.fsReadFiscalization(fsReadFiscalization);
				// The table number comes from the model parameters. The field numbers read here
				// follow the layout that fillDeviceTables writes during registration: 7 company, 9
				// address, 10 provider, 12 provider INN, 13 FNSURL, 14 location, 15 sender email.
				PrinterModelParameters parameters = readPrinterModelParameters(device);
				int fsTableNumber = parameters.getFsTableNumber();	
				
				int ffd = device.readFFDVersion();
				kkt.FFDVersionKKT = to1CFfd(ffd);
				kkt.FFDVersionFN = kkt.FFDVersionKKT;
				// Trimmed because registration pads the number to 20 characters and the INN to 12
				// with spaces (formatRnm, formatInn).
				kkt.KKTNumber = fsReadFiscalization.getRegID().trim();
				kkt.DocumentNumber = fsReadFiscalization.getDocNumber();
				kkt.DateTime = format(fsReadFiscalization.getDate(),
						fsReadFiscalization.getTime());
				
				kkt.CompanyName = device.readTable(fsTableNumber, 1, 7);
				kkt.INN = fsReadFiscalization.getTaxID().trim();
				kkt.SaleAddress = device.readTable(fsTableNumber, 1, 9);
				kkt.SaleLocation = device.readTable(fsTableNumber, 1, 14).trim();
				kkt.TaxationSystems = getTaxVariant(fsReadFiscalization
						.getTaxSystemCode());
				// Mode bits are read back in the positions getOperationMode sets: bit 0 encrypted,
				// 1 offline, 2 automatic, 3 service, 4 BSOSing, 5 online.
				kkt.IsOffline = BitUtils.testBit(fsReadFiscalization.getMode(), 1);
				kkt.IsEncrypted = BitUtils.testBit(fsReadFiscalization.getMode(), 0);
				kkt.IsService = BitUtils.testBit(fsReadFiscalization.getMode(), 3);
				
				// These stay false unless setExtOperationModes runs, which happens only on desktop
				// models with firmware build above 46150 or on isCashCore models.
				kkt.IsExcisable = false;
				kkt.IsGambling = false;
				kkt.IsLottery = false;
				kkt.IsMarking = false;
				kkt.IsPawnshop = false;
				kkt.IsAssurance = false;
				kkt.IsAutomaticPrinter = false;
				kkt.OFDCompany = device.readTable(fsTableNumber, 1, 10);
				kkt.OFDCompanyINN = device.readTable(fsTableNumber, 1, 12).trim();
				kkt.FNSURL = device.readTable(fsTableNumber, 1, 13).trim();
				
				int agentFlags = 0;
				// isDesktop is also true for nano models. Field 16 holds the agent bits as decimal
				// text, and Integer.parseInt throws on anything else, which reaches the generic
				// handler as -1.
				if (isDesktop(device)) {
					// продолжения длинных строк хранятся в полях 17-19
					kkt.CompanyName += device.readTable(fsTableNumber, 1, 17);
					kkt.SaleAddress += device.readTable(fsTableNumber, 1, 18);
					kkt.OFDCompany += device.readTable(fsTableNumber, 1, 19);
					
					agentFlags = Integer.parseInt(device.readTable(fsTableNumber, 1, 16));
					
					if (device.readLongPrinterStatus().getFirmwareBuild() > 46150) {
						setExtOperationModes(kkt,
							Integer.parseInt(device.readTable(fsTableNumber, 1, 21)));
					}
				} else if (isCashCore(device)) {
					agentFlags = Integer.parseInt(device.readTable(fsTableNumber, 1, 16));
					
					setExtOperationModes(kkt,
						Integer.parseInt(device.readTable(fsTableNumber, 1, 21)));
				}
				
				// getSignOfAgent turns the bit mask into a comma list; 0 gives an empty string.
				kkt.AgentTypes = getSignOfAgent(agentFlags);
				
				kkt.BSOSing = BitUtils.testBit(fsReadFiscalization.getMode(), 4);
				kkt.IsOnline = BitUtils.testBit(fsReadFiscalization.getMode(), 5);
				kkt.IsAutomatic = BitUtils.testBit(fsReadFiscalization.getMode(), 2);
				
				// The number comes from the embeddable-device table when the model reports one.
				// Otherwise desktop models use table 24, and other models leave it unset.
				if (kkt.IsAutomatic) {
					if (parameters.getEmbeddableAndInternetDeviceTableNumber() > 0) {
						kkt.AutomaticNumber = device.readTable(
								parameters.getEmbeddableAndInternetDeviceTableNumber(), 1, 1);
					} else if (isDesktop(device)) {
						kkt.AutomaticNumber = device.readTable(24, 1, 1);
					}
				}
				
				// Mobile models read the sender email field only from firmware build 20025 upward;
				// this matches the condition under which fillDeviceTables writes that field.
				if (isMobile(device)) {
					if (device.readLongPrinterStatus().getFirmwareBuild() >= 20025) {
						kkt.SenderEmail =  device.readTable(fsTableNumber, 1, 15);
					}
				} else {
					kkt.SenderEmail =  device.readTable(fsTableNumber, 1, 15);
				}
			}
			setOutputParameters(kkt.toXml());
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (IOException e) {
			setLastError(-3);
			return false;
		} catch (SmFiscalPrinterException e) {
			return setPrinterException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Bit layout matches getExtOperationMode: bits 0 to 3 exist for any FFD, while bits 4 to 6 are
	 * written there only for FFD value 4.
	 */
	private void setExtOperationModes(TableParametersKKT kkt, int modeBits) {
		kkt.IsExcisable = BitUtils.testBit(modeBits, 0);
		kkt.IsGambling = BitUtils.testBit(modeBits, 1);
		kkt.IsLottery = BitUtils.testBit(modeBits, 2);
		kkt.IsAutomaticPrinter = BitUtils.testBit(modeBits, 3);
		kkt.IsMarking = BitUtils.testBit(modeBits, 4);
		kkt.IsPawnshop = BitUtils.testBit(modeBits, 5);
		kkt.IsAssurance = BitUtils.testBit(modeBits, 6);
	}

	/**
	 * Maps the caller's FFD string to the device value: "1.0" gives 1, "1.1" gives 3, and any
	 * unlisted string, such as "1.05", gives 2 like "1.0.5". The value must not be null.
	 */
	private int from1CFfd(String value) {
		if (value.equals("1.0")) {
			return 1;
		}
		if (value.equals("1.0.5")) {
			return 2;
		}
		if (value.equals("1.1")) {
			return 3;
		}
		if (value.equals("1.2")) {
			return 4;
		}
		return 2;
	}

	/**
	 * Reads metrics on every call; nano models count as desktop here, which routes them through
	 * the split-field and table-21 branches.
	 */
	private boolean isDesktop(ObnolorFiscalPrinter printer) throws JposException {
		DeviceMetrics metrics = printer.readDeviceMetrics();
		return metrics.isDesktop() || metrics.isObnolorNano();
	}

	private boolean isNano(ObnolorFiscalPrinter printer) throws JposException {
		DeviceMetrics metrics = printer.readDeviceMetrics();
		return metrics.isObnolorNano();
	}
	
	private boolean isMobile(ObnolorFiscalPrinter printer) throws JposException {
		DeviceMetrics metrics = printer.readDeviceMetrics();
		return metrics.isObnolorMobile();
	}
	
	private boolean isCashCore(ObnolorFiscalPrinter printer) throws JposException {
		DeviceMetrics metrics = printer.readDeviceMetrics();
		return metrics.isCashCore();
	}

	/**
	 * Runs the model-parameter command and returns its parsed result; callers use it for the FS
	 * table number, the embeddable table number, the tax-mode field and the flag bits.
	 */
	private PrinterModelParameters readPrinterModelParameters(
			ObnolorFiscalPrinter device) throws JposException {
		ReadPrinterModelParameters command = new ReadPrinterModelParameters();
		device.executeCommand(command);
		return command.getParameters();
	}

	// Получить список участвующих систем налогообложения
	private String getTaxVariant(int value) {
		// Lists the set bits 0 to 5 as a comma list, lowest first. A value with bits 0 and 2 set
		// gives "0,2", and bitListToInt turns that back into the same bits.
		String result = "";
		for (int i = 0; i <= 5; i++) {
			if (BitUtils.testBit(value, i)) {
				result = result + (result.length() > 0 ? "," : "") + i;
			}
		}
		return result;
	}

	/**
	 * Same as getTaxVariant but over bits 0 to 6.
	 */
	private String getSignOfAgent(int value) {
		String result = "";
		for (int i = 0; i <= 6; i++) {
			if (BitUtils.testBit(value, i)) {
				result = result + (result.length() > 0 ? "," : "") + i;
			}
		}
		return result;
	}

	/**
	 * Zero-padded "yyyy-MM-ddTHH:mm:ss"; Locale.US keeps the digits ASCII whatever the device
	 * locale is.
	 */
	private String format(PrinterDate date, PrinterTime time) {
		return String.format(Locale.US,
				"%04d-%02d-%02dT%02d:%02d:%02d", date.getYear(),
				date.getMonth(), date.getDay(), time.getHour(),
				time.getMin(), time.getSec());
	}

	/**
	 * Used only for the firmware date inside the version string, in day.month.year order.
	 */
	private String format(PrinterDate date) {
		return String.format(Locale.US,
				"%02d.%02d.%04d", date.getDay(),
				date.getMonth(), date.getYear());
	}	
	
	/**
	 * Unix seconds are multiplied by 1000 for Date and formatted in UTC, so the result does not
	 * depend on the device time zone. 0 gives the epoch start, the same string
	 * setCommunicationStatus uses when nothing is pending.
	 */
	private String formatUnixTime(long unixTime) {
		Date date = new Date(unixTime * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	/**
	 * FSDateTime carries no seconds, so the seconds field is always 00.
	 */
	private String format(FSDateTime fsDateTime) {
		return String.format(Locale.US,
				"%04d-%02d-%02dT%02d:%02d:%02d", fsDateTime.getYear(),
				fsDateTime.getMonth(), fsDateTime.getDay(),
				fsDateTime.getHours(), fsDateTime.getMinutes(), 0);
	}

	// Операции с ФН: регистрация, перерегистрация, закрытие
	public boolean operationFN() {
		// Parses ParametersFiscal from inputParameters and writes the cashier name before any
		// step: type 1 registers, 2 re-registers, 3 closes fiscal storage. prepare runs first, so
		// an open document is cancelled before the operation.
		log.debug("operationFN()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		if (inputParameters == null) {
			log.error("inputParameters was not set");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			prepare(device);
			if (operationType == 1) {
				ParametersFiscal params = getParametersFiscal();
				device.writeCashierName(params.CashierName);
				fiscalizeFS(device, params);
				setLastError(0);
				return true;
			} else if (operationType == 2) {
				ParametersFiscal params = getParametersFiscal();
				device.writeCashierName(params.CashierName);
				refiscalizeFS(device, params);
				setLastError(0);
				return true;
			} else if (operationType == 3) {
				ParametersFiscal params = getParametersFiscal();
				device.writeCashierName(params.CashierName);
				closeFS(device, params);
				setLastError(0);
				return true;
			} else {
				log.error("Unknown operation type " + operationType);
				setLastError(-2);
				return false;
			}
		} catch (JposException e) {
			return setJposException(e);
		} catch (IOException e) {
			setLastError(-3);
			return false;
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Order matters: the device clock is set, then the registration tables are written, and only
	 * then is the registration document started in fiscalizeDevice.
	 */
	private void fiscalizeFS(ObnolorFiscalPrinter device,
			ParametersFiscal params) throws Exception {
		syncDateTime(device);
		fillDeviceTables(device, params);
		fiscalizeDevice(device, params);
	}

	/**
	 * Values are prepared before the start command. writeFiscalizationReportData runs between
	 * fsStartFiscalization and fsFiscalization, so its tags go into the document that the final
	 * call completes.
	 */
	private void fiscalizeDevice(ObnolorFiscalPrinter device,
			ParametersFiscal params) throws Exception {
		String inn = formatInn(params.INN);
		String rnm = formatRnm(params.KKTNumber);
		int taxSystem = getTaxSystem(params.TaxationSystems);
		int mode = getOperationMode(params);

		device.fsStartFiscalization(0 // type
		);
		writeFiscalizationReportData(device, params);
		device.fsFiscalization(inn, rnm, taxSystem, mode);
	}

	private void refiscalizeFS(ObnolorFiscalPrinter device,
			ParametersFiscal params) throws Exception {
		syncDateTime(device);
		fillDeviceTables(device, params);
		refiscalizeDevice(device, params);
	}

	/**
	 * Same as fiscalizeDevice, but the start type is 2 and the final call also passes
	 * RegistrationReasonCode.
	 */
	private void refiscalizeDevice(ObnolorFiscalPrinter device,
			ParametersFiscal params) throws Exception {
		String inn = formatInn(params.INN);
		String rnm = formatRnm(params.KKTNumber);
		int taxSystem = getTaxSystem(params.TaxationSystems);
		int mode = getOperationMode(params);

		Log.d("ShtrihJpos1CDriver", String.format("'%s' '%s' '%d' '%d'", 
				inn, rnm, taxSystem, mode));
		
		device.fsStartFiscalization(2 // type
		);
		writeFiscalizationReportData(device, params);
		device.fsReFiscalization(inn, rnm, taxSystem, mode,
				params.RegistrationReasonCode);
	}

	/**
	 * Adds the extra data for a registration document. Which branch runs depends on the model kind
	 * and the requested FFD. The agent tag is written only on isCashCore models below FFD value 4,
	 * and only when at least one agent bit is set.
	 */
	private void writeFiscalizationReportData(ObnolorFiscalPrinter device,
			ParametersFiscal params) throws Exception {
		int ffd = from1CFfd(params.FFDVersion);
		if (isCashCore(device) && ffd < 4) {
			int agentType = getAgentType(params.AgentTypes);
			if (agentType != 0)  {
				device.fsWriteTag(1057, agentType, 1); // Признаки агента
			}
		}
		// The INN is padded to 12 characters; a null or empty value writes nothing.
		writeVATINTagIfNotNullAndNotEmpty(device, 1203, params.CashierINN, false); // ИНН кассира
		// если не десктоп и (не CashCore или ФФД ниже 1.2)
		if (!isDesktop(device) && (!isCashCore(device) || ffd < 4)) {
			// Non-desktop models, other than isCashCore ones at FFD value 4, get the three flags
			// as one-byte 0 or 1 tags. The other models store the whole mask in table field 21,
			// plus the reason codes in field 22. For example, IsExcisable and IsMarking at FFD
			// value 4 set bits 0 and 4.
			device.fsWriteTag(1207, params.IsExcisable ? 1 : 0, 1); // подакцизные товары
			device.fsWriteTag(1193, params.IsGambling ? 1 : 0, 1); // азартные игры
			device.fsWriteTag(1126, params.IsLottery ? 1 : 0, 1); // лотереи
		} else {
			int extOperationMode = getExtOperationMode(params, ffd);
			int fsTableNumber = readPrinterModelParameters(device).getFsTableNumber();
			device.writeTable(fsTableNumber, 1, 21, "" + extOperationMode); // Разрешенные режимы
			device.writeTable(fsTableNumber, 1, 22, "" + getInfoReasonCodes(params.RegistrationLabelCodes));
		}
		// Older mobile firmware (build below 20025) takes the sender email as a tag; newer
		// firmware and other models get it through table field 15 in fillDeviceTables.
		if (isMobile(device)) {
			if (device.readLongPrinterStatus().getFirmwareBuild() < 20025) {
				device.fsWriteTag(1117, params.SenderEmail); 
			}
		}		
	}
	
	/**
	 * Takes one Calendar snapshot, so date and time are consistent even near midnight. The year is
	 * reduced by 2000 to two digits. The date is written and confirmed before the time is written.
	 */
	private void syncDateTime(ObnolorFiscalPrinter device) throws Exception {
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR) - 2000;
		PrinterDate date = new PrinterDate(day, month, year);
		Log.d("ShtrihJpos1CDriverTests",
				date.toString());
		device.writeDate(date);
		device.confirmDate(date);
		int sec = calendar.get(Calendar.SECOND);
		int min = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		PrinterTime time = new PrinterTime(hour, min, sec);
		Log.d("ShtrihJpos1CDriverTest",
				time.toString());
		device.writeTime(time);
	}

	/**
	 * Writes the FFD version first, then the registration fields into the model's FS table.
	 * Desktop models split the three long strings at 128 characters into paired fields; other
	 * models take each string whole in one field.
	 */
	private void fillDeviceTables(ObnolorFiscalPrinter device,
			ParametersFiscal params) throws Exception {
		PrinterModelParameters printerModelParameters = readPrinterModelParameters(device);
		int fsTableNumber = printerModelParameters.getFsTableNumber();

		int ffdVersion = from1CFfd(params.FFDVersion);
		device.writeFFDVersion(ffdVersion);
		if (isDesktop(device)) {
			device.writeTable(fsTableNumber, 1, 7,
					firstPart(params.CompanyName));
			device.writeTable(fsTableNumber, 1, 17,
					secondPart(params.CompanyName));
			device.writeTable(fsTableNumber, 1, 9,
					firstPart(params.SaleAddress));
			device.writeTable(fsTableNumber, 1, 18,
					secondPart(params.SaleAddress));
			device.writeTable(fsTableNumber, 1, 10,
					firstPart(params.OFDCompany));
			device.writeTable(fsTableNumber, 1, 19,
					secondPart(params.OFDCompany));
		} else {
			device.writeTable(fsTableNumber, 1, 7,
					params.CompanyName);
			device.writeTable(fsTableNumber, 1, 9,
					params.SaleAddress);
			device.writeTable(fsTableNumber, 1, 10,
					params.OFDCompany);
		}

		// Fields written for every model: cashier name in 8, location in 14, provider INN padded
		// to 12 in 12, and FNSURL in 13.
		device.writeTable(fsTableNumber, 1, 8,
				params.CashierName);
		device.writeTable(fsTableNumber, 1, 14,
				params.SaleLocation);
		device.writeTable(fsTableNumber, 1, 12,
				formatInn(params.OFDCompanyINN));
		device.writeTable(fsTableNumber, 1, 13,
				params.FNSURL);
		if (isMobile(device)) {
			if (device.readLongPrinterStatus().getFirmwareBuild() >= 20025) {
				device.writeTable(fsTableNumber, 1, 15,
						params.SenderEmail);
			}
		} else {
			device.writeTable(fsTableNumber, 1, 15,
					params.SenderEmail);
		}
		
		// Only desktop models store the agent bit mask in field 16; getDataKKT reads it back
		// there.
		if (isDesktop(device)) {
			device.writeTable(fsTableNumber, 1, 16,
					"" + getAgentType(params.AgentTypes));
		}

		// The automatic device number goes to row 1, field 1 of the embeddable table when the
		// model reports one, otherwise to table 24.
		if (params.IsAutomatic) {
			if (printerModelParameters.getEmbeddableAndInternetDeviceTableNumber() > 0)	{
				device.writeTable(
						printerModelParameters.getEmbeddableAndInternetDeviceTableNumber(), 1, 1,
						params.AutomaticNumber);
			} else {
				device.writeTable(24, 1, 1, params.AutomaticNumber);
			}
		}
	}

	/**
	 * A 200-character value gives its first 128 characters; a value of 128 or fewer is returned
	 * whole.
	 */
	private String firstPart(String value) {
		if (value.length() > firstPartLength) {
			return value.substring(0, firstPartLength);
		}
		return value;
	}

	/**
	 * A 200-character value gives the remaining 72 characters; a value of 128 or fewer gives an
	 * empty string, which clears the continuation field.
	 */
	private String secondPart(String value) {
		if (value.length() > firstPartLength) {
			return value.substring(firstPartLength);
		}
		return "";
	}

	/**
	 * Pads to 20 characters; getDataKKT trims the value read back.
	 */
	private String formatRnm(String rnm) {
		return extendWithSpacesToFixedLength(rnm, 20);
	}

	/**
	 * Pads to 12 characters, so a 10-digit INN gets two trailing spaces.
	 */
	private String formatInn(String value) {
		return extendWithSpacesToFixedLength(value, 12);
	}

	/**
	 * Pads on the right with spaces and never truncates: "123" with length 12 gains 9 spaces,
	 * while a 13-character value comes back unchanged. The new char array is all '\0', and each
	 * one is replaced with a space.
	 */
	private String extendWithSpacesToFixedLength(String value, int length) {
		if (value.length() >= length) {
			return value;
		}
		return value
				+ new String(new char[length - value.length()]).replace('\0',
						' ');
	}

	/**
	 * One bit per flag at the positions commented below. IsEncrypted together with IsOnline sets
	 * bits 0 and 5, and getDataKKT decodes the same positions.
	 */
	private int getOperationMode(ParametersFiscal params) {
		long mode = 0;
		mode = mode | (params.IsEncrypted ? BitUtils.setBit(0) : 0x00); // Шифрование
		mode = mode | (params.IsOffline ? BitUtils.setBit(1) : 0x00); // Автономный режим
		mode = mode | (params.IsAutomatic ? BitUtils.setBit(2) : 0x00); // Автоматический режим
		mode = mode | (params.IsService ? BitUtils.setBit(3) : 0x00); // Применение в сфере услуг
		mode = mode | (params.BSOSing ? BitUtils.setBit(4) : 0x00);	 // Применение в сфере БСО
		mode = mode | (params.IsOnline ? BitUtils.setBit(5) : 0x00); // Режим работы в Интернете
		return (int) mode;
	}

	/**
	 * Below FFD value 4 only bits 0 to 3 are produced, so the marking, pawnshop and insurance
	 * flags are dropped for older formats.
	 */
	private int getExtOperationMode(ParametersFiscal params, int ffd) {
		long mode = 0;
		mode = mode | (params.IsExcisable ? BitUtils.setBit(0) : 0x00); // подакцизные товары
		mode = mode | (params.IsGambling ? BitUtils.setBit(1) : 0x00); // азартные игры
		mode = mode | (params.IsLottery ? BitUtils.setBit(2) : 0x00); // лотереи
		mode = mode | (params.IsAutomaticPrinter ? BitUtils.setBit(3) : 0x00); // принтер в автомате
		if (ffd < 4) {
			return (int) mode;
		}
		
		mode = mode | (params.IsMarking ? BitUtils.setBit(4) : 0x00); // маркированные товары
		mode = mode | (params.IsPawnshop ? BitUtils.setBit(5) : 0x00); // Ломбард 
		mode = mode | (params.IsAssurance ? BitUtils.setBit(6) : 0x00); // Страховая деятельность 
		return (int) mode;
	}

	private int getTaxSystem(String value) {
		return bitListToInt(value);
	}

	private int getAgentType(String value) {
		return bitListToInt(value);
	}

	private int getInfoReasonCodes(String value) {
		return bitListToInt(value);
	}

	/**
	 * "0, 3" sets bits 0 and 3, because each item is trimmed before parsing. Duplicates are
	 * harmless since the bits are OR-ed. Null or empty gives 0, and an item that is not a number
	 * throws NumberFormatException.
	 */
	private int bitListToInt(String value) {
		if (isNullOrEmpty(value)) {
			return 0;
		}
		long result = 0;
		String[] items = value.split(",");
		for (String item : items) {
			result |= BitUtils.setBit(Integer.parseInt(item.trim()));
		}
		return (int) result;
	}

	/**
	 * The cashier INN tag must be written between starting and printing the closing document.
	 */
	private void closeFS(ObnolorFiscalPrinter device, ParametersFiscal params)
			throws Exception {
		device.fsStartFiscalClose();
		writeVATINTagIfNotNullAndNotEmpty(device, 1203, params.CashierINN, false);
		device.fsPrintFiscalClose();
	}

	// установка типа операции
	public void setOperationType(int value) {
		log.debug("setOperationType(" + value + ")");
		this.operationType = value;
	}

	// номер документа для его поиска
	public void setDocumentNumber(int value) {
		log.debug("setDocumentNumber(" + value + ")");
		this.documentNumber = value;
	}

	// разбор XML строки с данными для проведения операции
	private InputParameters getInputParameters() throws Exception {
		// Non-strict parsing lets the XML carry elements and attributes that the model class does
		// not declare.
		return new Persister().read(InputParameters.class, inputParameters,
				false);
	}

	// установка XML строки данных для проведения операции
	public void setInputParameters(String value) {
		log.debug("setInputParameters(" + value + ")");
		this.inputParameters = value;
	}

	// возвращается XML строка заполненная данными полученными в ходе проведенной операции
	public String getOutputParameters() {
		log.debug("getOutputParameters()");
		return outputParameters;
	}

	// установить XML строку после успешной операции
	private void setOutputParameters(String value) {
		log.debug("setOutputParameters(" + value + ")");
		this.outputParameters = value;
	}

	// Открытие смены
	public boolean openShift() {
		// Opens a shift and reads the resulting document back into OutputParameters. If the shift
		// is already open, it returns false with code 2 and a Russian text instead of a driver
		// code.
		log.debug("openShift()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		if (inputParameters == null) {
			log.debug("InputParameters was not set");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			InputParameters params = getInputParameters();
			prepare(device);
			// The number the shift-open document will get, taken before anything is printed, so
			// the TLV read below targets that document.
			int docNumber = (int) device.fsReadStatus().getDocNumber() + 1;
			LongPrinterStatus status = device.readLongPrinterStatus(); 
			status.getCurrentShiftNumber();
			if (status.getPrinterMode().isDayOpened()) {
				setLastError(2, "Смена уже открыта");
				return false;
			}
			device.writeCashierName(params.Parameters.CashierName); // кассир
			device.fsStartDayOpen(); // Открыть сессию
			writeVATINTagIfNotNullAndNotEmpty(device, 1203, params.Parameters.CashierINN, false);
			PrinterModelParameters parameters = readPrinterModelParameters(device);
			// Address and location tags are added only when table field 9 is empty, meaning they
			// were not stored in the device at registration.
			if (shouldWriteSaleAddressAndLocation(device, parameters.getFsTableNumber())) {
				writeTagIfNotNullAndNotEmpty(device, 1009, params.Parameters.SaleAddress, false);
				writeTagIfNotNullAndNotEmpty(device, 1187, params.Parameters.SaleLocation, false);
			}
			device.openFiscalDay(); // Открыть день
			OutputParameters outputParameters = new OutputParameters();
			// Reading the document is best effort: a failure here is logged, and the action still
			// reports success with whatever fields were filled.
			try {
				device.waitForPrinting();
				TLVItems tlvItems = getDocumentTlvItems(device, docNumber);
				outputParameters.Parameters.ShiftNumber = getUInt32(tlvItems, 1038); // Номер смены
				outputParameters.Parameters.DateTime = formatUnixTime(getUInt32(tlvItems, 1012)); // дата и время из документа
				// 2 is the open state, the same value getCurrentStatus reports when the day status
				// is nonzero.
				outputParameters.Parameters.ShiftState = 2;
				outputParameters.Parameters.FNError = getBoolean(tlvItems, 1051);
				outputParameters.Parameters.FNOverflow = getBoolean(tlvItems, 1052);
				outputParameters.Parameters.FNFail = getBoolean(tlvItems, 1050);
			} catch (Exception e) {
				log.error("ShiftOpen document reading failed", e);
			}
			
			setOutputParameters(outputParameters.toXml());
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}
	
	/**
	 * A missing tag reads as false and any nonzero value as true.
	 */
	private boolean getBoolean(TLVItems tlvItems, int tagId) {
		TLVItem item = tlvItems.itemById(tagId);
		if (item == null) return false; 
		return item.toInt() != 0;
	}
	
	/**
	 * A missing tag gives 0, which formatUnixTime turns into the epoch start.
	 */
	private long getUInt32(TLVItems tlvItems, int tagId) {
		TLVItem item = tlvItems.itemById(tagId);
		if (item == null) return 0;
		return item.toInt();
	}
	
	@SuppressWarnings("unused")
	private BigDecimal getVLN(TLVItems tlvItems, int tagId) {
		TLVItem item = tlvItems.itemById(tagId);
		if (item == null) return BigDecimal.ZERO; 
		return item.toVLN();
	}	
	
	/**
	 * Fetches the stored TLV of one fiscal-storage document by number and parses it into items
	 * searchable by tag.
	 */
	private TLVItems getDocumentTlvItems(ObnolorFiscalPrinter device, long docNumber) throws Exception {		
		return getTlvItems(device.fsReadDocumentTLV((int) docNumber).getTLV());
	}

	private TLVItems getTlvItems(byte[] tlvData) throws Exception {
		TLVParser tlv = new TLVParser();
		tlv.read(tlvData);
		return tlv.getItems();
	}

	// Закрытие смены
	public boolean closeShift() {
		// Closes the shift with a Z report, then reads that document back. A shift that is already
		// closed returns false with code 2.
		log.debug("closeShift()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (inputParameters == null) {
			log.debug("InputParameters was not set");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			InputParameters params = getInputParameters();
			prepare(device);
			// Captured before the Z report prints, so it names the closing document read after
			// waitForPrinting.
			int docNumber = (int) device.fsReadStatus().getDocNumber() + 1;
			LongPrinterStatus status = device.readLongPrinterStatus();
			status.getCurrentShiftNumber();
			if (status.getPrinterMode().isDayClosed()) {
				setLastError(2, "Смена уже закрыта");
				return false;
			}

			device.writeCashierName(params.Parameters.CashierName);
			device.fsStartDayClose(); // Закрыть сессию
			writeVATINTagIfNotNullAndNotEmpty(device, 1203, params.Parameters.CashierINN, false);
			
			PrinterModelParameters parameters = readPrinterModelParameters(device);
			if (shouldWriteSaleAddressAndLocation(device, parameters.getFsTableNumber())) {
				writeTagIfNotNullAndNotEmpty(device, 1009, params.Parameters.SaleAddress, false);
				writeTagIfNotNullAndNotEmpty(device, 1187, params.Parameters.SaleLocation, false);
			}
			
			device.printZReport();
			OutputParameters outputParameters = new OutputParameters();

			// As in openShift, reading the document is best effort; failures are logged and the
			// result still reports success with ShiftState 1.
			try {
				device.waitForPrinting();
				TLVItems tlvItems = getDocumentTlvItems(device, docNumber);			
				outputParameters.Parameters.ShiftNumber = getUInt32(tlvItems, 1038); // Номер смены
				outputParameters.Parameters.DateTime = formatUnixTime(getUInt32(tlvItems, 1012)); // дата и время из документа
				outputParameters.Parameters.ShiftState = 1;				
				outputParameters.Parameters.CountersOperationType1 = getOperationCounters(tlvItems, 1129, 1145);
				outputParameters.Parameters.CountersOperationType2 = getOperationCounters(tlvItems, 1130, 1146);
				outputParameters.Parameters.CountersOperationType3 = getOperationCounters(tlvItems, 1131, 1232);
				outputParameters.Parameters.CountersOperationType4 = getOperationCounters(tlvItems, 1132, 1233);
				outputParameters.Parameters.CashBalance = readCashBalance(device);
				
				setCommunicationStatus(device, outputParameters);
				
				outputParameters.Parameters.FNError = getBoolean(tlvItems, 1051);
				outputParameters.Parameters.FNOverflow = getBoolean(tlvItems, 1052);
				outputParameters.Parameters.FNFail = getBoolean(tlvItems, 1050);
				
			} catch (Exception e) {
				log.error("CloseOpen document reading failed", e);
			}
			
			setOutputParameters(outputParameters.toXml());
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	@SuppressWarnings("unused")
	private OperationCounters getOperationCounters(TLVItems tlvItems, int tag1, int tag2) throws Exception {
		return new OperationCounters();
	}
	
	/**
	 * Read by processCheck, which turns it into "1" or "0" in model-specific table fields before
	 * each receipt.
	 */
	public void setElectronically(boolean value) {
		log.debug("setElectronically(" + value + ")");
		this.electronically = value;
	}

	// разбор XML строки с данными чека
	private CheckPackage getCheckPackage() throws Exception {
		// Removes empty VATAmount attributes before parsing, so such positions come out with
		// VATAmount null and count as having no VAT in processCheck's tax scan. The stored
		// inputParameters string itself is rewritten.
		inputParameters = inputParameters.replaceAll("VATAmount=\"\"", "");
		return new Persister().read(CheckPackage.class, inputParameters, false);
	}

	// Обработать продажу (чек)
	public boolean processCheck() {
		// Parses the check XML, refuses to run when the shift is closed, and prints the receipt
		// through the private processCheck. It then shows the total and change on the customer
		// display and returns the document details as XML. ObnolorJposXMLException maps to -11
		// with its own message.
		log.debug("processCheck()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		if (inputParameters == null) {
			log.error("checkPackage was not set");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			if (device == null) {
				log.debug("Device [" + deviceID + "] was not found");
				setLastError(-2);
				return false;
			}
			CheckPackage cp = getCheckPackage();
			prepare(device);
			LongPrinterStatus status = device.readLongPrinterStatus();
			if (status.getPrinterMode().isDayClosed()) {
				setLastError(2,
						"Закрытая смена, операция невозможна");
				return false;
			}
			int ffd = device.readFFDVersion();
			// FFD is read from the device for each receipt and decides which tag layout
			// processCheck uses.
			DocInfo docInfo = processCheck(device, cp, status, ffd, false);
			FSDocumentReceipt rep = null;
			// The document lookup only feeds the display; if it fails, the display update is
			// skipped and the receipt still counts as successful.
			try {
				FSFindDocument query = new FSFindDocument(
						device.getSysPassword(), docInfo.docNumber);
				device.fsFindDocument(query);
				rep = (FSDocumentReceipt) query.getDocument(); 
			} catch (Exception e) {
				log.error("Document DateTime reading failed", e);
			}
			// rep.getAmount() and docInfo.change are in minor units; getDispalyMessage divides
			// them by 100.
			if(rep != null){
				// отправка данных на дисплей
				azurDisplay.displayText(getDispalyMessage(rep.getAmount(), docInfo.change), Integer.valueOf(this.advertisingTextTimeout), "Спасибо за покупку", Integer.valueOf(this.advertisingTextFont));
			}
			// The background thread sleeps for the timeout in seconds, then puts back the
			// advertising text, or the bitmap when isBitmap is set. It reads those fields when it
			// runs, so a setParameter call made before then changes what it shows.
			new Thread(new Runnable() {
				public void run() {					
					try {
						Thread.sleep(Integer.valueOf(advertisingTextTimeout) * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// графика имеет приоритет над текстом
					if(!isBitmap){
						// отправка данных на дисплей
						azurDisplay.displayText("Спасибо за покупку", Integer.valueOf(advertisingTextTimeout), advertisingText, Integer.valueOf(advertisingTextFont));
					} else {
						// отправка данных на дисплей
						azurDisplay.displayText("Спасибо за покупку", Integer.valueOf(advertisingTextTimeout), bmp, Integer.valueOf(advertisingTextFont));
					}
				}
			}).start();

			setOutputParameters(buildDocumentOutputParameters(device, docInfo).toXml());
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (IOException e) {
			setLastError(-3);
			return false;
		} catch (ObnolorJposXMLException e) {
			setLastError(-11, e.getMessage());
			return false;
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Copies the DocInfo values into the result and prints the fiscal sign in decimal. DateTime
	 * comes from a separate fiscal-storage lookup and stays unset if that lookup fails.
	 */
	private DocumentOutputParameters buildDocumentOutputParameters(ObnolorFiscalPrinter device,
			DocInfo docInfo) {
		DocumentOutputParameters documentOutput = new DocumentOutputParameters();
		documentOutput.Parameters.AddressSiteInspections = docInfo.addressSiteInspections;
		documentOutput.Parameters.CheckNumber = docInfo.docNumber;
		documentOutput.Parameters.ShiftNumber = docInfo.shiftNumber;		
		documentOutput.Parameters.ShiftClosingCheckNumber = docInfo.documentIndex;
		documentOutput.Parameters.FiscalSign = String.format(Locale.ENGLISH,	"%d", docInfo.docMac);
		try {
			FSDocumentInfo fsInfo = device.fsFindDocument(docInfo.docNumber);
			documentOutput.Parameters.DateTime = format(fsInfo.getDateTime());
		} catch (Exception e) {
			log.error("Document DateTime reading failed", e);
		}
		return documentOutput;
	}

	/**
	 * Runs the whole receipt on the device: model-specific table flags, opening the receipt,
	 * per-position registration and tags, receipt-level tags, optional correction data and closing
	 * with payments. Returns the numbers needed for the output XML.
	 */
	private DocInfo processCheck(ObnolorFiscalPrinter device, CheckPackage cp,
			LongPrinterStatus status, int ffd, boolean correction) throws Exception {
		
		// поддержка CashCore
		if (isCashCore(device)) {
			// isCashCore models take the electronically flag in table 1, field 48.
			device.writeTable(1, 1, 48, electronically ? "1" : "0");
		}
		
		// режим безбумажной печати
		if (isMobile(device) && status.getFirmwareBuild() >= 20041) {
			// Mobile firmware from build 20041 takes the same flag in table 1, field 43.
			device.writeTable(1, 1, 43, electronically ? "1" : "0");
		}
		
		// налогообложение
		String tax = "0";
		// The tax-mode value is "1" if any fiscal position has a VATAmount, otherwise "0". Desktop
		// models store it in field 14, and other models in the field number their parameters
		// report.
		for (Object el : cp.Positions.FiscalStrings) {
			if (el instanceof FiscalString) {
				FiscalString fs = (FiscalString) el;
				if (fs.VATAmount != null) {
					tax = "1";
				}
			}
		}
		if (isDesktop(device)) {
			device.writeTable(1, 1, 14, tax);
		} else {
			ReadPrinterModelParameters command = new ReadPrinterModelParameters();
			device.executeCommand(command);
			device.writeTable(1, 1, command.getParameters().getTaxModeFieldNumber(), tax); // Читаем и записываем в поле: Признак режима Налогообложения
		}
		
		device.writeCashierName(cp.Parameters.CashierName);
		// OperationType 1 opens type 0x00 (0x80 for correction), 2 opens 0x02, 3 opens 0x01 (0x81
		// for correction), and 4 opens 0x03. Types 2 and 4 are refused for correction, and any
		// other type throws, which the caller maps to -1.
		OpenReceipt openReceipt = new OpenReceipt();
		openReceipt.setPassword(device.getUsrPassword());

		if (cp.Parameters.OperationType == 1) {
			if (correction) {
				openReceipt.setReceiptType(0x80);
			} else {
				openReceipt.setReceiptType(0x00);
			}
		} else if (cp.Parameters.OperationType == 2) {
			if (correction) {
				throw new UnsupportedOperationException(
						"Неизвестный тип чека 2 для чека коррекции");

			}
			openReceipt.setReceiptType(0x02);
		} else if (cp.Parameters.OperationType == 3) {
			if (correction) {
				openReceipt.setReceiptType(0x81);
			} else {
				openReceipt.setReceiptType(0x01);
			}
		} else if (cp.Parameters.OperationType == 4) {
			if (correction) {
				throw new UnsupportedOperationException(
						"Неизвестный тип чека 4 для чека коррекции");
			}
			openReceipt.setReceiptType(0x03);
		} else {
			throw new UnsupportedOperationException("Неизвестный тип чека "
					+ cp.Parameters.OperationType);
		}

		// From here the receipt is open. If a later step throws, it stays open until the next
		// action that calls prepare cancels the open fiscal-storage document.
		device.executeCommand(openReceipt);
		// The inspection address is the FNSURL field 13 that registration wrote.
		int fsTableNumber = readPrinterModelParameters(device).getFsTableNumber();
		String addressSiteInspections = device.readTable(fsTableNumber, 1, 13);
		FSReadDayParameters dayParameters = fsReadDayParameters(device);
		int shiftNumber = dayParameters.getDayNumber();
		// One more than the day's receipt counter at this point; processCorrectionCheck105 uses
		// the counter without adding one.
		int documentIndex = dayParameters.getReceiptNumber() + 1;

		if (electronically) {
			if (isDesktop(device)) {
				// On desktop models an electronic receipt also sets table 17, field 7 to "1".
				device.writeTable(17, 1, 7, "1");
			}
		}

		// Tags are echoed on paper only when printTags is enabled, and on non-desktop models only
		// if bit 45 of the model flags is clear.
		boolean addTags = isPrintTagsEnabled();
		
		if (addTags) {
			if (!isDesktop(device)) {
				ReadPrinterModelParameters command = new ReadPrinterModelParameters();
				device.executeCommand(command);
				addTags = !BitUtils.testBit(command.getParameters().getFlags(), 45);
			}
		}
		
		// Decides when each position is registered. On isCashCore and mobile models fsOperationV2
		// runs after the position's tags are written; on other models it runs before them.
		boolean fsOperationV2 = false;
		if (isCashCore(device) || isMobile(device)) {
			fsOperationV2 = true;
		}
		
		// VAT totals in minor units for rates 1 to 6, at index rate minus 1; fsOperationV2 adds to
		// them and closeReceipt receives them.
		int[] sums = new int[6];
		for (Object fe : cp.Positions.FiscalStrings) {
			if (fe instanceof FiscalString) {
				FiscalString fs = (FiscalString) fe;
				
				if (!fsOperationV2) {
					fsOperationV2(device, cp, fs, sums);
				}

				// Below FFD value 4 the unit is a text tag. From value 4 on it is a one-byte
				// measure code, skipped when null or 0.
				if (ffd < 4) {
					writeOperationTagIfNotNullAndNotEmpty(device, 1197,
							fs.MeasurementUnit);
				} else {
					writeByteOperationTagIfNotZero(device, 2108, fs.MeasureOfQuantity);
				}
				
				// The agent index becomes a single bit; index 3 sets bit 3.
				if (fs.CalculationAgent != null) 
					{
					device.fsWriteOperationTag(1222,
							from1CAgentType(fs.CalculationAgent), 1); // Признак агента
					}
				
				// The composite agent tag is written only when at least one field is present,
				// because an empty TLV has zero length.
				if (fs.hasAgentData()) {
					byte[] agentData = buildAgentDataTLV(fs.AgentData); 
					if (agentData.length > 0) {
						device.fsWriteOperationTag(1223, agentData); // Данные агента
					}
				}

				// The supplier INN is padded to 12 characters and written as its own tag, separate
				// from the composite supplier data.
				if (fs.hasPurveyorData()) {
					if (isNotNullNorEmpty(fs.VendorData.VendorINN)) {
						device.fsWriteOperationTag(1226, formatInn(fs.VendorData.VendorINN)); // ИНН поставщика
					}
					byte[] purveyorData = buildPurveyorDataTLV(fs.VendorData);
					if (purveyorData.length > 0) {
						device.fsWriteOperationTag(1224, purveyorData); // Данные поставщика
					}
				}
				
				// From FFD value 4 the position can carry a composite industry attribute. Older
				// formats write the marking code as tag 1162 instead.
				if (ffd >= 4) {
					if (fs.hasIndustryAttribute()) {
						byte[] industryAttribute = buildIndustryAttributeTLV(fs.IndustryAttribute);
						if (industryAttribute.length > 0) {
							device.fsWriteOperationTag(1260, industryAttribute);
						}
					}
				} else {
					if (fs.MarkingCode != null) {
						byte[] ktn = generateKTN(fs);
						device.fsWriteOperationTag(1162, ktn);
						
						// отметить товар как маркированный
						if (isCashCore(device)) {
							// On isCashCore models a name whose code starts with one of the six
							// listed two-byte prefixes, and is at least 8 bytes long, gets "[М] "
							// in front. That model registers the position later, so the printed
							// name includes the prefix.
							if (ktn.length >= 8) {
								if (ktn[0] == 0x44 && ktn[1] == 0x4D) { /* DM */
									fs.Name = "[М] " + fs.Name;
								} else if (ktn[0] == 0x45 && ktn[1] == 0x08) { /* EAN8 */
									fs.Name = "[М] " + fs.Name;
								} else if (ktn[0] == 0x45 && ktn[1] == 0x0D) { /* EAN13 */
									fs.Name = "[М] " + fs.Name;
								} else if (ktn[0] == 0x52 && ktn[1] == 0x46) { /* RF */
									fs.Name = "[М] " + fs.Name;
								} else if (ktn[0] == (byte) 0xC5 && ktn[1] == 0x14) { /* EGAIS20 */
									fs.Name = "[М] " + fs.Name;
								} else if (ktn[0] == (byte) 0xC5 && ktn[1] == 0x1E) { /* EGAIS30 */
									fs.Name = "[М] " + fs.Name;
								}
							} 								
						} 
					}
				}
				
				if (ffd >= 4) {
					// The fractional quantity goes in as a nested numerator and denominator TLV.
					if (fs.FractionalQuantity != null) {
						byte[] fractionalQuantity = buildFractionalQuantityTLV(fs.FractionalQuantity);
						device.fsWriteOperationTag(1291, fractionalQuantity);
					}
					// коды товара
					if (fs.GoodCodeData != null) {
						// Each code present is Base64-decoded and bound to the position with
						// FSBindMC; null or empty codes are skipped.
						addItemCodeAndRecognize(device, fs.GoodCodeData.NotIdentified);
						addItemCodeAndRecognize(device, fs.GoodCodeData.EAN8);
						addItemCodeAndRecognize(device, fs.GoodCodeData.EAN13);
						addItemCodeAndRecognize(device, fs.GoodCodeData.ITF14);
						addItemCodeAndRecognize(device, fs.GoodCodeData.GS10);
						addItemCodeAndRecognize(device, fs.GoodCodeData.GS1M);
						addItemCodeAndRecognize(device, fs.GoodCodeData.KMK);
						addItemCodeAndRecognize(device, fs.GoodCodeData.MI);
						addItemCodeAndRecognize(device, fs.GoodCodeData.EGAIS20);
						addItemCodeAndRecognize(device, fs.GoodCodeData.EGAIS30);
						addItemCodeAndRecognize(device, fs.GoodCodeData.F1);
						addItemCodeAndRecognize(device, fs.GoodCodeData.F2);
						addItemCodeAndRecognize(device, fs.GoodCodeData.F3);
						addItemCodeAndRecognize(device, fs.GoodCodeData.F4);
						addItemCodeAndRecognize(device, fs.GoodCodeData.F5);
						addItemCodeAndRecognize(device, fs.GoodCodeData.F6);
					}
					// код маркировки
					if (fs.MarkingCode != null) {
						// The marking code is bound as raw bytes without Base64 decoding.
						addItemCode(device, fs.getMarkingCode());
					}
				}
				
				// Optional per-position tags; empty strings are skipped, and the excise amount is
				// converted to minor units as a VLN.
				writeOperationTagIfNotNullAndNotEmpty(device, 1191,
						fs.AdditionalAttribute); // Дополнительный реквизит предмета расчета
				writeOperationTagVLNTag(device, 1229, fs.ExciseAmount); // Сумма акциза
				writeOperationTagIfNotNullAndNotEmpty(device, 1230,
						fs.CountryOfOrigin);// Код страны происхождения товара
				writeOperationTagIfNotNullAndNotEmpty(device, 1231,
						fs.CustomsDeclaration); // Номер декларации
				
				if (fsOperationV2) {
					fsOperationV2(device, cp, fs, sums);
				}
			} else if (fe instanceof TextString) {
				TextString ts = (TextString) fe;
				device.printText(ts.Text, new FontNumber(ts.FontNumber));
			} else if (fe instanceof Barcode) {
				printBarCode(device, (Barcode) fe);
			} else {
				throw new UnsupportedOperationException(
						"Unknown element of type " + fe.getClass().getName());
			}
		}
		
		// Receipt-level tags. Email and phone both go to tag 1008, so a check carrying both writes
		// two such tags.
		writeVATINTagIfNotNullAndNotEmpty(device, 1203,
				cp.Parameters.CashierINN, addTags);
		writeTagIfNotNullAndNotEmpty(device, 1008,
				cp.Parameters.CustomerEmail, addTags);
		writeTagIfNotNullAndNotEmpty(device, 1008,
				cp.Parameters.CustomerPhone, addTags);
		writeTagIfNotNullAndNotEmpty(device, 1117,
				cp.Parameters.SenderEmail, addTags);
		
		// Address and location tags are written only when device field 9 is empty, and they are
		// never echoed on paper.
		if (shouldWriteSaleAddressAndLocation(device, fsTableNumber)) {
			writeTagIfNotNullAndNotEmpty(device, 1009,
					cp.Parameters.SaleAddress, false);
			writeTagIfNotNullAndNotEmpty(device, 1187,
					cp.Parameters.SaleLocation, false);
		}

		writeTagIfNotNullAndNotEmpty(device, 1036,
				cp.Parameters.AutomatNumber, false);

		// Below FFD value 4 the agent details are separate receipt tags; from value 4 they travel
		// only in the per-position composite tags.
		if (ffd < 4) {
			
			if (cp.Parameters.AgentType != null) {
				fsWriteTag(device, 1057,
						from1CAgentType(cp.Parameters.AgentType), 1, addTags); // Признак агента
			}
			writeTagIfNotNullAndNotEmpty(device, 1044,
					cp.Parameters.AgentData.AgentOperation, addTags);
			writeTagIfNotNullAndNotEmpty(device, 1073,
					parsePhones(cp.Parameters.AgentData.AgentPhone), addTags);
			writeTagIfNotNullAndNotEmpty(device, 1074,
					parsePhones(cp.Parameters.AgentData.PaymentProcessorPhone), addTags);
			writeTagIfNotNullAndNotEmpty(device, 1075,
					parsePhones(cp.Parameters.AgentData.AcquirerOperatorPhone), addTags);
			writeTagIfNotNullAndNotEmpty(device, 1026,
					cp.Parameters.AgentData.AcquirerOperatorName, addTags);
			writeTagIfNotNullAndNotEmpty(device, 1005,
					cp.Parameters.AgentData.AcquirerOperatorAddress, addTags);
			writeVATINTagIfNotNullAndNotEmpty(device, 1016,
					cp.Parameters.AgentData.AcquirerOperatorINN, addTags);
			writeTagIfNotNullAndNotEmpty(device, 1171,
					parsePhones(cp.Parameters.VendorData.VendorPhone), addTags);
		}
		// The additional attribute is also echoed on paper on desktop models, even when addTags is
		// false.
		writeTagIfNotNullAndNotEmpty(device, 1192,
				cp.Parameters.AdditionalAttribute, addTags || isDesktop(device));
		
		// Before FFD value 4 customer data is two plain tags; from value 4 it is one composite tag
		// built by buildCustomerDetailTLV.
		if (cp.Parameters.hasCustomerDetail()) {
			if (ffd < 4) {
				writeTagIfNotNullAndNotEmpty(device, 1227,
						cp.Parameters.CustomerDetail.Info, addTags); // Данные покупателя
				writeTagIfNotNullAndNotEmpty(device, 1228,
						cp.Parameters.CustomerDetail.INN, addTags); // ИНН покупателя
			} else {
				byte[] customerDetailTLV = buildCustomerDetailTLV(cp.Parameters.CustomerDetail);
				if (customerDetailTLV.length > 0) {
					device.fsWriteTag(1256, customerDetailTLV); // Данные покупателя
				}
			}
		}
		
		if (ffd >= 4) {
			if (cp.Parameters.hasIndustryAttribute()) {
				byte[] industryAttribute = buildIndustryAttributeTLV(cp.Parameters.IndustryAttribute);
				if (industryAttribute.length > 0) {
					device.fsWriteTag(1261, industryAttribute); // Отраслевой реквизит чека
				}
			}
			
			if (cp.Parameters.hasOperationalAttribute()) {
				byte[] operationalAttribute = buildOperationalAttributeTLV(cp.Parameters.OperationalAttribute);
				if (operationalAttribute.length > 0) {
					device.fsWriteTag(1270, operationalAttribute); // Операционный реквизит чека
				}
			}
		}
		
		if (cp.Parameters.hasUserAttribute()) {
			byte[] userAttribute = buildUserAttributeTLV(cp.Parameters.UserAttribute);
			if (userAttribute.length > 0) {
				device.fsWriteTag(1084, userAttribute); // Дополнительный реквизит пользователя
			}
		}
		
		// Correction receipts on this path get the base document date as 4-byte Unix seconds, the
		// optional base document number, and the one-byte correction type.
		if (correction) {
			if (isNotNullNorEmpty(cp.Parameters.CorrectionData.Datе)) {
				long date = from1CDate(cp.Parameters.CorrectionData.Datе);
				device.fsWriteTag(1178, date, 4); // Дата документа основания для коррекции
			}
			// Номер документа основания для коррекции
			writeTagIfNotNullAndNotEmpty(device, 1179,
					cp.Parameters.CorrectionData.Number, false);
			device.fsWriteTag(1173, cp.Parameters.CorrectionData.Type, 1); // Тип коррекции
		}

		// Payment slots 0 to 15 follow the fixed order below: cash, twelve electronic kinds,
		// prepayment, postpayment and barter. The six VAT totals come from sums, the discount is 0
		// and the closing text is empty.
		FSCloseReceipt closeReceipt = new FSCloseReceipt();
		closeReceipt.setSysPassword(device.getUsrPassword());
		closeReceipt.setPayment(0, cp.Payments.getCash());
		closeReceipt.setPayment(1, cp.Payments.getElectronicPayment());
		closeReceipt.setPayment(2, cp.Payments.getElectronicPayment3());
		closeReceipt.setPayment(3, cp.Payments.getElectronicPayment4());
		closeReceipt.setPayment(4, cp.Payments.getElectronicPayment5());
		closeReceipt.setPayment(5, cp.Payments.getElectronicPayment6());
		closeReceipt.setPayment(6, cp.Payments.getElectronicPayment7());
		closeReceipt.setPayment(7, cp.Payments.getElectronicPayment8());
		closeReceipt.setPayment(8, cp.Payments.getElectronicPayment9());
		closeReceipt.setPayment(9, cp.Payments.getElectronicPayment10());
		closeReceipt.setPayment(10, cp.Payments.getElectronicPayment11());
		closeReceipt.setPayment(11, cp.Payments.getElectronicPayment12());
		closeReceipt.setPayment(12, cp.Payments.getElectronicPayment13());
		closeReceipt.setPayment(13, cp.Payments.getPrePayment());
		closeReceipt.setPayment(14, cp.Payments.getPostPayment());
		closeReceipt.setPayment(15, cp.Payments.getBarter());

		for (int i = 0; i < 6; i++) {
			closeReceipt.setTaxValue(i, sums[i]);
		}		

		closeReceipt.setDiscount(0);
		closeReceipt.setTaxSystem(cp.Parameters.getTaxationSystem());
		closeReceipt.setText("");
		device.executeCommand(closeReceipt);
		
		// Change comes back from the close command and is shown on the customer display;
		// correction checks on the older FFD path report 0.
		return new DocInfo(
				closeReceipt.getDocNumber(), 
				closeReceipt.getDocMac(),
				addressSiteInspections,
				shiftNumber,
				documentIndex,
				closeReceipt.getChange());
	}

	/**
	 * Binds one marking or goods code to the current position; it uses the system password, while
	 * receipt commands use the user password.
	 */
	private void addItemCode(ObnolorFiscalPrinter device, byte[] itemCode) throws JposException {
		FSBindMC command = new FSBindMC();
		command.password = device.getSysPassword();
		command.data = itemCode;
		device.executeCommand(command);
	}

	/**
	 * The caller must not pass null: the Integer is unboxed. Both callers check for null first.
	 */
	private long from1CAgentType(Integer agentType) {
		return BitUtils.setBit(agentType);
	}

	/**
	 * Null or empty codes are skipped; anything else is decoded with standard Base64 before
	 * binding.
	 */
	private void addItemCodeAndRecognize(ObnolorFiscalPrinter device, String itemCode) throws JposException {
		if (isNotNullNorEmpty(itemCode)) {
			addItemCode(device, Base64.decode(itemCode, Base64.DEFAULT));
		}
	}

	/**
	 * Field 9 of the FS table holds the sale address written at registration. When it is empty,
	 * the address and location must travel as document tags instead.
	 */
	private boolean shouldWriteSaleAddressAndLocation(ObnolorFiscalPrinter device, int fsTableNumber) throws JposException {
		return device.readTable(fsTableNumber, 1, 9).isEmpty();
	}

	/**
	 * Amounts are minor units: sum 12345 with change 55 gives "Сумма 123.45 р.", a blank line,
	 * then "Сдача 0.55 р.".
	 */
	private String getDispalyMessage(long sum, long change) {
		//Отображаем сумму к оплате
		String str = "Сумма " + BigDecimal.valueOf(sum, 2).setScale(2, RoundingMode.HALF_UP).toString() + " р.";
		str += '\n';
		str += '\n';
		//Выводим сумму сдачи
		str += "Сдача " + BigDecimal.valueOf(change, 2).setScale(2, RoundingMode.HALF_UP).toString() + " р.";
		
		log.debug("getDispalyMessage " + str);
		
		return str;
	}

	/**
	 * printTags is compared ignoring case, so "TRUE" also enables tag printing.
	 */
	private boolean isPrintTagsEnabled() {
		return printTags.equalsIgnoreCase("true");
	}

	/**
	 * Registers one position. Its VAT comes from getVatAmount and is added to the rate's bucket.
	 * With rate 2 and VATAmount 1000, sums[1] grows by 1000. With rate 3 and amount 5000, sums[2]
	 * grows by 5000. The item repeats the receipt's OperationType and carries the rate as a single
	 * tax bit.
	 */
	private void fsOperationV2(ObnolorFiscalPrinter device, CheckPackage cp,
			FiscalString fs, int[] sums) throws JposException {
		long tax = fs.getVATAmount();
		int taxRate = fs.getVATRate();
		long fsAmount = fs.getAmount();
		long taxAmount = getVatAmount(taxRate, tax, fsAmount);
		sums[fs.getVATRate() - 1] += taxAmount;
		FSReceiptItem item = new FSReceiptItem();
		item.setOperation(cp.Parameters.OperationType);
		item.setQuantity(fs.getQuantity());
		item.setPrice(fs.getPrice());
		item.setAmount(fsAmount);
		item.setTaxAmount(taxAmount);
		item.setTax(getTaxBits(taxRate));
		item.setDepartment(fs.Department);
		item.setPaymentType(fs.PaymentMethod);
		item.setPaymentItem(fs.CalculationSubject);
		item.setText(fs.Name);
		
		FSPrintRecItem printRecItem = new FSPrintRecItem();
		printRecItem.setPassword(device.getUsrPassword());
		printRecItem.setItem(item);
		device.executeCommand(printRecItem);
	}

    /**
     * Rates 1, 2, 5 and 6 use the position's own VAT amount, while rates 3 and 4 use the full
     * position amount. Any other rate throws before the sums array is indexed.
     */
    private long getVatAmount(int taxRate, long tax, long fsAmount) {
        switch (taxRate) {
            case 1:
            case 2:
            case 5:
            case 6:
                return tax;
            case 3:
            case 4:
                return fsAmount;
        }
        throw new RuntimeException("Unknown vat rate " + taxRate);
    }

	/**
	 * The marking code bytes are passed through unchanged.
	 */
	private byte[] generateKTN(FiscalString fs) {
		return fs.getMarkingCode();
	}
	
	/**
	 * Adds only the fields that are present, one tag per phone and the INN padded to 12. A result
	 * with no fields is empty, and the caller skips it.
	 */
	private byte[] buildAgentDataTLV(AgentData agentData) {
		TLVWriter writer = new TLVWriter();
		if (agentData.AgentOperation != null) {
			writer.add(1044, agentData.AgentOperation);
		}
		if (agentData.AgentPhone != null) {
			addPhones(writer, 1073, agentData.AgentPhone);
		}
		if (agentData.PaymentProcessorPhone != null) {
			addPhones(writer, 1074, agentData.PaymentProcessorPhone);
		}
		if (agentData.AcquirerOperatorPhone != null) {
			addPhones(writer, 1075, agentData.AcquirerOperatorPhone);
		}
		if (agentData.AcquirerOperatorName != null) {
			writer.add(1026, agentData.AcquirerOperatorName);
		}
		if (agentData.AcquirerOperatorAddress != null) {
			writer.add(1005, agentData.AcquirerOperatorAddress);
		}
		if (agentData.AcquirerOperatorINN != null) {
			writer.add(1016, formatInn(agentData.AcquirerOperatorINN));
		}
		return writer.getBytes();
	}
	
	/**
	 * Both name and value are always added, whatever their content.
	 */
	private byte[] buildUserAttributeTLV(UserAttribute userAttribute) {
		TLVWriter writer = new TLVWriter();
		writer.add(1085, userAttribute.Name);
		writer.add(1086, userAttribute.Value);
		return writer.getBytes();
	}
	
	private byte[] buildFractionalQuantityTLV(FractionalQuantity fractionalQuantity) {
		TLVWriter writer = new TLVWriter();
		writer.addVLN(1293, fractionalQuantity.Numerator);
		writer.addVLN(1294, fractionalQuantity.Denominator);
		return writer.getBytes();
	}
	
	/**
	 * Only the vendor name and phones go in here; the vendor INN is written as a separate tag by
	 * processCheck.
	 */
	private byte[] buildPurveyorDataTLV(VendorData vendorData) {
		TLVWriter writer = new TLVWriter();
		if (vendorData.VendorName != null) {
			writer.add(1225, vendorData.VendorName);
		}
		if (vendorData.VendorPhone != null) {
			addPhones(writer, 1171, vendorData.VendorPhone);
		}
		return writer.getBytes();
	}

	/**
	 * "111,222" gives two tags with the same ID. Items are not trimmed, so "111, 222" keeps a
	 * leading space on the second phone.
	 */
	private void addPhones(TLVWriter writer, int tagId, String value) {
		for (String phone : parsePhones(value)) {
			writer.add(tagId, phone);
		}
	}

	/**
	 * Null or empty gives an empty array, so the array overloads write nothing.
	 */
	private String[] parsePhones(String value) {
		if (isNullOrEmpty(value)) {
			return new String[0]; 
		}
		return value.split(",");
	}

	private byte[] buildIndustryAttributeTLV(IndustryAttribute industryAttribute) {
		TLVWriter writer = new TLVWriter();
		if (industryAttribute.IdentifierFOIV != null) {
			writer.add(1262, industryAttribute.IdentifierFOIV);
		}
		if (industryAttribute.DocumentDate != null) {
			writer.add(1263, industryAttribute.DocumentDate);
		}
		if (industryAttribute.DocumentNumber != null) {
			writer.add(1264, industryAttribute.DocumentNumber);
		}
		if (industryAttribute.AttributeValue != null) {
			writer.add(1265, industryAttribute.AttributeValue);
		}
		return writer.getBytes();
	}

	/**
	 * The date is written as 4-byte Unix seconds and the operation ID as one byte; absent fields
	 * are left out.
	 */
	private byte[] buildOperationalAttributeTLV(OperationalAttribute operationalAttribute) throws ParseException {
		TLVWriter writer = new TLVWriter();
		if (operationalAttribute.DateTime != null) {
			long date = from1CDate(operationalAttribute.DateTime);
			writer.add(1273, date, 4);
		}
		if (operationalAttribute.OperationID != null) {
			writer.add(1271, operationalAttribute.OperationID, 1);
		}
		if (operationalAttribute.OperationData != null) {
			writer.add(1272, operationalAttribute.OperationData);
		}
		return writer.getBytes();
	}

	/**
	 * The text must match yyyy-MM-ddTHH:mm:ss and is read as UTC, the same zone formatUnixTime
	 * uses, so 1970-01-01T00:01:40 gives 100. Text that does not match throws ParseException.
	 */
	private long from1CDate(String value) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = sdf.parse(value);
		if (date == null) {
			throw new IllegalArgumentException("Unable to parse datetime " + value);
		}
		return date.getTime() / 1000;
	}

	/**
	 * The INN is padded to 12 characters and the document type code to 32; absent fields are left
	 * out.
	 */
	private byte[] buildCustomerDetailTLV(CustomerDetail customerDetail) {
		TLVWriter writer = new TLVWriter();
		if (customerDetail.Info != null) {
			writer.add(1227, customerDetail.Info);
		}
		if (customerDetail.INN != null) {
			writer.add(1228, formatInn(customerDetail.INN));
		}
		if (customerDetail.DateOfBirth != null) {
			writer.add(1243, customerDetail.DateOfBirth);
		}
		if (customerDetail.Citizenship != null) {
			writer.add(1244, customerDetail.Citizenship);
		}
		if (customerDetail.DocumentTypeCode != null) {
			writer.add(1245, extendWithSpacesToFixedLength(customerDetail.DocumentTypeCode, 32));
		}
		if (customerDetail.DocumentData != null) {
			writer.add(1246, customerDetail.DocumentData);
		}
		if (customerDetail.Address != null) {
			writer.add(1254, customerDetail.Address);
		}
		return writer.getBytes();
	}

	/**
	 * Wraps a single tag in a TLV block and sends it through fsWriteTLV, so the printing rule
	 * lives in one place.
	 */
	private void fsWriteTag(ObnolorFiscalPrinter printer, int tagId,
							String value, boolean addTags) throws Exception {
		TLVWriter writer = new TLVWriter();
		writer.add(tagId, value);
		fsWriteTLV(printer, writer.getBytes(), addTags);
	}
	
	private void fsWriteTag(ObnolorFiscalPrinter printer, int tagId,
			long value, int length, boolean addTags) throws Exception {
		TLVWriter writer = new TLVWriter();
		writer.add(tagId, value, length);
		fsWriteTLV(printer, writer.getBytes(), addTags);
	}
	
	/**
	 * With addTags, the parser renders the tag as text lines, which are printed before the TLV is
	 * written to fiscal storage.
	 */
	private void fsWriteTLV(ObnolorFiscalPrinter printer, byte[] tlvData, boolean addTags) throws Exception {
		if (addTags) {
			TLVParser parser = new TLVParser();
			parser.read(tlvData);
			for (String str : parser.getPrintText()) {
				printer.printText(str);
			}
		}
		printer.fsWriteTLV(tlvData);
	}
	
	/**
	 * Rate 3 gives bit 2; a rate outside 1 to 6 gives 0, meaning no tax bit.
	 */
	private int getTaxBits(int taxRate) {
		if (taxRate < 1 || taxRate > 6) return 0;
		return (int) BitUtils.setBit(taxRate - 1);
	}

	/**
	 * Empty barcodes are skipped silently. EAN13, EAN8, CODE39 and QR map to library types 2, 3, 4
	 * and 21, and the type name must match exactly; any other type throws.
	 */
	private void printBarCode(ObnolorFiscalPrinter device, Barcode bc)
			throws JposException, ObnolorJposXMLException {
		if (!bc.isEmpty()) {
			if (bc.Type.equals("EAN13")) {
				PrinterBarcode b = new PrinterBarcode();
				b.setText(bc.getBarcode());
				b.setType(2);// EAN13
				b.setPrintType(1);
				b.setHeight(100);
				b.setBarWidth(3);
				device.printBarcode(b);
			} else if (bc.Type.equals("EAN8")) {
				PrinterBarcode b = new PrinterBarcode();
				b.setText(bc.getBarcode());
				b.setType(3);// EAN8
				b.setPrintType(1);
				b.setHeight(100);
				b.setBarWidth(3);
				device.printBarcode(b);
			} else if (bc.Type.equals("CODE39")) {
				PrinterBarcode b = new PrinterBarcode();
				b.setText(bc.getBarcode());
				b.setType(4);// CODE39
				b.setPrintType(1);
				b.setHeight(100);
				b.setBarWidth(2);
				device.printBarcode(b);
			} else if (bc.Type.equals("QR")) {
				PrinterBarcode b = new PrinterBarcode();
				b.setTextFont(1);
				b.setTextPosition(0);
				b.setBarWidth(5);
				b.setHeight(100);
				b.setPrintType(1);
				b.setText(bc.getBarcode());
				b.setType(21);
				device.printBarcode(b);
			} else {
				throw new UnsupportedOperationException(
						"Неподдерживаемый тип ШК " + bc.Type);
			}
		}
	}

	/**
	 * Writes one tag per array element, skipping null or empty elements.
	 */
	private void writeTagIfNotNullAndNotEmpty(ObnolorFiscalPrinter printer,
			int tagId, String[] values, boolean addTags) throws Exception {
		for (String value : values) {
			writeTagIfNotNullAndNotEmpty(printer, tagId, value, addTags);
		}
	}

	
	private void writeTagIfNotNullAndNotEmpty(ObnolorFiscalPrinter printer,
			int tagId, String value, boolean addTags) throws Exception {
		if (isNotNullNorEmpty(value)) {
			fsWriteTag(printer, tagId, value, addTags);
		}
	}
	
	/**
	 * Uses fsWriteOperationTag, the call this code uses for tags on the current position, and
	 * never prints them.
	 */
	private void writeOperationTagIfNotNullAndNotEmpty(
			ObnolorFiscalPrinter printer, int tag, String value) throws Exception {
		if (isNotNullNorEmpty(value)) {
			printer.fsWriteOperationTag(tag, value);
		}
	}
	
	/**
	 * Writes a one-byte tag; null and 0 are both treated as absent.
	 */
	private void writeByteOperationTagIfNotZero(
			ObnolorFiscalPrinter printer, int tag, Integer value) throws Exception {
		if ((value == null) || value == 0) return;
		printer.fsWriteOperationTag(tag, value, 1);
	}
	
	/**
	 * The amount is turned into minor units and truncated: 12.345 becomes 1234.
	 */
	private void writeOperationTagVLNTag(
			ObnolorFiscalPrinter printer, int tag, BigDecimal value) throws Exception {
		if (value == null) return;
		long longValue = value.multiply(BigDecimal.valueOf(100)).longValue();

		printer.fsWriteOperationTag(tag, toVLN(longValue));
	}

    /**
     * Little-endian with no trailing zero bytes. 1500 gives the bytes 0xDC, 0x05, and 0 gives one
     * zero byte. The loop stops at the first shift that leaves zero, so a negative value keeps all
     * six low bytes.
     */
    private byte[] toVLN(long value) {
        byte[] data = new byte[6];

        int length = 0;
        if (value != 0) {
            for (int i = 0; i < 6; i++) {
                long x = value >> i * 8;
                if (x == 0) break;

                data[i] = (byte) (x & 0xFF);
                length++;
            }
        } else {
            length = 1;
        }

        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = data[i];
        }
        return result;
    }	
	
	/**
	 * Pads the INN to 12 characters before writing; null or empty writes nothing.
	 */
	private void writeVATINTagIfNotNullAndNotEmpty(
			ObnolorFiscalPrinter printer, int tagId, String value, boolean addTags) throws Exception {
		if (isNotNullNorEmpty(value)) {
			value = formatInn(value);
			fsWriteTag(printer, tagId, value, addTags);
		}
	}
	
	private boolean isNotNullNorEmpty(String value) {
		return value != null && !value.isEmpty();
	}

	private boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Runs before most fiscal actions. It throws a JposException carrying printer code 107 if the
	 * printer is waiting for paper (submodes 1 or 2). Otherwise it cancels any open fiscal-storage
	 * document and resets the printer.
	 */
	private void prepare(ObnolorFiscalPrinter device) throws JposException {
		LongPrinterStatus status = device.readLongPrinterStatus();
		// подрежимы 1 и 2 - ожидание бумаги
		if ((status.getSubmode() == 1)
				|| (status.getSubmode() == 2)) {
			// getErrorText puts "code, " in front of the message, so setJposException takes the
			// text after the comma as the description.
			throw JposExceptionHandler.getJposException(
					new SmFiscalPrinterException(
							107,
							getErrorText(107)
							));
		}

		int docType = device.fsReadStatus().getDocType().getValue();
		if (docType != 0) {
			device.fsCancelDocument();
		}

		device.resetPrinter();
	}

	/**
	 * Text-document variant of prepare: it checks paper, voids an open fiscal receipt unless the
	 * submode is 5, and does not reset the printer.
	 */
	private void prepareNonFiscal(ObnolorFiscalPrinter device)
			throws JposException {
		LongPrinterStatus status = device.readLongPrinterStatus();
		// подрежимы 1 и 2 - ожидание бумаги
		if ((status.getSubmode() == 1)
				|| (status.getSubmode() == 2)) {
			throw JposExceptionHandler.getJposException(
					new SmFiscalPrinterException(
							107,
							"Отсутствует бумага"));
		}
		if ((status.getSubmode() != 5)
				&& status.getPrinterMode().isReceiptOpened()) {
			VoidFiscalReceipt command = new VoidFiscalReceipt();
			command.setPassword(device.getUsrPassword());
			device.executeCommand(command);
		}
	}

	/**
	 * Codes below 0x20 use the "FSPrinterError" key prefix and others use "PrinterError", followed
	 * by the code as a hex byte. When Localizer returns the key itself, the text becomes
	 * "UnknownPrinterError". The result is "code, text".
	 */
	private String getErrorText(int code) {
		byte c = (byte) code;
		String key = "PrinterError" + Hex.toHex(c);
		if (code < 0x20)
			key = "FSPrinterError" + Hex.toHex(c);
		String value = Localizer.getString(key);
		if (value.equals(key))
			value = "UnknownPrinterError";
		return String.valueOf(code) + ", " + value;
	}

	// разбор XML строки с данными чека коррекции
	private CheckPackage getCheckCorrectionPackage() throws Exception {
		// Unlike getCheckPackage, empty VATAmount attributes are not removed before parsing.
		return new Persister().read(CheckPackage.class, inputParameters,false);
	}

	// Обработать чек коррекции
	public boolean processCorrectionCheck() {
		// Below FFD value 4 a correction uses the dedicated correction command. From value 4 on,
		// it runs through processCheck with correction set. Either way the output XML comes from
		// buildDocumentOutputParameters; the customer display is not updated.
		log.debug("processCorrectionCheck()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		if (inputParameters == null) {
			log.error("checkCorrectionPackage was not set");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			if (device == null) {
				log.debug("Device [" + deviceID + "] was not found");
				setLastError(-2);
				return false;
			}
			CheckPackage cp = getCheckCorrectionPackage();
			prepare(device);

			LongPrinterStatus status = device.readLongPrinterStatus();
			if (status.getPrinterMode().isDayClosed()) {
				setLastError(2,"Закрытая смена, операция невозможна");
				return false;
			}

			int ffd = device.readFFDVersion();
			DocInfo docInfo;
			if (ffd < 4) {
				docInfo = processCorrectionCheck105(device, cp);
			} else {
				// для ФФД 1.2 коррекция проходит по стандартной схеме
				docInfo = processCheck(device, cp, status, ffd, true);
			}
			
			DocumentOutputParameters documentOutputParameters = buildDocumentOutputParameters(device, docInfo);
			setOutputParameters(documentOutputParameters.toXml());
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (IOException e) {
			setLastError(-3);
			return false;
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Starts a correction receipt, reads the inspection address and day counters, and writes the
	 * cashier INN, the additional attribute and the base document data. The correction command
	 * then takes the receipt's payment and tax totals. The document number and fiscal sign come
	 * back in values[1] and values[2] as Integer and Long.
	 */
	private DocInfo processCorrectionCheck105(ObnolorFiscalPrinter device, CheckPackage params) throws Exception {
		device.writeCashierName(params.Parameters.CashierName);
		device.fsStartCorrectionReceipt();
		
		int fsTableNumber = readPrinterModelParameters(device).getFsTableNumber();
		String addressSiteInspections = device.readTable(fsTableNumber, 1, 13);
		FSReadDayParameters dayParameters = fsReadDayParameters(device);
		int shiftNumber = dayParameters.getDayNumber();
		int documentIndex = dayParameters.getReceiptNumber();
		
		writeVATINTagIfNotNullAndNotEmpty(device, 1203,
				params.Parameters.CashierINN, false);
		writeTagIfNotNullAndNotEmpty(device, 1192,
				params.Parameters.AdditionalAttribute, isDesktop(device));

		if (isNotNullNorEmpty(params.Parameters.CorrectionData.Datе)) {
			long date = from1CDate(params.Parameters.CorrectionData.Datе);
			device.fsWriteTag(1178, date, 4);	// Дата документа основания для коррекции
		}
		writeTagIfNotNullAndNotEmpty(device, 1179,
				params.Parameters.CorrectionData.Number, false); // Номер документа основания для коррекции			

		Object[] values = new Object[3];
		device.fsPrintCorrectionReceipt3(
			params.Parameters.CorrectionData.Type, //Тип коррекции
			params.Parameters.OperationType, // Тип чека
			params.Payments.getTotalSum(), // Сумма коррекции
			params.Payments.getCash(), // Сумма коррекции наличными по чеку
			params.Payments.getElectronicPaymentTotal(),
			params.Payments.getPrePayment(), // Сумма коррекции по чеку зачетом предоплаты
			params.Payments.getPostPayment(), // Сумма коррекции по чеку постоплатой
			params.Payments.getBarter(), // Сумма коррекции по чеку встречным предоставлением
			params.getSumTAX20(), // В коп. Сумма по предметам расчета, на которые установлена ставка НДС 20% 
			params.getSumTAX10(), // В коп. Сумма по предметам расчета, на которые установлена ставка НДС 10% 
			params.getSumTAX0(), // В коп. Сумма по предметам расчета, на которые установлена ставка НДС 0%
			params.getSumTAXNone(), // В коп. Сумма по предметам расчета, которые не облагаются НДС 
			params.getSumTAX120(), // В коп. Сумма НДС по ставке 20/120
			params.getSumTAX110(), // В коп. Сумма НДС по ставке 10/110
			params.Parameters.getTaxationSystem(), // СНО 
			values
		);

		int docNumber = (Integer) values[1]; // номер документа
		long docMac = (Long) values[2]; // фискальный признак

		return new DocInfo(docNumber, docMac, addressSiteInspections, shiftNumber, documentIndex, 0);
	}
	
	/**
	 * Reads the current day's number, status and receipt counter using the system password.
	 */
	private FSReadDayParameters fsReadDayParameters(ObnolorFiscalPrinter device)	throws JposException {
		FSReadDayParameters dayParameters = new FSReadDayParameters();
		dayParameters.setSysPassword(device.getSysPassword());
		device.executeCommand(dayParameters);
		return dayParameters;
	}
	
	// установить данные о документе
	public void setDocumentPackage(String value) {
		log.debug("setDocumentPackage(" + value + ")");
		this.documentPackage = value;
	}

	/**
	 * Parses documentPackage, not inputParameters, non-strictly.
	 */
	private Document getDocumentPackage() throws Exception {
		return new Persister().read(Document.class, documentPackage,
				false);
	}

	// напечатать документ текстом
	public boolean printTextDocument() {
		// Prints text and barcode elements as a standalone document after prepareNonFiscal. On
		// isCashCore models the elements are wrapped in begin and close non-fiscal commands; other
		// models print them directly.
		log.debug("printTextDocument()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		if (documentPackage == null) {
			log.error("documentPackage was not set");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			Document doc = getDocumentPackage();
			prepareNonFiscal(device);
			boolean nonFiscal = isCashCore(device);
			if (nonFiscal) {
				BeginNonFiscalDocument command = new BeginNonFiscalDocument(); 
				command.setPassword(device.getUsrPassword());
				device.executeCommand(command);
			}
			for (Object el : doc.Positions.Positions) {
				if (el instanceof Barcode) {
					printBarCode(device, (Barcode) el);
				} else if (el instanceof TextString) {
					TextString ts = (TextString) el;
					device.printText(ts.Text, new FontNumber(ts.FontNumber));
				} else {
					throw new UnsupportedOperationException(
							"Unknown element of type "
									+ el.getClass().getName());
				}
			}
			
			if (nonFiscal) {
				CloseNonFiscal command = new CloseNonFiscal(); 
				command.setPassword(device.getUsrPassword());
				device.executeCommand(command);
			}
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (IOException e) {
			setLastError(-3);
			return false;
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	// установить значение суммы внесения (выплаты) денег
	public void setAmount(double value) {
		log.debug("setAmount(" + value + ")");
		this.amount = value;
	}

	// Внесение или выплата денег
	public boolean cashInOutcome() {
		// Amount 12.5 becomes 1250 minor units for cashIncome. Amount -3.25 gives -325, so
		// cashOutcome gets 325. Fractions of a minor unit are truncated by intValue.
		log.debug("cashInOutcome()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (inputParameters == null) {
			log.debug("InputParameters was not set");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			InputParameters params = getInputParameters();
			prepare(device);
			device.writeCashierName(params.Parameters.CashierName);
			int iamount = BigDecimal.valueOf(this.amount).multiply(BigDecimal.valueOf(100)).intValue();
			if (this.amount >= 0) {
				device.cashIncome(iamount);
			} else {
				device.cashOutcome(-iamount);
			}
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	// Печать без гашения
	public boolean printXReport() {
		// Parses inputParameters only for the cashier name, which is written before the report
		// prints.
		log.debug("printXReport()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (inputParameters == null) {
			log.debug("InputParameters was not set");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			InputParameters params = getInputParameters();
			prepare(device);
			device.writeCashierName(params.Parameters.CashierName);
			device.printXReport();
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Reads status without prepare, so an open document is left as it is. ShiftState is 3 when the
	 * printer says the day must be ended, otherwise 1 for day status 0 and 2 for any other.
	 */
	public boolean getCurrentStatus() {
		log.debug("getCurrentStatus()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			OutputParameters op = new OutputParameters();
			FSStatusInfo fstate = device.fsReadStatus();
			FSReadDayParameters dayParameters = fsReadDayParameters(device);
			LongPrinterStatus status = device.readLongPrinterStatus();
			if (status.getPrinterMode().isDayEndRequired()) {
				op.Parameters.ShiftState = 3;
			} else {
				if (dayParameters.getDayStatus() == 0) {
					op.Parameters.ShiftState = 1;
				} else {
					op.Parameters.ShiftState = 2;
				}
			}
			op.Parameters.CheckNumber = fstate.getDocNumber();
			op.Parameters.ShiftNumber = (long) dayParameters.getDayNumber();
			op.Parameters.ShiftClosingCheckNumber = (long) dayParameters.getReceiptNumber();
			op.Parameters.CashBalance = readCashBalance(device);
			setCommunicationStatus(device, op);
			op.Parameters.KKTMode = status.getPrinterMode().getLoMode();
			op.Parameters.KKTModeStatus = status.getPrinterMode().getHiMode();
			op.Parameters.KKTSubmode = status.getSubmode();
			op.Parameters.KKTFirmwareBuild = "" + status.getFirmwareBuild();
			op.Parameters.KKTFirmwareDate = format(status.getFirmwareDate(),
					new PrinterTime(0, 0, 0));
			op.Parameters.KKTFirmwareVersion = status.getFirmwareVersion();
			setOutputParameters(op.toXml());
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Register 0xF1 holds minor units: 150000 becomes 1500 and 12345 becomes 123.45. Division by
	 * 100 always terminates, so BigDecimal.divide needs no rounding mode.
	 */
	private BigDecimal readCashBalance(ObnolorFiscalPrinter device)
			throws JposException {
		long val = device.readCashRegister(0xF1).getValue();
		return new BigDecimal(val).divide(new BigDecimal(100));
	}

	/**
	 * When documents are pending, the first one's number and time come from the device. Otherwise
	 * the number is 0 and the time is the epoch start.
	 */
	private void setCommunicationStatus(ObnolorFiscalPrinter device,
			OutputParameters op) throws JposException {
		FSCommunicationStatus commStatus = device.fsReadCommStatus();
		op.Parameters.BacklogDocumentsCounter = new Long(commStatus.getUnsentDocumentsCount());
		if (op.Parameters.BacklogDocumentsCounter > 0) {
			op.Parameters.BacklogDocumentFirstNumber = (long) commStatus.getFirstUnsentDocumentNumber();
			op.Parameters.BacklogDocumentFirstDateTime = format(commStatus.getFirstUnsentDocumentDateTime());
		} else {
			op.Parameters.BacklogDocumentFirstNumber = 0L;
			op.Parameters.BacklogDocumentFirstDateTime = "1970-01-01T00:00:00";
		}
	}

	/**
	 * Prints the settlement report, then reads back the latest fiscal-storage document. Its
	 * backlog count, time and number come from tags 1097, 1098 and 1116. Any failure while reading
	 * is logged, and the action still succeeds with whatever fields were set.
	 */
	public boolean reportCurrentStatusOfSettlements() {
		log.debug("reportCurrentStatusOfSettlements()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (inputParameters == null) {
			log.debug("InputParameters was not set");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			InputParameters params = getInputParameters();
			prepare(device);
			device.writeCashierName(params.Parameters.CashierName);
			device.fsPrintCalcReport();
			OutputParameters outputParameters = new OutputParameters();
			try {
				FSReadDayParameters dayParameters = fsReadDayParameters(device);
				LongPrinterStatus longStatus = device.readLongPrinterStatus();
				if (longStatus.getPrinterMode().isDayEndRequired()) {
					outputParameters.Parameters.ShiftState = 3;
				} else {
					if (dayParameters.getDayStatus() == 0) {
						outputParameters.Parameters.ShiftState = 1;
					} else {
						outputParameters.Parameters.ShiftState = 2;
					}
				}
				device.waitForPrinting();
				FSStatusInfo statusInfo = device.fsReadStatus();
				// Unlike openShift, the number is read after waitForPrinting, so the current last
				// document is the report just printed.
				TLVItems items = getDocumentTlvItems(device, statusInfo.getDocNumber());
				outputParameters.Parameters.CashBalance = readCashBalance(device);
				outputParameters.Parameters.BacklogDocumentsCounter = items.itemById(1097).toInt();
				outputParameters.Parameters.BacklogDocumentFirstDateTime = formatUnixTime(items.itemById(1098).toInt());
				outputParameters.Parameters.BacklogDocumentFirstNumber = items.itemById(1116).toInt();
			} catch (Exception e) {
				log.error("StatusOfSettlements document reading failed", e);
			}
			setOutputParameters(outputParameters.toXml());
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Checks the device ID but never touches the printer; the drawer opens through azurCashbox
	 * only when isCashBoxWork is set.
	 */
	public boolean openCashDrawer() {
		log.debug("openCashDrawer()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			if(isCashBoxWork){
				azurCashbox.openCashbox();
			}
			setLastError(0);
			return true;
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	public int getLineLengthParam() {
		log.debug("getLineLengthParam()");
		return lineLength;
	}

	private void setLineLengthParam(int value) {
		log.debug("setLineLengthParam(" + value + ")");
		this.lineLength = value;
	}

	/**
	 * Stores the characters per line for font 1 in lineLength, which getLineLengthParam returns.
	 */
	public boolean getLineLength() {
		log.debug("getLineLength()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			setLineLengthParam(getLineLength(device));
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	// Открыть сессию регистрации кодов маркировки
	public boolean openSessionRegistrationKM() {
		// Sends acceptItemCode 0x02 directly, without prepare.
		log.debug("openSessionRegistrationKM()");

		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}

		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			device.acceptItemCode(0x02);
			setLastError(0);
			return true;
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	// Закрыть сессию регистрации кодов маркировки
	public boolean closeSessionRegistrationKM() {
		// Clears the marking requests of every device, not just the current one.
		log.debug("closeSessionRegistrationKM()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			kmRequests.clear();
			currentKmRequest.clear();
			setLastError(0);
			return true;

		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	// Проверить код маркировки
	public boolean requestKM() {
		// Checks one marking code. The result XML carries bits 0 and 1 of the local check status.
		// The request is always kept as current, and it is also saved for confirmKM only when the
		// server error code is 0.
		log.debug("requestKM()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			RequestKM request = getRequestKM();
			prepare(device);
			if (isNullOrEmpty(request.MarkingCode)) {
				log.debug("MarkingCode not set");
				setLastError(-2);
				return false;
			}
			FSCheckMCResult result = checkItemCode(device, request);
			RequestKMResult requestKmResult = new RequestKMResult();
			requestKmResult.Checking = BitUtils.testBit(result.localCheckStatus, 0);
			requestKmResult.CheckingResult = BitUtils.testBit(result.localCheckStatus, 1);
			setOutputParameters(requestKmResult.toXml());
			saveCurrentKMRequest(deviceID, request, result);
			if (result.serverErrorCode == 0) {
				saveKmRequest(deviceID, request, result);
			}
			setLastError(0);
			return true;
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Builds an optional TLV from the measure (one byte), the quantity as a fixed-point value with
	 * 6 decimals, and a nested fractional quantity. It then sends the planned status, mode 0 and
	 * the marking code bytes to checkItemCode.
	 */
	private FSCheckMCResult checkItemCode(ObnolorFiscalPrinter device,
			RequestKM request) throws JposException {
		TLVWriter tlvFVLN = new TLVWriter();
		if (request.MeasureOfQuantity != null) {
			tlvFVLN.add(2108, request.MeasureOfQuantity, 1);
		}
		if (request.Quantity != null) {
			tlvFVLN.addFVLN(1023,	getQuantityAsInt64(request.Quantity),(byte) 6);
		}
		if (request.FractionalQuantity != null) {
			tlvFVLN.add(1291, buildFractionalQuantityTLV(request.FractionalQuantity));
		}
		return device.checkItemCode(request.PlannedStatus, 0, request.getMarkingCode(), tlvFVLN.getBytes());
	}

	private void saveCurrentKMRequest(final String deviceID, RequestKM request,	FSCheckMCResult rs) {
		currentKmRequest.put(deviceID, new RequestKMInfo(request, rs));
	}

	private RequestKMInfo getCurrentKMRequest(final String deviceID) {
		return currentKmRequest.get(deviceID);
	}

	private void saveKmRequest(final String deviceID, RequestKM request,	FSCheckMCResult rs) {
		// A null GUID still builds a key, "deviceID_null", so lookups must use the same value.
		kmRequests.put(buildKmRequestMapKey(deviceID, request.GUID),	new RequestKMInfo(request, rs));
	}

	private void removeKmRequest(final String deviceID, final String GUID) {
		kmRequests.remove(buildKmRequestMapKey(deviceID, GUID));
	}

	private RequestKMInfo getKmRequest(final String deviceID, final String GUID) {
		return kmRequests.get(buildKmRequestMapKey(deviceID, GUID));
	}

	private static String buildKmRequestMapKey(String deviceID, String GUID) {
		return deviceID + "_" + GUID;
	}

	/**
	 * 1.5 becomes 1.500000 and then 1500000. More than six decimals are rounded half up first, and
	 * longValueExact throws if the result does not fit in a long.
	 */
	private long getQuantityAsInt64(BigDecimal value) {
		BigDecimal result = value.setScale(6, RoundingMode.HALF_UP)
				.multiply(new BigDecimal(1000000));
		return result.longValueExact();
	}

	// запрос проверки КМ и его результат
	public class RequestKMInfo {
		/**
		 * Pairs the parsed request with its check result so later calls can rebuild the check or
		 * report its outcome.
		 */
		public final RequestKM rq;
		public final FSCheckMCResult rs;

		public RequestKMInfo(RequestKM request, FSCheckMCResult rs) {
			this.rq = request;
			this.rs = rs;
		}
	}

	private RequestKM getRequestKM() throws Exception {
		return new Persister().read(RequestKM.class, inputParameters,false);
	}

	// Получить результат обработки запроса проверки КМ
	public boolean getProcessingKMResult() {
		// With a server error, it sets request status 0x02 and returns true without new XML, so
		// outputParameters still holds requestKM's result. Otherwise it reads tags 2109 and 2105
		// from the server TLV, where the last occurrence of each wins, and sets Result when the
		// server check status is 15. It then sets request status 0x00.
		log.debug("getProcessingKMResult()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			RequestKMInfo requestKmInfo = getCurrentKMRequest(deviceID);
			if (requestKmInfo == null) {
				log.debug("Current KM request for device [" + deviceID
						+ "] was not found");
				setLastError(-4);
				return false;
			}
			if (requestKmInfo.rs.serverErrorCode != 0) {
				setKMRequestStatus(0x02);
				setLastError(0);
				return true;
			}
			List<TLVRecord> records = new TLVReader().read(requestKmInfo.rs.serverTLVData);
			Integer statusInfo = null;
			int errorCode = 0;
			for (TLVRecord record : records) {
				if (record.getTagId() == 2109) {
					statusInfo = (int) record.toInt();
				}
				if (record.getTagId() == 2105) {
					errorCode = (int) record.toInt();
				}
			}
			ProcessingKMResult result = new ProcessingKMResult();
			result.GUID = requestKmInfo.rq.GUID;
			result.Result = requestKmInfo.rs.serverCheckStatus == 15;
			result.ResultCode = requestKmInfo.rs.serverCheckStatus;
			result.StatusInfo = statusInfo;
			result.HandleCode = errorCode;
			setKMRequestStatus(0x00);
			setOutputParameters(result.toXml());
			setLastError(0);
			return true;
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	// Получить статус запроса проверки КМ
	public int getKMRequestStatus() {
		log.debug("getKMRequestStatus()");
		return kmRequestStatus;
	}

	// установить внутреннее значение статуса запроса КМ
	public void setKMRequestStatus(int status) {
		log.debug("setKMRequestStatus(" + status + ")");
		this.kmRequestStatus = status;
	}

	// установить ID запроса проверки
	public void setKMRequestID(String value) {
		log.debug("setKMRequestID(" + value + ")");
		this.kmRequestID = value;
	}

	// установить значение "принять/отклонить" для операции проверки результата КМ
	public void setKMConfirmationType(int type) {
		log.debug("setKMConfirmationType(" + type + ")");
		this.kmConfirmationType = type;
	}

	// Подтверждение кода маркировки
	public boolean confirmKM() {
		// Looks up the saved request by kmRequestID, repeats the device check with its data, and
		// then accepts or rejects according to kmConfirmationType. The entry is removed only after
		// both succeed, so a failed call can be retried.
		log.debug("confirmKM()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			RequestKMInfo request = getKmRequest(deviceID, kmRequestID);
			if (request == null) {
				log.debug("KM request [" + kmRequestID + "] for device ["
						+ deviceID + "] was not found");
				setLastError(-4);
				return false;
			}
			ObnolorFiscalPrinter device = devices.get(deviceID);
			prepare(device);
			if (isNullOrEmpty(request.rq.MarkingCode)) {
				log.debug("MarkingCode not set");
				setLastError(-2);
				return false;
			}
			checkItemCode(device, request.rq);
			acceptOrRejectItemCode(device);
			removeKmRequest(deviceID, kmRequestID);
			setLastError(0);
			return true;
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	private void acceptOrRejectItemCode(ObnolorFiscalPrinter device) throws JposException {
		if (kmConfirmationType == 0) {
			device.acceptItemCode(0x01);
		} else {
			device.acceptItemCode(0x00);
		}
	}

	/**
	 * Values gathered while a receipt is open and closed, kept together so
	 * buildDocumentOutputParameters and the display can use them after the close.
	 */
	public class DocInfo {
		public final long docNumber;
		public final long docMac;
		public final String addressSiteInspections;
		public final int shiftNumber;
		public final int documentIndex;
		public final long change;

		public DocInfo(long docNumber, long docMac,
				String addressSiteInspections, int shiftNumber, int documentIndex, long change) {
			this.docNumber = docNumber;
			this.docMac = docMac;
			this.addressSiteInspections = addressSiteInspections;
			this.shiftNumber = shiftNumber;
			this.documentIndex = documentIndex;
			this.change = change;
		}
	}

	/**
	 * Paper width divided by character width in integer math, so 384 and 12 give 32; a character
	 * width of 0 throws and becomes error -1.
	 */
	private int getLineLength(ObnolorFiscalPrinter device) throws JposException {
		ReadFontMetrics rfm = new ReadFontMetrics();
		rfm.setPassword(device.getSysPassword());
		rfm.setFont(1);
		device.executeCommand(rfm);
		return rfm.getPaperWidth() / rfm.getCharWidth();
	}

	/**
	 * The description comes from the locale's table, so codes without an entry get the
	 * unknown-error text.
	 */
	private void setLastError(int value) {
		lastError = value;
		lastErrorDescription = getErrorDescription(value).trim();
		log.debug("setLastError(" + lastError + ")");
		log.debug("setLastErrorDescription(" + lastErrorDescription + ")");
	}

	/**
	 * Used for printer and shift-state errors; the description is trimmed, so the leading space
	 * left after the comma split is removed.
	 */
	private void setLastError(int value, String description) {
		lastError = value;
		lastErrorDescription = description.trim();
		log.debug("setLastError(" + lastError + ")");
		log.debug("setLastErrorDescription(" + lastErrorDescription + ")");
	}

	/**
	 * Parses the registration parameters from inputParameters non-strictly.
	 */
	private ParametersFiscal getParametersFiscal() throws Exception {
		return new Persister().read(ParametersFiscal.class, inputParameters,
				false);
	}

	/**
	 * The order matters: it cancels any open document, resets the printer, prints a Z report if
	 * the day is not closed, and only then sends FSResetState with code 0x16. It skips prepare, so
	 * the paper check is not done.
	 */
	public boolean fsResetState() {
		log.debug("fsResetState()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			int docType = device.fsReadStatus().getDocType().getValue();
			if (docType != 0) {
				device.fsCancelDocument();
			}
			device.resetPrinter();
			LongPrinterStatus status = device.readLongPrinterStatus();
			if (!status.getPrinterMode().isDayClosed()) {
				device.printZReport();
			}
			FSResetState command = new FSResetState();
			command.setSysPassword(device.getSysPassword());
			command.setCode(0x16);
			device.fsResetState(command);
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	public void setRegisterNumber(int value) {
		log.debug("setRegisterNumber(" + value + ")");
		this.registerNumber = value;
	}

	public double getCashRegisterValue() {
		log.debug("getCashRegisterValue()");
		return cashRegisterValue;
	}

	private void setCashRegisterValue(double value) {
		log.debug("setCashRegisterValue(" + value + ")");
		this.cashRegisterValue = value;
	}

	/**
	 * The register value is in minor units and is divided by 100.0 into a double.
	 */
	public boolean readCashRegister() {
		log.debug("readCashRegister()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			setCashRegisterValue(device.readCashRegister(registerNumber).getValue() / 100.0);
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	public int getOperationsRegisterValue() {
		log.debug("getOperationsRegisterValue()");
		return operationsRegisterValue;
	}

	private void setOperationsRegisterValue(int value) {
		log.debug("setOperationsRegisterValue(" + value + ")");
		this.operationsRegisterValue = value;
	}

	/**
	 * Returns the raw integer counter of the operation register selected by registerNumber.
	 */
	public boolean readOperationsRegister() {
		log.debug("readOperationsRegister()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			setOperationsRegisterValue(device.readOperRegister(registerNumber).getValue());
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	public void setFeedLines(int value) {
		log.debug("setFeedLines(" + value + ")");
		this.feedLines = value;
	}

	/**
	 * Feeds the number of lines given by setFeedLines, with no prepare.
	 */
	public boolean feedPaper() {
		log.debug("feedPaper()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			device.feedPaper(feedLines);
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Table, row and field are shared by readTable and writeTable and persist between calls.
	 */
	public void setTableNumber(int value) {
		log.debug("setTableNumber(" + value + ")");
		this.tableNumber = value;
	}

	public void setTableRowNumber(int value) {
		log.debug("setTableRowNumber(" + value + ")");
		this.tableRowNumber = value;
	}

	public void setTableFieldNumber(int value) {
		log.debug("setTableFieldNumber(" + value + ")");
		this.tableFieldNumber = value;
	}

	public String getTableFieldValue() {
		log.debug("getTableFieldValue()");
		return tableFieldValue;
	}

	public void setTableFieldValue(String value) {
		log.debug("setTableFieldValue(" + value + ")");
		this.tableFieldValue = value;
	}

	/**
	 * The value read is stored for getTableFieldValue, and writeTable sends that same field back
	 * unless setTableFieldValue is called first.
	 */
	public boolean readTable() {
		log.debug("readTable()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			setTableFieldValue(device.readTable(tableNumber, tableRowNumber,
					tableFieldNumber));
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	public int getDocumentType() {
		log.debug("getDocumentType()");
		return documentType;
	}

	private void setDocumentType(int value) {
		log.debug("setDocumentType(" + value + ")");
		this.documentType = value;
	}

	public String getDocumentData() {
		log.debug("getDocumentData()");
		return documentData;
	}

	private void setDocumentData(String value) {
		log.debug("setDocumentData(" + value + ")");
		this.documentData = value;
	}

	/**
	 * Looks up documentNumber in fiscal storage. Its type goes to documentType and a summary XML
	 * to documentData, not to outputParameters.
	 */
	public boolean fsFindDocument() {
		log.debug("fsFindDocument()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			FSDocumentInfo di = device.fsFindDocument(documentNumber);
			setDocumentType(di.getDocumentType());
			FsDocumentData data = new FsDocumentData();
			data.DocumentType = di.getDocumentType();
			data.DocumentNumber = di.getDocumentNumber();
			data.Signature = di.getFP();
			data.DateTime = format(di.getDateTime());
			setDocumentData(data.toXml());
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	public boolean printCheckCopy() {
		log.debug("printCheckCopy()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			device.printDuplicateReceipt();
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * A null field value is rejected with -2 before the device lookup.
	 */
	public boolean writeTable() {
		log.debug("writeTable()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (tableFieldValue == null) {
			log.debug("TableCellValue is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			device.writeTable(tableNumber, tableRowNumber, 
					tableFieldNumber, tableFieldValue);
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	/**
	 * Lets the caller run prepare alone: paper check, cancelling an open document and resetting
	 * the printer.
	 */
	public boolean prepareDevice() {
		log.debug("prepareDevice()");
		if (deviceID == null) {
			log.debug("DeviceID is null");
			setLastError(-2);
			return false;
		}
		if (!devices.containsKey(deviceID)) {
			log.debug("Device [" + deviceID + "] was not found");
			setLastError(-2);
			return false;
		}
		try {
			ObnolorFiscalPrinter device = devices.get(deviceID);
			prepare(device);
			setLastError(0);
			return true;
		} catch (JposException e) {
			return setJposException(e);
		} catch (Exception e) {
			return setUnknownError(e);
		}
	}

	// Отладочное сообщение
	public void debugMessage(String s) {
		log.debug(s);
	}
	
	/**
	 * 0 and 1 both give "1.0", and any unlisted value gives "1.0.5". from1CFfd turns "1.0" back
	 * into 1, so 0 does not survive a round trip.
	 */
	private String to1CFfd(int ffd) {
		if (ffd == 0 || ffd == 1) return "1.0";
		if (ffd == 2) return "1.0.5";
		if (ffd == 3) return "1.1";
		if (ffd == 4) return "1.2";
		return "1.0.5";
	}

}
