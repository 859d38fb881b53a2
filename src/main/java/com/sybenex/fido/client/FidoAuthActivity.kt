/*
 * Runs one UAF operation passed in the launching intent and reports its outcome as the activity
 * result. onCreate checks the API level, fingerprint hardware and enrollment, the username and the
 * message. processOperation then unwraps the protocol text and chooses registration,
 * authentication or deregistration by the quoted operation name it contains. Registration and
 * authentication first show a fingerprint dialog over a signature from the user's stored key pair
 * and finish in its callback, while deregistration completes at once. Results go out through
 * success or fail, and a per-user invalidation flag in FidoPreferences carries key failures over
 * to later requests.
 */
package com.sybenex.fido.client

import android.app.Activity
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.text.TextUtils
import com.sybenex.fido.uaf.crypto.FidoKeystoreAndroidM
import com.sybenex.fido.uaf.crypto.FidoSignerAndroidM
import com.sybenex.fido.uaf.operation.Operator
import java.security.KeyPair
import java.security.KeyStoreException
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import org.json.JSONObject
import org.spongycastle.jce.provider.BouncyCastleProvider

class FidoAuthActivity : Activity() {

    private val TAG = FidoAuthActivity::class.java.simpleName
    private val KEY_UAF_INTENT_TYPE = "UAFIntentType"
    private val KEY_COMPONENT_NAME = "componentName"
    private val KEY_USER_NAME = "username"
    private val KEY_ERROR_CODE = "errorCode"
    private val KEY_MESSAGE = "message"

    private val VALUE_UAF_OPERATION_RESULT = "UAF_OPERATION_RESULT"

    /**
     * The names include their double quotes, so after extract unescapes the message they match a
     * quoted JSON value such as "Reg" rather than the bare word inside other text.
     */
    private val OP_REG = "\"Reg\""
    private val OP_AUTH = "\"Auth\""
    private val OP_DEREG = "\"Dereg\""

    /**
     * FingerprintManager needs API 23, so onCreate rejects older devices before using it.
     */
    private val mIsAndroidM = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M

