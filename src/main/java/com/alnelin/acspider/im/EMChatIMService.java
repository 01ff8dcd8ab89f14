/*
 * Adapts the Easemob chat SDK to the app's IMService interface. init sets the context and EaseUI
 * instance that the listeners, notification provider and message handling later read, so it is
 * expected to run before the other calls. It configures the SDK, registers a connection listener
 * and an event listener, and wires EaseUI notifications so that tapping one opens a conversation
 * or a notification screen, chosen by the message's msg_type attribute. Login, logout and sending
 * pass SDK callbacks through to an IMCallback. Contact and blacklist changes run blocking SDK
 * calls in AsyncTasks whose boolean result becomes onSuccess or onError(-1, null) on the main
 * thread.
 */
package com.alnelin.acspider.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.controller.EaseUI;
import com.easemob.easeui.domain.EaseUser;
import com.easemob.easeui.model.EaseNotifier;
import com.easemob.easeui.utils.EaseCommonUtils;
import com.easemob.easeui.utils.EaseUserUtils;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.alnelin.acspider.R;
import com.alnelin.acspider.activity.Main_Activity;
import com.alnelin.acspider.activity.NotificationActivity;
import com.alnelin.acspider.service.UserService;

import java.util.ArrayList;
import java.util.List;

/**
 * 环信IM实现
 */
public class EMChatIMService implements IMService {
    /**
     * Set by initEaseUI; the event listener reads it to check for foreground activities and to
     * reach the notifier.
     */
    private EaseUI mEaseUI;
    /**
     * Context given to init; used to build every intent, start activities, load strings and
     * register the toast receiver, so listeners that fire before init would find it null.
     */
    private Context mContext;

    private final String TAG = EMChatIMService.class.getSimpleName();

    /**
     * The SDK is initialised before its chat manager gets options and listeners; with auto-login
     * on, an account that logged in before can reconnect without a new login call.
     */
    public void init(Context context) {
        mContext = context;
        // 初始化EMChat
        EMChat.getInstance().init(context);
        // 设置登录模式:true 使用上一次登录帐号自动登录 false 每次都要重新登录
        EMChat.getInstance().setAutoLogin(true);
        // 设置SDK的调试模式
        EMChat.getInstance().setDebugMode(true);
        // 设置使用通讯录
        EMChatManager.getInstance().getChatOptions().setUseRoster(true);

        // 设置全局监听
        setGlobalListeners();
        // 初始化界面模块
        initEaseUI();
    }

    /**
     * 设置全局事件监听
     */
    protected void setGlobalListeners() {
        // Only the two disconnect codes noted below are acted on; any other error code is ignored
        // by this listener.
        connectionListener = new EMConnectionListener() {
            @Override
            public void onDisconnected(int error) {
                if (error == -1023) {
                    // 用户被移除
                    onConnectionUserRemoved();
                } else if (error == -1014) {
                    // 重复登录
                    onConnectionConflict();
                }
            }

            @Override
            public void onConnected() {
                Log.i(TAG, "im service connected!");
            }
        };

        // From here on, disconnect events are routed to onConnectionUserRemoved or
        // onConnectionConflict.
        EMChatManager.getInstance().addConnectionListener(connectionListener);

        registerEventListener();
    }

