/*
 * Builds the FIDO UAF request message for the authentication screen and starts that activity for a
 * result. launchFidoAuth computes the app's signing-certificate hash once, caches it as facetId
 * and passes the request list to processUafRequests. Its callback receives either a JSON object
 * that wraps the requests under uafProtocolMessage or the error JSON from buildErrorResponse.
 * Because the callback gets a message on every handled path, the activity is started even on
 * failure and then carries the error message. The first request's appId decides the checks: an
 * empty appId, or one equal to facetId, needs only a matching signature, while any other appId
 * also needs the server's trusted facet list to accept facetId.
 */
package com.sybenex.authenticator.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.sybenex.authenticator.common.IntentKeys
import com.sybenex.authenticator.common.RequestCodes
import com.sybenex.authenticator.network.NetworkApis
import com.sybenex.fido.client.FidoAuthActivity
import com.sybenex.fido.uaf.model.FacetData
import com.sybenex.fido.uaf.model.UafRequestData
import com.sybenex.fido.uaf.model.VersionData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateFactory

/**
 * Fido 인증 창을 실행한다.
 */
object FidoAuthLauncher {
    val tag: String = FidoAuthLauncher::class.java.simpleName

    private const val fidoOperationAction = "com.sybenex.intent.FIDO_OPERATION"
    private const val defaultCategory = "android.intent.category.DEFAULT"
    private const val uafMimeType = "application/fido.uaf_client+json"
    /**
     * Cached for the life of the object and filled on the first launch with the
     * "android:apk-key-hash:" string from computeApkKeyHash.
     */
    private var facetId: String? = null // 앱의 인증서 해시값


    /**
     * Produces {"uafProtocolMessage":""}, an object whose message is an empty string, and every
     * failure path in processUafRequests hands this to the callback.
     */
    fun buildErrorResponse(): String {
        var errorMessage = ""
        errorMessage = "{"
        errorMessage += "\"uafProtocolMessage\":" + "\"\"";
        errorMessage += "}"
        return errorMessage
    }

