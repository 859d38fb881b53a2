/*
 * Holds one error reported by the server. The code is fixed when the object is built, and the
 * server, module, line and text fields are filled in afterwards through their setters.
 */
package com.sybenex.android.mop.cligate.packet;

/**
 * 서버가 보낸 &lt;Error code= server= module= line= text=&gt; 의 내용.
 */
public class CliGateError {

    private final int mCode;
    /**
     * Server, module and line stay 0 and text stays null until their setters run. toString prints
     * them as they are, so an unset text shows as text='null'.
     */
    private int mServer;
    private int mModule;
    private int mLine;
    private String mText;

    public CliGateError(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public String getText() {
        return mText;
    }

    public void setServer(int server) {
        mServer = server;
    }

    public void setModule(int module) {
        mModule = module;
    }

    public void setLine(int line) {
        mLine = line;
    }

    public void setText(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return "CliGateError{" +
                "code=" + mCode +
                ", server=" + mServer +
                ", module=" + mModule +
                ", line=" + mLine +
                ", text='" + mText + '\'' +
                '}';
    }
}
