/*
 * A plain stand-in for the Facebook Android SDK's GameRequestDialog: only the members the SDK
 * calls. Showing it starts the Facebook app's game-request screen with the title, message and
 * filters in its extras; the request id and the recipients are the ones that screen sends back
 * ("request", and "to" as a string list), and a screen left without sending is a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog extends FacebookDialogBase<GameRequestDialog.Result> {

    public static final class Result {
        private final String requestId;
        private final List<String> to;

        Result(String requestId, List<String> to) {
            this.requestId = requestId;
            this.to = to;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return to;
        }
    }

    /** CallbackManagerImpl's request code for game requests. */
    private static final int REQUEST_CODE = 0xface + 8;

    public GameRequestDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    public void show(GameRequestContent content) {
        show(new Intent().putExtra("title", content.getTitle()).putExtra("message", content.getMessage())
                .putExtra("filters", content.getFilters() == null ? null : content.getFilters().name()));
    }

    @Override
    protected Result result(Intent data) {
        List<String> to = data.getStringArrayListExtra("to");
        return new Result(data.getStringExtra("request"), to == null ? new ArrayList<String>() : to);
    }
}
