// Stand-in for the vendor's fiscal printer library (not served by any registry). The real class drives a
// fiscal printer through jpos.FiscalPrinter; this one is the device itself: open() takes the options that
// were registered for the logical name in the jpos entry registry, and the printer keeps in memory its
// tables, clock, shift, open receipt with its items and payments, cash and operation registers, the FS
// archive of documents (TLV data, fiscal signs) and marking-code checks. Every answer is computed from
// what it was sent; printed lines go to the log "printer.paper". No OFD link: every document stays unsent.
package com.obnolor.fiscalprinter;

import com.obnolor.barcode.PrinterBarcode;
import com.obnolor.fiscalprinter.command.*;
import com.obnolor.jpos.fiscalprinter.FSCheckMCResult;
import com.obnolor.jpos.fiscalprinter.JposExceptionHandler;
import com.obnolor.util.Hex;
import com.obnolor.util.Localizer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

import jpos.FiscalPrinter;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.slf4j.LoggerFactory;

public class ObnolorFiscalPrinter {
    public static final int SYS_PASSWORD = 30, USR_PASSWORD = 1;
    /** Registers: cash 241 (0xF1), cash-in 242, cash-out 243, shift totals 193+type; operations: receipts 144+type, cash-in 153, cash-out 154. */
    public static final int REG_CASH = 241;
    private static final int FS_TABLE = 18;

    public static class DocumentTLV {
        private final byte[] tlv;
        DocumentTLV(byte[] tlv) { this.tlv = tlv; }
        public byte[] getTLV() { return tlv; }
    }
    public static class CashRegister {
        private final long value;
        CashRegister(long value) { this.value = value; }
        public long getValue() { return value; }
    }
    public static class OperRegister {
        private final int value;
        OperRegister(int value) { this.value = value; }
        public int getValue() { return value; }
    }
    private static class Doc {
        int type, operation; long time, fp, amount; byte[] tlv;
    }
    private static class Item {
        FSReceiptItem item; ByteArrayOutputStream tags = new ByteArrayOutputStream(); List<byte[]> codes = new ArrayList<>();
    }
    private static class Receipt {
        int type; List<Item> items = new ArrayList<>(); List<String> lines = new ArrayList<>();
    }

    private final FiscalPrinter printer;
    private int state = JposConst.JPOS_S_CLOSED;
    private boolean claimed, enabled;
    private final Map<String, String> options = new HashMap<>();
    private final Map<String, String> tables = new HashMap<>();
    private final Map<Integer, Long> cash = new HashMap<>();
    private final Map<Integer, Integer> oper = new HashMap<>();
    private final List<Doc> docs = new ArrayList<>();
    private List<String> lastReceipt;
    private int ffd = 4, taxSystem, regMode, fsDocType, startedType, dayNumber, receiptsInDay;
    private boolean fiscal, dayOpen;
    private String regID = "", taxID = "", cashier = "";
    private long regDoc, dayOpenedAt, clockOffset;
    private PrinterDate pendingDate;
    private ByteArrayOutputStream docTags = new ByteArrayOutputStream();
    private Receipt receipt;
    private byte[] lastCheckedCode;
    private final List<byte[]> acceptedCodes = new ArrayList<>();

    public ObnolorFiscalPrinter(FiscalPrinter printer) { this.printer = printer; }

    // ---------------- connection ----------------
    public void open(String logicalName) throws JposException {
        JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
        if (entry == null) throw new JposException(JposConst.JPOS_E_NOEXIST, "No registered device " + logicalName);
        for (Enumeration<?> e = entry.getPropertyNames(); e.hasMoreElements(); ) {
            String k = String.valueOf(e.nextElement());
            options.put(k, String.valueOf(entry.getPropertyValue(k)));
        }
        Localizer.setMessagesFile(options.get("messagesFileName"));
        state = JposConst.JPOS_S_IDLE;
    }
    public void claim(int timeout) throws JposException {
        if (state == JposConst.JPOS_S_CLOSED) throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
        claimed = true;
    }
    public void setDeviceEnabled(boolean value) throws JposException {
        if (!claimed) throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
        enabled = value;
    }
    public void close() throws JposException { state = JposConst.JPOS_S_CLOSED; claimed = enabled = false; }
    public int getState() { return state; }
    public int getSysPassword() { return SYS_PASSWORD; }
    public int getUsrPassword() { return USR_PASSWORD; }