    /**
     * 当用户被移除之后回调
     */
    protected void onConnectionUserRemoved() {
        // Logs out locally before relaunching the main screen; FLAG_ACTIVITY_NEW_TASK is added
        // because startActivity is called on a plain Context, and the account_removed extra tells
        // Main_Activity why it was opened.
        UserService.getInstance().logout();
        Intent intent = new Intent(mContext, Main_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("account_removed", true);
        mContext.startActivity(intent);
    }

    /**
     * 当重复登录之后回调
     */
    protected void onConnectionConflict() {
        UserService.getInstance().logout();
        Intent intent = new Intent(mContext, Main_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same flow as onConnectionUserRemoved, but the extra is account_conflict so the main
        // screen can tell the two cases apart.
        intent.putExtra("account_conflict", true);
        mContext.startActivity(intent);
    }

    /**
     * 这里设置EaseUI通知事件
     */
    private void initEaseUI() {
        mEaseUI = EaseUI.getInstance();
        mEaseUI.init(mContext);
        // The provider customises the ticker text and the intent a tapped notification launches;
        // title, small icon and latest text return null or 0.
        mEaseUI.getNotifier().setNotificationInfoProvider(new EaseNotifier.EaseNotificationInfoProvider() {

            @Override
            public String getTitle(EMMessage message) {
                return null;
            }

            @Override
            public int getSmallIcon(EMMessage message) {
                return 0;
            }

            @Override
            public String getDisplayedText(EMMessage message) {
                //转换表情字符
                String ticker = EaseCommonUtils.getMessageDigest(message, mContext);
                if (message.getType() == EMMessage.Type.TXT) {
                    // Any bracketed run of two or three characters is replaced, so a text digest
                    // such as "hi [:)]" becomes "hi [表情]"; non-text messages keep their digest
                    // unchanged.
                    ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
                }
                // Prefixes the sender's nickname when EaseUI has user info for the sender,
                // otherwise the raw sender id, e.g. "user1: hi".
                EaseUser user = EaseUserUtils.getUserInfo(message.getFrom());
                if (user != null) {
                    return EaseUserUtils.getUserInfo(message.getFrom()).getNick() + ": " + ticker;
                } else {
                    return message.getFrom() + ": " + ticker;
                }
            }

            @Override
            public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
                return null;
            }

            @Override
            public Intent getLaunchIntent(EMMessage message) {
                Intent intent = null;
                // msg_type is -1 when the attribute is missing, and any value other than 0, 1 or 2
                // leaves intent null.
                int msg_type = message.getIntAttribute("msg_type", -1);
                switch (msg_type) {
                    // 聊天消息
                    case 0:
                    // 客户端课程，班级，教学组消息
                    case 1:
                        intent = new Intent(mContext, IMConversationActivity.class);
                        EMMessage.ChatType chatType = message.getChatType();
                        // The conversation screen gets chatType 1 plus the sender id for
                        // one-to-one chats; for every other chat type it gets the recipient id,
                        // with 2 for GroupChat and 3 for anything else.
                        if (chatType == EMMessage.ChatType.Chat) { // 单聊信息
                            intent.putExtra("userId", message.getFrom());
                            intent.putExtra("chatType", 1);
                        }
                        else { // 群聊信息
                            // message.getTo()为群聊id
                            intent.putExtra("userId", message.getTo());
                            if (chatType == EMMessage.ChatType.GroupChat) {
                                intent.putExtra("chatType", 2);
                            } else {
                                intent.putExtra("chatType", 3);
                            }
                        }
                        // Type 0 makes IMConversationActivity build a course fragment, which it
                        // does only when course_id is present; course_id is always put here, as -1
                        // when the attribute is absent.
                        intent.putExtra("acspider_converstation_type", 0);
                        intent.putExtra("course_id", (long) message.getIntAttribute("course_id", -1));
                        break;
                    // 服务器通知消息推送
                    case 2:
                        intent = new Intent(mContext, NotificationActivity.class);
                        // notice_id is passed on as an int under notification_id, defaulting to -1
                        // when absent.
                        intent.putExtra("notification_id", message.getIntAttribute("notice_id", -1));
                        intent.putExtra("notification_is_new", true);
                        break;
                }
                return intent;
            }
        });
    }

    /**
     * 全局事件监听
     */
    protected void registerEventListener() {
        mEventListener = new EMEventListener() {
            // Created on the first command message and kept for later ones, so this listener
            // registers its toast receiver at most once.
            private BroadcastReceiver broadCastReceiver = null;

            @Override
            public void onEvent(EMNotifierEvent event) {
                EMMessage message = null;
                // Only events whose data is a single EMMessage set message; offline events carry a
                // list instead, so message stays null there.
                if (event.getData() instanceof EMMessage) {
                    message = (EMMessage) event.getData();
                    EMLog.d(TAG, "receive the event : " + event.getEvent() + ",id : " + message.getMsgId());
                }

                switch (event.getEvent()) {
                    case EventNewMessage:
                        //提示新消息
                        if (!EaseUI.getInstance().hasForegroundActivies()) {
                            mEaseUI.getNotifier().onNewMsg(message);
                        }
                        break;
                    case EventOfflineMessage:
                        if (!mEaseUI.hasForegroundActivies()) {
                            EMLog.d(TAG, "received offline messages");
                            // For offline events the data is a list of messages, which is passed
                            // to the notifier in one call.
                            List<EMMessage> messages = (List<EMMessage>) event.getData();
                            mEaseUI.getNotifier().onNewMesg(messages);
                        }
                        break;

                    case EventNewCMDMessage: {
                        EMLog.d(TAG, "收到透传消息");
                        //获取消息body
                        CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
                        final String action = cmdMsgBody.action;//获取自定义action

                        final String passthroughText = mContext.getString(R.string.receive_the_passthrough);
                        // The command text reaches the user through a broadcast on this action;
                        // the receiver shows cmd_value as a short toast.
                        IntentFilter callFilter = new IntentFilter("easemob.demo.cmd.toast");
                        if (broadCastReceiver == null) {
                            broadCastReceiver = new BroadcastReceiver() {

                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    Toast.makeText(mContext, intent.getStringExtra("cmd_value"), Toast.LENGTH_SHORT).show();
                                }
                            };

                            //注册广播接收者

                            mContext.registerReceiver(broadCastReceiver, callFilter);
                        }
                        Intent broadcastIntent = new Intent("easemob.demo.cmd.toast");
                        // The toast text is the passthrough string resource followed directly by
                        // the command's action.
                        broadcastIntent.putExtra("cmd_value", passthroughText + action);
                        mContext.sendBroadcast(broadcastIntent, null);

                        break;
                    }
                    case EventDeliveryAck:
                        // Delivery and read acks update flags on the message carried by the event.
                        message.setDelivered(true);
                        break;
                    case EventReadAck:
                        message.setAcked(true);
                        break;
                    // add other events in case you are interested in
                    default:
                        break;
                }

            }
        };
        // From here on, every SDK notifier event goes through onEvent above.
        EMChatManager.getInstance().registerEventListener(mEventListener);
    }

