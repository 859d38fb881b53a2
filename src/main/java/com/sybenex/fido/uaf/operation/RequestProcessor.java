/*
 * Builds a UAF response object from a parsed request for authentication or registration. Both
 * methods copy upv, op, appId and serverData into a new header. They then put appId, an empty
 * facet ID and the request challenge into final challenge parameters, serialise those to JSON,
 * base64url-encode them as fcParams, and add one assertion from the matching builder.
 */
package com.sybenex.fido.uaf.operation;

import com.google.gson.Gson;
import com.sybenex.fido.uaf.Constant;
import com.sybenex.fido.uaf.crypto.Base64url;
import com.sybenex.fido.uaf.crypto.FidoSigner;
import com.sybenex.fido.uaf.model.AssertionData;
import com.sybenex.fido.uaf.model.FinalChallengeParams;
import com.sybenex.fido.uaf.model.OperationHeaderData;
import com.sybenex.fido.uaf.model.UafRequestData;
import com.sybenex.fido.uaf.model.UafResponseData;

import java.security.KeyPair;
import java.util.ArrayList;

public class RequestProcessor {

    public static UafResponseData getAuthUafResponseData(String username, UafRequestData uafRequestData, KeyPair keyPair, FidoSigner signer) {
        AuthAssertionBuilder authAssertionBuilder = new AuthAssertionBuilder(username, signer, keyPair);

        UafResponseData responseData = new UafResponseData();

        OperationHeaderData ohd = new OperationHeaderData(uafRequestData.getOperationHeader().getUpv(), uafRequestData.getOperationHeader().getOp(), uafRequestData.getOperationHeader().getAppId(), uafRequestData.getOperationHeader().getServerData());

        responseData.setOperationHeader(ohd);
        FinalChallengeParams fcp = new FinalChallengeParams();
        fcp.setAppID(uafRequestData.getOperationHeader().getAppId());
        fcp.setFacetID(getFacetId());
        fcp.setChallenge(uafRequestData.getChallenge());

        String fcParams = new Gson().toJson(fcp);
        // getBytes() uses the platform default charset.
        responseData.setFcParams(Base64url.encodeToString(fcParams.getBytes()));

        responseData.setAssertions(new ArrayList<>());
        // The builder gets responseData only after its header and fcParams are set, so anything it
        // reads from them is already filled in.
        responseData.getAssertions().add(new AssertionData(Constant.ASSERTION_SCHEME, authAssertionBuilder.getAssertions(responseData)));

        return responseData;
    }

    /**
     * Always empty, so the encoded parameters always contain "facetID":"".
     */
    private static String getFacetId() {
        return "";
    }

    /**
     * Mirrors getAuthUafResponseData step for step. The only difference is the builder:
     * RegAssertionBuilder takes just the username and key pair, with no signer.
     */
    public static UafResponseData getRegUafResponseData(String username, UafRequestData uafRequestData, KeyPair keyPair) {
        UafResponseData responseData = new UafResponseData();

        RegAssertionBuilder regAssertionBuilder = new RegAssertionBuilder(username, keyPair);

        OperationHeaderData ohd = new OperationHeaderData(uafRequestData.getOperationHeader().getUpv(), uafRequestData.getOperationHeader().getOp(), uafRequestData.getOperationHeader().getAppId(), uafRequestData.getOperationHeader().getServerData());

        responseData.setOperationHeader(ohd);
        FinalChallengeParams fcp = new FinalChallengeParams();
        fcp.setAppID(uafRequestData.getOperationHeader().getAppId());
        fcp.setFacetID(getFacetId());
        fcp.setChallenge(uafRequestData.getChallenge());

        String fcParams = new Gson().toJson(fcp);
        responseData.setFcParams(Base64url.encodeToString(fcParams.getBytes()));

        responseData.setAssertions(new ArrayList<>());

        responseData.getAssertions().add(new AssertionData(Constant.ASSERTION_SCHEME, regAssertionBuilder.getAssertions(responseData)));

        return responseData;
    }
}
