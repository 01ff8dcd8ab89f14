/* Stand-in for the EaseUI kit of the EaseMob SDK: chat input (text, send, extend menu), built in code. */
package com.easemob.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.easemob.easeui.R;

public class EaseChatInputMenu extends LinearLayout {

    public interface ChatInputMenuListener {
        void onSendMessage(String content);
    }

    private final EditText mEditText;
    private final EaseChatExtendMenu mExtendMenu;
    private ChatInputMenuListener mListener;

    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Everything is built in code here: a text field, a "+" button and a send button. The
        // EaseUI input menu also offers voice and emoji input.
        LinearLayout primary = new LinearLayout(context);
        mEditText = new EditText(context);
        primary.addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button more = new Button(context);
        more.setText("+");
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mExtendMenu.setVisibility(mExtendMenu.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        primary.addView(more);
        Button send = new Button(context);
        send.setText(R.string.send);
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mEditText.getText().toString();
                if (content.length() > 0 && mListener != null) {
                    mEditText.setText("");
                    mListener.onSendMessage(content);
                }
            }
        });
        primary.addView(send);
        addView(primary);
        mExtendMenu = new EaseChatExtendMenu(context);
        mExtendMenu.setVisibility(GONE);
        addView(mExtendMenu);
    }

    public void registerExtendMenuItem(int nameRes, int drawableRes, int itemId,
            EaseChatExtendMenu.EaseChatExtendMenuItemClickListener listener) {
        mExtendMenu.registerMenuItem(nameRes, drawableRes, itemId, listener);
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        mListener = listener;
    }
}