    private void check() throws JposException {
        if (!enabled) throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
    }
    private static JposException err(int code) {
        String key = (code < 0x20 ? "FSPrinterError" : "PrinterError") + Hex.toHex((byte) code);
        return JposExceptionHandler.getJposException(new SmFiscalPrinterException(code, code + ", " + Localizer.getString(key)));
    }
    private void need(boolean condition, int code) throws JposException { if (!condition) throw err(code); }
    private void print(String line) {
        if (receipt != null) receipt.lines.add(line);
        LoggerFactory.getLogger("printer.paper").info(line);
    }
    private String serial(int digits, String prefix) {
        long h = (options.getOrDefault("portName", "") + prefix).hashCode() & 0x7fffffffL;
        String s = prefix + String.format("%010d", h);
        return s.substring(s.length() - digits);
    }
    private long now() { return System.currentTimeMillis() / 1000 + clockOffset; }

    // ---------------- identity and status ----------------
    public void getData(int dataItem, int[] optArgs, String[] data) throws JposException {
        check();
        if (dataItem != 9) throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unsupported data item " + dataItem);
        data[0] = serial(10, "00");
    }
    public DeviceMetrics readDeviceMetrics() throws JposException {
        check();
        return new DeviceMetrics("ККТ-ПТК (протокол " + options.getOrDefault("protocolType", "1") + ")", 0);
    }
    public LongPrinterStatus readLongPrinterStatus() throws JposException {
        check();
        int mode = receipt != null ? 8 | (receipt.type & 0x0F) << 4 : !dayOpen ? 4 : now() - dayOpenedAt > 86400 ? 3 : 2;
        return new LongPrinterStatus(mode, 0, "C.2", 20100, new PrinterDate(15, 3, 24), dayNumber);
    }
    public FSStatusInfo fsReadStatus() throws JposException {
        check();
        return new FSStatusInfo(fiscal, fsDocType, docs.size(), serial(16, "9999078900"));
    }
    public void fsReadFiscalization(FSReadFiscalization command) throws JposException {
        check();
        need(fiscal, 0x08);
        Doc d = docs.get((int) regDoc - 1);
        Calendar c = utc(d.time);
        command.setResult(regID, taxID, taxSystem, regMode, regDoc,
                new PrinterDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)),
                new PrinterTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
    }
    private static Calendar utc(long seconds) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(seconds * 1000);
        return c;
    }
    public FSCommunicationStatus fsReadCommStatus() throws JposException {
        check();
        return docs.isEmpty() ? new FSCommunicationStatus(0, 0, new FSDateTime(0))
                : new FSCommunicationStatus(docs.size(), 1, new FSDateTime(docs.get(0).time));
    }
    public CashRegister readCashRegister(int number) throws JposException {
        check();
        return new CashRegister(cash.getOrDefault(number, 0L));
    }
    public OperRegister readOperRegister(int number) throws JposException {
        check();
        return new OperRegister(oper.getOrDefault(number, 0));
    }
    public void waitForPrinting() throws JposException { check(); }
    public void resetPrinter() throws JposException { check(); }

    // ---------------- tables, clock, settings ----------------
    public String readTable(int table, int row, int field) throws JposException {
        check();
        return tables.getOrDefault(table + "," + row + "," + field, "");
    }
    public void writeTable(int table, int row, int field, String value) throws JposException {
        check();
        tables.put(table + "," + row + "," + field, value == null ? "" : value);
    }
    public int readFFDVersion() throws JposException { check(); return ffd; }
    public void writeFFDVersion(int value) throws JposException {
        check();
        need(value >= 1 && value <= 4, 0x73);
        ffd = value;
    }
    public void writeCashierName(String name) throws JposException { check(); cashier = name == null ? "" : name; }
    public void writeDate(PrinterDate date) throws JposException { check(); pendingDate = date; }
    public void confirmDate(PrinterDate date) throws JposException {
        check();
        need(pendingDate != null && pendingDate.toString().equals(date.toString()), 0x73);
    }
    public void writeTime(PrinterTime time) throws JposException {
        check();
        need(pendingDate != null, 0x73);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(pendingDate.getYear(), pendingDate.getMonth() - 1, pendingDate.getDay(), time.getHour(), time.getMin(), time.getSec());
        clockOffset = c.getTimeInMillis() / 1000 - System.currentTimeMillis() / 1000;
    }

    // ---------------- FS documents ----------------
    private void start(int type) { fsDocType = type; docTags = new ByteArrayOutputStream(); }
    private Doc addDoc(int type, TLVWriter w, int operation, long amount) {
        Doc d = new Doc();
        d.type = type; d.operation = operation; d.amount = amount; d.time = now();
        TLVWriter head = new TLVWriter();
        head.add(1012, d.time, 4);
        head.add(1040, docs.size() + 1, 4);
        if (!cashier.isEmpty()) head.add(1021, cashier);
        byte[] a = head.getBytes(), b = w.getBytes(), t = docTags.toByteArray();
        d.tlv = new byte[a.length + b.length + t.length];
        System.arraycopy(a, 0, d.tlv, 0, a.length);
        System.arraycopy(b, 0, d.tlv, a.length, b.length);
        System.arraycopy(t, 0, d.tlv, a.length + b.length, t.length);
        CRC32 crc = new CRC32();
        crc.update(serial(16, "9999078900").getBytes(StandardCharsets.US_ASCII));
        crc.update(d.tlv);
        d.fp = crc.getValue();
        docs.add(d);
        fsDocType = 0;
        docTags = new ByteArrayOutputStream();
        print("ФД " + docs.size() + " ФП " + d.fp);
        return d;
    }
    private Doc doc(long number) throws JposException {
        need(number >= 1 && number <= docs.size(), 0x08);
        return docs.get((int) number - 1);
    }
    public DocumentTLV fsReadDocumentTLV(int number) throws JposException { check(); return new DocumentTLV(doc(number).tlv); }
    public FSDocumentInfo fsFindDocument(long number) throws JposException {
        check();
        Doc d = doc(number);
        return new FSDocumentInfo(d.type, number, new FSDateTime(d.time), d.fp);
    }
    public void fsFindDocument(FSFindDocument query) throws JposException {
        check();
        Doc d = doc(query.getDocNumber());
        query.setDocument(d.type == 3 || d.type == 31 ? new FSDocumentReceipt(d.operation, d.amount)
                : new FSDocumentInfo(d.type, query.getDocNumber(), new FSDateTime(d.time), d.fp));
    }
    public void fsCancelDocument() throws JposException {
        check();
        if (receipt != null) print("ЧЕК АННУЛИРОВАН");
        receipt = null;
        start(0);
    }
    public void fsWriteTag(int tagId, long value, int length) throws JposException { TLVWriter w = new TLVWriter(); w.add(tagId, value, length); fsWriteTLV(w.getBytes()); }
    public void fsWriteTag(int tagId, String value) throws JposException { TLVWriter w = new TLVWriter(); w.add(tagId, value); fsWriteTLV(w.getBytes()); }
    public void fsWriteTag(int tagId, byte[] value) throws JposException { TLVWriter w = new TLVWriter(); w.add(tagId, value); fsWriteTLV(w.getBytes()); }
    public void fsWriteTLV(byte[] data) throws JposException {
        check();
        need(fsDocType != 0, 0x02);
        validTlv(data);
        docTags.write(data, 0, data.length);
    }
    private void validTlv(byte[] data) throws JposException {
        try { new TLVReader().read(data); } catch (IllegalArgumentException e) { throw err(0x08); }
    }
    public void fsWriteOperationTag(int tagId, long value, int length) throws JposException { TLVWriter w = new TLVWriter(); w.add(tagId, value, length); operationTag(w.getBytes()); }
    public void fsWriteOperationTag(int tagId, String value) throws JposException { TLVWriter w = new TLVWriter(); w.add(tagId, value); operationTag(w.getBytes()); }
    public void fsWriteOperationTag(int tagId, byte[] value) throws JposException { TLVWriter w = new TLVWriter(); w.add(tagId, value); operationTag(w.getBytes()); }
    private void operationTag(byte[] tlv) throws JposException {
        check();
        need(receipt != null && !receipt.items.isEmpty(), 0x73);
        validTlv(tlv);
        receipt.items.get(receipt.items.size() - 1).tags.write(tlv, 0, tlv.length);
    }

    // registration, re-registration, closing the FS
    public void fsStartFiscalization(int type) throws JposException {
        check();
        need(type == 0 ? !fiscal : fiscal, 0x02);
        start(1);
        startedType = type;
    }
    public void fsFiscalization(String inn, String rnm, int taxSystem, int mode) throws JposException { register(1, inn, rnm, taxSystem, mode, -1); }
    public void fsReFiscalization(String inn, String rnm, int taxSystem, int mode, int reason) throws JposException { register(11, inn, rnm, taxSystem, mode, reason); }
    private void register(int docType, String inn, String rnm, int tax, int mode, int reason) throws JposException {
        check();
        need(fsDocType == 1 && (docType == 1) == (startedType == 0), 0x02);
        TLVWriter w = new TLVWriter();
        w.add(1018, inn); w.add(1037, rnm); w.add(1062, tax, 1); w.add(1209, ffd, 1);
        w.add(1048, readTable(FS_TABLE, 1, 7)); w.add(1009, readTable(FS_TABLE, 1, 9));
        w.add(1046, readTable(FS_TABLE, 1, 10)); w.add(1017, readTable(FS_TABLE, 1, 12));
        int[] modeTags = {1056, 1002, 1001, 1109, 1110, 1108};
        for (int i = 0; i < modeTags.length; i++) w.add(modeTags[i], mode >> i & 1, 1);
        if (reason >= 0) w.add(1101, reason, 1);
        print(docType == 1 ? "ОТЧЕТ О РЕГИСТРАЦИИ" : "ОТЧЕТ ОБ ИЗМ. ПАРАМЕТРОВ РЕГИСТРАЦИИ");
        regDoc = docs.size() + 1;
        addDoc(docType, w, 0, 0);
        fiscal = true; regID = rnm; taxID = inn; taxSystem = tax; regMode = mode;
    }
    public void fsStartFiscalClose() throws JposException {
        check();
        need(fiscal && !dayOpen, 0x02);
        start(16);
    }
    public void fsPrintFiscalClose() throws JposException {
        check();
        need(fsDocType == 16, 0x02);
        print("ОТЧЕТ О ЗАКРЫТИИ ФН");
        addDoc(6, new TLVWriter(), 0, 0);
        fiscal = false;
    }
    public void fsResetState(FSResetState command) throws JposException {
        check();
        need(command.getPassword() == SYS_PASSWORD, 0x4F);
        need(command.getCode() == 0x16, 0x73);
        docs.clear(); fiscal = dayOpen = false; dayNumber = receiptsInDay = 0; receipt = null; start(0);
    }

    // shift
    public void fsStartDayOpen() throws JposException {
        check();
        need(fiscal, 0x02);
        need(!dayOpen, 0x73);
        start(2);
    }
    public void openFiscalDay() throws JposException {
        check();
        if (fsDocType != 2) fsStartDayOpen();
        dayOpen = true; dayNumber++; receiptsInDay = 0; dayOpenedAt = now();
        for (int i = 0; i < 4; i++) { cash.remove(193 + i); oper.remove(144 + i); }
        TLVWriter w = new TLVWriter();
        w.add(1038, dayNumber, 4); w.add(1050, 0, 1); w.add(1051, 0, 1); w.add(1052, 0, 1);
        print("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ " + dayNumber);
        addDoc(2, w, 0, 0);
    }
    public void fsStartDayClose() throws JposException {
        check();
        need(dayOpen, 0x73);
        start(8);
    }
    public void printZReport() throws JposException {
        check();
        need(dayOpen, 0x73);
        if (fsDocType != 8) start(8);
        receipt = null;
        printTotals("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ " + dayNumber);
        TLVWriter w = new TLVWriter();
        w.add(1038, dayNumber, 4); w.add(1118, receiptsInDay, 4); w.add(1097, docs.size(), 4);
        w.add(1098, docs.isEmpty() ? 0 : docs.get(0).time, 4); w.add(1116, docs.isEmpty() ? 0 : 1, 4);
        w.add(1050, 0, 1); w.add(1051, 0, 1); w.add(1052, 0, 1);
        addDoc(5, w, 0, 0);
        dayOpen = false;
    }
    private void printTotals(String title) {
        print(title);
        String[] names = {"ПРИХОД", "РАСХОД", "ВОЗВРАТ ПРИХОДА", "ВОЗВРАТ РАСХОДА"};
        for (int i = 0; i < 4; i++) print(names[i] + " " + oper.getOrDefault(144 + i, 0) + " = " + money(cash.getOrDefault(193 + i, 0L)));
        print("НАЛИЧНЫХ В КАССЕ " + money(cash.getOrDefault(REG_CASH, 0L)));
    }
    public void printXReport() throws JposException {
        check();
        need(dayOpen, 0x73);
        printTotals("X-ОТЧЕТ, СМЕНА " + dayNumber);
    }
    public void fsPrintCalcReport() throws JposException {
        check();
        need(fiscal, 0x02);
        start(32);
        TLVWriter w = new TLVWriter();
        w.add(1097, docs.size(), 4); w.add(1098, docs.isEmpty() ? 0 : docs.get(0).time, 4); w.add(1116, docs.isEmpty() ? 0 : 1, 4);
        print("ОТЧЕТ О ТЕКУЩЕМ СОСТОЯНИИ РАСЧЕТОВ");
        addDoc(21, w, 0, 0);
    }
    private static String money(long kopecks) { return java.math.BigDecimal.valueOf(kopecks, 2).toPlainString(); }
    private void addCash(long signedAmount) throws JposException {
        long c = cash.getOrDefault(REG_CASH, 0L) + signedAmount;
        need(c >= 0, 0x46);
        cash.put(REG_CASH, c);
    }
    public void cashIncome(long amount) throws JposException { cashInOut(amount, 242, 153, "ВНЕСЕНИЕ"); }
    public void cashOutcome(long amount) throws JposException { cashInOut(-amount, 243, 154, "ВЫПЛАТА"); }
    private void cashInOut(long signed, int reg, int op, String title) throws JposException {
        check();
        need(dayOpen && receipt == null, 0x73);
        addCash(signed);
        cash.merge(reg, Math.abs(signed), Long::sum);
        oper.merge(op, 1, Integer::sum);
        print(title + " " + money(Math.abs(signed)));
    }

    // ---------------- commands ----------------
    public void executeCommand(PrinterCommand c) throws JposException {
        check();
        need(c instanceof ReadPrinterModelParameters || c.getPassword() == SYS_PASSWORD || c.getPassword() == USR_PASSWORD, 0x4F);
        if (c instanceof ReadPrinterModelParameters) {
            ((ReadPrinterModelParameters) c).setParameters(new PrinterModelParameters(FS_TABLE, 0, 14, 0));
        } else if (c instanceof ReadFontMetrics) {
            int font = ((ReadFontMetrics) c).getFont();
            need(font >= 1 && font <= 3, 0x73);
            ((ReadFontMetrics) c).setMetrics(576, new int[]{12, 24, 16}[font - 1]);
        } else if (c instanceof FSReadDayParameters) {
            ((FSReadDayParameters) c).setResult(dayOpen ? 1 : 0, dayNumber, receiptsInDay);
        } else if (c instanceof OpenReceipt) {
            need(fiscal, 0x02);
            need(dayOpen && receipt == null, 0x73);
            need(now() - dayOpenedAt <= 86400, 0x16);
            start(4);
            receipt = new Receipt();
            receipt.type = ((OpenReceipt) c).getReceiptType();
            print((receipt.type & 0x80) != 0 ? "КАССОВЫЙ ЧЕК КОРРЕКЦИИ" : "КАССОВЫЙ ЧЕК");
        } else if (c instanceof FSPrintRecItem) {
            need(receipt != null, 0x73);
            Item it = new Item();
            it.item = ((FSPrintRecItem) c).getItem();
            receipt.items.add(it);
            print(it.item.text + "  " + java.math.BigDecimal.valueOf(it.item.quantity, 6).stripTrailingZeros().toPlainString() + " x " + money(it.item.price) + " = " + money(it.item.amount));
        } else if (c instanceof FSBindMC) {
            need(receipt != null && !receipt.items.isEmpty(), 0x73);
            receipt.items.get(receipt.items.size() - 1).codes.add(((FSBindMC) c).data);
        } else if (c instanceof FSCloseReceipt) {
            closeReceipt((FSCloseReceipt) c);
        } else if (c instanceof VoidFiscalReceipt) {
            need(receipt != null, 0x73);
            fsCancelDocument();
        } else if (!(c instanceof BeginNonFiscalDocument || c instanceof CloseNonFiscal)) {
            throw err(0x73);
        }
    }
    private void closeReceipt(FSCloseReceipt c) throws JposException {
        need(receipt != null, 0x73);
        long total = -c.discount, paid = 0;
        for (Item i : receipt.items) total += i.item.amount;
        for (long p : c.payments) paid += p;
        long change = paid - total;
        need(change >= 0 && change <= c.payments[0], 0x45);
        int kind = receipt.type & 0x0F; // 0 sale, 1 buy, 2 sale return, 3 buy return
        long sign = kind == 0 || kind == 3 ? 1 : -1;
        addCash(sign * (c.payments[0] - change));
        cash.merge(193 + kind, total, Long::sum);
        oper.merge(144 + kind, 1, Integer::sum);
        receiptsInDay++;
        int operation = new int[]{1, 3, 2, 4}[kind];
        TLVWriter w = new TLVWriter();
        w.add(1038, dayNumber, 4); w.add(1042, receiptsInDay, 4); w.add(1054, operation, 1); w.add(1055, c.taxSystem, 1);
        for (Item i : receipt.items) {
            TLVWriter s = new TLVWriter();
            s.add(1030, i.item.text); s.addVLN(1079, i.item.price); s.addFVLN(1023, i.item.quantity, (byte) 6);
            s.addVLN(1043, i.item.amount); s.add(1199, i.item.tax, 1); s.add(1214, i.item.paymentType, 1); s.add(1212, i.item.paymentItem, 1);
            for (byte[] code : i.codes) s.add(1163, code);
            byte[] st = s.getBytes(), tags = i.tags.toByteArray(), all = new byte[st.length + tags.length];
            System.arraycopy(st, 0, all, 0, st.length);
            System.arraycopy(tags, 0, all, st.length, tags.length);
            w.add(1059, all);
        }
        w.addVLN(1020, total); w.addVLN(1031, c.payments[0] - change);
        long electronic = 0;
        for (int i = 1; i <= 12; i++) electronic += c.payments[i];
        w.addVLN(1081, electronic); w.addVLN(1215, c.payments[13]); w.addVLN(1216, c.payments[14]); w.addVLN(1217, c.payments[15]);
        print("ИТОГ " + money(total));
        print("ОПЛАЧЕНО " + money(paid) + "  СДАЧА " + money(change));
        List<String> lines = receipt.lines;
        int docType = (receipt.type & 0x80) != 0 ? 31 : 3;
        receipt = null;
        Doc d = addDoc(docType, w, operation, total);
        lines.add("ФД " + docs.size() + " ФП " + d.fp);
        lastReceipt = lines;
        c.setResult(docs.size(), d.fp, change);
    }
    public void fsStartCorrectionReceipt() throws JposException {
        check();
        need(fiscal, 0x02);
        need(dayOpen && receipt == null, 0x73);
        start(4);
    }
    public void fsPrintCorrectionReceipt3(int correctionType, int operationType, long total, long cashSum, long electronic,
            long prePayment, long postPayment, long barter, long tax20, long tax10, long tax0, long taxNone,
            long tax120, long tax110, int taxSystem, Object[] values) throws JposException {
        check();
        need(fsDocType == 4 && receipt == null, 0x73);
        need(operationType == 1 || operationType == 3, 0x73);
        need(cashSum + electronic + prePayment + postPayment + barter == total, 0x45);
        addCash(operationType == 1 ? cashSum : -cashSum);
        receiptsInDay++;
        TLVWriter w = new TLVWriter();
        w.add(1173, correctionType, 1); w.add(1054, operationType, 1); w.add(1055, taxSystem, 1);
        long[] sums = {total, cashSum, electronic, prePayment, postPayment, barter, tax20, tax10, tax0, taxNone, tax120, tax110};
        int[] tags = {1020, 1031, 1081, 1215, 1216, 1217, 1102, 1103, 1104, 1105, 1106, 1107};
        for (int i = 0; i < tags.length; i++) w.addVLN(tags[i], sums[i]);
        print("ЧЕК КОРРЕКЦИИ  ИТОГ " + money(total));
        Doc d = addDoc(31, w, operationType, total);
        values[0] = receiptsInDay; values[1] = docs.size(); values[2] = d.fp;
    }

    // ---------------- printing ----------------
    public void printText(String text, FontNumber font) throws JposException { check(); print(text); }
    public void printText(String text) throws JposException { check(); print(text); }
    public void printBarcode(PrinterBarcode barcode) throws JposException {
        check();
        need(barcode.getText() != null && !barcode.getText().isEmpty(), 0x73);
        print(barcode.toString());
    }
    public void feedPaper(int lines) throws JposException {
        check();
        if (lines < 1 || lines > 255) throw new JposException(JposConst.JPOS_E_ILLEGAL, "Line count " + lines);
        for (int i = 0; i < lines; i++) print("");
    }
    public void printDuplicateReceipt() throws JposException {
        check();
        need(lastReceipt != null, 0x08);
        print("КОПИЯ");
        for (String s : lastReceipt) print(s);
    }

    // ---------------- marking codes ----------------
    /** The FS checks the code (a GS1 code: "01" + 14-digit GTIN + "21" + serial); with no OFD link the
     *  answer is computed here: status 15 and 2109 = 1 for a valid code, 2109 = 2 for an invalid one. */
    public FSCheckMCResult checkItemCode(int plannedStatus, int processingMode, byte[] code, byte[] tlv) throws JposException {
        check();
        need(fiscal, 0x02);
        need(plannedStatus >= 1 && plannedStatus <= 4, 0x73);
        if (tlv != null) validTlv(tlv);
        boolean valid = new String(code, StandardCharsets.US_ASCII).matches("(?s)01\\d{14}21.{1,20}.*");
        FSCheckMCResult r = new FSCheckMCResult();
        r.localCheckStatus = valid ? 3 : 1;
        r.serverCheckStatus = valid ? 15 : 1;
        TLVWriter w = new TLVWriter();
        w.add(2109, valid ? 1 : 2, 1);
        w.add(2105, 0, 1);
        r.serverTLVData = w.getBytes();
        lastCheckedCode = code;
        return r;
    }
    /** 0x01 accepts the last checked code, 0x00 rejects it, 0x02 starts over (forgets checked and accepted codes). */
    public void acceptItemCode(int action) throws JposException {
        check();
        if (action == 0x02) { acceptedCodes.clear(); lastCheckedCode = null; return; }
        need(lastCheckedCode != null && (action == 0 || action == 1), 0x73);
        if (action == 1) acceptedCodes.add(lastCheckedCode);
        lastCheckedCode = null;
    }
}
