/*
 * Shows simple one-button notice dialogs for SDK failures. Each public method picks a title and a
 * message from string resources by name, then showSimpleView builds an AlertDialog on the caller's
 * context. The strings are always resolved through the SDK application context, while the dialog
 * itself is built on the passed context, which must be one that can host a dialog. A null context
 * shows nothing.
 */
package com.sybenex.android.mop.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.sybenex.android.mop.NcPlatformSdk;

public class DialogUtils {
    
    /**
     * The Play services error code is passed as the format argument of the message resource.
     */
    public static void showGooglePlayServicesNotAvailableView(Context context, int errorCode) {
        String title = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_notice");
        String message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), 
                "ncmop_google_play_services_not_available_message", errorCode);
        
        showSimpleView(context, title, message);
    }

    /**
     * Maps known login error codes to specific message resources, each requested with the code as
     * its format argument. For example, 3320 selects ncmop_need_email_validated, while an unlisted
     * code such as 500 falls back to ncmop_login_error_message. Adding a code means adding a case
     * and its string resource. Each code may appear only once, since a duplicate case label does
     * not compile.
     */
    public static void showLoginFailView(Context context, int errorCode) {
        // Login Failed
        String title = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_notice");
        String message;
        switch (errorCode) {
            // Explicit Error
            case 11:
                // Every case passes errorCode along with the resource name, so the choice of
                // resource is the only thing that differs between cases.
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_invalid_password", errorCode);
                break;
            case 3320:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_need_email_validated", errorCode);
                break;
            case 3764:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_user_of_withdrawal", errorCode);
                break;
            case 3765:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_tentative_user", errorCode);
                break;
            case 3766:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_dormant_user", errorCode);
                break;
            case 3349:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_home_dc_login_required", errorCode);
                break;
            case 3717:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_limited_age", errorCode);
                break;
            case 3718:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_need_game_agreement", errorCode);
                break;
            case 3719:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_banned", errorCode);
                break;
            case 3010:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_key_not_found", errorCode);
                break;
            case 3002:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_account_not_found", errorCode);
                break;
            case 8802:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_member_under_age_14", errorCode);
                break;
            case 3720:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_game_banned", errorCode);
                break;
            case 167:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_system_is_under_maintenance", errorCode);
                break;
            case 26:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_Failed_to_connect_to_the_server", errorCode);
                break;
            case 42:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_Failed_to_connection_timed_out", errorCode);
                break;
            case 7:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_server_disconnected", errorCode);
                break;
            case 3716:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_double_login", errorCode);
                break;
            case 3721:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_not_allowed_ip", errorCode);
                break;
            case 3713:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_accs_permission_denied", errorCode);
                break;
            case 49:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_you_have_no_authorization", errorCode);
                break;
            case 3746:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_accs_permission_banned", errorCode);
                break;
            case 3790:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_app_not_allowed_ip", errorCode);
                break;
            case 1:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_user_cancelled", errorCode);
                break;
            // Unlisted codes get the generic message, still requested with the code as its
            // argument.
            default:
                message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_login_error_message", errorCode);
                break;
        }

        showSimpleView(context, title, message);
    }
    
    /**
     * A null context returns at once without showing anything. The confirm button has no listener,
     * so clicking it only dismisses the dialog. The dialog is shown immediately and not returned,
     * so callers have no handle to dismiss it themselves.
     */
    private static void showSimpleView(Context context, String title, String message) {
        if (context == null) {
            return;
        }
        
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setTitle(title);
        bld.setMessage(message);
        bld.setPositiveButton(
                ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_confirm"), null);
        bld.show();
    }
}
