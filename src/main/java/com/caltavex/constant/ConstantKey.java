/*
 * Holds the exact string names that other code hands to Parse (cloud functions, classes and
 * fields) and to stored preferences, plus a few static fields that screens read and write as
 * process-wide state. None of the strings is checked against the backend at compile time, so a
 * mismatch shows up only when the call or field lookup runs. The mutable fields are plain statics
 * with no synchronization; AppTest resets objAppType to null and clears both lists before each
 * case so tests do not leak state into one another.
 */
package com.caltavex.constant;

import com.parse.ParseObject;

import java.util.ArrayList;

/**
 * Names shared with the Parse backend (fields, classes and cloud functions), preference keys,
 * links and texts, the OAuth values and the state that the screens share.
 */
public class ConstantKey {

	// Shared state
	public static ParseObject objAppType;
	/**
	 * One list per process, shared by every screen that touches it. The tests clear it instead of
	 * replacing it, so code holding this reference keeps seeing the same list.
	 */
	public static ArrayList<ParseObject> arrFreeGiftAppList = new ArrayList<ParseObject>();
	/**
	 * Has the same lifetime and the same reset in the tests as the list above.
	 */
	public static ArrayList<ParseObject> arrFreeGiftUserAppList = new ArrayList<ParseObject>();

	// Google OAuth: the client id and secret come from kLBFunctionGetYouTubeAppID at run time
	public static String client_id = "";
	/**
	 * Unlike the other OAuth values these two are not final, and they must be set before the
	 * sign-in flow builds its requests.
	 */
	public static String client_secret = "";
	/**
	 * AppTest.redirect simulates consent by loading this URI with a code= query, so the sign-in
	 * web view and the tests both depend on this value.
	 */
	public static final String redirect_uri = "http://localhost";
	public static final String scope = "https://www.googleapis.com/auth/youtube";
	public static final String visibleactions = "http://schemas.google.com/AddActivity";

	// Links and texts; the images are served by the backend on this machine
	public static final String kSupportEmail = "support@caltavex.com";
	/**
	 * kShareActivity below repeats this store link inside its text, so change both together.
	 */
	public static final String kLinkToRateApp = "https://play.google.com/store/apps/details?id=com.caltavex.livesubcountandroid";
	public static final String kShareActivity = "Get more subscribers for your channel: https://play.google.com/store/apps/details?id=com.caltavex.livesubcountandroid";
	public static final String kCaptionText = "Get more subscribers for your channel #subscribers";
	/**
	 * AppTest.signIn registers users with this icon URL plus a size query as their avatar.
	 */
	public static final String kAppIconLink = "http://localhost:1337/images/app_icon.png";
	public static final String kInviteFriendImage = "http://localhost:1337/images/invite_friend.png";

	// Preference keys
	public static final String kRecentDateFacebook = "RecentDateFacebook";
	/**
	 * Renaming any preference key orphans the value already stored under the old name on installed
	 * devices.
	 */
	public static final String kRecentDateTwitter = "RecentDateTwitter";
	public static final String kRecentDateInstagram = "RecentDateInstagram";
	public static final String kUserFollowGamestruct = "UserFollowGamestruct";
	public static final String kUserReviewed = "UserReviewed";

	// Cloud functions
	public static final String kLBFunctionGetYouTubeAppID = "GetYouTubeAppID";
	/**
	 * These names are passed to ParseCloud.callFunction, and the backend matches them
	 * case-sensitively, so the lowercase initials of some names below must stay as written.
	 */
	public static final String kLBFunctionAppTypeMaster = "AppTypeMaster";
	/**
	 * AppTest.signIn calls this with id, displayName, avatarUrl, accessToken, refreshToken, coins
	 * and bundleId, and passes the returned session token to ParseUser.become.
	 */
	public static final String kLBFunctionLoginWithYouTube = "LoginWithYouTube";
	public static final String kLBFunctionGetUserChannel = "GetUserChannel";
	public static final String kLBFunctionGetUserCampaign = "GetUserCampaign";
	public static final String kLBFunctionstartNewCampaign = "startNewCampaign";
	public static final String kLBFunctionNotificationForCampaign = "NotificationForCampaign";
	public static final String kLBFunctionstartNewCampaignForFriend = "startNewCampaignForFriend";
	public static final String kLBFunctionfindUsersBySearch = "findUsersBySearch";
	public static final String kLBFunctionGetFreeGiftApp = "GetFreeGiftApp";
	public static final String kLBFunctionSubscribeUs = "SubscribeUs";
	public static final String kLBFunctionUpdateUserCoins = "UpdateUserCoins";
	public static final String kLBFunctionSaveSharePhotoDetails = "SaveSharePhotoDetails";
	public static final String kLBFunctionGetMessages = "GetMessages";
	public static final String kLBFunctionSendCoins = "SendCoins";
	public static final String kLBFunctionReportUser = "ReportUser";

