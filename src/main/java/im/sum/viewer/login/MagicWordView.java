/*
 * Compound form for a secret word and its recovery hint that inflates its own layout into itself.
 * Each field's watcher sets that field's mark and validity flag on every text change, then
 * mAllDataHandler recomputes the next button and status line from those flags plus the host-set
 * previous-step flag. The host must call setNextClassLoad before the button is pressed and
 * setCorrectPrev(true) to unlock it; pressing it starts that activity with both entered texts.
 */
package im.sum.viewer.login;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.sum.static_data.KeyboardUtils;
import im.sum.viewer.SToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MagicWordView extends LinearLayout {

    private Class nextActivity;
    private EditText mEtMagicWord;
    private EditText mEtMagicHint;
    private ImageView mIvMagicWordInformer;
    private ImageView mIvMagicHintInformer;
    private ImageView mIvInformer;
    private TextView mTvInformer;
    private Button mBtnNext;
    private boolean isSuperPassValid;
    private boolean isHintValid;
    /**
     * Starts false and changes only through setCorrectPrev, so the button stays disabled until the
     * host calls setCorrectPrev(true).
     */
    private boolean isCorrectPrev;
    private View view;


    /**
     * Every constructor inflates and then wires listeners, so the view works whether built in code
     * or from XML.
     */
    public MagicWordView(Context context) {
        super(context);
        initViews();
        initListeners();
    }

    public MagicWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        initListeners();
    }

    public MagicWordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
        initListeners();
    }

    /**
     * Must run after initViews, since it attaches listeners to the views that method looks up;
     * each field gets its own watcher instance.
     */
    private void initListeners() {
        mEtMagicWord.addTextChangedListener(new MyTextWatcher(mEtMagicWord));
        mEtMagicHint.addTextChangedListener(new MyTextWatcher(mEtMagicHint));
        mBtnNext.setOnClickListener(nextActivityListener);

    }

    private void initViews() {

        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, inflate adds the layout's children to this view and returns this
        // view, so the lookups below search inside it.
        view = mInflater.inflate(R.layout.layout_magic_word, this, true);

        mIvInformer = (ImageView) view.findViewById(R.id.magic_word_iv_informer);
        mTvInformer = (TextView) view.findViewById(R.id.magic_word_tv_informer);

        mEtMagicWord = (EditText) view.findViewById(R.id.magic_word_et_word);
        mEtMagicHint = (EditText) view.findViewById(R.id.magic_word_et_hint);

        mIvMagicWordInformer = (ImageView) view.findViewById(R.id.magic_word_iv_word_valid);
        mIvMagicHintInformer = (ImageView) view.findViewById(R.id.magic_word_iv_hint_valid);

        mBtnNext = (Button) view.findViewById(R.id.magic_word_btn_next);
    }

    /**
     * Routes text changes of the field it was built for to that field's handler, chosen by
     * comparing view ids.
     */
    class MyTextWatcher implements TextWatcher {

        EditText mEditText;

        public MyTextWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Check for cur edit text
            if (mEditText.getId() == mEtMagicWord.getId()) {
                mMagicWordHandler(s.toString());
            }

            if (mEditText.getId() == mEtMagicHint.getId()) {
                mMagicHintHandler(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }


    /**
     * Shows the valid or invalid mark on every change, so feedback appears as the user types, then
     * recomputes the form state.
     */
    private void mMagicWordHandler(String s) {


        // check if user word correct
        if (isMagicWordCorrect(s)) {
            mIvMagicWordInformer.setImageResource(R.drawable.icon_valid_1080);
            mIvMagicWordInformer.setVisibility(VISIBLE);
            isSuperPassValid = true;
        } else {
            mIvMagicWordInformer.setImageResource(R.drawable.icon_invalid_1080);
            mIvMagicWordInformer.setVisibility(VISIBLE);
            isSuperPassValid = false;
        }

        mAllDataHandler();
    }

    private void mMagicHintHandler(String s) {


        // check if user hint correct
        if (isMagicHintCorrect(s)) {
            mIvMagicHintInformer.setImageResource(R.drawable.icon_valid_1080);
            mIvMagicHintInformer.setVisibility(VISIBLE);
            isHintValid = true;
        } else {

            mIvMagicHintInformer.setImageResource(R.drawable.icon_invalid_1080);
            mIvMagicHintInformer.setVisibility(VISIBLE);
            isHintValid = false;
        }

        mAllDataHandler();
    }

    /**
     * Decides the button and status line from the three flags. Example: word 'abcd' and hint 'x'
     * are valid but setCorrectPrev has not been called, so the second branch runs: the status
     * shows the all-valid text yet the button stays disabled; after setCorrectPrev(true) the first
     * branch enables it. If either field is invalid the last branch restores the grey prompt.
     */
    private void mAllDataHandler() {
        if (isHintValid & isSuperPassValid & isCorrectPrev) {
            mBtnNext.setEnabled(true);
            mIvInformer.setImageResource(R.drawable.icon_auth_access_orange_1080);
            mTvInformer.setTextColor(getContext().getResources().getColor(R.color.orange_dark));
            mTvInformer.setText(getContext().getString(R.string.magic_word_all_valid));

        } else if (isHintValid & isSuperPassValid) {

            mBtnNext.setEnabled(false);
            mIvInformer.setImageResource(R.drawable.icon_auth_access_orange_1080);
            mTvInformer.setTextColor(getContext().getResources().getColor(R.color.orange_dark));
            mTvInformer.setText(getContext().getString(R.string.magic_word_all_valid));

        } else if (isHintValid && isSuperPassValid) {

            SToast.showFast(getContext().getString(R.string.magic_word_prev_step_needed));
            mBtnNext.setEnabled(false);
        } else {
            mBtnNext.setEnabled(false);

            mIvInformer.setImageResource(R.drawable.icon_auth_logpass_1080);
            mTvInformer.setTextColor(getContext().getResources().getColor(R.color.grey));
            mTvInformer.setText(getContext().getString(R.string.magic_word_enter_prompt));
        }
    }

    /**
     * Checks if user's magic word has a valid length
     *
     * @param word - VC Magic word
     * @return boolean result
     */
    public boolean isMagicWordCorrect(String word) {


        // Check if user magicWord is 4 to 32 chars long
        Pattern p = Pattern.compile("^.{4,32}$");
        // The whole string must be 4 to 32 characters and '.' matches no line terminator, so 'abc'
        // or a 33-character word fails while 'abcd' passes.
        Matcher m = p.matcher(word);
        return m.matches();
    }

    /**
     * Checks if user's hint has a valid length
     *
     * @param hint - helpful hint to recover password
     * @return boolean result
     */
    public boolean isMagicHintCorrect(String hint) {

        // Check if user magicHint is 1 to 128 chars long
        Pattern p = Pattern.compile("^.{1,128}$");
        // An empty hint fails, as does one over 128 characters or containing a line break.
        Matcher m = p.matcher(hint);
        return m.matches();
    }

    /**
     * Sets whether previous view was correctly filled
     * and disables btn if not
     *
     * @param correctPrev - is previous view done
     */
    public void setCorrectPrev(boolean correctPrev) {
        isCorrectPrev = correctPrev;

        // Recomputes at once so the button reflects the new step state without waiting for a text
        // change.
        mAllDataHandler();
    }


    // Listener to start next activity
    private OnClickListener nextActivityListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startNextActivity();
        }
    };

    /**
     * Must be called before the next button is pressed, else startNextActivity throws.
     */
    public void setNextClassLoad(Class cls) {
        nextActivity = cls;
    }

    /**
     * Opens next activity with entered magic word and hint
     */
    private void startNextActivity() {
        if (nextActivity == null)
            throw new RuntimeException("Activity is not set to load");

        // Casts the context, so this view must be hosted directly in an Activity or a
        // ClassCastException occurs.
        KeyboardUtils.hideKeyboard((Activity) getContext());

        // The intent built by SignWelcomeActivity.getInstance carries the word and hint; setClass
        // then points it at the class given to setNextClassLoad.
        getContext().startActivity(SignWelcomeActivity.getInstance(getContext(), mEtMagicWord.getText().toString(), mEtMagicHint.getText().toString())
                .setClass(getContext(), nextActivity));

    }

    /**
     * Focuses on first field
     */
    public void focusField() {
        if (mEtMagicWord != null) {
            mEtMagicWord.requestFocus();
        }
    }
}
