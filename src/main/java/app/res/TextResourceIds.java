/*
 * Exposes style ids as public static int fields, one per R.style member, grouped by the name
 * prefix. Each field is assigned once, during class initialization, which runs on the first read
 * of any of these fields. After that each field holds its own copy of the int. The fields are not
 * final, so an assignment anywhere replaces the value for every later reader. The class is
 * abstract and has no instance members, so it serves only as a holder of these statics.
 */
package app.res;

public abstract class TextResourceIds {

	/**
	 * Every field name here is identical to the R.style member it copies. Renaming a style means
	 * changing both sides of the line, and compilation fails if the right-hand member no longer
	 * exists.
	 */
	public static int ActionBarTextCounter = R.style.ActionBarTextCounter;
	public static int ActionBarTextTitle = R.style.ActionBarTextTitle;
	public static int AddButtonText = R.style.AddButtonText;

	/**
	 * Passing one of these fields where a style id is expected behaves like passing the R.style
	 * member directly, unless something has reassigned the field.
	 */
	public static int AlertDialogTextContent = R.style.AlertDialogTextContent;
	public static int AlertDialogTextContentSmall = R.style.AlertDialogTextContentSmall;
	public static int AlertDialogTextTitle = R.style.AlertDialogTextTitle;

	/**
	 * Brand page ids. Like the rest, they are public and mutable, so the value read depends on
	 * whether any code has assigned to them earlier.
	 */
	public static int BrandMapAddress = R.style.BrandMapAddress;
	public static int BrandMapTitle = R.style.BrandMapTitle;
	public static int BrandMenuText = R.style.BrandMenuText;
	public static int BrandPageMemberShipInfoButtonText = R.style.BrandPageMemberShipInfoButtonText;
	public static int BrandPageMemberShipInfoCount = R.style.BrandPageMemberShipInfoCount;
	public static int BrandPageMemberShipInfoName = R.style.BrandPageMemberShipInfoName;

	/**
	 * Card ids include Front, Back and Mini variants. Each variant is its own field with its own
	 * copied id, and none is derived from another.
	 */
	public static int CardIconHistoryBack = R.style.CardIconHistoryBack;
	public static int CardTextHistoryBack = R.style.CardTextHistoryBack;
	public static int CardTextShopNameBack = R.style.CardTextShopNameBack;
	public static int CardTextShopNameBackMini = R.style.CardTextShopNameBackMini;
	public static int CardTextShopNameFront = R.style.CardTextShopNameFront;
	public static int CardTextShopNameFrontMini = R.style.CardTextShopNameFrontMini;
	public static int CardTextTimeline = R.style.CardTextTimeline;
	public static int CardTextTimelineDate = R.style.CardTextTimelineDate;
	public static int CardTextTimelineTime = R.style.CardTextTimelineTime;
	public static int CardTextTotalAcc = R.style.CardTextTotalAcc;
	public static int CardTextValidUntil = R.style.CardTextValidUntil;

	/**
	 * The calendar day id has a separate Selected counterpart, and choosing between the two is
	 * left to the code that reads them.
	 */
	public static int CheckinDetailBasicInfoLabel = R.style.CheckinDetailBasicInfoLabel;
	public static int CheckinDetailBasicInfoText = R.style.CheckinDetailBasicInfoText;
	public static int CheckinDetailCalendarDay = R.style.CheckinDetailCalendarDay;
	public static int CheckinDetailCalendarDaySelected = R.style.CheckinDetailCalendarDaySelected;
	public static int CheckinDetailCalendarLabel = R.style.CheckinDetailCalendarLabel;
	public static int CheckinDetailCalendarTitle = R.style.CheckinDetailCalendarTitle;
	public static int CheckinDetailDetailLabel = R.style.CheckinDetailDetailLabel;
	public static int CheckinDetailDetailTime = R.style.CheckinDetailDetailTime;
	public static int CheckinDetailDetailWhere = R.style.CheckinDetailDetailWhere;

