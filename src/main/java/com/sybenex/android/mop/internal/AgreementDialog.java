/*
 * Shows a consent dialog whose checkbox rows, labels and link icons are chosen by a display type
 * from 1 to 6, looked up in a per-instance table. The constructor wires the views (setInstance),
 * fills each label with a required or optional tag and an optional link icon (setAgreementTexts),
 * then adds type-specific sub text and toast strings. Every checkbox change re-checks whether the
 * start button may be enabled, and checking a push-option row queues a timestamped toast. Starting
 * sends the chosen options as JSON to the callback registered under ShowAgreement, unregisters it
 * and dismisses the dialog. Closing or pressing back instead marks the dialog as cancelled, which
 * isUserCancelled reports.
 */
package com.sybenex.android.mop.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.CallbackHelper;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AgreementDialog extends BaseNcDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final int AGREEMENT_DISPLAY_TYPE_1 = 1;
    public static final int AGREEMENT_DISPLAY_TYPE_2 = 2;
    public static final int AGREEMENT_DISPLAY_TYPE_3 = 3;
    public static final int AGREEMENT_DISPLAY_TYPE_4 = 4;
    public static final int AGREEMENT_DISPLAY_TYPE_5 = 5;
    public static final int AGREEMENT_DISPLAY_TYPE_6 = 6;
    private static final String TAG = AgreementDialog.class.getSimpleName();
    /**
     * Root view inflated by setupUi; every findViewById goes through it, so it must already be set
     * when the constructor calls setDisplayType. It has no field initializer, so a value assigned
     * while the superclass constructor runs is not overwritten afterwards.
     */
    private View mView;
    private int mDisplayType;
    /**
     * Read in setupUi and used only to format toast timestamps.
     */
    private Locale mLocale;

    /**
     * Index i holds chk_agreement_i, aligned with entry i of the current type's AgreementText
     * array; both lists are as long as that array.
     */
    private List<CheckBox> mAgreementCheckList;
    private List<TextView> mAgreementTxtList;
    private TableRow mAgreementSub;
    private Button mAgreementAndStart;
    private Button mStart;
    private ImageButton mClose;
    private String mTermsUrl;
    private String mPrivacyUrl;
    /**
     * Set by the close button or back press but not by start, so a caller can tell a cancel from a
     * completed consent after dismissal.
     */
    private boolean mUserCancelled;
    /**
     * Set only by the agree-all button; once true, onClick ignores every later click.
     */
    private boolean mStartClicked;
    private String mPushAdDayToastText;
    private String mPushAdNightToastText;
    /**
     * Toasts waiting to be shown; the head stays queued while it is on screen and is removed 2000
     * ms later.
     */
    private Queue<Toast> mToastQueue;
    /**
     * True while a showToastQueue chain is scheduled; showToast starts a new chain only when this
     * is false.
     */
    private boolean mToastQueueRunning;

    /**
     * One consent row: resourceText is the suffix of its string resource key, required selects the
     * tag shown after the label, and linked appends a clickable icon.
     */
    private class AgreementText {
        private String resourceText;
        private boolean required;
        private boolean linked;

        public AgreementText(String resourceText, boolean required, boolean linked) {
            this.resourceText = resourceText;
            this.required = required;
            this.linked = linked;
        }

        public String getResourceText() {
            return resourceText;
        }

        public boolean isLinked() {
            return linked;
        }

        public boolean isRequired() {
            return required;
        }
    }

    /**
     * Joined with a row's resourceText to form the string key, e.g. "ncmop_agreement_ui_" +
     * "privacy".
     */
    private final String UI_STRING = "ncmop_agreement_ui_";

    /**
     * Maps each display type to its rows in screen order; array index i drives chk_agreement_i and
     * txt_agreement_i. clickCheckBox does not read the required flag but hard-codes which indices
     * gate the start button, so changing a flag here needs a matching change there.
     */
    private final Map<Integer, AgreementText[]> AGREEMENT_DISPLAY_TEXT_LIST = new HashMap<Integer, AgreementText[]>() {
        {
            this.put(AGREEMENT_DISPLAY_TYPE_1, new AgreementText[]{
                    new AgreementText("game_service", true, true),
                    new AgreementText("privacy", true, true),
                    new AgreementText("push_option_ad_night", false, false)
            });
            // Types 2 and 3 differ only in whether the third row has a link icon, so only type 2's
            // third row can open the popup in onLinkClick.
            this.put(AGREEMENT_DISPLAY_TYPE_2, new AgreementText[]{
                    new AgreementText("game_service", true, true),
                    new AgreementText("privacy", true, true),
                    new AgreementText("transfer_personal_information", true, true)
            });
            this.put(AGREEMENT_DISPLAY_TYPE_3, new AgreementText[]{
                    new AgreementText("game_service", true, true),
                    new AgreementText("privacy", true, true),
                    new AgreementText("transfer_personal_information", true, false)
            });
            this.put(AGREEMENT_DISPLAY_TYPE_4, new AgreementText[]{
                    new AgreementText("game_service", true, true),
                    new AgreementText("privacy", true, true)
            });
            this.put(AGREEMENT_DISPLAY_TYPE_5, new AgreementText[]{
                    new AgreementText("game_service", true, true),
                    new AgreementText("privacy", true, true),
                    new AgreementText("newsletter", false, false)
            });
            this.put(AGREEMENT_DISPLAY_TYPE_6, new AgreementText[]{
                    new AgreementText("game_service", true, true),
                    new AgreementText("privacy", true, true),
                    new AgreementText("push_option_ad_day", false, false),
                    new AgreementText("push_option_ad_night", false, false)
            });
        }
    };

    /**
     * Keys and values of the result JSON; every value is the string "1" or "0", not a boolean.
     */
    private final String RESPONSE_PUSH_AD = "ad_push_enable";
    private final String RESPONSE_PUSH_AD_NIGHT = "night_push_enable";
    private final String RESPONSE_PUSH_OPTIONS = "push_options";
    private final String RESPONSE_EXTRA = "extra";
    private final String RESPONSE_NEWSLETTER = "newsletter_enable";
    private final String RESPONSE_ON = "1";
    private final String RESPONSE_OFF = "0";
    private final String DATE_FORMAT = "MM/dd/yyyy HH:mm";

    private AgreementDialog(Context context, final int displayType,
                            final String term_url, final String privacy_url) {
        super(context);
        mDisplayType = displayType;
        mTermsUrl = term_url;
        mPrivacyUrl = privacy_url;
        // Created after super(...) returns and before setDisplayType.
        mToastQueue = new ConcurrentLinkedQueue<>();
        mToastQueueRunning = false;
        // displayType must be one of the six keys; otherwise the table lookup returns null and
        // setInstance throws NullPointerException on length.
        setDisplayType(displayType);
    }

    public static AgreementDialog build(Context context, final int displayType,
                                        final String term_url, final String privacy_url) {
        return new AgreementDialog(context, displayType, term_url, privacy_url);
    }

    /**
     * Checks every box before clickStart so the result reads all options as on. Each setChecked
     * fires onCheckedChanged, so push-option rows still queue toasts even though the dialog closes
     * right after.
     */
    private void clickAgreementAndStart() {
        mStartClicked = true;
        for (CheckBox cb : mAgreementCheckList) {
            if (!cb.isChecked()) {
                cb.setChecked(true);
            }
        }
        clickStart();
    }

    /**
     * Disables the button first and re-enables it only if the gate passes, so unchecking a
     * required row turns the button off again.
     */
    private void clickCheckBox() {
        mStart.setBackgroundResource(ResourceUtils.getDrawableResId(NcPlatformSdk.getApplicationContext(), "ncmop_btn_agreement_disable"));
        mStart.setClickable(false);
        // Rows 0 and 1 are required for every type; e.g. type 2 with rows 0 and 1 checked but row
        // 2 unchecked leaves the button disabled.
        boolean enable = mAgreementCheckList.get(0).isChecked() && mAgreementCheckList.get(1).isChecked();
        // 유형 2, 3은 세 번째 항목도 필수
        if (mDisplayType == AGREEMENT_DISPLAY_TYPE_2 || mDisplayType == AGREEMENT_DISPLAY_TYPE_3) {
            enable = enable && mAgreementCheckList.get(2).isChecked();
        }
        if (enable) {
            mStart.setBackgroundResource(ResourceUtils.getDrawableResId(NcPlatformSdk.getApplicationContext(), "ncmop_btn_agreement_enable"));
            mStart.setClickable(true);
        }
    }

    private void clickClose() {
        dismiss();
        mUserCancelled = true;
    }

    private void clickStart() {
        // With no registered callback nothing is delivered, but the dialog is still dismissed.
        NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.ShowAgreement);
        if (callback != null) {
            NcJSONObject extra = new NcJSONObject();
            NcJSONObject pushOptions = new NcJSONObject();

            // Ad push defaults to "1" for every type; only type 6 overwrites it from row 2.
            pushOptions.put(RESPONSE_PUSH_AD, RESPONSE_ON);
            if (mDisplayType == AGREEMENT_DISPLAY_TYPE_1) {
                pushOptions.put(RESPONSE_PUSH_AD_NIGHT, mAgreementCheckList.get(2).isChecked() ? RESPONSE_ON : RESPONSE_OFF);
            }

            if (mDisplayType == AGREEMENT_DISPLAY_TYPE_5) {
                NcJSONObject newsletter = new NcJSONObject();
                newsletter.put(RESPONSE_NEWSLETTER, mAgreementCheckList.get(2).isChecked() ? RESPONSE_ON : RESPONSE_OFF);
                extra.put(RESPONSE_EXTRA, newsletter);
            }

            // E.g. type 6 with row 2 checked and row 3 unchecked gives push_options
            // {"ad_push_enable":"1","night_push_enable":"0"}; type 5 with row 2 checked adds extra
            // {"newsletter_enable":"1"}.
            if (mDisplayType == AGREEMENT_DISPLAY_TYPE_6) {
                pushOptions.put(RESPONSE_PUSH_AD, mAgreementCheckList.get(2).isChecked() ? RESPONSE_ON : RESPONSE_OFF);
                pushOptions.put(RESPONSE_PUSH_AD_NIGHT, mAgreementCheckList.get(3).isChecked() ? RESPONSE_ON : RESPONSE_OFF);
            }

            extra.put(RESPONSE_PUSH_OPTIONS, pushOptions);

            LogUtils.d(TAG, "result data : %s", extra);
            callback.onCompleted(NcResultBuilder.buildSuccess(extra));

            // Removed after one delivery, so a second start press cannot deliver another result.
            CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.ShowAgreement);
        }
        dismiss();
    }

    private SpannableString makeLinkedSpan(final int displayType, final int i) {
        SpannableString spanString = null;

        // Three spaces; the image and click spans cover only the middle character (1 to 2),
        // leaving a space on each side of the icon.
        spanString = new SpannableString("   ");
        final Bitmap bmImage = ResourceUtils.getBitmapFromResource(NcPlatformSdk.getApplicationContext(), "ncmop_img_agreement_link");
        ImageSpan span = new ImageSpan(NcPlatformSdk.getApplicationContext(), bmImage, ImageSpan.ALIGN_BOTTOM) {
            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                Drawable b = getDrawable();
                canvas.save();
                float transX = x;
                // Places the icon's bottom half the font descent above the line bottom; e.g.
                // bottom 60, drawable bounds bottom 40, descent 8 gives transY = 60 - 40 - 4 = 16.
                int transY = bottom - b.getBounds().bottom - paint.getFontMetricsInt().descent / 2;
                canvas.translate(transX, transY);
                b.draw(canvas);
                canvas.restore();
            }
        };
        spanString.setSpan(span, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Click span on the same character as the icon, so tapping the icon opens the link for row
        // i.
        spanString.setSpan(
                new ClickableSpan() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        onLinkClick(displayType, i);
                    }
                },
                1,
                2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    private SpannableString makeRequiredSpan(boolean isRequired) {
        SpannableString span;
        String ncmop_agreement_ui_requiredString;
        int requiredColors[];
        if (isRequired) {
            ncmop_agreement_ui_requiredString = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_agreement_ui_required");
            requiredColors = new int[]{Color.parseColor("#b88964")};
        } else {
            ncmop_agreement_ui_requiredString = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_agreement_ui_optional");
            requiredColors = new int[]{Color.parseColor("#868686")};
        }

        // The colour covers the whole tag, from 0 to its length.
        ForegroundColorSpan fcsRed = new ForegroundColorSpan(requiredColors[0]);
        span = new SpannableString(ncmop_agreement_ui_requiredString);
        span.setSpan(fcsRed, 0, ncmop_agreement_ui_requiredString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    private void onLinkClick(final int displayType, int index) {
        if (index == 0) {
            // Requires the dialog's context to be an Activity; any other Context makes this cast
            // throw ClassCastException.
            NcPlatformSdk.openWebView((Activity) mContext, mTermsUrl, false, null);
        } else if (index == 1) {
            NcPlatformSdk.openWebView((Activity) mContext, mPrivacyUrl, false, null);
        } else if (index == 2) {
            // Popup for row 2; among the table's rows, only type 2's third row is linked, so only
            // that type reaches it.
            BaseNcDialog dialog = new BaseNcDialog(mContext) {
                @Override
                protected void setupUi() {
                    View view = LayoutInflater.from(NcPlatformSdk.getApplicationContext()).inflate(ResourceUtils.getLayoutResId(NcPlatformSdk.getApplicationContext(), "ncmop_view_agreement_gdpr_popup"), null);
                    Button gdptButton = (Button) view.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "btn_agreement_gdpr"));
                    ImageButton gdptCloseButton = (ImageButton) view.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "btn_agreement_gdpr_close"));

                    gdptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Accepting checks row 2 in the agreement dialog, which runs
                            // onCheckedChanged; dismiss() here resolves to the popup's own
                            // dismiss, leaving the agreement dialog open.
                            mAgreementCheckList.get(2).setChecked(true);
                            dismiss();
                        }
                    });
                    gdptCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

                    setContentView(view);
                }
            };
            dialog.show();
        }
    }

    private void setAgreementTexts(final int displayType) {
        AgreementText[] agreementTexts = AGREEMENT_DISPLAY_TEXT_LIST.get(displayType);
        for (int i = 0; i < agreementTexts.length; i++) {
            // Final copy captured by the click span, so each label toggles its own checkbox.
            final int j = i;
            AgreementText text = agreementTexts[i];
            if (text != null) {
                String agreementText = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), UI_STRING +
                        text.getResourceText());
                SpannableString requiredSpan = makeRequiredSpan(text.isRequired());

                SpannableString textSpan = new SpannableString(TextUtils.concat(agreementText, requiredSpan));

                // The whole label, tag included, toggles its checkbox when tapped; underline is
                // turned off so it does not look like a link.
                textSpan.setSpan(new ClickableSpan() {
                    public void onClick(View widget) {
                        mAgreementCheckList.get(j).setChecked(!mAgreementCheckList.get(j).isChecked());
                    }

                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                }, 0, textSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableString linkSpan = text.isLinked() ? makeLinkedSpan(displayType, j) : null;
                // The icon is appended after the toggle span, so tapping it opens the link rather
                // than toggling the box.
                CharSequence answer = linkSpan != null ? TextUtils.concat(textSpan, linkSpan) : textSpan;

                // A LinkMovementMethod is needed for ClickableSpans to receive taps; this one
                // clears the selection and sets a transparent highlight so tapped text is not
                // shaded.
                mAgreementTxtList.get(i).setMovementMethod(new LinkMovementMethod() {
                    @Override
                    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                        Selection.removeSelection(buffer);
                        widget.setHighlightColor(Color.argb(0, 0, 0, 0));
                        return super.onTouchEvent(widget, buffer, event);
                    }
                });
                mAgreementTxtList.get(i).setText(answer);

            } else {
                // Hides only the label; setInstance has already made this row's checkbox visible.
                mAgreementTxtList.get(i).setVisibility(View.GONE);
            }
        }
    }

    private void setDisplayType(final int displayType) {
        setInstance(displayType);
        setAgreementTexts(displayType);
        // Only types 1 and 6 show the sub row and set toast texts; other types leave the toast
        // texts null, which onCheckedChanged never reads for them.
        switch (displayType) {
            case AGREEMENT_DISPLAY_TYPE_1:
            case AGREEMENT_DISPLAY_TYPE_6:
                TextView tv = (TextView) mView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "txt_agreement_sub_0"));
                tv.setText(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_agreement_ui_game_service_sub_text"));
                mAgreementSub.setVisibility(View.VISIBLE);
                if (displayType == AGREEMENT_DISPLAY_TYPE_1) {
                    mPushAdDayToastText = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_agreement_ui_toast_push_option_ad");
                    mPushAdNightToastText = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_agreement_ui_toast_push_option_ad_night");
                    ((TextView) mView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "txt_agreement_sub_0"))).setText(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_agreement_ui_game_service_sub_text_deprecated"));
                } else {
                    mPushAdDayToastText = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_agreement_ui_toast_push_option_ad_day");
                    mPushAdNightToastText = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_agreement_ui_toast_push_option_ad_night");
                }
                break;
        }
    }

    private void setInstance(final int displayType) {
        // Lists are rebuilt from view ids numbered from 0 to the row count minus one, so e.g. type
        // 6 needs chk_agreement_0 through chk_agreement_3 in the layout.
        mAgreementTxtList = new ArrayList<>();
        mAgreementCheckList = new ArrayList<>();
        for (int i = 0; i < AGREEMENT_DISPLAY_TEXT_LIST.get(displayType).length; i++) {
            mAgreementCheckList.add((CheckBox) mView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "chk_agreement_" + i)));
            // Registered before setAgreementTexts runs, so any later state change of these boxes
            // reaches onCheckedChanged.
            mAgreementCheckList.get(i).setOnCheckedChangeListener(this);
            mAgreementCheckList.get(i).setVisibility(View.VISIBLE);
            mAgreementTxtList.add((TextView) mView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "txt_agreement_" + i)));
            mAgreementTxtList.get(i).setVisibility(View.VISIBLE);
        }
        mAgreementSub = (TableRow) mView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "tablerow_agreement_sub"));
        mAgreementAndStart = (Button) mView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "btn_agreement_and_start"));
        mStart = (Button) mView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "btn_start"));
        mClose = (ImageButton) mView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "btn_agreement_close"));
        mAgreementAndStart.setOnClickListener(this);
        mStart.setOnClickListener(this);
        mClose.setOnClickListener(this);
        // Starts disabled; only clickCheckBox enables it once the required rows are checked.
        mStart.setClickable(false);
    }

    private void showToast(String toastText) {
        // Appends the current time, formatted with DATE_FORMAT in mLocale, to the toast text.
        String time = Utils.getFullDateTimeForDateFormat(System.currentTimeMillis(), DATE_FORMAT, mLocale);
        StringBuilder sb = new StringBuilder();
        sb.append(toastText).append(" - ").append(time);
        Toast toast = Toast.makeText(mContext, sb.toString(), Toast.LENGTH_SHORT);
        mToastQueue.add(toast);
        // Starts a display chain only when idle; otherwise the toast waits for the running chain.
        if (!mToastQueueRunning) {
            showToastQueue();
        }
    }

    /**
     * peek keeps the shown toast queued, so the queue stays non-empty while it is visible. E.g.
     * three quick checks show toasts at 0, 2000 and 4000 ms, and the flag clears at 6000 ms after
     * the last removal.
     */
    private synchronized void showToastQueue() {
        mToastQueueRunning = true;
        if (mToastQueue.size() > 0) {
            Toast toast = mToastQueue.peek();
            toast.show();
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The head is removed only after its 2000 ms slot, then the next one is shown
                    // or the chain ends.
                    mToastQueue.remove();
                    if (mToastQueue.size() == 0) {
                        mToastQueueRunning = false;
                        return;
                    }
                    showToastQueue();
                }
            }, 2000);
        }
    }

    public boolean isUserCancelled() {
        return mUserCancelled;
    }

    @Override
    public void onBackPressed() {
        // The flag is set after the superclass handles the back press.
        super.onBackPressed();
        mUserCancelled = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle, check or uncheck, re-evaluates the start button; toasts appear only when a
        // box becomes checked.
        clickCheckBox();
        if (isChecked) {
            switch (mDisplayType) {
                case AGREEMENT_DISPLAY_TYPE_1:
                    // For type 1, row 0 (game service) shows the ad toast and row 2 the night
                    // toast; for type 6, rows 2 and 3 do.
                    if (buttonView == mAgreementCheckList.get(0)) {
                        showToast(mPushAdDayToastText);
                    } else if (buttonView == mAgreementCheckList.get(2)) {
                        showToast(mPushAdNightToastText);
                    }
                    break;
                case AGREEMENT_DISPLAY_TYPE_6:
                    if (buttonView == mAgreementCheckList.get(2)) {
                        showToast(mPushAdDayToastText);
                    } else if (buttonView == mAgreementCheckList.get(3)) {
                        showToast(mPushAdNightToastText);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // After agree-all, no button responds, even while the dialog is closing.
        if (mStartClicked) {
            return;
        }

        if (v == mAgreementAndStart) {
            clickAgreementAndStart();
        } else if (v == mStart) {
            clickStart();
        } else if (v == mClose) {
            clickClose();
        }
    }

    @Override
    protected void setupUi() {
        // Locale of the application's configuration, used for toast timestamps.
        mLocale = NcPlatformSdk.getApplicationContext()
                .getResources()
                .getConfiguration()
                .locale;
        // Inflated with a null parent and handed to setContentView; mView is the root all later
        // lookups use.
        mView = LayoutInflater.from(NcPlatformSdk.getApplicationContext()).inflate(ResourceUtils.getLayoutResId(NcPlatformSdk.getApplicationContext(), "ncmop_view_agreement"), null);
        setContentView(mView);
    }

}
