// Stand-in for the sign-in SDK core's friend plug-in interface.
package com.tencent.gcloud.msdk.core.friend;

import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;

/**
 * MSDKCore uses a plug-in only when isBackendSupported answers false.
 */
public interface IFriend {
    boolean isBackendSupported(int methodID, int type, String seqID);

    boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, String seqID);

    void share(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void addFriend(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void queryFriends(String subChannel, int page, int count, boolean isInGame, String seqID, String extra);
}
