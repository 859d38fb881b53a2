/*
 * Builds the text of the connect request. setParams stores the eight connection parameters, and
 * toPacket, which must come after it, nests them in a Connect tag preceded by a request line and a
 * length line. Without setParams, mAddress is null and every number is zero when toPacket runs.
 */
package com.sybenex.android.mop.cligate.packet;

import com.sybenex.android.mop.cligate.util.StringUtils;

/**
 * 서버와 연결을 맺기 위해 STS 서버에 전송하는 패킷
 */
public class Connection extends Packet {

    public static final String NAME = "/Sts/Connect";

    private String mAddress;
    private int mBuild;
    private int mConnType;
    private long mEpoch;
    private int mPId;
    private int mProgramId;
    private int mProductType;
    private int mAppIndex;

    public Connection() {
        super(NAME);
    }

    public void setParams(String host, int pid, int connType, int build, int program,
                          int productType, int appIndex, long epoch) {
        this.mAddress = host;
        this.mPId = pid;
        this.mConnType = connType;
        this.mBuild = build;
        this.mProgramId = program;
        this.mProductType = productType;
        this.mAppIndex = appIndex;
        this.mEpoch = epoch;
    }

    @Override
    public String toPacket() {
        StringBuilder sb = new StringBuilder();

        StringBuilder sbParam = new StringBuilder();

        StringUtils.hugToTag(sbParam, "Address", mAddress);
        StringUtils.hugToTag(sbParam, "Process", mPId);
        StringUtils.hugToTag(sbParam, "ConnType", mConnType);
        StringUtils.hugToTag(sbParam, "Build", mBuild);
        StringUtils.hugToTag(sbParam, "Program", mProgramId);
        StringUtils.hugToTag(sbParam, "ProductType", mProductType);
        StringUtils.hugToTag(sbParam, "AppIndex", mAppIndex);
        StringUtils.hugToTag(sbParam, "Epoch", String.valueOf(mEpoch));

        StringUtils.hugToTag(sb, "Connect", sbParam.toString());

        sb.append("\r\n");

        StringBuilder packet = new StringBuilder();

        packet.append(Method.POST).append(" ").append(getName()).append(" STS/1.0\r\n");
        // The length counts the body's bytes in the platform default charset, including its
        // trailing CRLF, so non-ASCII text makes it larger than the character count.
        packet.append("l:").append(sb.toString().getBytes().length).append("\r\n");

        // The blank line separates the header lines from the body.
        packet.append("\r\n").append(sb.toString());

        return packet.toString();
    }

}
