/*
 * Base for all messages. Each packet carries a name used as the request path, an optional Header
 * taken from a reply, and the raw reply body, and each subclass turns itself into wire text
 * through toPacket. Header is a plain holder whose fields start at zero or null until set. Method
 * limits request verbs to two shared instances.
 */
package com.sybenex.android.mop.cligate.packet;

/**
 * 통신을 위한 모든 Packet의 공통 부모 클래스.
 */
public abstract class Packet {
    
    /**
     * Fields of a received message's header; IQ.isIQ reads its transaction id to recognise
     * replies.
     */
    public static class Header {
        private String mFromUserAlias;
        private String mUri;
        private int mStatus;
        private int mContentLength;
        private long mTransactionId;
        private int mFromUserCenter;
        private String mFromUserId;

        public int getContentLength() {
            return mContentLength;
        }

        public String getFromUserAlias() {
            return mFromUserAlias;
        }

        public int getFromUserCenter() {
            return mFromUserCenter;
        }

        public String getFromUserId() {
            return mFromUserId;
        }

        public int getStatus() {
            return mStatus;
        }

        public long getTransactionId() {
            return mTransactionId;
        }

        public String getUri() {
            return mUri;
        }

        public void setContentLength(int contentLength) {
            this.mContentLength = contentLength;
        }

        public void setFromUserAlias(String fromUserAlias) {
            this.mFromUserAlias = fromUserAlias;
        }

        public void setFromUserCenter(int fromUserCenter) {
            this.mFromUserCenter = fromUserCenter;
        }

        public void setFromUserId(String fromUserId) {
            this.mFromUserId = fromUserId;
        }

        public void setStatus(int status) {
            this.mStatus = status;
        }

        public void setTransactionId(long transactionId) {
            this.mTransactionId = transactionId;
        }

        public void setUri(String uri) {
            this.mUri = uri;
        }

        @Override
        public String toString() {
            return "Header{" +
                    "mUri='" + mUri + '\'' +
                    ", mStatus=" + mStatus +
                    ", mContentLength=" + mContentLength +
                    ", mTransactionId=" + mTransactionId +
                    ", mFromUserCenter=" + mFromUserCenter +
                    ", mFromUserId='" + mFromUserId + '\'' +
                    ", mFromUserAlias='" + mFromUserAlias + '\'' +
                    '}';
        }
    }

    /**
     * The private constructor makes POST and GET the only instances, so they can be compared by
     * reference.
     */
    public static class Method {
        
        public static final Method POST = new Method("POST");
        public static final Method GET = new Method("GET");
        
        private String mValue;
        
        private Method(String value) {
            mValue = value;
        }
        
        /**
         * Matching is case-insensitive, so "post" gives POST, while any other or null input gives
         * null. As an instance method, it must be called on an existing Method such as POST.
         */
        public Method fromMethod(String method) {
            if (method != null) {
                method = method.toUpperCase();
                if (POST.toString().equals(method)) return POST;
                else if (GET.toString().equals(method)) return GET;
            }
            
            return null;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * Stays null until setHeader is called; nothing in this class calls it.
     */
    private Header mHeader;
    
    private String mName;
    /**
     * Filled by response handling; for example, TokenKeyDataIQ's Provider stores the reply
     * converted to JSON here.
     */
    private String mResponseData;
    
    /**
     * Leaves the name null, so getName returns null for such packets.
     */
    public Packet() {
        
    }
    
    public Packet(String name) {
        mName = name;
    }
    
    public Header getHeader() {
        return mHeader;
    }
    
    public String getName() {
        return mName;
    }
    
    public String getResponseData() {
        return mResponseData;
    }


    
    public void setHeader(Header header) {
        mHeader = header;
    }

    public void setResponseData(String responseData) {
        mResponseData = responseData;
    }
    
    public abstract String toPacket();
}
