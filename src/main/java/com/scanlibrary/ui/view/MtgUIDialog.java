/*
 * A dialog whose setters only store text, click listeners and a checkbox flag in fields; onCreate
 * then inflates the custom layout and uses those fields to show or hide the message, title, three
 * buttons, two spacer views and checkbox. Because the views are built only in onCreate, which runs
 * when the dialog is first shown, the setters must be called before show; later calls leave the
 * built views unchanged. Each visible button dismisses the dialog first and then forwards the
 * click to its stored listener.
 */
package com.scanlibrary.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scanlibrary.R;
import com.scanlibrary.util.DensityUtil;

/**
 * mtgui对话框类
 */

public class MtgUIDialog extends AlertDialog {
    private Context context;
    /**
     * Null or empty hides the message view in onCreate; the same rule applies to the title and to
     * each button text.
     */
    private CharSequence mszShowMsg =""; //显示消息字符
    private CharSequence mszTitle=""; //标题字符
    private CharSequence mszFirstBtnText=""; //第一个按扭文本
    private CharSequence mszSecBtnText=""; //第二个按扭文本
    private CharSequence mszThridBtnText=""; //第三个按扭文本
    /**
     * The checkbox appears only when true; its listener may be null.
     */
    private boolean mbShowCheckBox = false; //是否显示不再提醒勾选(默认不显示)

    //对话框点击代理函数
    private View.OnClickListener mclickListenerFirst = null; //取消
    private View.OnClickListener mclickListenerSec = null; //确定
    private View.OnClickListener mclickListenerThrid  = null; //其它
    private CompoundButton.OnCheckedChangeListener mckCheckedChange  = null; //不再提醒勾选

    public MtgUIDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    public MtgUIDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setShowMsg(CharSequence szText) {
        mszShowMsg = szText;
    }
    @Override
    public void setTitle(CharSequence szText) {
        mszTitle = szText;
    }

    /**
     * A null listener still shows the button; clicking it then only dismisses.
     */
    public void setFirstBtnText(CharSequence szText,View.OnClickListener clickListener) {
        mszFirstBtnText = szText;
        mclickListenerFirst = clickListener;
    }

    public void setSecBtnText(CharSequence szText,View.OnClickListener clickListener) {
        mszSecBtnText = szText;
        mclickListenerSec = clickListener;
    }

    public void setCheckBox(boolean bShow, CompoundButton.OnCheckedChangeListener ckCheckedChange) {
        mbShowCheckBox = bShow;
        mckCheckedChange = ckCheckedChange;
    }

    public void setThridBtnText(CharSequence szText,View.OnClickListener clickListener) {
        mszThridBtnText = szText;
        mclickListenerThrid = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.mtgui_custom_dialog_anim);
        setContentView(R.layout.mtgui_dialog);

        Button mBtnFirst = (Button) findViewById(R.id.dlg_tb_btn_cancel);
        View mTvBlank1 = findViewById(R.id.dlg_tb_tv_blank_1);
        View mTvBlank2 = findViewById(R.id.dlg_tb_tv_blank_2);
        Button mBtnSec = (Button) findViewById(R.id.dlg_tb_btn_ok);
        TextView mTvMsg = (TextView) findViewById(R.id.dlg_tb_tv_msg);
        // Makes links inside the message text clickable.
        mTvMsg.setMovementMethod(LinkMovementMethod.getInstance());
        CheckBox tbCheckBox = (CheckBox) findViewById(R.id.dlg_tb_ckbox_msg);
        TextView tvTitle = (TextView) findViewById(R.id.dlg_tb_tv_title);
        Button mBtnThrid = (Button) findViewById(R.id.dlg_tb_btn_other);
        //显示信息部分
        if (mszShowMsg!=null && !mszShowMsg.equals("")) {
            mTvMsg.setVisibility(View.VISIBLE);
            mTvMsg.setText(mszShowMsg);
        } else {
            mTvMsg.setVisibility(View.GONE);
        }
        //显示标题部分
        if (mszTitle!=null && !mszTitle.equals("")) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(mszTitle);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        // Extra title margins apply only when both title and message are shown; the params object
        // is changed in place before the first layout pass.
        if (!TextUtils.isEmpty(mszShowMsg) && !TextUtils.isEmpty(mszTitle)) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
            params.topMargin = DensityUtil.dpToPx(getContext(), 12);
            params.bottomMargin = DensityUtil.dpToPx(getContext(), 11);
        }
        //第一个按扭部分
        if (mszFirstBtnText !=null && !mszFirstBtnText.equals("")) {
            mBtnFirst.setVisibility(View.VISIBLE);
            mBtnFirst.setText(mszFirstBtnText);
            mBtnFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismiss runs before the listener, so a listener that shows another dialog
                    // does so after this one is gone.
                    dismiss();
                    if (mclickListenerFirst!=null) {
                        mclickListenerFirst.onClick(view);
                    }
                }
            });
        } else {
            // Without a first button, both spacers are hidden.
            mBtnFirst.setVisibility(View.GONE);
            mTvBlank1.setVisibility(View.GONE);
            mTvBlank2.setVisibility(View.GONE);
        }
        //第二个按扭部分
        if (mszSecBtnText !=null && !mszSecBtnText.equals("")) {
            mBtnSec.setVisibility(View.VISIBLE);
            mBtnSec.setText(mszSecBtnText);
            mBtnSec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (mclickListenerSec!=null) {
                        mclickListenerSec.onClick(view);
                    }
                }
            });
        } else {
            // Without a second button, the first button takes the rounded left-right background
            // and bold text.
            mTvBlank1.setVisibility(View.GONE);
            mBtnSec.setVisibility(View.GONE);
            mBtnFirst.setBackgroundResource(R.drawable.mtgui_dialog_left_right_corner_bg_shape);
            mBtnFirst.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        //第三个按扭部分
        if (mszThridBtnText !=null && !mszThridBtnText.equals("")) {
            mBtnThrid.setVisibility(View.VISIBLE);
            mBtnThrid.setText(mszThridBtnText);
            mBtnThrid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (mclickListenerThrid !=null) {
                        mclickListenerThrid.onClick(view);
                    }
                }
            });
            // This runs after the second-button block, so it shows the first spacer again even if
            // that block hid it; for example, with only first and third buttons, blank 1 is hidden
            // and then shown.
            mTvBlank1.setVisibility(View.VISIBLE);
        } else {
            mBtnThrid.setVisibility(View.GONE);
            mTvBlank2.setVisibility(View.GONE);
            // Applies even when the second button is itself hidden.
            mBtnSec.setBackgroundResource(R.drawable.mtgui_dialog_right_corner_bg_shape);
        }
        // 不再提醒勾选
        if (mbShowCheckBox) {
            tbCheckBox.setVisibility(View.VISIBLE);
            tbCheckBox.setOnCheckedChangeListener(mckCheckedChange);
        } else {
            tbCheckBox.setVisibility(View.GONE);
        }
    }
}
