package com.pelronex.daldemexMatch;

/**
 * APP_ID is the WeChat app ID that the SDK is created and registered with; ShowMsgActivity groups
 * fixed display strings.
 */
public class Constants {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static class ShowMsgActivity {

        public static final String STitle = "购买订阅服务";
        public static final String SMessage = "订阅大礼包";
        public static final String BAThumbData = "获取订阅时间";
    }


}
