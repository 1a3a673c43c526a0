/*
 * Drives a phone-number dial pad that ButterKnife binds onto a given view. Key taps insert
 * characters at the caret of a number field whose own input is turned off. The delete button
 * removes characters, and each text change requests the call rate for the current digits and shows
 * it with the country. The call button reduces the number to "+" and digits and checks its length.
 * It starts an outgoing SIP call through AudioCallActivity only when no GSM call is active and the
 * current account's SIP client is connected. The touch handlers only recolor keys.
 */
package im.sum.viewer.calls;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.OnTextChanged;
import butterknife.OnTouch;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.SumOutBoxCallIndicator;

import im.sum.apihandler.AbstractInvoker;
import im.sum.connections.BaseClient;
import im.sum.data_types.api.billing.GetRateRequest;
import im.sum.data_types.api.billing.GetRateResponse;
import im.sum.escaper.translate.utiles.StringUtils;
import im.sum.static_data.KeyboardUtils;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.CallStatusToast;
import im.sum.viewer.SToast;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class CustomKeyboardView {
    private static final String TAG = CustomKeyboardView.class.getSimpleName();
    @BindView(R.id.phone_number_text)
    EditText mNumber;
    @BindView(R.id.country)
    TextView mCountry;
    @BindView(R.id.button_call)
    Button callBtn;
    @BindView(R.id.number_star)
    LinearLayout number_star;
    @BindView(R.id.number_diez)
    LinearLayout number_diez;
    @BindView(R.id.number_1)
    LinearLayout number_1;
    @BindView(R.id.number_2)
    LinearLayout number_2;
    @BindView(R.id.number_3)
    LinearLayout number_3;
    @BindView(R.id.number_4)
    LinearLayout number_4;
    @BindView(R.id.number_5)
    LinearLayout number_5;
    @BindView(R.id.number_6)
    LinearLayout number_6;
    @BindView(R.id.number_7)
    LinearLayout number_7;
    @BindView(R.id.number_8)
    LinearLayout number_8;
    @BindView(R.id.number_9)
    LinearLayout number_9;
    @BindView(R.id.number_0)
    LinearLayout number_0;

    @BindView(R.id.info)
    LinearLayout linearPrice;
    @BindView(R.id.deleteNumber)
    Button delNumberBtn;

    @BindView(R.id.balance)
    TextView mBalance;
    @BindView(R.id.rate)
    TextView mRate;

    @BindView(R.id.addContact)
    Button addContactBtn;

    /**
     * Binding must come first: every view field is null and every annotated handler is unattached
     * until ButterKnife.bind runs, and disableInput needs mNumber.
     */
    public CustomKeyboardView(View view) {
        ButterKnife.bind(this, view);
        KeyboardUtils.disableInput(mNumber);
    }

    /**
     * Removes the character just before the caret and keeps the caret in place. With the caret at
     * the end, "+1234" becomes "+123" with the caret at 4. With the caret at 3, "+1234" loses its
     * "2" and becomes "+134" with the caret at 2. With the caret at 0 it returns "" and leaves the
     * field as it is. clickDelete ignores the returned text.
     */
    private String deleteOneSymbol(String number) {
        if (number == null || number.length() == 0) return "";
        int carretPosition = mNumber.getSelectionEnd();
        Log.d("caret", carretPosition + "");
        if (carretPosition == number.length()) {
            number = number.substring(0, number.length() - 1);
            mNumber.setText(number);
            mNumber.setSelection(number.length());
        } else if (carretPosition < number.length() && carretPosition != 0) {
            String before = number.substring(0, carretPosition - 1);
            String after = number.substring(carretPosition);
            number = before.concat(after);
            mNumber.setText(number);
            mNumber.setSelection(carretPosition - 1);
        } else {
            number = "";
        }
        return number;
    }

    /**
     * Cuts the last two characters whatever the caret position. It needs at least two characters,
     * which clickDelete checks first.
     */
    private String deleteTwoSymbols(String number) {
        number = number.substring(0, number.length() - 2);
        return number;
    }

    @OnClick(R.id.button_call)
    public void outgoingCallClick(View view) {

        Log.d(TAG, "initial number: " + mNumber.getText().toString());
        // The "+" is added after StringUtils.replaceNonDigits, so the limits below count it: 7 to
        // 17 characters means 6 to 16 characters after the sign.
        String number = "+" + StringUtils.replaceNonDigits(mNumber.getText().toString());
        Log.d(TAG, "number: " + number + ", len: " + number.length());

        if (number.isEmpty()) {
            Log.d(TAG, "number string is empty");
            return;
        } else if (number.length() < 7) {
            Log.d(TAG, "Number is too short");
            SToast.showFast(SUMApplication.app().getString(R.string.incorrect_number));
            return;
        } else if (number.length() > 17) {
            Log.d(TAG, "Number is too long");
            SToast.showFast(SUMApplication.app().getString(R.string.incorrect_number));
            return;
        }

        // A running GSM call takes priority: only a notice is shown and no SIP call starts.
        if (new SumOutBoxCallIndicator().isGsmCallActive()) {
            CallStatusToast.showCallGsmNotification();
        } else {
            Account account = SUMApplication.app().getCurrentAccount();
            // The call is placed only when the current account's SIP client reports CONNECTED. Any
            // other status is shown to the user together with the account login.
            final BaseClient.ConnectingStatus connectingStatus = account.getConnections().getSipClient().getConnectingStatus();
            if (connectingStatus == BaseClient.ConnectingStatus.CONNECTED) {
                // Started from the application object, with this class passed as the source of the
                // outgoing intent.
                SUMApplication.app().startActivity(AudioCallActivity.getSipOutIntent(number, getClass()));
            } else {
                CallStatusToast.showSipConnectingState(account.getLogin(), connectingStatus);
            }
        }

    }

    /**
     * Chooses between deleting one character and deleting two. The character checked is normally
     * the last, but at lengths 5 and 9 it is the second-to-last. When it is "(" or ")", the last
     * two characters go; otherwise one character goes at the caret. Example: "+1 (2" has length 5
     * and its second-to-last character is "(", so "+1 " remains.
     */
    @OnClick(R.id.deleteNumber)

    public void clickDelete() {
        String number = mNumber.getText().toString();
        String formatSign = "";
        if (number.length() == 0) return;
        if (number.length() != 5 && number.length() != 9) {
            formatSign = Character.toString(number.charAt(number.length() - 1));
        } else {
            formatSign = Character.toString(number.charAt(number.length() - 2));
        }
        if ((formatSign.equals(")") || formatSign.equals("(")) && number.length() > 1) {
            mNumber.setText(deleteTwoSymbols(number));
        } else {
            deleteOneSymbol(number);
        }
    }

    @OnTextChanged(R.id.phone_number_text)
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count is how many characters replaced the changed range, so 0 marks a deletion. The
        // hiding done here only lasts when no digits remain; otherwise the block below shows the
        // price and the delete button again.
        if (count == 0){
            delNumberBtn.setVisibility(View.INVISIBLE);
            linearPrice.setVisibility(View.GONE);
            callBtn.setBackgroundColor(Color.parseColor("#bcb8cb"));
        }
        if (count != 0){
            callBtn.setBackgroundResource(R.drawable.btn_call_selector);
        }
        // Every change that leaves at least one digit sends a new rate request for the digits
        // alone, without the "+".
        String number = StringUtils.replaceNonDigits(mNumber.getText().toString());
        if (number.length() > 0) {
            mCountry.setVisibility(View.VISIBLE);
            linearPrice.setVisibility(View.VISIBLE);
            delNumberBtn.setVisibility(View.VISIBLE);
            getRate(number);
        } else {
            mCountry.setVisibility(View.INVISIBLE);
        }
    }

    // get rate for call
    private void getRate(String number) {
        // The reply is handled in the callback below, and the request goes through the current
        // account's auth client.
        GetRateRequest getRateRequest = new GetRateRequest();
        getRateRequest.setDestination(number);
        getRateRequest.setCallBack(new AbstractInvoker<GetRateResponse>() {
            @Override
            public void onSuccess(final GetRateResponse value) {
                super.onSuccess(value);
                String rate = value.getRate();
                String country = value.getCountry();
                if (rate != null) {
                    mRate.setText(rate + "\u20AC");
                } else {
                    mRate.setText("0\u20AC");
                }
                if (country != null) {
                    mCountry.setText(value.getCountry()+"  ");
                } else {
                    mCountry.setText("");
                }
            }
        });
        getRateRequest.execute(SUMApplication.app().getCurrentAccount().getConnections().getAuthClient());
    }

    /**
     * Each key is taken to be a LinearLayout whose first two children are TextViews, the digit and
     * then the letters. Down highlights the key, and up or cancel restores it. Returning false
     * leaves the event unconsumed, so the view's own click handling still runs and keyboardClick
     * fires.
     */
    @OnTouch({R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5, R.id.number_6,
            R.id.number_7, R.id.number_8, R.id.number_9, R.id.number_star, R.id.number_0, R.id.number_diez})
    public boolean keyboardTouch(View v, MotionEvent event) {
        LinearLayout numberLinear = (LinearLayout) v;
        TextView numberText = (TextView) numberLinear.getChildAt(0);
        TextView abcText = (TextView) numberLinear.getChildAt(1);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(Color.parseColor("#ff831e"));
            numberText.setTextColor(Color.parseColor("#ffffff"));
            abcText.setTextColor(Color.parseColor("#ffffff"));
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundColor(Color.parseColor("#e1dfe9"));
            numberText.setTextColor(Color.parseColor("#36353b"));
            abcText.setTextColor(Color.parseColor("#918e99"));
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundColor(Color.parseColor("#e1dfe9"));
            numberText.setTextColor(Color.parseColor("#36353b"));
            abcText.setTextColor(Color.parseColor("#918e99"));
        }
        return false;
    }

    /**
     * A long press on 0 inserts "+" at the caret. Returning true marks the press as handled, so
     * Android does not also deliver the click that would add "0".
     */
    @OnLongClick(R.id.number_0)
    public boolean onClick(View v) {
        switch (v.getId()) {
            case R.id.number_0:
                addKeyIntoNumber("+");
                return true;
            default:
                return false;
        }
    }

    @OnClick({R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5, R.id.number_6,
            R.id.number_7, R.id.number_8, R.id.number_9, R.id.number_star, R.id.number_0, R.id.number_diez})
    public void keyboardClick(View v) {
        // Keys are matched by comparing ids with the bound views; the diez key gives "#". Every
        // key goes through checkPhoneFiled.
        if (v.getId() == number_1.getId()) {
            checkPhoneFiled("1");
        } else if (v.getId() == number_2.getId()) {
            checkPhoneFiled("2");
        } else if (v.getId() == number_3.getId()) {
            checkPhoneFiled("3");
        } else if (v.getId() == number_4.getId()) {
            checkPhoneFiled("4");
        } else if (v.getId() == number_5.getId()) {
            checkPhoneFiled("5");
        } else if (v.getId() == number_6.getId()) {
            checkPhoneFiled("6");
        } else if (v.getId() == number_7.getId()) {
            checkPhoneFiled("7");
        } else if (v.getId() == number_8.getId()) {
            checkPhoneFiled("8");
        } else if (v.getId() == number_9.getId()) {
            checkPhoneFiled("9");
        } else if (v.getId() == number_diez.getId()) {
            checkPhoneFiled("#");
        } else if (v.getId() == number_0.getId()) {
            checkPhoneFiled("0");
        } else if (v.getId() == number_star.getId()) {
            checkPhoneFiled("*");
        }
    }

    /**
     * There are three caret cases. A caret at the end appends the key. A caret elsewhere inserts
     * the key and moves one step right: "+123" with the caret at 2 and key "9" gives "+1923" with
     * the caret at 3. A selection is replaced and the caret goes to the end: selecting 1 to 3 in
     * "+123" and typing "9" gives "+93" with the caret at 3.
     */
    private void addKeyIntoNumber(String key) {
        String value;
        String number;
        int startSelection = mNumber.getSelectionStart();
        int endSelection = mNumber.getSelectionEnd();

        String field = mNumber.getText().toString();

        if (startSelection == endSelection && startSelection == field.length()) {
            value = field + key;
            number = value;
            mNumber.setText(number);
            mNumber.setSelection(mNumber.length());
        } else if (startSelection == endSelection) {
            String before = field.substring(0, startSelection);
            String after = field.substring(startSelection, field.length());
            value = before.concat(key);
            number = value.concat(after);
            mNumber.setText(number);
            mNumber.setSelection(startSelection + 1);
        } else if (startSelection < endSelection) {
            String before = field.substring(0, startSelection);
            String after = field.substring(endSelection, field.length());
            value = before.concat(key);
            number = value.concat(after);
            mNumber.setText(number);
            mNumber.setSelection(number.length());
        }
    }

    /**
     * An empty field gets "+" before its first key, so typing "5" gives "+5". Only keys typed
     * after that reveal the add-contact button. An empty key is ignored.
     */
    private void checkPhoneFiled(String key) {
        if (key.length() == 0) return;
        if (mNumber.getText().toString().contentEquals("")) {
            mNumber.setText("+" + key);
            mNumber.setSelection(mNumber.length());
            delNumberBtn.setVisibility(View.VISIBLE);
            linearPrice.setVisibility(View.VISIBLE);
        } else {
            addKeyIntoNumber(key);
            addContactBtn.setVisibility(View.VISIBLE);
            delNumberBtn.setVisibility(View.VISIBLE);
            linearPrice.setVisibility(View.VISIBLE);
        }
    }
}