	// _User
	public static final String kLBUserUserId = "userId";
	/**
	 * Each _User constant must equal a stored column name; a wrong name makes reads return the
	 * default value instead of failing.
	 */
	public static final String kLBUserUserName = "username";
	public static final String kLBUserFullName = "fullName";
	public static final String kLBUserAvtarUrl = "avatarUrl";
	public static final String kLBUserAccessToken = "accessToken";
	/**
	 * TabbedActivity.balance reads this field with getInt to show the action bar balance.
	 */
	public static final String kLBUserAvailableCoins = "availableCoins";
	public static final String kLBUserTotalCoins = "totalCoins";
	public static final String kLBUserUsedCoins = "usedCoins";
	public static final String kLBUserFeatureType = "featureType";
	public static final String kLBUserIsFirstTime = "isFirstTime";
	public static final String kLBUserIsBlock = "isBlock";
	public static final String kLBUserisReportedBlocked = "isReportedBlocked";

	// _Installation
	public static final String kLBInstallationUserId = "user";

	// AppTypeMaster
	public static final String kLBAppTypeMasterBundleIdentifier = "bundleIdentifier";
	/**
	 * Holds the same string as kLBFreeCoins but names a field of a different class, so change each
	 * constant on its own.
	 */
	public static final String kLBAppTypeMasterFreeCoins = "freeCoins";
	public static final String kLBAppTypeMasterWatchTrailerCoins = "watchTrailerCoins";
	public static final String kLBAppTypeMasterWriteReviewCoins = "writeReviewCoins";
	public static final String kLBAppTypeMasterCoinsEarnOnSharePhoto = "coinsEarnOnSharePhoto";
	public static final String kLBAppTypeMasterCoinsEarnOnSharePhotoTwitter = "coinsEarnOnSharePhotoTwitter";
	public static final String kLBAppTypeMasterCoinsEarnOnSharePhotoFacebook = "coinsEarnOnSharePhotoFacebook";
	public static final String kLBAppTypeMasterCoinsDeductOnFollow = "coinsDeductOnFollow";
	public static final String kLBAppTypeMasterCoinsDeductOnFollowPremium = "coinsDeductOnFollowPremium";
	public static final String kLBAppTypeMasterCoinsRequiredToPromote = "coinsRequiredToPromote";
	public static final String kLBAppTypeMasterMinLimitForFollowCampaign = "minLimitForFollowCampaign";
	public static final String kLBAppTypeMasterMaxLimitForFollowCampaign = "maxLimitForFollowCampaign";
	public static final String kLBAppTypeMasterMaxLimitForFollowCampaignPremium = "maxLimitForFollowCampaignPremium";
	public static final String kLBAppTypeMasterSubscribeId = "subscribeId";

	// Campaigns
	public static final String kLBCampaignsRequestedPromotions = "requestedPromotions";
	public static final String kLBCampaignsUsedPromotions = "usedPromotions";
	public static final String kLBCampaignsIsFinished = "isFinished";
	public static final String kLBCampaignsIsDisable = "isDisable";
	public static final String kLBCampaignsIsOneDay = "isOneDay";
	public static final String kLBCampaignsIsPush = "isPush";

	// FreeGiftApp and FreeGiftUser
	public static final String kLBFreeGiftUserClassKey = "FreeGiftUser";
	public static final String kLBAppId = "appId";
	public static final String kLBAppTitle = "appTitle";
	public static final String kLBAppDescription = "appDescription";
	public static final String kLBAppIconURL = "appIconURL";
	public static final String kLBAppLink = "appLink";
	public static final String kLBAppUrlSchema = "appUrlSchema";
	public static final String kLBFreeCoins = "freeCoins";
	public static final String kLBAppIsEarnCoins = "isEarnCoins";
	/**
	 * Holds the same value "user" as kLBInstallationUserId and kLBReturnCoinsTrackUserId; each one
	 * names a field in its own class.
	 */
	public static final String kLBAppUserId = "user";

	// ReturnCoinsTrack (messages)
	public static final String kLBReturnCoinsTrackMessageType = "messageType";
	public static final String kLBReturnCoinsTrackMessage = "message";
	public static final String kLBReturnCoinsTrackReturnCoins = "returnCoins";
	public static final String kLBReturnCoinsTrackDeductedCoins = "deductedCoins";
	public static final String kLBReturnCoinsTrackUserId = "user";
	public static final String kLBReturnCoinsTrackUserName = "userName";

	// SharePhotoEarnCoins
	public static final String kLBSharePhotoEarnCoinsUserId = "userId";
	public static final String kLBSharePhotoEarnCoinsIGUserId = "igUserId";
	public static final String kLBSharePhotoEarnCoinsCompareCaption = "compareCaption";
	public static final String kLBSharePhotoEarnCoinsProfileId = "profileId";
	public static final String kLBSharePhotoEarnCoinsShareType = "shareType";
	public static final String kLBSharePhotoEarnCoinsCoinsEarned = "coinsEarned";
}
