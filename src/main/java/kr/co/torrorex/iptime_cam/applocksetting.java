/*
 * A four-digit PIN keypad overlay for setting, removing or checking an app lock, drawn inside a
 * frame view that MainActivity supplies. show_ui picks the mode, clears the input, reloads the
 * stored key from the activity and fades the frame in or out. onClick turns keypad taps into
 * digits: in lock mode the PIN is typed twice and both entries must match, while unlock and auth
 * modes compare one entry with the stored key. setOrientation moves the description and keypad
 * between a vertical and a two-column layout, and calculate_orientation sizes the keypad cells
 * from the screen height. The mode, both input buffers, the circle index and the stored key are
 * shared by these methods.
 */
package kr.co.torrorex.iptime_cam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.utils.Utils;

/**
 * Each keypad child registers this object as its click listener, so onClick receives every digit,
 * blank and delete tap.
 */
public class applocksetting implements View.OnClickListener
{
    /**
     * Mode values passed to show_ui and kept in mMode; any value other than HIDE makes the overlay
     * visible.
     */
    public static final int APP_LOCK_MODE_SHOW_TO_LOCK = 0; // 잠금설정
    public static final int APP_LOCK_MODE_SHOW_TO_UNLOCK = 1; // 잠금해제
    public static final int APP_LOCK_MODE_SHOW_TO_AUTH = 2; // 잠금인증
    public static final int APP_LOCK_MODE_SHOW_TO_HIDE = 3; // 잠금이후 화면 숨김

    MainActivity mContext;
    View frame;
    /**
     * Starts as HIDE until show_ui is first called.
     */
    int mMode = APP_LOCK_MODE_SHOW_TO_HIDE;
    /**
     * Holds the first entry in lock mode, and the only entry in unlock and auth modes; in lock
     * mode a length of 4 marks the first entry as complete.
     */
    StringBuilder strKey = new StringBuilder();
    /**
     * Holds the second, confirming entry in lock mode; it is filled only after strKey reaches four
     * digits.
     */
    StringBuilder strKeyConfirm = new StringBuilder();
    /**
     * Index of the next indicator circle to fill, from 0 to 3; for the first three digits it also
     * equals the number of digits in the active buffer.
     */
    int current_idx = 0;
    String backup_title_text;
    /**
     * Starts true, so a setOrientation(true) call returns at once without moving views or
     * resizing; this is why init_layout sizes the portrait layout itself.
     */
    boolean bPortrait_now = true;
    /**
     * The four indicator circles, in the same order as current_idx.
     */
    ArrayList<View> mPassViewArray;
    LinearLayout layout_edit;
    LinearLayout layout_main;
    LinearLayout layout_horizontal;
    LinearLayout layout_horizontal_left;
    LinearLayout layout_horizontal_right;
    LinearLayout layout_desc;
    GridLayout grid_keypad;
    TextView tv_title;
    Vibrator vibrator;
    boolean vibrateAvailable = false;
    /**
     * Reloaded from the activity on every show_ui; when it is null, no typed entry can match it.
     */
    String storedKey = null;
    boolean bMoved = false;

    /**
     * The vibrator service may be null or report no hardware; vibrateAvailable stays false in both
     * cases and keypad taps then skip vibration.
     */
    applocksetting(MainActivity context, View v)
    {
        mContext = context;
        frame = v;
        mPassViewArray = new ArrayList<>();

        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator != null)
            vibrateAvailable = vibrator.hasVibrator();