	/**
	 * Blank lines and ordering only group names by prefix. The order of declarations does not
	 * change any value, because each initializer reads only R.style.
	 */
	public static int DashboardCurrentMile = R.style.DashboardCurrentMile;
	public static int DashboardLabel = R.style.DashboardLabel;
	public static int DashboardLabelCounter = R.style.DashboardLabelCounter;
	public static int DashboardMaxMile = R.style.DashboardMaxMile;
	public static int DashboardMaxTouchingmoney = R.style.DashboardMaxTouchingmoney;
	public static int DashboardMore = R.style.DashboardMore;
	public static int DashboardShopBranch = R.style.DashboardShopBranch;
	public static int DashboardShopName = R.style.DashboardShopName;

	/**
	 * These are eleven DownCoupon ids, each copied independently.
	 */
	public static int DownCouponBetaGuide = R.style.DownCouponBetaGuide;
	public static int DownCouponButtonBack = R.style.DownCouponButtonBack;
	public static int DownCouponCond = R.style.DownCouponCond;
	public static int DownCouponLabel = R.style.DownCouponLabel;
	public static int DownCouponLabelButton = R.style.DownCouponLabelButton;
	public static int DownCouponMore = R.style.DownCouponMore;
	public static int DownCouponShopDistance = R.style.DownCouponShopDistance;
	public static int DownCouponShopName = R.style.DownCouponShopName;
	public static int DownCouponShowNear = R.style.DownCouponShowNear;
	public static int DownCouponTitle = R.style.DownCouponTitle;
	public static int DownCouponTitleBack = R.style.DownCouponTitleBack;

	public static int EmptyText = R.style.EmptyText;
	public static int EventTextExpired = R.style.EventTextExpired;

	/**
	 * The seven FB-prefixed ids are plain ints, so == compares them against a stored style id.
	 */
	public static int FBEditText = R.style.FBEditText;
	public static int FBLinkDescription = R.style.FBLinkDescription;
	public static int FBLinkTitle = R.style.FBLinkTitle;
	public static int FBLoginGuideShadow = R.style.FBLoginGuideShadow;
	public static int FBPostComplete = R.style.FBPostComplete;
	public static int FBShareContent = R.style.FBShareContent;
	public static int FBTagText = R.style.FBTagText;

	public static int FindIDResultText = R.style.FindIDResultText;

	/**
	 * History ids, six in all, one for each matching R.style member.
	 */
	public static int HistoryTextBranch = R.style.HistoryTextBranch;
	public static int HistoryTextDate = R.style.HistoryTextDate;
	public static int HistoryTextMile = R.style.HistoryTextMile;
	public static int HistoryTextMore = R.style.HistoryTextMore;
	public static int HistoryTextTitle = R.style.HistoryTextTitle;
	public static int HistoryTextType = R.style.HistoryTextType;

	/**
	 * This is the largest group, with thirty-one Homepage ids, each read from R.style under the
	 * same name.
	 */
	public static int HomepageCoupon = R.style.HomepageCoupon;
	public static int HomepageEvent = R.style.HomepageEvent;
	public static int HomepageEventDialogBottom = R.style.HomepageEventDialogBottom;
	public static int HomepageEventDialogRibbon = R.style.HomepageEventDialogRibbon;
	public static int HomepageEventDialogText = R.style.HomepageEventDialogText;
	public static int HomepageEventDialogTitle = R.style.HomepageEventDialogTitle;
	public static int HomepagePrepayTextLogoLabel = R.style.HomepagePrepayTextLogoLabel;
	public static int HomepagePrepayTextLogoPrice = R.style.HomepagePrepayTextLogoPrice;
	public static int HomepageRateComplete = R.style.HomepageRateComplete;
	public static int HomepageRateText = R.style.HomepageRateText;
	public static int HomepageRateTextSize = R.style.HomepageRateTextSize;
	public static int HomepageTextBBSGuide = R.style.HomepageTextBBSGuide;
	public static int HomepageTextBannerShopBranch = R.style.HomepageTextBannerShopBranch;
	public static int HomepageTextBannerShopName = R.style.HomepageTextBannerShopName;
	public static int HomepageTextButton = R.style.HomepageTextButton;
	public static int HomepageTextButtonWhite = R.style.HomepageTextButtonWhite;
	public static int HomepageTextContent = R.style.HomepageTextContent;
	public static int HomepageTextContentGray = R.style.HomepageTextContentGray;
	public static int HomepageTextCouponButton = R.style.HomepageTextCouponButton;
	public static int HomepageTextDistance = R.style.HomepageTextDistance;
	public static int HomepageTextEventIcon = R.style.HomepageTextEventIcon;
	public static int HomepageTextIntroduceRank = R.style.HomepageTextIntroduceRank;
	public static int HomepageTextLabel = R.style.HomepageTextLabel;
	public static int HomepageTextLabelCount = R.style.HomepageTextLabelCount;
	public static int HomepageTextRate = R.style.HomepageTextRate;
	public static int HomepageTextReply = R.style.HomepageTextReply;
	public static int HomepageTextReplyButton = R.style.HomepageTextReplyButton;
	public static int HomepageTextReplyStamp = R.style.HomepageTextReplyStamp;
	public static int HomepageTextTitleTransparent = R.style.HomepageTextTitleTransparent;
	public static int HomepageTouchingmoneyTextSub = R.style.HomepageTouchingmoneyTextSub;
	public static int HomepageTouchingmoneyTextTitle = R.style.HomepageTouchingmoneyTextTitle;

