/*
 * An overlay note editor with a title field and a content field, added as a floating window by
 * MyWindowManager. A back-key release in either editor, or a touch outside the window, saves the
 * text to the ContentProvider buffer, updates the float button's icon and starts a fade animation.
 * AnimateGenerator then posts ANIMATION_DONE to mHandler, which removes the window and replaces
 * the float button. setBufferContent moves buffered text back into the editors, and sendMessage
 * hands the text to an SMS app before fading out.
 */
package com.example.floatingball;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.belvonor.cloudphone.floatingball.R;

public class FloatWindowView extends RelativeLayout implements View.OnClickListener{
    private static final String TAG = FloatWindowView.class.getSimpleName();

    public View mWindowView;
    public ImageView mOkButton;

    private EditText mTitleEditor;
    private EditText mContentEditor;

    private Spinner mSpinner;
    private String mBookName;

    private Context mContext;
    private MyWindowManager mMyWindowManager;
    private AnimateGenerator mAnimateGenerator;
    private FloatButtonView mFloatButtonView;

    public int viewWidth;

    /**
     * Set by the back-key listener before saving and cleared only when mHandler gets
     * ANIMATION_DONE, so repeated back releases during the fade start just one save and dismissal.
     */
    private boolean isSaveRunning = false;


    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Only the release of BACK acts, so one tap, which brings both a down and an up event,
            // saves once.
            if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()){
                if (!isSaveRunning){
                    isSaveRunning = true;
                    dismissAndSave2Buffer();
                }
            }

            // Returning false leaves the key event unconsumed, so the default handling of the key
            // still runs after the save has started.
            return false;
        }
    };

    /**
     * Bound to the looper of the thread that builds this view. Window removal waits for this
     * message rather than happening in dismissView, so the fade can play before the view
     * disappears.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // sent when the fade animation of the window has finished
            if (msg.what == AnimateGenerator.ANIMATION_DONE){
                mMyWindowManager.dismissFloatWindow(mContext);
                mFloatButtonView.replaceButton(mContext);
                isSaveRunning = false;
            }
        }
    };

    private AdapterView.OnItemSelectedListener mSpinnerItemSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mBookName = "TEMP-NAME";
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mBookName = "TEMP-NAME";
        }
    };
    
    /**
     * The layout must be inflated before initWindowView, whose findViewById calls need its
     * children. mMyWindowManager is assigned after the init calls, so those methods must not use
     * it. The float button is fetched once here, so it should already exist when this window is
     * built.
     */
    public FloatWindowView(Context context, MyWindowManager myWindowManager) {
        super(context);
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.float_window_view, this);
        initWindowView();
        initSpinner();

        mMyWindowManager = myWindowManager;
        mFloatButtonView = mMyWindowManager.getFloatButtonView();

        mAnimateGenerator = new AnimateGenerator(mMyWindowManager);

    }


    private void initWindowView(){
        mWindowView = findViewById(R.id.float_window_view);
        mOkButton = findViewById(R.id.float_window_ok);

        mTitleEditor = findViewById(R.id.memo_title_editor);
        mContentEditor = findViewById(R.id.memo_content_editor);

        mOkButton.setOnClickListener(this);

        mTitleEditor.setOnKeyListener(mOnKeyListener);
        mContentEditor.setOnKeyListener(mOnKeyListener);

        // Read from the declared layout params, not measured. If the layout uses match_parent or
        // wrap_content, this is that negative constant rather than a pixel count.
        viewWidth = mWindowView.getLayoutParams().width;

    }

    private void initSpinner(){
        mSpinner = findViewById(R.id.book_list_spinner);
    }


    /*
    **  Click on the OK-button currently does nothing.
     */
    @Override
    public void onClick(View v) {
        v.getId();
    }

    /*
    **  When touched outside the window, the dialog will be dismissed and content saved to buffer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives because addFloatWindow sets FLAG_WATCH_OUTSIDE_TOUCH. Unlike the
        // back-key path, this one neither checks nor sets isSaveRunning.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()){
            dismissAndSave2Buffer();
            return true;
        }

        return super.onTouchEvent(event);

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        int screenWidth = mMyWindowManager.getScreenWidth(mContext);
        int screenHeight = mMyWindowManager.getScreenHeight(mContext);

        // Orientation comes from the current screen size, not from newConfig. For example, 2340
        // wide by 1080 high counts as landscape.
        boolean isLandscape = screenHeight < screenWidth;
        mMyWindowManager.updateFloatWindowLandscapeHeight(mContext, isLandscape);

        super.onConfigurationChanged(newConfig);
    }

    /*
    **  Update button icon according to buffer, then dismiss dialog.
     */
    public void dismissAndSave(){
        // No text is written here; save2Note only refreshes the icon from the buffer's current
        // state.
        save2Note();
        dismissView();
    }

    /*
    **  BACK-KEY util-function.
    **  Save content to buffer, then dismiss dialog.
     */
    public void dismissAndSave2Buffer(){
        // The save runs first because dismissView only starts the fade, and the window is removed
        // later when the animation completes.
        save2Buffer();
        dismissView();
    }

    private void dismissView(){
        mAnimateGenerator.okButtonFadeAnimRun(mHandler, 1.0F, 0.0F);
    }

    private void save2Note(){
        updateButtonIconWhenSave();
    }

    /*
    **  Save content to buffer, update button icon at meantime.
     */
    private void save2Buffer(){
        // Writes only when the buffer is empty, so an existing buffered note is never overwritten
        // by the editor text. The icon update below runs either way.
        if (ContentProvider.isBufferEmpty(mContext)){
            String contentStr = mContentEditor.getText().toString().trim();
            String titleStr = mTitleEditor.getText().toString().trim();
            ContentProvider.setContent(mContext, contentStr);
            ContentProvider.setTitle(mContext, titleStr);

        }
        // The icon follows the editor text, not the buffer: whitespace-only fields give the
        // default icon.
        updateButtonIconWhenBuffer();
    }

    /*
    **  Fill EditText with content from buffer, then clean the buffer.
     */
    public void setBufferContent(){
        // The title and content are restored before the buffer is cleared, so afterwards the text
        // exists only in the editors until the next save2Buffer.
        mTitleEditor.setText(ContentProvider.getTitle(mContext));

        mContentEditor.setText(ContentProvider.getContent(mContext));
        ContentProvider.cleanBuffer(mContext);
    }

    public void sendMessage(){
        // When both fields are blank, nothing is sent and the window stays open.
        if (isAllEmpty())
            return ;

        String content = mContentEditor.getText().toString().trim();
        String title = mTitleEditor.getText().toString().trim();
        // Joined with no separator, so a title of "Shop" and content of "milk" give "Shopmilk".
        String smsContent = title + content;
        sendSMSIntent(ContentProvider.getPhoneNumber(mContext), smsContent);
        dismissView();
    }

    private boolean isAllEmpty(){
        // Trimming makes whitespace-only input count as empty.
        return mTitleEditor.getText().toString().trim().isEmpty()
                && mContentEditor.getText().toString().trim().isEmpty();
    }

    /*
    **  when editText saved, update button icon accordingly.
     */
    private void updateButtonIconWhenBuffer(){
        if (!isAllEmpty())
            mFloatButtonView.showBufferIcon();
        else
            mFloatButtonView.showDefaultIcon();
    }

    /*
    **  When buffer saved, update button icon accordingly.
     */
    private void updateButtonIconWhenSave(){
        if (!ContentProvider.isBufferEmpty(mContext)){
            mFloatButtonView.showBufferIcon();
        }else{
            mFloatButtonView.showDefaultIcon();
        }
    }

    /*
    **  Send sms-message using parsed phoneNumber & smsContent string, by calling telecom App.
     */
    private void sendSMSIntent(String phoneNumber, String smsContent){
        Uri uri = Uri.parse("smsto:"+phoneNumber);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        sendIntent.putExtra("sms_body", smsContent);
        // NEW_TASK is needed because the context may not be an Activity; MULTIPLE_TASK lets each
        // send open a new task rather than reuse an existing one.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        mContext.startActivity(sendIntent);
    }


}
