/*
 * Sends signaling requests over the shared CliGate connection and routes each reply back to the
 * caller's NcCallback. The constructor registers parsers in the global ProviderManager for the
 * signaling and push reply paths and for the presence and signaling notification paths, so packets
 * on those paths can be turned into objects. Every request method follows the same sequence:
 * checkConnected, then build the IQ, register an IQListener on mConnection filtered by that IQ's
 * transaction id, set the parameters and call sendPacket. A failed connection check reports a
 * method-specific code together with 3001. A reply carrying an error is reported through
 * buildError, and any other reply becomes a success result holding its response data.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.cligate.api.listener.IQListener;
import com.sybenex.android.mop.cligate.api.packet.Notice;
import com.sybenex.android.mop.cligate.api.packet.UserInfo;
import com.sybenex.android.mop.cligate.api.packet.UserLogout;
import com.sybenex.android.mop.cligate.api.packet.push.GetPushsBadgeCountIQ;
import com.sybenex.android.mop.cligate.api.packet.push.ListPushsIQ;
import com.sybenex.android.mop.cligate.api.packet.push.RemovePushsIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.CreateRoomIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.GetAppDataIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.GetIceServersIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.JoinIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.LeaveRoomIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.ListGamesIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.NotifySignaling;
import com.sybenex.android.mop.cligate.api.packet.signaling.RegisterUserIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.SendMessageIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.SetAppDataIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.SignalingKeepAliveIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.UpdateRoomIQ;
import com.sybenex.android.mop.cligate.filter.IQTransactionIdFilter;
import com.sybenex.android.mop.cligate.model.ErrorData;
import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.provider.ProviderManager;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

/**
 * CligateApi 사용하는 매니저(채팅등)
 */
public class CliGateApiManager extends BaseCliGateManager {
    /**
     * Log tag for the round-trip latency line that each request writes when its reply arrives. It
     * is kept separate from TAG so these lines can be filtered apart from the other logs.
     */
    private static final String API_DELAY_TAG = "API_DELAY";
    private static final String TAG = CliGateApiManager.class.getSimpleName();

    /**
     * Lazily created sole instance. It is volatile so that the double-checked locking in get()
     * hands other threads a fully constructed object, provider registrations included.
     */
    private static volatile CliGateApiManager mInstance;

    private CliGateApiManager() {
        super();
        registerProviders();
    }