	/**
	 * Info ids for content and time text.
	 */
	public static int InfoTextContent = R.style.InfoTextContent;
	public static int InfoTextTime = R.style.InfoTextTime;

	/**
	 * LPoint, ListCoupon and Login ids share one block. Most ListCoupon ids pair a plain field
	 * with a Dim field, and ListCouponDate also has a Pending field.
	 */
	public static int LPointGuideTextLarge = R.style.LPointGuideTextLarge;
	public static int LPointGuideTextSmall = R.style.LPointGuideTextSmall;
	public static int ListCouponDate = R.style.ListCouponDate;
	public static int ListCouponDateDim = R.style.ListCouponDateDim;
	public static int ListCouponDatePending = R.style.ListCouponDatePending;
	public static int ListCouponExtra = R.style.ListCouponExtra;
	public static int ListCouponShopBranch = R.style.ListCouponShopBranch;
	public static int ListCouponShopBranchDim = R.style.ListCouponShopBranchDim;
	public static int ListCouponShopName = R.style.ListCouponShopName;
	public static int ListCouponShopNameDim = R.style.ListCouponShopNameDim;
	public static int ListCouponTitle = R.style.ListCouponTitle;
	public static int ListCouponTitleDim = R.style.ListCouponTitleDim;
	public static int LoginButtonTextWhite = R.style.LoginButtonTextWhite;
	public static int LoginEditText = R.style.LoginEditText;
	public static int LoginForgotPassword = R.style.LoginForgotPassword;

	/**
	 * A single menu drawer id, set apart only by blank lines.
	 */
	public static int MenuDrawerText = R.style.MenuDrawerText;


	/**
	 * Point ids, covering the balance box, card, content and item-history names.
	 */
	public static int PointBalanceBoxTextLabel = R.style.PointBalanceBoxTextLabel;
	public static int PointBalanceBoxTextPrice = R.style.PointBalanceBoxTextPrice;
	public static int PointBalanceBoxTextUnit = R.style.PointBalanceBoxTextUnit;
	public static int PointCardTextMile = R.style.PointCardTextMile;
	public static int PointTextContent = R.style.PointTextContent;
	public static int PointTextContentGray = R.style.PointTextContentGray;
	public static int PointTextContentSmall = R.style.PointTextContentSmall;
	public static int PointTextHowToUse = R.style.PointTextHowToUse;
	public static int PointTextItem = R.style.PointTextItem;
	public static int PointTextItemHistory = R.style.PointTextItemHistory;
	public static int PointTextItemHistoryGuide = R.style.PointTextItemHistoryGuide;
	public static int PointTextItemHistorySmall = R.style.PointTextItemHistorySmall;