    /**
     * Listeners stored by setGlobalListeners and registerEventListener after they are created.
     */
    private EMConnectionListener connectionListener;
    private EMEventListener mEventListener;

    @Override
    public void login(String username, String password, final IMCallback callback) {
        // On success, groups and conversations are loaded before the caller is told, so the caller
        // can read them from onSuccess; every callback path tolerates a null callback.
        EMChatManager.getInstance().login(username, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "im service login success! ");
                // 加载所有群聊
                EMGroupManager.getInstance().loadAllGroups();
                // 加载所有会话
                EMChatManager.getInstance().loadAllConversations();

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onProgress(int i, String s) {
                if (callback != null) {
                    callback.onProgress(i, s);
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "im service login faild " + i + "  " + s);
                if (callback != null) {
                    callback.onError(i, s);
                }
            }
        });
    }

    @Override
    public void register(String username, String password,IMCallback callback) {
        try {
            // Runs synchronously on the caller's thread; on an SDK exception its error code goes
            // to onError with a null message and success is not reported.
            EMChatManager.getInstance().createAccountOnServer(username,password);
        } catch (EaseMobException e) {
            callback.onError(e.getErrorCode(),null);
            return;
        }

        callback.onSuccess();
    }

    @Override
    public void logout(IMCallback callback) {
        // The result is forwarded through buildEMCallback, which drops events when callback is
        // null.
        EMChatManager.getInstance().logout(false, buildEMCallback(callback));
    }

    @Override
    public String getCurrentLoginUserName() {
        return EMChatManager.getInstance().getCurrentUser();
    }

    @Override
    public void sendMessage(IMMessage message, IMCallback callback) {
        // Only IMMessageImpl wrappers, as built by buildTextMessage, can be sent, because the SDK
        // needs the wrapped EMMessage; anything else fails at once with code -1.
        if (message instanceof IMMessageImpl) {
            sendMessage(((IMMessageImpl) message).getEMMessage(),callback);
        } else {
            Log.e(TAG,"sendMessage message is not instanceof IMMessageImpl!");
            callback.onError(-1,null);
        }
    }

    private void sendMessage(EMMessage message,IMCallback callback) {
        EMChatManager.getInstance().sendMessage(message, buildEMCallback(callback));
    }

    @Override
    public IMMessage buildTextMessage(String username, String content) {
        EMMessage message = buildMessage(username, EMMessage.Type.TXT);
        TextMessageBody txtBody = new TextMessageBody(content);
        message.addBody(txtBody);

        return new IMMessageImpl(message);
    }

    /**
     * The new message is added to the recipient's conversation before it is returned, so it is
     * already part of that conversation when sendMessage later runs.
     */
    private EMMessage buildMessage(String username, EMMessage.Type type) {
        EMConversation conversation = EMChatManager.getInstance().getConversation(username);
        EMMessage message = EMMessage.createSendMessage(type);
        message.setReceipt(username);
        conversation.addMessage(message);
        return message;
    }

    @Override
    public void receiveMessage(IMMessage message, IMCallback callback) {

    }

    @Override
    public void addContact(final String username, final String reason, IMCallback callback) {
        // The SDK call blocks, so it runs in doInBackground; a caught EaseMobException returns
        // false, which EMChatAsyncTask turns into onError(-1, null) on the main thread.
        AsyncTask<Object, Integer, Boolean> task = new EMChatAsyncTask(callback) {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    EMContactManager.getInstance().addContact(username, reason);
                } catch (EaseMobException e) {
                    Log.e(TAG, "addContact", e);
                    return false;
                }

                return true;
            }
        };

        task.execute();
    }

    @Override
    public void delContact(final String username, IMCallback callback) {
        // Same pattern as addContact: true reports success, a caught exception reports -1.
        AsyncTask<Object, Integer, Boolean> task = new EMChatAsyncTask(callback) {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    EMContactManager.getInstance().deleteContact(username);
                } catch (EaseMobException e) {
                    Log.e(TAG, "delContact", e);
                    return false;
                }

                return true;
            }
        };

        task.execute();
    }

    /**
     *  同意好友请求
     */
    @Override
    public void acceptInvitation(final String username,IMCallback callback) {
        // Accepts a pending request from username off the main thread, reporting through the same
        // true/false pattern.
        AsyncTask<Object, Integer, Boolean> task = new EMChatAsyncTask(callback) {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    EMChatManager.getInstance().acceptInvitation(username);
                } catch (EaseMobException e) {
                    Log.e(TAG, "acceptInvitation", e);
                    return false;
                }

                return true;
            }
        };

        task.execute();
    }

    /**
     * 拒绝好友请求
     */
    @Override
    public void refuseInvitation(final String username,IMCallback callback) {
        // Refuses a pending request from username off the main thread, reporting through the same
        // true/false pattern.
        AsyncTask<Object, Integer, Boolean> task = new EMChatAsyncTask(callback) {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    EMChatManager.getInstance().refuseInvitation(username);
                } catch (EaseMobException e) {
                    Log.e(TAG, "refuseInvitation", e);
                    return false;
                }

                return true;
            }
        };

        task.execute();
    }

    @Override
    public List<String> getContactUserNames() {
        // Starts with an empty list so any exception still returns a non-null list; on success the
        // SDK's list is returned as it is.
        List<String> users = new ArrayList<String>();
        try {
            users = EMContactManager.getInstance().getContactUserNames();
        } catch (Exception e) {
            Log.e(TAG,"getContactUserNames",e);
        }
        return users;
    }

    @Override
    public List<String> getBlackListUsernames() {
        // Same fallback as getContactUserNames: an empty list when the SDK call throws.
        List<String> users = new ArrayList<String>();
        try {
            users = EMContactManager.getInstance().getBlackListUsernames();
        } catch (Exception e) {
            Log.e(TAG,"getContactUserNames",e);
        }
        return users;
    }

    @Override
    public void addUserToBlackList(final String username, IMCallback callback) {
        AsyncTask<Object, Integer, Boolean> task = new EMChatAsyncTask(callback) {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    // The second argument is passed to the SDK as true; failures report -1 like
                    // the other contact tasks.
                    EMContactManager.getInstance().addUserToBlackList(username,true);
                } catch (EaseMobException e) {
                    Log.e(TAG, "refuseInvitation", e);
                    return false;
                }

                return true;
            }
        };

        task.execute();
    }

    @Override
    public void deleteUserFromBlackList(final String username, IMCallback callback) {
        // Removes username from the blacklist off the main thread with the same true/false
        // reporting.
        AsyncTask<Object, Integer, Boolean> task = new EMChatAsyncTask(callback) {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    EMContactManager.getInstance().deleteUserFromBlackList(username);
                } catch (EaseMobException e) {
                    Log.e(TAG, "refuseInvitation", e);
                    return false;
                }

                return true;
            }
        };

        task.execute();
    }

    /**
     * Adapts an IMCallback to the SDK's callback interface, forwarding success, progress and error
     * only when callback is non-null.
     */
    private EMCallBack buildEMCallback(final IMCallback callback) {
        return new EMCallBack() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onProgress(int i, String s) {
                if (callback != null) {
                    callback.onProgress(i,s);
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onError(i,s);
                }
            }
        };
    }

    /**
     * Subclasses supply doInBackground; onPostExecute runs on the main thread and maps true to
     * onSuccess and false to onError(-1, null), so SDK error codes are not passed on.
     */
    private abstract class EMChatAsyncTask extends AsyncTask<Object, Integer, Boolean> {
        private IMCallback mCallback;
        public EMChatAsyncTask(IMCallback callback) {
            mCallback = callback;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(-1,null);
            }
            super.onPostExecute(result);
        }
    }
}
