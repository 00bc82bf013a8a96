/*
 * Stand-in for the outside marking-code service that the connectors bind (IMarkingManager; the
 * service apps run on the cash register, no registry serves them). It checks each code's GS1 structure:
 * AI 01 GTIN (14 digits, check digit), AI 21 serial, optional AI 17 expiry, crypto key/tail
 * (91+92 or 93). errorCode: 0 ok, 1 not a marking code, 2 bad GTIN check digit, 3 no crypto tail.
 * Codes may be plain text (GS = \u001d) or Base64 of it. Answers through the callback, response under "key".
 */
package ru.obvonex.os.tspiot.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.obvonex.os.tspiot.api.IBundleResultCallback;
import ru.obvonex.os.tspiot.api.IMarkingManager;
import ru.obvonex.os.tspiot.api.model.MarkingCodeInfo;
import ru.obvonex.os.tspiot.api.model.MarkingVerifyRequest;
import ru.obvonex.os.tspiot.api.model.MarkingVerifyResponse;

/**
 * Binds one IMarkingManager stub; requestCheck reports an empty code list or a missing client
 * token through onError, otherwise runs check on each code in order and returns one response with
 * a random id and the current time. check tries Base64 only when a code does not start with 01,
 * derives the validity flags from one error code, and gives codes past the structure test blocked
 * and sold false and package UNIT.
 */
public class MarkingManagerService extends Service {
    private static final char GS = '\u001d';

    private final IMarkingManager.Stub binder = new IMarkingManager.Stub() {
        @Override
        public void requestCheck(IBundleResultCallback callback, MarkingVerifyRequest request) throws RemoteException {
            if (request == null || request.getCodes() == null || request.getCodes().isEmpty()) {
                callback.onError(1, "no codes in request");
                return;
            }
            if (request.getClientInfo() == null || request.getClientInfo().getToken() == null
                    || request.getClientInfo().getToken().isEmpty()) {
                callback.onError(2, "client not identified");
                return;
            }
            List<MarkingCodeInfo> infos = new ArrayList<>();
            for (String code : request.getCodes()) infos.add(check(code));
            Bundle result = new Bundle();
            result.putParcelable("key", new MarkingVerifyResponse(infos, UUID.randomUUID().toString(),
                    System.currentTimeMillis(), MarkingManagerService.class.getSimpleName(), "1"));
            callback.onSuccess(result);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static String plain(String code) {
        if (code.startsWith("01")) return code;
        try {
            String s = new String(java.util.Base64.getMimeDecoder().decode(code), StandardCharsets.UTF_8);
            if (s.startsWith("01")) return s;
        } catch (IllegalArgumentException ignored) { }
        return code;
    }

    static MarkingCodeInfo check(String raw) {
        String code = plain(raw);
        MarkingCodeInfo info = new MarkingCodeInfo(raw);
        info.setPrintView(code.replace(GS, ' '));
        if (!code.matches("01\\d{14}21.+")) {
            info.setErrorCode(1);
            info.setValid(false);
            return info;
        }
        String gtin = code.substring(2, 16);
        int end = code.indexOf(GS, 18);
        if (end < 0) end = Math.min(code.length(), 31); // no separators: 13-char serial
        String serial = code.substring(18, end);
        info.setGtin(gtin);
        info.setPrintView("01" + gtin + "21" + serial);
        boolean key = false, tail = false;
        String rest = code.substring(end);
        int cut = Math.min(rest.length(), 6); // without separators the key (91/93 + 4 chars) comes first
        String[] ais = rest.indexOf(GS) >= 0 ? rest.split(String.valueOf(GS)) : new String[] {rest.substring(0, cut), rest.substring(cut)};
        for (String ai : ais) {
            if (ai.startsWith("91") && ai.length() == 6) key = true;
            else if (ai.startsWith("92") && ai.length() > 2) tail = key;
            else if (ai.startsWith("93") && ai.length() == 6) tail = key = true;
            else if (ai.matches("17\\d{6}"))
                info.setExpireDate("20" + ai.substring(2, 4) + "-" + ai.substring(4, 6) + "-" + ai.substring(6, 8));
        }
        int err = checkDigit(gtin) ? (key && tail ? 0 : 3) : 2;
        info.setErrorCode(err);
        info.setValid(err == 0);
        info.setVerified(err == 0);
        info.setFound(err != 1 && err != 2);
        info.setRealizable(err == 0);
        info.setUtilised(err == 0);
        info.setBlocked(false);
        info.setSold(false);
        info.setPackageType("UNIT");
        return info;
    }

    static boolean checkDigit(String gtin) {
        int sum = 0;
        for (int i = 0; i < 13; i++) sum += (gtin.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
        return (10 - sum % 10) % 10 == gtin.charAt(13) - '0';
    }
}
