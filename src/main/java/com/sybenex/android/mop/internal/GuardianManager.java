/*
 * Sends the guardian requests as a singleton: each method builds a GuardianRequest with a
 * listener, then executes it with the given MetaData. The listener turns an HTTP error into an
 * error NcResult built from the MetaData's API domain, and turns a response into a success
 * NcResult carrying the response data. A null callback is allowed and simply gets no result.
 * MetaData is dereferenced on the error path and passed to execute, so it must not be null.
 * GuardianDialog calls meetAgeLimit, or else sendEmail, verifyCode and agree in that order,
 * feeding each response's token into the next call.
 */
package com.sybenex.android.mop.internal;

import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.GuardianRequest;
import com.sybenex.android.mop.utils.NcResultBuilder;

class GuardianManager {
    private static final String TAG = GuardianManager.class.getSimpleName();

    /**
     * The static initializer calls get(), so the instance is created while the class initializes,
     * and later calls return it through the null checks.
     */
    private static GuardianManager mInstance = GuardianManager.get();

    private GuardianManager() {
    }

    /**
     * Double-checked creation under the class lock; after the static initializer has run, this
     * only returns the existing instance.
     */
    public static GuardianManager get() {
        if (null == mInstance) {
            synchronized (GuardianManager.class) {
                if (null == mInstance) {
                    mInstance = new GuardianManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The second argument is forwarded unchanged to GuardianRequest.agree; GuardianDialog passes
     * the verified email token here.
     */
    void agree(String session, String email_token_id, final NcCallback callback, final MetaData metaData) {
        BaseHttpRequest request = GuardianRequest.agree(session, email_token_id, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse item) {
                if (null != callback) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), item));
                }
            }

            @Override
            public void onResponse(HttpResponse item) {
                NcJSONObject data = item.getData();

                if (null != callback) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }
        });
        // Executed only after the listener is attached, so either onError or onResponse can
        // deliver the result.
        request.execute(metaData);
    }

    void getPolicies(final NcCallback callback, final MetaData metaData) {
        BaseHttpRequest request = GuardianRequest.getPolicies(new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse item) {
                if (null != callback) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), item));
                }
            }

            @Override
            public void onResponse(HttpResponse item) {
                NcJSONObject data = item.getData();

                if (null != callback) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }
        });
        request.execute(metaData);
    }

    void meetAgeLimit(String session, final NcCallback callback, final MetaData metaData) {
        BaseHttpRequest request = GuardianRequest.meetAgeLimit(session, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse item) {
                if (null != callback) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), item));
                }
            }

            @Override
            public void onResponse(HttpResponse item) {
                NcJSONObject data = item.getData();

                if (null != callback) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }
        });

        request.execute(metaData);
    }

    void sendEmail(String session, String email, final NcCallback callback, final MetaData metaData) {
        // The SDK's internal language code is sent along with the session and address.
        BaseHttpRequest request = GuardianRequest.sendEmail(session, NcPlatformSdk.getLanguageCodeInternal(), email,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onError(HttpResponse item) {
                        if (null != callback) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), item));
                        }
                    }

                    @Override
                    public void onResponse(HttpResponse item) {
                        NcJSONObject data = item.getData();

                        if (null != callback) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(data));
                        }
                    }
                });

        request.execute(metaData);
    }

    void verifyCode(String session, String email_token_id, String email_token_value, final NcCallback callback, final MetaData metaData) {
        // email_token_value is the code the user typed, sent with the token id returned by
        // sendEmail.
        BaseHttpRequest request = GuardianRequest.verifyEmail(session, email_token_id, email_token_value,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onError(HttpResponse item) {
                        if (null != callback) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), item));
                        }
                    }

                    @Override
                    public void onResponse(HttpResponse item) {
                        NcJSONObject data = item.getData();

                        if (null != callback) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(data));
                        }
                    }
                });

        request.execute(metaData);
    }

}
