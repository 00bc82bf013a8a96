/*
 * Stand-in for the outside ESM marking service app (bound with action
 * ru.esp.esm.action.ACTION_ESM_SERVICE): it authenticates the client by its token, checks the
 * structure of each code it gets (GS1 DataMatrix: 01 GTIN-14 with a valid check digit, 21 serial,
 * then GS-separated groups, 93 = crypto tail), answers one MarkingCodeInfo per code and reports
 * its own status. It has no goods registry, so what only the registry knows stays null.
 */
package ru.esp.esm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.esp.esm.api.IBundleResultCallback;
import ru.esp.esm.api.IEsmService;
import ru.esp.esm.api.model.Cis;
import ru.esp.esm.api.model.ClientInfo;
import ru.esp.esm.api.model.CodesCheckRequest;
import ru.esp.esm.api.model.CodesCheckResponse;
import ru.esp.esm.api.model.KktInfoExternal;
import ru.esp.esm.api.model.MarkingCodeInfo;

public class EsmService extends Service {
    public static final String VERSION = "1.0";
    public static final int ERR_UNAUTHORIZED = 401;
    /** Per-code error codes: no crypto tail, bad structure. */
    public static final int CODE_NO_CRYPTO = 1, CODE_BAD_FORMAT = 2;
    private static final char GS = '\u001d';

    private final String inst = UUID.randomUUID().toString();
    private String lastClient;
    private long requests, checkedCodes;

    private final IEsmService.Stub binder = new IEsmService.Stub() {
        @Override
        public void codesCheck(IBundleResultCallback callback, CodesCheckRequest request) throws RemoteException {
            ClientInfo client = request.getClientInfo();
            if (client.getToken() == null || !client.getToken().matches("(?i)[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
                callback.onError(ERR_UNAUTHORIZED, "client token rejected: " + client.getName());
                return;
            }
            List<MarkingCodeInfo> codes = new ArrayList<>();
            for (Cis cis : request.getCisList().getCisList()) codes.add(check(cis.getCis()));
            synchronized (EsmService.this) {
                lastClient = client.getName() + " " + client.getId();
                requests++;
                checkedCodes += codes.size();
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("key", new CodesCheckResponse(codes, UUID.randomUUID().toString(),
                    System.currentTimeMillis(), inst, VERSION));
            callback.onSuccess(bundle);
        }

        @Override
        public void getInfo(IBundleResultCallback callback) throws RemoteException {
            Bundle bundle = new Bundle();
            synchronized (EsmService.this) {
                bundle.putParcelable("key", new KktInfoExternal(inst, VERSION, lastClient, requests, checkedCodes));
            }
            callback.onSuccess(bundle);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The code as sent (raw text or its Base64) is echoed as cis. */
    static MarkingCodeInfo check(String cis) {
        String[] f = fields(cis == null ? "" : cis);
        if (f == null) {
            try {
                f = fields(new String(Base64.decode(cis, Base64.DEFAULT), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                f = null;
            }
        }
        if (f == null)
            return new MarkingCodeInfo(cis, null, null, null, false, false, false, false, null, null, CODE_BAD_FORMAT,
                    null, null, null, null, null, null, null, null, null, null);
        boolean verified = f[2] != null && f[2].length() == 4;
        return new MarkingCodeInfo(cis, "01" + f[0] + "21" + f[1], f[0], null, true, verified, true, verified, null, null,
                verified ? 0 : CODE_NO_CRYPTO, null, null, f[0].charAt(0) == '0' ? "UNIT" : "GROUP", null, null,
                null, null, null, null, null);
    }

    /** {gtin, serial, crypto tail or null}, or null when the structure is wrong. */
    private static String[] fields(String s) {
        if (s.startsWith("]d2")) s = s.substring(3);
        while (!s.isEmpty() && s.charAt(0) == GS) s = s.substring(1);
        if (s.length() < 19 || !s.startsWith("01") || !s.startsWith("21", 16)) return null;
        String gtin = s.substring(2, 16);
        if (!gtin.matches("\\d{14}")) return null;
        int sum = 0;
        for (int i = 0; i < 13; i++) sum += (gtin.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
        if ((10 - sum % 10) % 10 != gtin.charAt(13) - '0') return null;
        int end = s.indexOf(GS, 18);
        String serial = end < 0 ? s.substring(18) : s.substring(18, end);
        if (serial.isEmpty() || serial.length() > 20) return null;
        String tail = null;
        if (end >= 0)
            for (String group : s.substring(end + 1).split(String.valueOf(GS)))
                if (group.startsWith("93")) tail = group.substring(2);
        return new String[] {gtin, serial, tail};
    }
}
