package com.sybenex.authenticator.common;

/**
 * 계정 목록 Adapter 종류
 */
public enum AccountListAdapterType {
    ACCOUNT_MANAGER,        // 계정 관리
    LIST_DIALOG,            // 선택 다이얼로그
    /**
     * The trailing semicolon ends the constant list, so new constants go above it.
     */
    ;
}
