// Stand-in for the WeChat open SDK's "open an official account's profile" request, which the served SDK 6.8.0
// no longer has. It is sent through the real IWXAPI.sendReq; the type number and bundle keys are this stand-in's own.
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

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

        @Override public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_jump_biz_profile_to_user_name", toUserName);
            bundle.putString("_jump_biz_profile_ext_msg", extMsg);
            bundle.putInt("_jump_biz_profile_type", profileType);
        }

        @Override public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            toUserName = bundle.getString("_jump_biz_profile_to_user_name");
            extMsg = bundle.getString("_jump_biz_profile_ext_msg");
            profileType = bundle.getInt("_jump_biz_profile_type");
        }
    }
}