	/**
	 * Popup ids. The PopupMile-prefixed run alone holds fourteen fields.
	 */
	public static int PopupCouponCond = R.style.PopupCouponCond;
	public static int PopupCouponDateFull = R.style.PopupCouponDateFull;
	public static int PopupCouponExtraFull = R.style.PopupCouponExtraFull;
	public static int PopupCouponGuide = R.style.PopupCouponGuide;
	public static int PopupCouponShopNameFull = R.style.PopupCouponShopNameFull;
	public static int PopupCouponText = R.style.PopupCouponText;
	public static int PopupCouponTextLabel = R.style.PopupCouponTextLabel;
	public static int PopupCouponTitleFull = R.style.PopupCouponTitleFull;
	public static int PopupMessageContent = R.style.PopupMessageContent;
	public static int PopupMessageTitle = R.style.PopupMessageTitle;
	public static int PopupMileCoverCouponNumber = R.style.PopupMileCoverCouponNumber;
	public static int PopupMileCoverCouponText = R.style.PopupMileCoverCouponText;
	public static int PopupMileCoverMileCheckinExtra = R.style.PopupMileCoverMileCheckinExtra;
	public static int PopupMileCoverMileNumber = R.style.PopupMileCoverMileNumber;
	public static int PopupMileCoverMileNumberPoint = R.style.PopupMileCoverMileNumberPoint;
	public static int PopupMileCoverMileText = R.style.PopupMileCoverMileText;
	public static int PopupMileSurvey = R.style.PopupMileSurvey;
	public static int PopupMileTime = R.style.PopupMileTime;
	public static int PopupMileTitle = R.style.PopupMileTitle;
	public static int PopupMileTitleCoupon = R.style.PopupMileTitleCoupon;
	public static int PopupMileTitleMile = R.style.PopupMileTitleMile;
	public static int PopupMileTitleSurvey = R.style.PopupMileTitleSurvey;
	public static int PopupMileTouchingmoneyBannerContent = R.style.PopupMileTouchingmoneyBannerContent;
	public static int PopupMileTouchingmoneyBannerTitle = R.style.PopupMileTouchingmoneyBannerTitle;
	public static int PopupTouchingmoneyTextContent = R.style.PopupTouchingmoneyTextContent;
	public static int PopupTouchingmoneyTextDate = R.style.PopupTouchingmoneyTextDate;
	public static int PopupTouchingmoneyTextLabel = R.style.PopupTouchingmoneyTextLabel;
	public static int PopupTouchingmoneyTextPromotion = R.style.PopupTouchingmoneyTextPromotion;
	public static int PopupTouchingmoneyTextPromotionSub = R.style.PopupTouchingmoneyTextPromotionSub;

	/**
	 * Register ids, four fields.
	 */
	public static int RegisterButtonText = R.style.RegisterButtonText;
	public static int RegisterLoginText = R.style.RegisterLoginText;
	public static int RegisterText = R.style.RegisterText;
	public static int RegisterTextMessage = R.style.RegisterTextMessage;

	/**
	 * SettingTextVersion and SettingTextVersionNeedUpdate are two separate ids, and which one
	 * applies is decided by the reader.
	 */
	public static int SettingCardsListItemDate = R.style.SettingCardsListItemDate;
	public static int SettingCardsListItemLabel = R.style.SettingCardsListItemLabel;
	public static int SettingCompanyInfo = R.style.SettingCompanyInfo;
	public static int SettingTextContent = R.style.SettingTextContent;
	public static int SettingTextEmail = R.style.SettingTextEmail;
	public static int SettingTextImageLabel = R.style.SettingTextImageLabel;
	public static int SettingTextLabel = R.style.SettingTextLabel;
	public static int SettingTextUserId = R.style.SettingTextUserId;
	public static int SettingTextVersion = R.style.SettingTextVersion;
	public static int SettingTextVersionNeedUpdate = R.style.SettingTextVersionNeedUpdate;

