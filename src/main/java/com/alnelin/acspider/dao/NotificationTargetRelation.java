/*
 * Link record holding one notification id and one notification target id per instance. Several
 * instances can therefore tie one notification to several targets. Both ids are boxed Longs and
 * are null after the no-argument constructor.
 */
package com.alnelin.acspider.dao;

/**
 * 通知与通知目标的关联
 */
public class NotificationTargetRelation {

    private Long notificationId;
    private Long notificationTargetId;

    public NotificationTargetRelation() {
    }

    /**
     * The notification id comes first and the target id second. Both are Long, so swapped
     * arguments still compile.
     */
    public NotificationTargetRelation(Long notificationId, Long notificationTargetId) {
        this.notificationId = notificationId;
        this.notificationTargetId = notificationTargetId;
    }

    public Long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(Long notificationId) {
        this.notificationId = notificationId;
    }

    public Long getNotificationTargetId() {
        return notificationTargetId;
    }

    public void setNotificationTargetId(Long notificationTargetId) {
        this.notificationTargetId = notificationTargetId;
    }

}