        init_layout();
    }
    private void init_layout()
    {
        // 아래쪽 터치 막기 위해
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        layout_main = frame.findViewById(R.id.layout_main);

        layout_horizontal = frame.findViewById(R.id.layout_horizontal);
        layout_horizontal_left = frame.findViewById(R.id.layout_horizontal_left);
        layout_horizontal_right = frame.findViewById(R.id.layout_horizontal_right);

        tv_title = frame.findViewById(R.id.tv_title);

        layout_edit = frame.findViewById(R.id.layout_edit);

        Resources re = mContext.getResources();
        DisplayMetrics display = re.getDisplayMetrics();
        int orientation = re.getConfiguration().orientation;
        boolean bPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

        mPassViewArray.add(frame.findViewById(R.id.edit_1));
        mPassViewArray.add(frame.findViewById(R.id.edit_2));
        mPassViewArray.add(frame.findViewById(R.id.edit_3));
        mPassViewArray.add(frame.findViewById(R.id.edit_4));

        grid_keypad = frame.findViewById(R.id.grid_keypad);
        layout_desc = frame.findViewById(R.id.layout_desc);

        // Repeats the portrait branch of calculate_orientation, because setOrientation below
        // returns early in portrait and never reaches it. Example with heightPixels 2000 and
        // density 2.0: title 150, margin_10 20, margin_30 60; the description gets 2000 - (1000 +
        // 75 + 40) = 885, the grid 925, each cell (925 - 60) / 4 = 216, the button text and the
        // delete image 54 px.
        if(bPortrait) {
            int screen_height = display.heightPixels;
            int title_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, display);

            int margin_10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, display);
            int margin_30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, display);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_desc.getLayoutParams();
            params.height = screen_height - (screen_height / 2 + title_height / 2 + margin_10 * 2);
            params.topMargin = 0;
            layout_desc.setLayoutParams(params);

            LinearLayout.LayoutParams gridparams = (LinearLayout.LayoutParams) grid_keypad.getLayoutParams();
            gridparams.topMargin = margin_10;
            gridparams.bottomMargin = margin_10;
            gridparams.height = params.height + margin_10 * 2;
            grid_keypad.setLayoutParams(gridparams);
            int grid_count = grid_keypad.getChildCount();

            int grid_width_size = (gridparams.height - margin_30) / 4;
            for (int iCnt = 0; iCnt < grid_count; iCnt++) {
                View v = grid_keypad.getChildAt(iCnt);
                GridLayout.LayoutParams gridchildparams = (GridLayout.LayoutParams) v.getLayoutParams();
                gridchildparams.width = grid_width_size;
                gridchildparams.height = grid_width_size;
                v.setLayoutParams(gridchildparams);

                if (v instanceof Button) {
                    ((Button) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, grid_width_size / 4);
                }
            }

            ImageView imgback = frame.findViewById(R.id.img_del);
            LinearLayout.LayoutParams backimageparams = (LinearLayout.LayoutParams) imgback.getLayoutParams();
            backimageparams.width = backimageparams.height = grid_width_size / 4;
            imgback.setLayoutParams(backimageparams);
        }

        // Tags are 1-based child positions, and onClick reads them by value: 10 is ignored, 11
        // means digit 0 and 12 means delete, so the order of keypad children in the layout decides
        // what each key does.
        int grid_count = grid_keypad.getChildCount();
        for (int iCnt = 0; iCnt < grid_count; iCnt++)
        { // button
            View v = grid_keypad.getChildAt(iCnt);
            v.setOnClickListener(this);
            v.setTag(iCnt + 1);
        }

        // In landscape this moves the views into the horizontal columns and resizes them; in
        // portrait it does nothing.
        setOrientation(bPortrait);
        return;
    }
    public boolean isShowing()
    {
        return (frame.getVisibility() == View.VISIBLE);
    }
    /**
     * Shows a non-cancelable notice. With bNeedExit the yes button also hides the overlay, and
     * with showno a no button is added that only dismisses the dialog.
     */
    private void show_popup(String msg, boolean bNeedExit, boolean showno)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(R.string.notification);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                // OK button
                dialog.dismiss();
                if(bNeedExit)
                    show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
            }
        });
        if(showno == true)
        {
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.show();
        return;
    }

    /**
     * Asks for confirmation before leaving; lock mode uses the cancel-lock text and every other
     * mode the cancel-unlock text, and answering yes hides the overlay without saving anything.
     */
    public void cancel_alarm()
    {
        show_popup(mMode == APP_LOCK_MODE_SHOW_TO_LOCK ? mContext.getString(R.string.app_lock_ask_cancel_lock) : mContext.getString(R.string.app_lock_ask_cancel_unlock), true, true);
    }
    /**
     * The early return matters: without it the same views would be added to a parent a second
     * time. Each view is removed from its old parent before being added to the new one, because a
     * view can belong to only one parent.
     */
    public void setOrientation(boolean bPort)
    {
        if(bPortrait_now == bPort)
            return;
        bPortrait_now = bPort;

        if(bPortrait_now) {
            layout_horizontal_left.removeView(layout_desc);
            layout_horizontal_right.removeView(grid_keypad);
            // addView appends, so the description and then the keypad end up last in layout_main,
            // in that order.
            layout_main.addView(layout_desc);
            layout_main.addView(grid_keypad);
            layout_horizontal.setVisibility(View.GONE);
        }
        else
        {
            layout_main.removeView(layout_desc);
            layout_main.removeView(grid_keypad);
            layout_horizontal_left.addView(layout_desc);
            layout_horizontal_right.addView(grid_keypad);
            layout_horizontal.setVisibility(View.VISIBLE);
        }
        calculate_orientation(bPortrait_now);
        return;
    }

    /**
     * Clears both buffers and all circles without changing the mode; the retry buttons call it.
     * Only lock mode puts back the first prompt, so other modes keep their current text.
     */
    public void init_input()
    {
        current_idx = 0;
        strKey.setLength(0);
        strKeyConfirm.setLength(0);

        if(mMode == APP_LOCK_MODE_SHOW_TO_LOCK)
            tv_title.setText(mContext.getString(R.string.app_lock_desc_1));
        for(View pass : mPassViewArray)
            pass.setBackgroundResource(R.drawable.app_lock_circle_empty);
    }
    /**
     * Called with HIDE on success, cancel or exit, and with any other mode to open the overlay.
     */
    public void show_ui(int lock)
    {
        String desc = null;
        String title = null;

        mMode = lock;
        boolean bShow = (mMode != APP_LOCK_MODE_SHOW_TO_HIDE);
        current_idx = 0;
        strKey.setLength(0);
        strKeyConfirm.setLength(0);

        for(View pass : mPassViewArray)
            pass.setBackgroundResource(R.drawable.app_lock_circle_empty);

        // Read each time so that a key saved or removed by an earlier lock or unlock is seen by
        // the next check.
        storedKey = mContext.get_app_key();
        switch(mMode)
        {
            case APP_LOCK_MODE_SHOW_TO_LOCK:
            {
                title = mContext.getString(R.string.app_lock);
                desc = mContext.getString(R.string.app_lock_desc_1);
            }
            break;
            case APP_LOCK_MODE_SHOW_TO_UNLOCK:
            {
                title = mContext.getString(R.string.app_unlock);
                desc = mContext.getString(R.string.app_lock_input_to_reset);
            }
            break;
            case APP_LOCK_MODE_SHOW_TO_AUTH:
            {
                title = mContext.getString(R.string.app_login);
                desc = mContext.getString(R.string.app_lock_input_pass);
            }
            break;
        }
        // The orientation is checked again on every show, since the device may have rotated while
        // the overlay was hidden.
        if(bShow) {
            int orientation = mContext.getResources().getConfiguration().orientation;
            boolean bPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
            setOrientation(bPortrait);
        }

        // For HIDE the title is still null here, and the description text is left as it was.
        mContext.setTitleText(title);
        if(desc != null)
            tv_title.setText(desc);

        // Showing fades in from 0.3 to full opacity over 300 ms. Hiding also jumps to 0.3 first
        // and fades to 0, and only sets GONE at the end of the animation, so the frame keeps
        // taking touches until then.
        if(bShow) {
            frame.setVisibility(View.VISIBLE);
            frame.setAlpha(0.3f);
            frame.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1.0f).setDuration(300);
        }
        else {
            frame.setAlpha(0.3f);
            frame.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0f).setDuration(300).withEndAction(new Runnable() {
                @Override
                public void run() {
                    frame.setVisibility(View.GONE);
                }
            });
        }
    }
    @Override
    public void onClick(View view)
    {
        // Views without a tag are ignored; keypad children get their tags in init_layout.
        Integer tag = (Integer) view.getTag();
        if(tag == null)
            return;
        int pos = tag.intValue();
        if(pos == 10)
            return; //nothing
        if(pos == 11)
            pos = 0;
        // Computed for every key, but only used when the key is not delete.
        char cInput = (char)('0' + pos);
        boolean bDel = (pos == 12);

        if(vibrateAvailable) {
            // The one-shot effect is 10 ms at amplitude 127; API 26 and below use the older
            // duration-only call.
            if(Build.VERSION.SDK_INT > 26)
            {
                VibrationEffect vibeeffect = VibrationEffect.createOneShot(10, 127);
                vibrator.vibrate(vibeeffect);
            }
            else
                vibrator.vibrate(10);
        }

        // Delete steps back one circle and removes the digit at that position, which is the last
        // one typed. Example: after two digits current_idx is 2 and the buffer holds 2 chars;
        // delete sets the index to 1 and removes char 1. At index 0 the first circle is cleared
        // again and an empty buffer is left as it is.
        if(bDel)
        {
            if(current_idx > 0)
                current_idx--;

            mPassViewArray.get(current_idx).setBackgroundResource(R.drawable.app_lock_circle_empty);

            // After the first lock entry is complete, delete edits the confirming entry instead.
            if(mMode == APP_LOCK_MODE_SHOW_TO_LOCK && strKey.length() >= 4)
            {
                if(strKeyConfirm.length() > current_idx)
                    strKeyConfirm.deleteCharAt(current_idx);
            }
            else
            {
                if(strKey.length() > current_idx)
                    strKey.deleteCharAt(current_idx);
            }
        }
        else {
            // The tapped circle is filled first; only the first three digits advance the index,
            // while the fourth is handled below and leaves the index at 3.
            mPassViewArray.get(current_idx).setBackgroundResource(R.drawable.app_lock_circle);
            if (current_idx < 3) {
                current_idx++;

                if(mMode == APP_LOCK_MODE_SHOW_TO_LOCK && strKey.length() >= 4)
                    strKeyConfirm.append(cInput);
                else
                    strKey.append(cInput);
            } else {
                if (mMode == APP_LOCK_MODE_SHOW_TO_LOCK) {
                    // A fourth digit with strKey under 4 completes the first entry. Example: after
                    // 1, 2, 3 the buffer is "123" and the index 3; tapping 4 makes "1234", resets
                    // the index and circles, and asks for the PIN again.
                    if (strKey.length() < 4) {
                        // 첫번재 입력
                        strKey.append(cInput);
                        current_idx = 0;
                        tv_title.setText(R.string.app_lock_input_pass_again);
                        strKeyConfirm.setLength(0);
                        for(View pass : mPassViewArray)
                            pass.setBackgroundResource(R.drawable.app_lock_circle_empty);
                    } else {
                        // 두번째 입력 -- 잠금설정 체크
                        strKeyConfirm.append(cInput);
                        // Here the second entry is complete and is compared with the first.
                        if(strKeyConfirm.length() >= 4) {
                            String confirmed_key = strKey.toString();
                            if (strKeyConfirm.toString().equals(confirmed_key) == true) {
                                // 잠금설정 - 완료
                                Utils.handle_app_key(mContext, confirmed_key);
                                mContext.apply_lock_settings(confirmed_key);
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                builder.setTitle(R.string.notification);
                                builder.setMessage(String.format("%s: %s", mContext.getString(R.string.app_lock_finished), confirmed_key));
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                                show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
                            } else {
                                // 잠금설정 - 실패
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                builder.setTitle(R.string.notification);
                                builder.setMessage(R.string.app_lock_input_wrong);
                                builder.setCancelable(false);
                                // Retrying keeps lock mode and clears both entries, while
                                // cancelling hides the overlay without saving anything.
                                builder.setPositiveButton(R.string.app_lock_reset, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 다시 설정하기
                                        dialog.dismiss();
                                        init_input();
                                    }
                                });
                                builder.setNegativeButton(R.string.app_lock_cancel_lock, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 취소하기가 동일동작 -- 일단 아무 설정도 안하게 한다.
                                        dialog.dismiss();
                                        show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
                                    }
                                });
                                builder.show();
                            }
                        }
                    }
                } else {
                    // 잠금설정이 아니면 우선 틀린 값으로 입력햇다는 가정하에 처리
                    strKey.append(cInput);
                    boolean bRet = (strKey.toString().equals(storedKey));
                    if (mMode == APP_LOCK_MODE_SHOW_TO_UNLOCK) {
                        if (bRet) {
                            // 잠금 해제에서
                            Utils.handle_app_key(mContext, "");
                            mContext.apply_lock_settings(null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert);
                            builder.setTitle(R.string.notification);
                            builder.setMessage(R.string.app_lock_unset_finish);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                            show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
                        } else {
                            // 잠금해제 - 실패
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert);
                            builder.setTitle(R.string.notification);
                            builder.setMessage(R.string.app_lock_input_wrong);
                            builder.setCancelable(false);
                            // After a wrong PIN the user can retry in unlock mode or hide the
                            // overlay, which leaves the lock in place.
                            builder.setPositiveButton(R.string.app_lock_input_pass_again_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 다시 입력하기
                                    dialog.dismiss();
                                    init_input();
                                }
                            });
                            builder.setNegativeButton(R.string.app_lock_input_cancel_unset, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 취소하기
                                    dialog.dismiss();
                                    show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
                                }
                            });
                            builder.show();
                        }
                    }
                    else
                    {
                        // A correct PIN in auth mode hides the overlay with no dialog.
                        if(bRet)
                        {
                            show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
                        }
                        else {
                            // On a wrong PIN the input is cleared before the notice appears. This
                            // dialog is cancelable and offers no way to leave, so the overlay
                            // stays up until the right PIN is typed.
                            init_input();
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert);
                            builder.setTitle(R.string.notification);
                            builder.setMessage(R.string.app_lock_input_wrong);
                            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sizes the description area, keypad and delete image for the current orientation; portrait
     * gives the same numbers as in init_layout. Landscape example with heightPixels 1000 and
     * density 2.0: the description gets 1000 - 150 = 850, each cell (1000 - (150 + 40 + 60)) / 4 =
     * 187, the grid 748, and the text and delete image 46 px.
     */
    void calculate_orientation(boolean bPortrait)
    {
        Resources re = mContext.getResources();
        DisplayMetrics display = re.getDisplayMetrics();

        int screen_height = display.heightPixels;
        int title_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, display);

        int margin_10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, display);
        int margin_30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, display);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_desc.getLayoutParams();
        if(bPortrait)
            params.height = screen_height - (screen_height / 2 + title_height / 2 + margin_10 * 2);
        else
            params.height = screen_height - title_height;
        params.topMargin = 0;
        layout_desc.setLayoutParams(params);

        int grid_width_size;
        LinearLayout.LayoutParams gridparams = (LinearLayout.LayoutParams) grid_keypad.getLayoutParams();
        gridparams.topMargin = margin_10;
        gridparams.bottomMargin = margin_10;
        int grid_count = grid_keypad.getChildCount();
        if(bPortrait) {
            gridparams.height = params.height + margin_10 * 2;
            grid_width_size = (gridparams.height - margin_30) / 4;
        }
        else
        {
            // In landscape the cell size comes straight from the screen height, and the grid
            // height is made exactly four cells tall.
            grid_width_size = (screen_height - (title_height + margin_10 * 2 + margin_30)) / 4;
            gridparams.height = grid_width_size * 4;
        }
        grid_keypad.setLayoutParams(gridparams);

        for (int iCnt = 0; iCnt < grid_count; iCnt++) {
            View v = grid_keypad.getChildAt(iCnt);
            GridLayout.LayoutParams gridchildparams = (GridLayout.LayoutParams) v.getLayoutParams();
            gridchildparams.width = grid_width_size;
            gridchildparams.height = grid_width_size;
            v.setLayoutParams(gridchildparams);

            if (v instanceof Button) {
                ((Button) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, grid_width_size / 4);
            }
        }

        ImageView imgback = frame.findViewById(R.id.img_del);
        LinearLayout.LayoutParams backimagepararms = (LinearLayout.LayoutParams) imgback.getLayoutParams();
        backimagepararms.width = backimagepararms.height =  grid_width_size / 4;
        imgback.setLayoutParams(backimagepararms);
    }

}
