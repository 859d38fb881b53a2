package com.sybenex.crashreport;

public class BreakpadManager {

    public static native int InitBreakPad(String reportDirectory, String packedModuleFilePath);

    private static boolean nativeLoaded;

    static {
        // Loads libnccr when the class is first used, so the native InitBreakPad can link before
        // any call. Where the library is absent (as under Robolectric) there are no native dumps,
        // but the Java crash handler still works.
        try {
            System.loadLibrary("nccr");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            NccrLog.logError("libnccr is absent: native crashes are not caught");
        }
    }

    /**
     * Breakpad 라이브러리를 초기화한다.
     * @param reportDirectory dump report 를 저장할 디렉토리의 경로
     * @param packedModuleFilePath 패킹된 모듈 파일의 경로
     * @return 초기화에 실패했다면 0, 모듈과 함께 초기화되었다면 1, 모듈 없이 초기화되었다면 2 를 반환한다.
     */
    public static int initBreakpad(String reportDirectory, String packedModuleFilePath) {
        // Without the native library nothing can be packed in, so it counts as initialized
        // without the module.
        if (!nativeLoaded) {
            return 2;
        }
        return InitBreakPad(reportDirectory, packedModuleFilePath);
    }
}