    /**
     * The unsynchronized null test avoids locking once the instance exists. The second test inside
     * the lock stops two racing first callers from each constructing an instance and registering
     * the providers twice.
     */
    public static CliGateApiManager get() {
        if (mInstance == null) {
            synchronized (CliGateApiManager.class) {
                if (mInstance == null) {
                    mInstance = new CliGateApiManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Maps each server path to the provider that parses packets arriving on it. IQ providers cover
     * request-reply paths under MplayerSignaling and MplayerPush, including push paths that have
     * no request method in this class. Notification providers cover the presence and signaling
     * notification paths.
     */
    private void registerProviders() {
        ProviderManager providerManager = ProviderManager.getInstance();
        // IQ Packet Listeners
        providerManager.addIQProvider("/MplayerSignaling/KeepAlive", new SignalingKeepAliveIQ.Provider());
        providerManager.addIQProvider("/MplayerSignaling/RegisterUser", new RegisterUserIQ.Provider());
        providerManager.addIQProvider("/MplayerSignaling/CreateRoom", new CreateRoomIQ.Provider());
        providerManager.addIQProvider("/MplayerSignaling/Join", new JoinIQ.Provider());
        providerManager.addIQProvider("/MplayerSignaling/LeaveRoom", new LeaveRoomIQ.Provider());
        providerManager.addIQProvider("/MplayerSignaling/SendMessage", new SendMessageIQ.Provider());
        providerManager.addIQProvider("/MplayerSignaling/GetIceServers", new GetIceServersIQ.Provider());
        providerManager.addIQProvider("/MplayerSignaling/ListGames", new ListGamesIQ.Provider());
        providerManager.addIQProvider("/MplayerSignaling/UpdateRoom", new UpdateRoomIQ.Provider());
        providerManager.addIQProvider("/MplayerPush/GetPushsBadgeCount", new GetPushsBadgeCountIQ.Provider());
        providerManager.addIQProvider("/MplayerPush/ListPushs", new ListPushsIQ.Provider());
        providerManager.addIQProvider("/MplayerPush/RemovePushs", new RemovePushsIQ.Provider());
        providerManager.addIQProvider("/MplayerSignaling/SetAppData", new SetAppDataIQ.Provider());
        providerManager.addIQProvider("/MplayerSignaling/GetAppData", new GetAppDataIQ.Provider());

        // Notification Listeners
        providerManager.addNotificationProvider("/Presence/Message", new Notice.Provider());
        providerManager.addNotificationProvider("/Presence/UserInfo", new UserInfo.Provider());
        providerManager.addNotificationProvider("/Presence/UserLogout", new UserLogout.Provider());
        providerManager.addNotificationProvider("/MplayerSignaling/NotifySignaling", new NotifySignaling.Provider());
    }

    /**
     * Ice 서버 (STUN 서버) 목록을 얻어온다
     */
    public void getIceServers(final NcCallback callback) {
        // The connection check always runs first. If it fails, no IQ is built and the caller gets
        // code 812 with 3001 and an empty message.
        checkConnected(new CheckCligateConnectCallback() {
            @Override
            public void onConnectFail(ErrorData error) {
                processCallback(callback, NcResultBuilder.buildError(812, 3001, ""));
            }

            @Override
            public void onSuccess() {
                // The clock starts only after the connection check succeeds, so the logged delay
                // covers the request-reply round trip alone. join and registerUser instead start
                // timing before checkConnected.
                final long apiCallStartedTimeMs = System.currentTimeMillis();

                GetIceServersIQ iq = new GetIceServersIQ();
                // The filter matches replies by this IQ's transaction id, so concurrent requests
                // on the same connection each reach only their own listener.
                IQTransactionIdFilter filter = new IQTransactionIdFilter(iq.getTransactionId());

                // The listener is registered before sendPacket, so a reply that arrives right
                // after sending already has a matching listener waiting.
                mConnection.addPacketListener(new IQListener(mConnection) {
                    @Override
                    public void processPacket(IQ packet) {

                        long apiCallEndedTimeMs = System.currentTimeMillis();
                        LogUtils.d(API_DELAY_TAG, "getIceServers delay=" + (apiCallEndedTimeMs - apiCallStartedTimeMs) + "ms");

                        if(packet.hasError()) {
                            // A server error keeps 812 as this call's code and lets buildError
                            // attach the error carried in the reply.
                            processCallback(callback, buildError(812, packet.getError()));
                        } else {
                            processCallback(callback, NcResultBuilder.buildSuccess(packet.getResponseData()));
                        }
                    }
                }, filter);

                sendPacket(iq);
            }
        });
    }

    /**
     * turn 커넥션을 생성하기 위해서 전달한다
     * 생성 완료시 callback 으로 알려준다
     * @param userType agent 클라이언트인지 일반 클라이언트인지
     */
    public void join(
            final int userType,
            final String playAppId,
            final int screenWidth,
            final int screenHeight,
            final int createType,
            final int errCode,
            final String friendlyMessage,
            final NcCallback callback
            ) {
        LogUtils.d(TAG, "join call(for agent)");
        // Timing starts before checkConnected here, so the logged join delay also includes the
        // time spent checking the connection.
        final long apiCallStartedTimeMs = System.currentTimeMillis();

        checkConnected(new CheckCligateConnectCallback() {
            @Override
            public void onConnectFail(ErrorData error) {
                // A connection failure reports 801, while a server error reply below reports 802,
                // so callers can tell which step failed from the code.
                processCallback(callback, NcResultBuilder.buildError(801, 3001, ""));
            }

            @Override
            public void onSuccess() {
                JoinIQ iq = new JoinIQ();
                IQTransactionIdFilter filter = new IQTransactionIdFilter(iq.getTransactionId());

                mConnection.addPacketListener(new IQListener(mConnection) {
                    @Override
                    public void processPacket(IQ packet) {

                        long apiCallEndedTimeMs = System.currentTimeMillis();
                        LogUtils.d(API_DELAY_TAG, "join delay=" + (apiCallEndedTimeMs - apiCallStartedTimeMs) + "ms");

                        if(packet.hasError()) {
                            processCallback(callback, buildError(802, packet.getError()));
                        } else {
                            processCallback(callback, NcResultBuilder.buildSuccess(packet.getResponseData()));
                        }
                    }
                }, filter);

                // Parameters are set after the listener is added but before sending. The filter
                // was already built from the transaction id of the fresh IQ, before any parameters
                // were set.
                iq.setParams(userType, playAppId, screenWidth, screenHeight, createType, errCode, friendlyMessage);
                sendPacket(iq);
            }
        });
    }

    /**
     * 방에서 떠난다는 패킷을 전송한다
     * 성공하면 결과를 콜백으로 전달한다
     * @param userType agent 클라이언트인지 일반 클라이언트인지
     * @param roomId 방의 id
     */
    public void leaveRoom(final int userType, final String roomId, final NcCallback callback){
        LogUtils.d(TAG, "leaveRoom call.");

        checkConnected(new CheckCligateConnectCallback() {
            @Override
            public void onConnectFail(ErrorData error) {
                // Both a connection failure and a server error reply report 803. The two cases
                // differ only in the 3001 detail versus the error data taken from the reply.
                processCallback(callback, NcResultBuilder.buildError(803, 3001, ""));
            }

            @Override
            public void onSuccess() {
                final long apiCallStartedTimeMs = System.currentTimeMillis();
                // The numbered logs mark progress: 1 and 2 before the listener is added, 5 just
                // before sending, 3 when a reply arrives and 4 when that reply carries an error.
                // Seeing 5 without 3 means the packet went out but no matching reply was
                // processed.
                LogUtils.d(TAG, "leaveRoom call. 1");

                LeaveRoomIQ iq = new LeaveRoomIQ();
                IQTransactionIdFilter filter = new IQTransactionIdFilter(iq.getTransactionId());
                LogUtils.d(TAG, "leaveRoom call. 2");

                mConnection.addPacketListener(new IQListener(mConnection) {
                    @Override
                    public void processPacket(IQ packet) {
                        LogUtils.d(TAG, "leaveRoom call. 3");

                        long apiCallEndedTimeMs = System.currentTimeMillis();
                        LogUtils.d(API_DELAY_TAG, "leaveRoom delay=" + (apiCallEndedTimeMs - apiCallStartedTimeMs) + "ms");

                        if(packet.hasError()) {
                            LogUtils.d(TAG, "leaveRoom call. 4");
                            processCallback(callback, buildError(803, packet.getError()));
                        } else {
                            processCallback(callback, NcResultBuilder.buildSuccess(packet.getResponseData()));
                        }
                    }
                }, filter);

                iq.setParams(userType, roomId);
                LogUtils.d(TAG, "leaveRoom call. 5");

                sendPacket(iq);
            }
        });
    }

    /**
     * 채팅 서버를 등록하기 위한 packet 전송한다
     */
    void registerUser(final NcCallback callback){
        // This method is package-private, unlike the public requests here, so only code in this
        // package can register the user.
        LogUtils.d(TAG, "registerUser call");
        final long apiCallStartedTimeMs = System.currentTimeMillis();

        checkConnected(new CheckCligateConnectCallback() {
            @Override
            public void onConnectFail(ErrorData error) {
                // A connection failure reuses 801, the same code join reports, while a server
                // error reply here reports 820.
                processCallback(callback, NcResultBuilder.buildError(801, 3001, ""));
            }

            @Override
            public void onSuccess() {

                RegisterUserIQ iq = new RegisterUserIQ();
                IQTransactionIdFilter filter = new IQTransactionIdFilter(iq.getTransactionId());

                mConnection.addPacketListener(new IQListener(mConnection) {
                    @Override
                    public void processPacket(IQ packet) {

                        long apiCallEndedTimeMs = System.currentTimeMillis();
                        LogUtils.d(API_DELAY_TAG, "registerUser delay=" + (apiCallEndedTimeMs - apiCallStartedTimeMs) + "ms");

                        if(packet.hasError()) {
                            processCallback(callback, buildError(820, packet.getError()));
                        } else {
                            processCallback(callback, NcResultBuilder.buildSuccess(packet.getResponseData()));
                        }
                    }
                }, filter);

                // The only argument passed is a fixed 0, so callers cannot choose it.
                iq.setParams(0);
                sendPacket(iq);
            }
        });

    }

    /**
     * 콘솔에 특정 커맨드를 담은 메세지를 전달한다
     * @param isTxn transaction 생성하여 관리할지, 하지 않을지에 대한 boolean 값
     */
    public void sendMessage(
            final String command,
            final String roomId,
            final int userType,
            final boolean isTxn,
            final Map<String, Object> options,
            final NcCallback callback){
        checkConnected(new CheckCligateConnectCallback() {
            @Override
            public void onConnectFail(ErrorData error) {
                // Code 811 is used both for a failed connection check and for a server error
                // reply.
                processCallback(callback, NcResultBuilder.buildError(811, 3001, ""));
            }

            @Override
            public void onSuccess() {
                final long apiCallStartedTimeMs = System.currentTimeMillis();

                SendMessageIQ iq = new SendMessageIQ();
                IQTransactionIdFilter filter = new IQTransactionIdFilter(iq.getTransactionId());

                mConnection.addPacketListener(new IQListener(mConnection) {
                    @Override
                    public void processPacket(IQ packet) {

                        long apiCallEndedTimeMs = System.currentTimeMillis();
                        // The command is included in the delay log so that timings of different
                        // commands can be told apart.
                        LogUtils.d(API_DELAY_TAG, "sendMessage " + command + " delay=" + (apiCallEndedTimeMs - apiCallStartedTimeMs) + "ms");

                        if(packet.hasError()) {
                            processCallback(callback, buildError(811, packet.getError()));
                        } else {
                            processCallback(callback, NcResultBuilder.buildSuccess(packet.getResponseData()));
                        }
                    }
                }, filter);

                // Options are only logged here, value by value. A null map is logged as having no
                // values and is still passed on unchanged to setParams.
                if (options != null) {
                    for (Object val : options.values()) {
                        LogUtils.d(TAG, "options val: " + val);
                    }
                } else {
                    LogUtils.d(TAG, "there is no val");
                }

                // isTxn and options go straight into the IQ. The reply listener is registered
                // whatever isTxn is, so on the success path the callback fires only if a reply
                // with this transaction id comes back.
                iq.setParams(command, roomId, userType, isTxn, options);
                sendPacket(iq);
            }
        });

    }

    /**
     * 채팅서버의 연결상태를 유지하기 위해 연결한다
     * @param userType agent 클라이언트인지 모바일 클라이언트인지의 구분
     */
    public void signalingKeepAliveIQ(final int userType, final NcCallback callback){
        LogUtils.d(TAG, "signalingKeepAliveIQ calls");

        checkConnected(new CheckCligateConnectCallback() {
            @Override
            public void onConnectFail(ErrorData error) {
                // Code 817 covers both a failed connection check and a server error reply.
                processCallback(callback, NcResultBuilder.buildError(817, 3001, ""));
            }

            @Override
            public void onSuccess() {
                final long apiCallStartedTimeMs = System.currentTimeMillis();
                SignalingKeepAliveIQ iq = new SignalingKeepAliveIQ();
                IQTransactionIdFilter filter = new IQTransactionIdFilter(iq.getTransactionId());

                mConnection.addPacketListener(new IQListener(mConnection) {
                    @Override
                    public void processPacket(IQ packet) {
                        long apiCallEndedTimeMs = System.currentTimeMillis();
                        LogUtils.d(API_DELAY_TAG, "signalingKeepAliveIQ delay=" + (apiCallEndedTimeMs - apiCallStartedTimeMs) + "ms");

                        if(packet.hasError()) {
                            processCallback(callback, buildError(817, packet.getError()));
                        } else {
                            processCallback(callback, NcResultBuilder.buildSuccess(packet.getResponseData()));
                        }
                    }
                }, filter);

                // Each call sends a single keep-alive and waits for its reply. Nothing here
                // repeats it, so scheduling further calls is left to the caller.
                iq.setParams(userType);
                sendPacket(iq);
            }
        });
    }
}