	/**
	 * After ShadowTextWhiteEvent come twenty-four ShadowTextWhite ids in dp/sp pairs. They cover
	 * sizes 12 through 22 and then 24, so there is no 23 pair.
	 */
	public static int ShadowTextWhiteEvent = R.style.ShadowTextWhiteEvent;
	public static int ShadowTextWhite_12dp = R.style.ShadowTextWhite_12dp;
	public static int ShadowTextWhite_12sp = R.style.ShadowTextWhite_12sp;
	public static int ShadowTextWhite_13dp = R.style.ShadowTextWhite_13dp;
	public static int ShadowTextWhite_13sp = R.style.ShadowTextWhite_13sp;
	public static int ShadowTextWhite_14dp = R.style.ShadowTextWhite_14dp;
	public static int ShadowTextWhite_14sp = R.style.ShadowTextWhite_14sp;
	public static int ShadowTextWhite_15dp = R.style.ShadowTextWhite_15dp;
	public static int ShadowTextWhite_15sp = R.style.ShadowTextWhite_15sp;
	public static int ShadowTextWhite_16dp = R.style.ShadowTextWhite_16dp;
	public static int ShadowTextWhite_16sp = R.style.ShadowTextWhite_16sp;
	public static int ShadowTextWhite_17dp = R.style.ShadowTextWhite_17dp;
	public static int ShadowTextWhite_17sp = R.style.ShadowTextWhite_17sp;
	public static int ShadowTextWhite_18dp = R.style.ShadowTextWhite_18dp;
	public static int ShadowTextWhite_18sp = R.style.ShadowTextWhite_18sp;
	public static int ShadowTextWhite_19dp = R.style.ShadowTextWhite_19dp;
	public static int ShadowTextWhite_19sp = R.style.ShadowTextWhite_19sp;
	public static int ShadowTextWhite_20dp = R.style.ShadowTextWhite_20dp;
	public static int ShadowTextWhite_20sp = R.style.ShadowTextWhite_20sp;
	public static int ShadowTextWhite_21dp = R.style.ShadowTextWhite_21dp;
	public static int ShadowTextWhite_21sp = R.style.ShadowTextWhite_21sp;
	public static int ShadowTextWhite_22dp = R.style.ShadowTextWhite_22dp;
	public static int ShadowTextWhite_22sp = R.style.ShadowTextWhite_22sp;
	public static int ShadowTextWhite_24dp = R.style.ShadowTextWhite_24dp;
	public static int ShadowTextWhite_24sp = R.style.ShadowTextWhite_24sp;
	/**
	 * Yellow shadow ids exist only for sizes 13, 14 and 18, each as a dp/sp pair.
	 */
	public static int ShadowTextYellow_13dp = R.style.ShadowTextYellow_13dp;
	public static int ShadowTextYellow_13sp = R.style.ShadowTextYellow_13sp;
	public static int ShadowTextYellow_14dp = R.style.ShadowTextYellow_14dp;
	public static int ShadowTextYellow_14sp = R.style.ShadowTextYellow_14sp;
	public static int ShadowTextYellow_18dp = R.style.ShadowTextYellow_18dp;
	public static int ShadowTextYellow_18sp = R.style.ShadowTextYellow_18sp;

	/**
	 * Signout and Store ids, including a separate Selected counterpart of the store menu id.
	 */
	public static int SignoutCheckboxConfirm = R.style.SignoutCheckboxConfirm;
	public static int SignoutText = R.style.SignoutText;
	public static int StoreEditText = R.style.StoreEditText;
	public static int StoreTextBranch = R.style.StoreTextBranch;
	public static int StoreTextContent = R.style.StoreTextContent;
	public static int StoreTextDistance = R.style.StoreTextDistance;
	public static int StoreTextMenu = R.style.StoreTextMenu;
	public static int StoreTextMenuSelected = R.style.StoreTextMenuSelected;
	public static int StoreTextName = R.style.StoreTextName;
	public static int StoreTextPhoto = R.style.StoreTextPhoto;
	public static int StoreTextSearchCancel = R.style.StoreTextSearchCancel;

	/**
	 * Survey ids, three fields.
	 */
	public static int SurveyCompulsory = R.style.SurveyCompulsory;
	public static int SurveyTail = R.style.SurveyTail;
	public static int SurveyTitle = R.style.SurveyTitle;

	/**
	 * TM-prefixed ids, seven fields.
	 */
	public static int TMGuideTextLabel = R.style.TMGuideTextLabel;
	public static int TMGuideTextLarge = R.style.TMGuideTextLarge;
	public static int TMGuideTextMiddle = R.style.TMGuideTextMiddle;
	public static int TMGuideTextSmall = R.style.TMGuideTextSmall;
	public static int TMProductDetailText = R.style.TMProductDetailText;
	public static int TMProductDetailTextContent = R.style.TMProductDetailTextContent;
	public static int TMShopDetailText = R.style.TMShopDetailText;

