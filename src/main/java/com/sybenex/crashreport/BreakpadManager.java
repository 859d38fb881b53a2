package com.sybenex.crashreport;

public class BreakpadManager {

    public static native int InitBreakPad(String reportDirectory, String packedModuleFilePath);

    static {
        // Loads libnccr when the class is first used, so the native InitBreakPad can link before
        // any call.
        System.loadLibrary("nccr");
    }

    /**
     * Breakpad 라이브러리를 초기화한다.
     * @param reportDirectory dump report 를 저장할 디렉토리의 경로
     * @param packedModuleFilePath 패킹된 모듈 파일의 경로
     * @return 초기화에 실패했다면 0, 모듈과 함께 초기화되었다면 1, 모듈 없이 초기화되었다면 2 를 반환한다.
     */
    public static int initBreakpad(String reportDirectory, String packedModuleFilePath) {

        return InitBreakPad(reportDirectory, packedModuleFilePath);
    }
}
