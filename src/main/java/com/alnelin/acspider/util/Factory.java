/*
 * Lazily builds one greenDAO session over the SQLite database "Acspider_db" and hands out the
 * table DAOs from it, plus pass-through access to the AcspiderService and Miscellaneous
 * singletons. Every DAO getter goes through getDaoSession, so whichever getter is called first
 * opens the database. Later calls reuse the cached session.
 */
package com.alnelin.acspider.util;

import android.database.sqlite.SQLiteDatabase;

import com.alnelin.acspider.Application;
import com.alnelin.acspider.dao.AcspiderClassDao;
import com.alnelin.acspider.dao.AcspiderUserDao;
import com.alnelin.acspider.dao.CourseDao;
import com.alnelin.acspider.dao.CourseTableDao;
import com.alnelin.acspider.dao.DaoMaster;
import com.alnelin.acspider.dao.DaoSession;
import com.alnelin.acspider.dao.LoginUserDao;
import com.alnelin.acspider.dao.NotificationDao;
import com.alnelin.acspider.dao.NotificationTargetDao;
import com.alnelin.acspider.dao.NotificationTargetRelationDao;
import com.alnelin.acspider.dao.SchoolDao;
import com.alnelin.acspider.service.AcspiderService;

/**
 * Create singleton instance
 */
public class Factory{
    /**
     * Session shared by every DAO getter. It stays null until the first getDaoSession call and is
     * never reset afterwards.
     */
    private static DaoSession daoSession = null;

    public static DaoSession getDaoSession() {
        if (daoSession == null) {
            // The context comes from the Application singleton, so this works from any caller
            // without an activity in hand.
            DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(Application.getInstance(), "Acspider_db", null);
            // Creates the database file if it does not exist yet. This runs on whatever thread
            // first asks for a DAO.
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }

    public static LoginUserDao getLoginUserDao() {
        return getDaoSession().getLoginUserDao();
    }

    public static AcspiderUserDao getAcspiderUserDao() {
        return getDaoSession().getAcspiderUserDao();
    }

    public static AcspiderClassDao getAcspiderClassDao() {
        return getDaoSession().getAcspiderClassDao();
    }

    public static CourseDao getCourseDao() {
        return getDaoSession().getCourseDao();
    }

    public static CourseTableDao getCourseTableDao(){
        return getDaoSession().getCourseTableDao();
    }

    public static NotificationDao getNotificationDao() {
        return getDaoSession().getNotificationDao();
    }

    public static NotificationTargetDao getNotificationTargetDao() {
        return getDaoSession().getNotificationTargetDao();
    }

    public static NotificationTargetRelationDao getNotificationTargetRelationDao() {
        return getDaoSession().getNotificationTargetRelationDao();
    }

    /**
     * Only delegates to the service's own accessor. No reference to the service is kept here.
     */
    public static AcspiderService getAcspiderService() {
        return AcspiderService.getAcspiderServic();
    }

    public static Miscellaneous getMiscellaneous() {
        return Miscellaneous.getMiscellaneous();
    }

    public static SchoolDao getSchoolDao() {
        return getDaoSession().getSchoolDao();
    }

}
