/*
 * Lists chat conversations that have at least one message, showing the user name and a digest of
 * the last message. Tapping a row opens IMConversationActivity for it. The list is rebuilt on
 * every onResume. Two parallel lists, one of conversations and one of display rows, share indexes,
 * so a clicked position maps back to its conversation.
 */
package com.alnelin.acspider.im;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.utils.EaseCommonUtils;
import com.alnelin.acspider.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IM会话列表，点击进入对应的聊天
 */
public class IMConversationListFragment extends Fragment {
    /**
     * Kept index-aligned with mRows; refresh fills and clears both together.
     */
    private final List<EMConversation> mConversations = new ArrayList<EMConversation>();
    /**
     * Each row maps name and message to the two text views of simple_list_item_2.
     */
    private final List<Map<String, String>> mRows = new ArrayList<Map<String, String>>();
    private SimpleAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ease_fragment_conversation_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        mAdapter = new SimpleAdapter(inflater.getContext(), mRows, android.R.layout.simple_list_item_2,
                new String[] { "name", "message" }, new int[] { android.R.id.text1, android.R.id.text2 });
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Using the position to index mConversations works because that list is built in
                // step with the adapter's rows.
                EMConversation conversation = mConversations.get(position);
                EMMessage last = conversation.getLastMessage();
                Intent intent = new Intent(getActivity(), IMConversationActivity.class);
                intent.putExtra("userId", conversation.getUserName());
                // chatType is 1 for a one-to-one Chat and 2 for any other chat type. A null last
                // message also gives 1.
                intent.putExtra("chatType", last != null && last.getChatType() != EMMessage.ChatType.Chat ? 2 : 1);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so mAdapter already exists here. Reloading picks up
        // messages that arrived while the fragment was paused.
        refresh();
    }

    private void refresh() {
        mConversations.clear();
        mRows.clear();
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            EMMessage last = conversation.getLastMessage();
            // Conversations with no messages are skipped in both lists, which keeps their indexes
            // aligned.
            if (last == null) {
                continue;
            }
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", conversation.getUserName());
            row.put("message", EaseCommonUtils.getMessageDigest(last, getActivity()));
            mConversations.add(conversation);
            mRows.add(row);
        }
        // Rows follow the iteration order of the map's values.
        mAdapter.notifyDataSetChanged();
    }
}
