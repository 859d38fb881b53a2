/*
 * Base for request packets that are matched to replies by transaction id. Ids come from one
 * counter shared by all IQs and are assigned lazily on the first getTransactionId call. toPacket
 * writes the "s:" line only when an id already exists, so the id must be requested or set before
 * serializing if the reply is to be matched. Subclasses supply only the body through getContent.
 */
package com.sybenex.android.mop.cligate.packet;

import com.sybenex.android.mop.cligate.util.StringUtils;

/**
 * RequestID 에 기반하여 Request/Response 에 대한 인터페이스.
 *
 */
public abstract class IQ extends Packet {

    public static final int RESPONSE_OK = 200;
    public static final String OPTION_KEY_VALUE = "Value";

    private Method mMethod = Method.POST;
    
    private long mTransactionId = -1;
    private static long sTransactionId = 0;

    private CliGateError mError;
    
    public IQ(String name) {
        super(name);
    }
    
    /**
     * Return a unique TransactionId.
     */
    private synchronized long generateTransactionId() {
        synchronized (IQ.class) {
            ++sTransactionId;
            return sTransactionId;
        }
    }

    /**
     * A positive transaction id in a received header marks the message as an IQ reply.
     */
    public static boolean isIQ(Header header) {
        return header != null && header.getTransactionId() > 0;
    }

    protected abstract String getContent();
    
    public CliGateError getError() {
        return mError;
    }
    
    public long getTransactionId() {
        if (mTransactionId <= 0) {
            mTransactionId = generateTransactionId();
        }
        
        return mTransactionId;
    }
    
    public boolean hasError() {
        return mError != null;
    }
    
    /**
     * set error
     */
    public void setError(CliGateError error) {
        mError = error;
    }
    
    /**
     * set transactionId (Request/Response 를 위해서)
     */
    public void setTransactionId(long transactionId) {
        mTransactionId = transactionId;
    }

    @Override
    public String toPacket() {
        String content = getContent();
        if (content != null) {
            content = content.trim();
        }

        String realQuery;
        // A null or blank body becomes the self-closing "<Request />" line, so "l:" is then 13.
        if (StringUtils.isEmpty(content)) {
            realQuery = "<Request />\r\n";
        } else {
            // For example, content " <A>1</A> " is trimmed and sent as
            // "<Request><A>1</A></Request>" plus CRLF, so "l:" is 29.
            realQuery = "<Request>" + content + "</Request>\r\n";
        }
        
        StringBuilder sb = new StringBuilder();
        
        sb.append(mMethod.toString()).append(" ").append(getName()).append(" STS/1.0\r\n");
        if (mTransactionId > 0) {
            sb.append("s:").append(getTransactionId()).append("\r\n");
        }
        
        sb.append("l:").append(realQuery.getBytes().length).append("\r\n");
        sb.append("\r\n").append(realQuery);
        
        return sb.toString();
    }
    
    @Override
    public String toString() {
        return "IQ{" +
                "mTransactionId=" + mTransactionId +
                '}';
    }
}
