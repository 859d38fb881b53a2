/*
 * Sends the authentication token and a premaster secret to the server, each RSA-encrypted with the
 * server's public key, plus the app id in clear. setParams must run before toPacket, because
 * getContent reads all four values and calls getBytes on the token. The nested Provider builds the
 * reply object by turning the reply XML into JSON text stored as response data.
 */
package com.sybenex.android.mop.cligate.packet;

import android.util.Base64;

import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.ByteUtils;
import com.sybenex.android.mop.cligate.util.SecurityUtils;
import com.sybenex.android.mop.cligate.util.StringUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import org.xmlpull.v1.XmlPullParser;

/**
 * TokenKeyData 를 서버에 전송하기 위한 패킷.
 */
public class TokenKeyDataIQ extends IQ {

    public static final String NAME = "/Auth/TokenKeyData";

    private String mAppId;
    private String mServerPublicKey;
    private String mAuthnToken;
    private byte[] mPremasterBytes;

    public TokenKeyDataIQ() {
        super(NAME);
    }

    @Override
    protected String getContent() {
        // Each input passes through ByteUtils.swap before encryption, and each ciphertext passes
        // through it again afterwards.
        byte[] premaster = ByteUtils.swap(mPremasterBytes);

        // The token is turned into bytes with the platform default charset.
        byte[] data = mAuthnToken.getBytes();
        data = ByteUtils.swap(data);

        PublicKey publicKey = null;
        // The three checked key errors are rethrown unchecked, so getContent, and through it
        // toPacket, throws IllegalStateException when the key string cannot be read.
        try {
            publicKey = SecurityUtils.reversePublicKey(mServerPublicKey);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        }

        byte[] encryptedPreMasterSecret = SecurityUtils.encryptRsa(publicKey, premaster);
        byte[] encryptedAuthNToken = SecurityUtils.encryptRsa(publicKey, data);
        encryptedPreMasterSecret = ByteUtils.swap(encryptedPreMasterSecret);
        encryptedAuthNToken = ByteUtils.swap(encryptedAuthNToken);

        // NO_WRAP keeps each value on one line, with no line breaks inside its tag.
        String premasterSecret = Base64.encodeToString(encryptedPreMasterSecret, Base64.NO_WRAP);
        String authnToken = Base64.encodeToString(encryptedAuthNToken, Base64.NO_WRAP);

        StringBuilder sb = new StringBuilder();
        StringUtils.hugToTag(sb, "PremasterSecret", premasterSecret);
        StringUtils.hugToTag(sb, "AuthnToken", authnToken);
        StringUtils.hugToTag(sb, "AppId", mAppId);

        return sb.toString();
    }

    public void setParams(String appId, String serverPublicKey, String authnToken, byte[] premaster) {
        mAppId = appId;
        mServerPublicKey = serverPublicKey;
        mAuthnToken = authnToken;
        mPremasterBytes = premaster;
    }

    public static class Provider implements IQProvider
    {
        @Override
        public IQ parseIQ(XmlPullParser parser, String xml) {
            TokenKeyDataIQ token = new TokenKeyDataIQ();
            token.setResponseData(XML.toJSONObject(xml).toString());
            return token;
        }
    }
}
