/*
 * Holds one tracking hit: a url, optional ATParams, an id, a send-now flag and a timestamp. Every
 * constructor goes through init, which appends an olt parameter built from the timestamp when both
 * a url and an id other than NULL are given. getTimestamp fills a zero timestamp with the current
 * time on its first call and keeps it, so the url and the values from getContentValue carry the
 * same instant. getContentValue packs the url and timestamp under the keys url and time_stamps.
 */
package com.atinternet.tag;

import android.content.ContentValues;
import android.text.TextUtils;

public class ATTagOperation {
        /**
         * Sentinel id meaning the operation has no id; init adds no olt suffix for it.
         */
        public static int NULL = -1;
        final static int VALUES_ALL = 0;

        private String atUrl;
        private ATParams mParams;
        private int id = NULL;
        private boolean sendNow;
        /**
         * Zero means not set yet; getTimestamp replaces it on first read.
         */
        private long timestamp;


        public ATTagOperation(String xitiUrl, ATParams mParams, boolean sendNow, int id, long timestamp) {
                init(xitiUrl, mParams, sendNow, id, timestamp);
        }


        public ATTagOperation(String xitiUrl, boolean sendNow, int id) {
                init(xitiUrl, null, sendNow, id, 0);
        }

        public ATTagOperation(ATParams mParams, boolean sendNow, int id) {
                init(null, mParams, sendNow, id, 0);
        }

        public ATTagOperation(String xitiUrl, int id, long timestamp) {
                init(xitiUrl, null, true, id, timestamp);
        }

        /**
         * Id NULL and timestamp 0, so the url is kept as given and the timestamp is fixed only
         * when first read.
         */
        public ATTagOperation(String xitiUrl) {
                init(xitiUrl, null, true, NULL, 0);
        }


        public void setUrl(String url) {
                atUrl = url;
        }

        public String getUrl() {
                return atUrl;
        }

        public ATParams getParams() {
                return mParams;
        }

        public boolean getIsSendNow() {
                return sendNow;
        }

        public boolean isEmpty() {
                // True only when there is neither a url nor params.
                return TextUtils.isEmpty(atUrl) && mParams == null;
        }

        public void setIsSendNow(boolean sendNow) {
                this.sendNow = sendNow;
        }

        public int getId() {
                return id;
        }


        public long getTimestamp() {
                // Storing the value makes every later call return the same instant; a nonzero
                // timestamp from a constructor is returned unchanged.
                if (timestamp == 0)
                        timestamp = System.currentTimeMillis();
                return timestamp;
        }

        public ContentValues getContentValue(int mode) {
                ContentValues values = new ContentValues();
                // Only VALUES_ALL fills the values; any other mode returns an empty ContentValues.
                // Reading the timestamp here can fix it if still zero.
                switch (mode) {
                        case VALUES_ALL: {
                                values.put("url", atUrl);
                                values.put("time_stamps", getTimestamp());
                                break;
                        }
                        default:
                                break;
                }
                return values;
        }

        private void init(String xitiUrl, ATParams params, boolean sendNow, int id, long timestamp) {
                this.mParams = params;
                this.id = id;
                this.timestamp = timestamp;
                this.sendNow = sendNow;
                // With an id, "&olt=" and the timestamp in unix form are appended. getTimestamp()
                // runs after this.timestamp is set, so a zero timestamp becomes the current time
                // here. An operation built from params alone has no url and keeps it null.
                if (id != NULL && xitiUrl != null) {
                        StringBuilder sb = new StringBuilder(xitiUrl);
                        sb.append("&olt=");
                        ATTag.addTimestampUnix(sb, getTimestamp());

                        atUrl = sb.toString();
                } else {
                        atUrl = xitiUrl;
                }
        }
}
