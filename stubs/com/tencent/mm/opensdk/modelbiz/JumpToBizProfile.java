// Stand-in for the WeChat open SDK's "open an official account's profile" request, which the served SDK 6.8.0
// no longer has. It is sent through the real IWXAPI.sendReq; the type number is this stand-in's own.
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class JumpToBizProfile {

    public static class Req extends BaseReq {
        public String toUserName;
        public String extMsg;
        public int profileType;

        @Override public int getType() {
            return 7;
        }

        @Override public boolean checkArgs() {
            return toUserName != null && toUserName.length() > 0;
        }
    }
}
