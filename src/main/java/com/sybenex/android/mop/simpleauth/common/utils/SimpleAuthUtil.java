/*
 * Turns a login name with one of three domain suffixes into what the account screens show: a
 * localized account-type label, the bare name, and a save name with a game tag appended. Each
 * method checks the suffixes in the same order with endsWith and cuts the name at that suffix's
 * first index. The sort helper orders account items by updatedTime.
 */
package com.sybenex.android.mop.simpleauth.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.sybenex.android.mop.simpleauth.common.data.AccountItem;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SimpleAuthUtil {
    private static final String ACCOUNT_TYPE_COMMON = "@plaync.co.kr";
    private static final String ACCOUNT_TYPE_LINEAGE = "@lineage.plaync.co.kr";
    private static final String ACCOUNT_TYPE_LINEAGE2 = "@lineage2.plaync.co.kr";

    public static String toDisplayAccountType(Context context, String loginName) {

        String accountType = null;

        if (TextUtils.isEmpty(loginName)) {
            accountType = null;
        } else if (loginName.endsWith(ACCOUNT_TYPE_COMMON)) {
            accountType = ResourceUtils.getString(context, "ncmop_sa_common_account");
        } else if (loginName.endsWith(ACCOUNT_TYPE_LINEAGE)) {
            accountType = ResourceUtils.getString(context, "ncmop_sa_lineage_account");
        } else if (loginName.endsWith(ACCOUNT_TYPE_LINEAGE2)) {
            accountType = ResourceUtils.getString(context, "ncmop_sa_lineage2_account");
        } else {
            accountType = ResourceUtils.getString(context, "ncmop_sa_common_account");
        }
        return accountType;
    }

    public static String toDisplayAccountName(String loginName) {
        String displayAccountName = loginName;

        if (TextUtils.isEmpty(loginName)) {
            displayAccountName = null;
        } else if (loginName.endsWith(ACCOUNT_TYPE_COMMON)) {
            displayAccountName = loginName.substring(0, loginName.indexOf(ACCOUNT_TYPE_COMMON));
        } else if (loginName.endsWith(ACCOUNT_TYPE_LINEAGE)) {
            displayAccountName = loginName.substring(0, loginName.indexOf(ACCOUNT_TYPE_LINEAGE));
        } else if (loginName.endsWith(ACCOUNT_TYPE_LINEAGE2)) {
            displayAccountName = loginName.substring(0, loginName.indexOf(ACCOUNT_TYPE_LINEAGE2));
        }
        return displayAccountName;
    }

    /**
     * Sorts the list in place by updatedTime, newest first when isDesc is true. Collections.sort
     * is stable, so items with equal times keep their order.
     */
    public static void sortAccoutItemList(List<AccountItem> sortAccountItemList, final boolean isDesc) {
        Collections.sort(sortAccountItemList, new Comparator<AccountItem>() {

            @Override
            public int compare(AccountItem lhs, AccountItem rhs) {
                int result = 0;

                if (lhs.updatedTime < rhs.updatedTime) {
                    result = isDesc ? 1 : -1;
                } else if (lhs.updatedTime == rhs.updatedTime) {
                    result = 0;
                } else {
                    result = isDesc ? -1 : 1;
                }
                return result;
            }
        });
    }

    public static String toSaveAccountName(String loginName) {
        String saveAccountName = loginName;
        if (loginName.endsWith(ACCOUNT_TYPE_COMMON)) {
            saveAccountName = loginName.substring(0, loginName.indexOf(ACCOUNT_TYPE_COMMON));
        } else if (loginName.endsWith(ACCOUNT_TYPE_LINEAGE)) {
            saveAccountName = loginName.substring(0, loginName.indexOf(ACCOUNT_TYPE_LINEAGE)) + " (리니지)";
        } else if (loginName.endsWith(ACCOUNT_TYPE_LINEAGE2)) {
            saveAccountName = loginName.substring(0, loginName.indexOf(ACCOUNT_TYPE_LINEAGE2)) + " (리니지2)";
        }
        return saveAccountName;
    }
}
