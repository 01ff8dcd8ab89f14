package com.alnelin.acspider.im;

import java.util.List;

/**
 * IM operations used by the app. Calls that reach the server report their result through an
 * IMCallback. The name and list getters return their result directly.
 */
public interface IMService {
    /**
     * 获取当前登录IM用户名
     * @return
     */
    String getCurrentLoginUserName();

    /**
     * 获取当前联系人列表
     * @return
     */
    List<String> getContactUserNames();

    /**
     * 获取当前黑名单列表
     * @return
     */
    List<String> getBlackListUsernames();

    /**
     * Builds a text message between the two named users. Sending it is a separate call to
     * sendMessage.
     */
    IMMessage buildTextMessage(String from, String to);
    /**
     * 登陆
     * @param username
     * @param password
     * @param callback
     */
    void login(String username, String password, IMCallback callback);

    /**
     * 注销
     * @param callback
     */
    void logout(IMCallback callback);

    /**
     * 注册
     * @param username
     * @param password
     * @param callback
     */
    void register(String username, String password, IMCallback callback);

    /**
     * 添联系人
     * @param username
     * @param reason
     * @param callback
     */
    void addContact(String username, String reason, IMCallback callback);

    /**
     * 删除联系人
     * @param username
     * @param callback
     */
    void delContact(String username, IMCallback callback);

    /**
     * 接受联系人邀请
     * @param username
     * @param callback
     */
    void acceptInvitation(String username, IMCallback callback);

    /**
     * 拒绝联系人邀请
     * @param username
     * @param callback
     */
    void refuseInvitation(String username, IMCallback callback);

    /**
     * 发送消息
     * @param message
     * @param callback
     */
    void sendMessage(IMMessage message, IMCallback callback);

    /**
     * 接收消息
     * @param message
     * @param callback
     */
    void receiveMessage(IMMessage message, IMCallback callback);

    /**
     *  将特定用户添加到黑名单
     * @param username
     * @param callback
     */
    void addUserToBlackList(String username, IMCallback callback);

    /**
     * 将特定用户从黑名单中移除
     * @param username
     * @param callback
     */
    void deleteUserFromBlackList(String username, IMCallback callback);
}