    private var mUserName: String? = null
    /**
     * Set by extract and read again in the fingerprint callbacks, which run after processOperation
     * has returned.
     */
    private var mUafMessage: String? = null
    private var mFidoKeystore: FidoKeystoreAndroidM? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!mIsAndroidM) {
            fail(FidoErrorCode.UNKNOWN, FidoMessage.LOW_API_VERSION)
            return
        }

        if (!supportsFingerprintAuth()) {
            fail(FidoErrorCode.UNKNOWN, FidoMessage.NOT_SUPPORTED)
            return
        }

        // Must precede processOperation, which reads and writes the per-user flags; before init
        // those calls read false and write nothing.
        FidoPreferences.init(this)

        // register the SpongyCastle provider
        Security.addProvider(BouncyCastleProvider())

        // fido keystore
        mFidoKeystore = FidoKeystoreAndroidM()
        if (mFidoKeystore == null) {
            fail(FidoErrorCode.UNKNOWN, FidoMessage.INVALID_KEYSTORE)
            return
        }

        // username
        mUserName = intent.extras?.getString(KEY_USER_NAME)
        if (TextUtils.isEmpty(mUserName)) {
            fail(FidoErrorCode.UNKNOWN, FidoMessage.INVALID_USERNAME)
            return
        }

        // uaf message
        val uafMessage = intent.extras.getString(KEY_MESSAGE)
        if (TextUtils.isEmpty(uafMessage)) {
            fail(FidoErrorCode.UNKNOWN, FidoMessage.INVALID_UAF_MESSAGE)
            return
        }

        // process uaf operation
        processOperation(uafMessage)
    }

    private fun supportsFingerprintAuth(): Boolean {
        if (mIsAndroidM) {
            val fm = getSystemService(FingerprintManager::class.java)
            if (fm != null && fm.isHardwareDetected && fm.hasEnrolledFingerprints()) {
                return true
            }
        }

        return false
    }

    /**
     * Synchronous exceptions, such as a JSONException from extract or a keystore error that
     * startFingerprintAuth does not catch, end in fail with the exception text; the dialog
     * callbacks run later, outside this try.
     */
    private fun processOperation(uafMessageParam: String) {

        LogUtil.d(TAG, "processOperation: $uafMessageParam")

        try {
            mUafMessage = extract(uafMessageParam)

            // Names are tested in the order Reg, Auth, Dereg, so a message holding several is
            // handled as the first one found.
            if (mUafMessage!!.contains(OP_REG)) {
                LogUtil.d(TAG, "op=Reg")

                //Generate Keystore if not exist or invalidate
                if (!mFidoKeystore!!.hasKey(mUserName) || FidoPreferences.isKeyInvalidated(mUserName)) {
                    FidoPreferences.removeUser(mUserName)
                    mFidoKeystore!!.generateKeyPair(mUserName)
                }

                // A non-null CryptoObject means the finger matched; null comes from the dialog's
                // close button.
                startFingerprintAuth { cryptoObject ->
                    if (cryptoObject != null) {
                        val resultMsg = Operator().reg(mUserName, mUafMessage, mFidoKeystore)
                        success(resultMsg)
                    } else {
                        fail(FidoErrorCode.USER_CANCELLED, FidoMessage.CANCELED)
                    }
                }
            } else if (mUafMessage!!.contains(OP_AUTH)) {
                LogUtil.d(TAG, "op=Auth")

                // An earlier key failure refuses Auth at once, without a prompt, until Reg
                // regenerates the key.
                if (FidoPreferences.isKeyInvalidated(mUserName)) {
                    fail(FidoErrorCode.USER_CANCELLED, FidoMessage.FINGERPRINT_KEY_INVALIDATED)
                } else {
                    startFingerprintAuth { cryptoObject ->
                        if (cryptoObject != null) {
                            try {
                                val uafSigner = FidoSignerAndroidM(cryptoObject.signature)
                                val resultMsg = Operator().auth(mUserName, mUafMessage, uafSigner, null)
                                success(resultMsg)
                            } catch (e: RuntimeException) {
                                // The cause's text is searched for the three exception class
                                // names, ignoring case; a RuntimeException with no cause gives the
                                // text "null", matches none and ends in the generic failure.
                                val s = e.cause.toString()
                                if (s.contains(SignatureException::class.java.simpleName, true) || s.contains(KeyStoreException::class.java.simpleName, true) || s.contains(KeyPermanentlyInvalidatedException::class.java.simpleName, true)) {
                                    fingerprintInvalidated(e)
                                } else {
                                    e.printStackTrace()
                                    fail(FidoErrorCode.USER_CANCELLED, FidoMessage.UNKNOWN_EXCEPTION)
                                }
                            }
                        } else {
                            fail(FidoErrorCode.UNKNOWN, FidoMessage.CANCELED)
                        }
                    }
                }
            } else if (mUafMessage!!.contains(OP_DEREG)) {
                LogUtil.d(TAG, "op=Dereg")

                val resultMsg = Operator().dereg(mUserName, mFidoKeystore)
                success(resultMsg)
            } else {
                // No known operation (e.g. the launcher's error payload) finishes with an error result.
                fail(FidoErrorCode.UNKNOWN, FidoMessage.INVALID_UAF_MESSAGE)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            fail(FidoErrorCode.UNKNOWN, "Unknown Exception : ${e.message}")
        }
    }

    /**
     * Sets the user's flag, which makes later Auth requests fail up front and the next Reg replace
     * the key, then reports the failure.
     */
    private fun fingerprintInvalidated(e: Exception) {
        e.printStackTrace()
        LogUtil.w(TAG, e)
        FidoPreferences.setInvalidate(mUserName, true)
        fail(FidoErrorCode.USER_CANCELLED, FidoMessage.FINGERPRINT_KEY_INVALIDATED)
    }

    /**
     * Initialises a SHA256withECDSA Signature with the user's private key and hands it to the
     * dialog; the three caught key errors mark the user invalidated instead of prompting, while
     * other exceptions reach processOperation.
     */
    private fun startFingerprintAuth(callback: (FingerprintManager.CryptoObject?) -> Unit) {
        LogUtil.d(TAG, "mUserName: $mUserName")

        val cryptoObject: FingerprintManager.CryptoObject
        try {
            val signature: Signature = Signature.getInstance("SHA256withECDSA")
            val keyPair: KeyPair = mFidoKeystore!!.getKeyPair(mUserName)
            signature.initSign(keyPair.private)
            cryptoObject = FingerprintManager.CryptoObject(signature)
            FingerPrintDialog(this, cryptoObject) {
                callback.invoke(it)
            }.show()
        } catch (e: KeyPermanentlyInvalidatedException) {
            fingerprintInvalidated(e)
        } catch (e: SignatureException) {
            fingerprintInvalidated(e)
        } catch (e: KeyStoreException) {
            fingerprintInvalidated(e)
        }

    }

    /**
     * The extras go into the same intent that launched the activity, so its input message is
     * replaced by the result; fail builds the same bundle with RESULT_CANCELED and the given error
     * code.
     */
    private fun success(message: String) {
        LogUtil.d(TAG, "Authentication Success : $message")

        val bundle = Bundle()
        bundle.putInt(KEY_ERROR_CODE, FidoErrorCode.NO_ERROR)
        bundle.putString(KEY_MESSAGE, message)
        bundle.putString(KEY_COMPONENT_NAME, intent.component.flattenToString())
        bundle.putString(KEY_UAF_INTENT_TYPE, VALUE_UAF_OPERATION_RESULT)
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun fail(errorCode: Int, message: String) {
        LogUtil.w(TAG, String.format("Authentication Fail(%d) : %s", errorCode, message))

        val bundle = Bundle()
        bundle.putInt(KEY_ERROR_CODE, errorCode)
        bundle.putString(KEY_MESSAGE, message)
        bundle.putString(KEY_COMPONENT_NAME, intent.component.flattenToString())
        bundle.putString(KEY_UAF_INTENT_TYPE, VALUE_UAF_OPERATION_RESULT)
        intent.putExtras(bundle)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * A missing uafProtocolMessage makes getString throw, which processOperation reports as a
     * failure. Each backslash-quote pair becomes a plain quote, so {\"op\":\"Reg\"} turns into
     * {"op":"Reg"}.
     */
    private fun extract(param: String): String {
        val jsonObject = JSONObject(param)
        val uafMsg = jsonObject.getString("uafProtocolMessage")
        // The unescaped text is returned.
        return uafMsg.replace("\\\"", "\"")
    }
}
