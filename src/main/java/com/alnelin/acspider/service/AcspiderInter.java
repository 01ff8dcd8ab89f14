package com.alnelin.acspider.service;

public class AcspiderInter {

    /**
     * Codes are 200, the server's "state" value, or local ones like 300, 20020 and 20021.
     */
    public static interface Callback<T> {
        /**
         *
         * @param resultCode 返回码
         * @param data 返回数据
         */
        void Callback(int resultCode, T data);
    }

}
