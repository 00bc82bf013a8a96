/*
 * Stand-in for the payment app (a host we cannot have) that answers OpenSDK request Intents.
 * It keeps a journal of its transactions (SharedPreferences), pays with one test card and answers
 * with a result computed from the request: sale/refund of the amount, cancel of a journal
 * transaction by voucher or reference number, emergency cancel (service type 1) of the last one,
 * settlement totals of the journal, connection check; an error code for what it cannot do.
 */
package ru.galtatra.payapp;

import static ru.galtatra.opensdk.BaseRequest.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.galtatra.opensdk.BaseResponse;
import ru.galtatra.opensdk.CancelMsg;
import ru.galtatra.opensdk.CheckConnectMsg;
import ru.galtatra.opensdk.RefundMsg;
import ru.galtatra.opensdk.SaleMsg;
import ru.galtatra.opensdk.ServiceMsg;
import ru.galtatra.opensdk.SettleMsg;
import ru.galtatra.opensdk.TransResponse;

public class PaymentActivity extends Activity {
    static final String TERMINAL = "00012345", CARD = "220000******0004", PAYMENT_SYSTEM = "MIR";
    static final int SALE = 1, REFUND = 2, CANCEL = 3, SETTLE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stub answers and finishes inside onCreate, with no screen and no card reading. A
        // real payment app stays open until the cardholder has presented a card.
        super.onCreate(savedInstanceState);
        Bundle in = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        Bundle out = answer(in, getSharedPreferences("payapp_journal", MODE_PRIVATE));
        out.putString(COMMAND, in.getString(COMMAND));
        setResult(out.getInt(BaseResponse.RSP_CODE) == 0 ? RESULT_OK : RESULT_CANCELED,
                new Intent().putExtras(out));
        finish();
    }

    static Bundle answer(Bundle in, SharedPreferences j) {
        String cmd = String.valueOf(in.getString(COMMAND));
        long amount = in.getLong(AMOUNT);
        String orgRefNo = in.getString(ORG_REF_NO);
        switch (cmd) {
            case SaleMsg.COMMAND:
            case RefundMsg.COMMAND:
                if (amount <= 0) return status(1, "Invalid amount: " + amount);
                if (orgRefNo != null && find(j, -1, orgRefNo) == 0) return status(2, "Original transaction not found: " + orgRefNo);
                return trans(j, cmd.equals(SaleMsg.COMMAND) ? SALE : REFUND, amount, "Approved");
            case CancelMsg.COMMAND: {
                int v = find(j, in.getInt(VOUCHER_NO, -1), orgRefNo);
                return v == 0 ? status(2, "Transaction to cancel not found") : cancel(j, v, "Cancelled");
            }
            case ServiceMsg.COMMAND: {
                if (in.getInt(SERVICE_TYPE) != 1) return status(3, "Unsupported service type: " + in.getInt(SERVICE_TYPE));
                int last = j.getInt("last", 0);
                String[] e = entry(j, last);
                boolean ok = e != null && !e[0].equals(String.valueOf(CANCEL)) && e[4].equals("0");
                return ok ? cancel(j, last, "Emergency cancel done") : status(2, "No last transaction to cancel");
            }
            case SettleMsg.COMMAND: return settle(j);
            case CheckConnectMsg.COMMAND: return status(0, "Terminal " + TERMINAL + " connected");
            default: return status(4, "Unknown command: " + cmd);
        }
    }

    private static Bundle status(int code, String msg) {
        Bundle b = new Bundle();
        b.putInt(BaseResponse.RSP_CODE, code);
        b.putString(BaseResponse.RSP_MSG, msg);
        return b;
    }

    /** Journal entry: type;amount;refNo;authCode;voided(0/1). */
    private static String[] entry(SharedPreferences j, int v) {
        String s = j.getString("v" + v, null);
        return s == null ? null : s.split(";");
    }

    /** A not voided sale or refund by voucher number, else by reference number; 0 if none. */
    private static int find(SharedPreferences j, int voucher, String refNo) {
        for (int v = 1; v <= j.getInt("last", 0); v++) {
            String[] e = entry(j, v);
            if (e == null || e[0].equals(String.valueOf(CANCEL)) || e[4].equals("1")) continue;
            if (v == voucher || (voucher <= 0 && e[2].equals(refNo))) return v;
        }
        return 0;
    }

    private static Bundle trans(SharedPreferences j, int type, long amount, String msg) {
        int v = j.getInt("last", 0) + 1;
        String refNo = TERMINAL + String.format(Locale.US, "%04d", v);
        // The stub derives the authorization code from the amount and voucher number, while a real
        // payment app receives it from the card issuer's approval. For example, amount 1000 with
        // voucher 1 gives (7919000 + 104729) % 1000000 = 23729, printed as "023729".
        String auth = String.format(Locale.US, "%06d", (amount * 7919 + v * 104729L) % 1000000);
        j.edit().putInt("last", v).putString("v" + v, type + ";" + amount + ";" + refNo + ";" + auth + ";0").commit();
        Bundle b = status(0, msg);
        b.putInt(TransResponse.OPER_TYPE, type);
        b.putString(TransResponse.CARD_NO, CARD);
        b.putLong(TransResponse.VOUCHER_NO, v);
        b.putString(TransResponse.REF_NO, refNo);
        b.putString(TransResponse.AUTH_CODE, auth);
        b.putString(TransResponse.AMOUNT, String.valueOf(amount));
        b.putString(TransResponse.TRANS_TIME, new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        b.putString(TransResponse.PAYMENT_SYSTEM, PAYMENT_SYSTEM);
        b.putInt(TransResponse.CARD_TYPE, 1);
        b.putString(TransResponse.REPORT_TEXT, new String[] {"", "SALE", "REFUND", "CANCEL"}[type] + " "
                + rub(amount) + " RUB\nCARD " + CARD + "\nRRN " + refNo + " AUTH " + auth);
        return b;
    }

    private static Bundle cancel(SharedPreferences j, int v, String msg) {
        String[] e = entry(j, v);
        j.edit().putString("v" + v, e[0] + ";" + e[1] + ";" + e[2] + ";" + e[3] + ";1").commit();
        return trans(j, CANCEL, Long.parseLong(e[1]), msg);
    }

    private static Bundle settle(SharedPreferences j) {
        long[] count = new long[3], sum = new long[3];
        SharedPreferences.Editor edit = j.edit();
        for (int v = 1; v <= j.getInt("last", 0); v++) {
            String[] e = entry(j, v);
            edit.remove("v" + v);
            if (e == null || e[4].equals("1")) continue;
            int t = Integer.parseInt(e[0]);
            if (t == SALE || t == REFUND) {
                count[t]++;
                sum[t] += Long.parseLong(e[1]);
            }
        }
        edit.commit();
        ArrayList<String> lines = new ArrayList<>();
        lines.add("TERMINAL " + TERMINAL);
        lines.add("SALES " + count[SALE] + " " + rub(sum[SALE]));
        lines.add("REFUNDS " + count[REFUND] + " " + rub(sum[REFUND]));
        lines.add("TOTAL " + rub(sum[SALE] - sum[REFUND]));
        Bundle b = status(0, "Settlement done");
        b.putInt(TransResponse.OPER_TYPE, SETTLE);
        b.putString(TransResponse.AMOUNT, String.valueOf(sum[SALE] - sum[REFUND]));
        b.putString(TransResponse.REPORT_TEXT, String.join("\n", lines));
        b.putStringArrayList(TransResponse.REPORT_LIST, lines);
        return b;
    }

    private static String rub(long kop) {
        return String.format(Locale.US, "%s%d.%02d", kop < 0 ? "-" : "", Math.abs(kop) / 100, Math.abs(kop) % 100);
    }
}