	/**
	 * These thirteen Touchingmoney ids cover card, coupon, history, pay-complete and shop list
	 * names.
	 */
	public static int TouchingmoneyCardListItemTextPrice = R.style.TouchingmoneyCardListItemTextPrice;
	public static int TouchingmoneyCardListItemTextPriceTail = R.style.TouchingmoneyCardListItemTextPriceTail;
	public static int TouchingmoneyCouponListItemTag = R.style.TouchingmoneyCouponListItemTag;
	public static int TouchingmoneyCouponListItemTextDate = R.style.TouchingmoneyCouponListItemTextDate;
	public static int TouchingmoneyCouponListItemTextTitle = R.style.TouchingmoneyCouponListItemTextTitle;
	public static int TouchingmoneyHistoryListItemNumber = R.style.TouchingmoneyHistoryListItemNumber;
	public static int TouchingmoneyHistoryListItemText = R.style.TouchingmoneyHistoryListItemText;
	public static int TouchingmoneyPayCompleteTextAmount = R.style.TouchingmoneyPayCompleteTextAmount;
	public static int TouchingmoneyPayCompleteTextAmountTail = R.style.TouchingmoneyPayCompleteTextAmountTail;
	public static int TouchingmoneyPayCompleteTextAmountUnit = R.style.TouchingmoneyPayCompleteTextAmountUnit;
	public static int TouchingmoneyPayCompleteTextLabel = R.style.TouchingmoneyPayCompleteTextLabel;
	public static int TouchingmoneyShopListItemTextPrice = R.style.TouchingmoneyShopListItemTextPrice;
	public static int TouchingmoneyShopListItemTextPriceTail = R.style.TouchingmoneyShopListItemTextPriceTail;

	/**
	 * Two-button dialog and phone verification ids.
	 */
	public static int TwoButtonDialogActivityButtonText = R.style.TwoButtonDialogActivityButtonText;
	public static int TwoButtonDialogActivityText = R.style.TwoButtonDialogActivityText;
	public static int VerifyPhoneButtonRetry = R.style.VerifyPhoneButtonRetry;
	public static int VerifyPhoneText = R.style.VerifyPhoneText;
	public static int VerifyPhoneTextSpam = R.style.VerifyPhoneTextSpam;


	/**
	 * Eight theme ids whose names keep the underscores of their R.style members.
	 */
	public static int Theme_Touching_Main = R.style.Theme_Touching_Main;
	public static int Theme_Touching_Main_DrawerLayout = R.style.Theme_Touching_Main_DrawerLayout;
	public static int Theme_Touching_Main_No_Tint = R.style.Theme_Touching_Main_No_Tint;
	public static int Theme_Touching_Dialog_Two_Button = R.style.Theme_Touching_Dialog_Two_Button;
	public static int Theme_Touching_Dialog_Notice = R.style.Theme_Touching_Dialog_Notice;
	public static int Theme_Touching_Dialog_Profile = R.style.Theme_Touching_Dialog_Profile;
	public static int Theme_Touching_Switch = R.style.Theme_Touching_Switch;
	public static int Theme_Touching_ProgressDialog = R.style.Theme_Touching_ProgressDialog;

	/**
	 * Three TouchingGuide ids for the button, text and sub names.
	 */
	public static int TouchingGuideButton = R.style.TouchingGuideButton;
	public static int TouchingGuideText = R.style.TouchingGuideText;
	public static int TouchingGuideSub = R.style.TouchingGuideSub;

	/**
	 * A single progress dialog id, separate from Theme_Touching_ProgressDialog above.
	 */
	public static int TouchingProgressDialog = R.style.TouchingProgressDialog;

	/**
	 * These last two ids are read at class initialization like every other field.
	 */
	public static int TouchingAlertDialogTitleTextStyle = R.style.TouchingAlertDialogTitleTextStyle;
	public static int TouchingAlertDialogStyle = R.style.TouchingAlertDialogStyle;
}