    /**
     * sha1 hash value 만들기
     * @param packageInfo 패키지 정보
     * @return 해시값
     */
    fun computeApkKeyHash(packageInfo: PackageInfo): String? {
        // Hashes the DER encoding of the first signing certificate with SHA-1 and Base64-encodes
        // it without padding or line breaks, so the 20-byte digest becomes 27 characters after the
        // prefix; any exception, including an empty signatures array, gives null.
        return try {
            val x509bytes = packageInfo.signatures[0].toByteArray()
            val `in` = ByteArrayInputStream(x509bytes)
            val fact = CertificateFactory.getInstance("X509")
            val x509 = fact.generateCertificate(`in`)
            val sha1 = MessageDigest.getInstance("SHA1")
            "android:apk-key-hash:" + Base64.encodeToString(sha1.digest(x509.encoded), Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Fido 인증 화면으로 이동
     * @param activity
     * @param userId 로그인에 사용할 유저 아이디
     * @param uafRequestData uaf 리퀘스트 데이터
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun launchFidoAuth(
            activity: Activity,
            userId: String,
            uafRequestData: ArrayList<UafRequestData>?
    ) {
        val fidoAuthActivityIntent = Intent(activity, FidoAuthActivity::class.java)

        // With !!, a null hash throws a NullPointerException here instead of being cached.
        if (null == facetId) {
            val packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES)
            facetId = computeApkKeyHash(packageInfo)!!
        }
        // The callback starts the activity, not this method, because in the trusted-facet branch
        // the message is only ready once the facet list response arrives.
        processUafRequests(uafRequestData, facetId!!, activity) { uafMessageRequest: String ->
            AuthLog.trace(tag, "FacetId: ${facetId!!}")
            AuthLog.trace(tag, "UAF auth request: $uafMessageRequest")
            val extras = Bundle()
            extras.putString(IntentKeys.usernameKey, userId)
            extras.putString(IntentKeys.messageKey, uafMessageRequest)
            fidoAuthActivityIntent.putExtras(extras)
            activity.startActivityForResult(
                    fidoAuthActivityIntent, RequestCodes.fidoAuthRequestCode)
        }
    }


    /**
     * Only the first request's operation header is read for appId and upv, but the whole list is
     * serialized into the outgoing message.
     */
    private fun processUafRequests(
            uafRequestData: ArrayList<UafRequestData>?,
            facetId: String, context: Context,
            callback: (uafProtocolMessage: String) -> Unit
    ) {

        // A null list and an empty list both go straight to the error message.
        if (uafRequestData.isNullOrEmpty()) {
            AuthLog.error(tag, "uafRequestData is null or empty")
            callback(FidoAuthLauncher.buildErrorResponse())
        } else {
            try {
                AuthLog.trace(tag, "getUafRequest data = " + uafRequestData[0].toString())
                val appID = uafRequestData[0].operationHeader.appId
                val upv = uafRequestData[0].operationHeader.upv
                if (TextUtils.isEmpty(appID)) {
                    // If the AppID is absent then set the FacetID as the AppID//

                    if (!FidoAuthLauncher.checkAppSignature(facetId, context)) {
                        callback(FidoAuthLauncher.buildErrorResponse())
                    } else {
                        // Writes facetId into the first request's header before serializing, so
                        // the outgoing message carries it as the appId.
                        uafRequestData[0].operationHeader.appId = facetId
                        // Starts the activity with the requests, as the trusted-facet branch does.
                        callback(JSONObject().put("uafProtocolMessage", JSONArray(Gson().toJson(uafRequestData))).toString())
                    }

                } else if (facetId != appID) {
                    //iteratte FacetListData and check
                    //Get the TrustedFacets for current profile installed on Server.
                    //Check if current App facetID is one of the trustedID.
                    NetworkApis.FidoApi.getFacetIdList(fun(response, error) {
                        var errorMessage = ""
                        if (null != response) {

                            // A response without a trusted facet list is treated as a failure, the
                            // same as a null response.
                            val trustedFacets = response.trustedFacets
                            if (null == trustedFacets) {
                                AuthLog.error(tag, "response.trustedFacets == null")
                                callback(FidoAuthLauncher.buildErrorResponse())
                            } else {
                                // Example: a facet with version major 1, minor 0 matches a request
                                // upv of major 1, minor 0 only if its ids list contains facetId.
                                val facetFound = matchesTrustedFacet(trustedFacets, upv, facetId)

                                if (!facetFound || !FidoAuthLauncher.checkAppSignature(facetId, context)) {

                                    AuthLog.error(tag,"!facetFound || !checkAppSignature(facetId, context)")
                                    errorMessage = FidoAuthLauncher.buildErrorResponse()
                                    callback(errorMessage)
                                } else {
                                    // Gson turns the list into a JSON array string, and JSONArray
                                    // parses it back so that it nests as an array and not as a
                                    // quoted string.
                                    val uafMsg = JSONObject()
                                    uafMsg.put("uafProtocolMessage", JSONArray(Gson().toJson(uafRequestData)))
                                    callback(uafMsg.toString())
                                }
                            }
                        } else {
                            AuthLog.error(tag,error.toString())
                            errorMessage = FidoAuthLauncher.buildErrorResponse()
                            callback(errorMessage)
                        }
                    })

                } else {
                    // When appId equals facetId, no server lookup is made and only the signature
                    // check applies.
                    var isSignatureVerified = false;
                    isSignatureVerified = FidoAuthLauncher.checkAppSignature(facetId, context);
                    if (!isSignatureVerified) {
                        callback(FidoAuthLauncher.buildErrorResponse())
                    } else {
                        // Starts the activity with the requests, as the trusted-facet branch does.
                        callback(JSONObject().put("uafProtocolMessage", JSONArray(Gson().toJson(uafRequestData))).toString())
                    }
                }
            } catch (e: JSONException) {
                // Only JSONException is caught here, and it is turned into the error message so
                // the callback still runs.
                e.printStackTrace()
                callback(FidoAuthLauncher.buildErrorResponse())
            }
        }
    }

    /**
     * Hashes each signing certificate's raw bytes with SHA-1 and returns true as soon as the
     * lowercased Base64 text contains the lowercased hash part of facetId; the match is
     * case-insensitive.
     */
    private fun checkAppSignature(facetId: String, context: Context) : Boolean {

        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            for (signature in packageInfo.signatures) {
                val md = MessageDigest.getInstance("SHA1")
                md.update(signature.toByteArray())
                var encodedSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT)

                encodedSignature = encodedSignature.lowercase()
                // For "android:apk-key-hash:XyZ" the parts are android, apk-key-hash and XyZ, so
                // index 2 selects the hash text.
                val clientCertHashDetails = facetId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val clientCertHashOrig = clientCertHashDetails[2].lowercase()
                // A contains test rather than equality, so the line break that Base64.DEFAULT
                // appends does not prevent a match.
                if (encodedSignature.contains(clientCertHashOrig)) {
                    return true
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Gives false when no signature matches, when the signatures array is empty, or when
        // either caught exception occurs.
        return false
    }

    /**
     * True when any trusted facet has a minor version of at least the request's minor, a major
     * version of at most the request's major, and lists reqFacetId among its ids; an empty list
     * gives false.
     */
    private fun matchesTrustedFacet(trustedFacets: ArrayList<FacetData>, reqVersion: VersionData, reqFacetId: String): Boolean {
        return trustedFacets.any {
            val minorCond = it.version.minor >= reqVersion.minor
            val majorCond = it.version.major <= reqVersion.major
            minorCond && majorCond && it.ids.contains(reqFacetId)
        }
    }

}
