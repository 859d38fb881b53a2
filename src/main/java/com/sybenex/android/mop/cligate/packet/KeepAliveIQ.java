package com.sybenex.android.mop.cligate.packet;

/**
 * 핑을 보내기 위해 STS 서버에 전송하는 패킷
 */
public class KeepAliveIQ extends IQ {

    public static final String NAME = "/Sts/Ping";

    public KeepAliveIQ() {
        super(NAME);
    }

    @Override
    protected String getContent() {
        return null;
    }
    
    /**
     * toPacket 함수 오버라이딩.
     * data body가 전혀 없는 핑 보낼 때 사용.
     */
    @Override
    public String toPacket() {
    
        StringBuilder sb = new StringBuilder();

        sb.append(Method.POST).append(" ").append(getName()).append(" STS/1.0\r\n");
        
        // Unlike IQ.toPacket, getTransactionId here assigns an id when none exists. That makes the
        // condition true, so every ping carries an "s:" line.
        if (getTransactionId() > 0) {
            sb.append("s:").append(getTransactionId()).append("\r\n");
        }
        
        // The ping has no body, so the length is fixed at 0.
        sb.append("l:0\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

}
