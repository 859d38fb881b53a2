/*
 * Turns a server's UAF request JSON into the wrapped response string for registration,
 * authentication or deregistration. Each operation parses a JSON array, keeps only its first
 * request and passes it to RequestProcessor with the key material. It then serialises the single
 * response as a one-element list and embeds that JSON as an escaped string in a uafProtocolMessage
 * object. All three share one Gson instance.
 */
package com.sybenex.fido.uaf.operation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sybenex.fido.client.FidoPreferences;
import com.sybenex.fido.uaf.crypto.FidoKeystoreAndroidM;
import com.sybenex.fido.uaf.crypto.FidoSigner;
import com.sybenex.fido.uaf.model.UafRequestData;
import com.sybenex.fido.uaf.model.UafResponseData;

import java.lang.reflect.Type;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

public class Operator {
    private Gson gson;

    public Operator() {
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    private String getUafProtocolMsg(String msg) {
        // Backslashes must be escaped before quotes; in the reverse order, the backslash added
        // before each quote would be doubled. For example, {"a":"b"} becomes {\"a\":\"b\"} inside
        // the wrapper.
        msg = msg.replace("\\", "\\\\");
        msg = msg.replace("\"", "\\\"");

        return "{\"uafProtocolMessage\":\"" + msg + "\"}";
    }

    /**
     * Expects a JSON array and returns only element 0, ignoring any others. An empty array makes
     * get(0) throw IndexOutOfBoundsException.
     */
    private UafRequestData getUafRequestData(String requestData) {
        Type listType = new TypeToken<List<UafRequestData>>() {}.getType();
        List<UafRequestData> uafRequestDataList = gson.fromJson(requestData, listType);
        UafRequestData uafRequestData = uafRequestDataList.get(0);

        return uafRequestData;
    }

    public String auth(String username, String askJson, FidoSigner signer, KeyPair keyPair) {
        UafRequestData uafRequestData = getUafRequestData(askJson);
        UafResponseData responseData = RequestProcessor.getAuthUafResponseData(username, uafRequestData, keyPair, signer);

        List<UafResponseData> responseDataList = new ArrayList<>();
        responseDataList.add(responseData);

        return getUafProtocolMsg(gson.toJson(responseDataList));
    }

    /**
     * Removes the stored key and the user's preferences before replying. The reply carries an
     * empty list, so the result is {"uafProtocolMessage":"[]"}.
     */
    public String dereg(String username, FidoKeystoreAndroidM keystore) {
        keystore.removeKey(username);
        FidoPreferences.INSTANCE.removeUser(username);

        List<UafResponseData> list = new ArrayList<>();

        return getUafProtocolMsg(gson.toJson(list));
    }

    /**
     * The key pair comes from the keystore by username, while auth takes one from its caller.
     */
    public String reg(String username, String askJson, FidoKeystoreAndroidM keystore) {
        KeyPair keyPair = keystore.getKeyPair(username);

        UafRequestData requestData = getUafRequestData(askJson);

        UafResponseData responseData = RequestProcessor.getRegUafResponseData(username, requestData, keyPair);
        List<UafResponseData> responseDataList = new ArrayList<>();
        responseDataList.add(responseData);

        return getUafProtocolMsg(gson.toJson(responseDataList));
    }
}
