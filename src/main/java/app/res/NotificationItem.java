/*
 * Builds one entry of a notification list from raw server fields. The constructor stores the
 * fields, parses the timestamp into a Calendar, works out coupon expiry from a date string and
 * composes nameForGA. It then calls setTitleAndContent, which picks the title and body text from
 * the integer message type. The title is a SpannableString whose label prefix length is kept in
 * headerEndIndex and whose full length is kept in titleEndIndex. Items sort by the timestamp
 * string and are equal by msgId alone, while getDateString renders the stored date relative to
 * today in Korean.
 */
package app.res;

import android.graphics.Color;
import android.text.SpannableString;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 
 * 알림 리스트에 추가될 항목
 *
 */

public class NotificationItem implements Comparable<NotificationItem> {	
	private String nameKor; /** 브랜드 이름 */
	private String nameEng; /** 브랜드 이름 영문 */
	private String branchEng; /**  가맹점 이름 영문 */
	private String branchKor; /** 가맹점 이름 한국어 */
	private int shopId; /** 가맹점 ID */
	private int brandId; /** 브랜드 ID */
	private String address; /** 가맹점 주소 */
	/**
	 * The only field that equals and hashCode look at, so two items with the same msgId count as
	 * duplicates whatever else differs.
	 */
	private long msgId; /** 메시지 ID */
	private long messageId;
	private long eventId; /** 이벤트 ID */
	private long couponId;
	private int type; /** 메시지 타입 */
	private boolean couponUsed; /** 쿠폰 사용 여부 */
	private boolean couponCanceled; /** 쿠폰 사용 취소 */
	private String imageUrl; /** 이미지 URL */
	private String extra; /** 메시지 내용 */
	private int amount; /** 적립/사용 수량 */
	private int owned; /** 보유 수량 */
	private String nameForGA; /** GA 보고용 이름 */
	private String customLabel; /** 사용자 지정 라벨 */
	/**
	 * Holds the parsed timeStamp, or the device time at construction when parsing fails.
	 */
	private Calendar date;
	/**
	 * Raw server string, kept unparsed because compareTo orders items by this text rather than by
	 * date.
	 */
	private String timeStamp;
	private boolean couponExpired; /** 쿠폰이 만료되었는지 */
	private SpannableString wrappedContent = null; /** wrapping된 content */
	private String content; /** 텍스트 형식 content */
	private SpannableString title; /** 텍스트 형식 title **/
	/**
	 * Stays 0 for types that build no title, so a zero-length header span is the signal that there
	 * is no label.
	 */
	private int headerEndIndex; /** 헤더 컬러가 끝나는 지점 */
	/**
	 * Stays 0 along with a null title for types that build no title.
	 */
	private int titleEndIndex = 0; /** 제목 끝 위치 */

	/**
	 * 
	 * 생성자
	 * 
	 * @param type 메시지 타입
	 * @param imageUrl url
	 * @param extra content
	 */
	public NotificationItem(String nameKor, String nameEng, String branchKor, String branchEng,
			int shopId, int brandId, long msgId, long messageId, long eventId, long couponId, int type, String imageUrl, String extra,
			int amount, int owned, String timeStamp, String address, boolean couponUsed, boolean couponCanceled, 
			String couponExpired, String customLabel) { 
		
		this.nameKor = nameKor;
		this.nameEng = nameEng;
		this.branchKor = branchKor;
		this.branchEng = branchEng;
		this.shopId = shopId;
		this.brandId = brandId;
		this.msgId = msgId;
		this.messageId = messageId;
		this.eventId = eventId;
		this.couponId = couponId;
		this.type = type;
		this.imageUrl = imageUrl;
		this.extra = extra;
		this.amount = amount;
		this.owned = owned;
		this.timeStamp = timeStamp;
		this.address = address;
		this.couponUsed = couponUsed;
		this.couponCanceled = couponCanceled;
		// Starts as the current device time so date is never null, even if the parse below fails.
		this.date = Calendar.getInstance();			// NotificationItem 생성된 시점의 device time
		
		// 전달받은 timestamp로 시각을 설정
		SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		
		try {
			// On a ParseException the stack trace is printed and date keeps the construction time,
			// so such an item still shows a date, just the wrong one.
			this.date.setTime(inFormat.parse(timeStamp));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// 쿠폰의 만료 여부 확인
		Calendar dateExpire = Calendar.getInstance();
		Calendar dateNow = Calendar.getInstance();
		// The pattern has no zone field, so the expiry moment is read in the device's default time
		// zone, unlike the timestamp above.
		SimpleDateFormat inFormatExpire = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		try {
			// A yyyy-MM-dd value becomes 23:59:59 of that day, so the coupon still counts as valid
			// for that whole day. A null argument turns into text beginning with "null", fails to
			// parse and lands in the catch.
			dateExpire.setTime(inFormatExpire.parse(couponExpired + "T23:59:59"));
			// after is strict, so expiry only holds once the current time is past 23:59:59 of the
			// expiry day.
			this.couponExpired = dateNow.after(dateExpire);
		} catch (ParseException e) {
			// Any expiry text that cannot be parsed, including an empty one, is treated as not
			// expired.
			this.couponExpired = false;
		}
		
		this.customLabel = customLabel;

		// Example: nameKor "", nameEng "Cafe", branchKor "", branchEng "Main", shopId 7 gives
		// "Cafe Main(7)"; with both branch names empty it gives "Cafe(7)".
		StringBuilder builder = new StringBuilder();
		
		// nameKor must not be null, since equals is called on it; an empty Korean name falls back
		// to the English one even if that is empty too.
		if (!nameKor.equals("")) {
			builder.append(nameKor);
		} else {
			builder.append(nameEng);
		}
		
		// branchKor must not be null, and branchEng is only read when branchKor is empty. The
		// leading space is added only when some branch name is present.
		if(!branchKor.equals("")) {
			builder.append(" ").append(branchKor);
		} else {
			if (!branchEng.equals("")) {
				builder.append(" ").append(branchEng);
			}
		}
		
		// The id follows with no space, so it reads as part of the last word.
		builder.append("(").append(shopId).append(")");
		nameForGA = builder.toString();
		
		// Must stay last, because setTitleAndContent reads type, customLabel, extra, amount, owned
		// and the name and branch fields set above.
		setTitleAndContent();
	}
	
	@Override
	public int compareTo(NotificationItem another) {
		// Plain lexicographic String order; it matches time order only while every timestamp
		// shares the same pattern and zone offset.
		return timeStamp.compareTo(another.getTimeStamp());
	}
	
	@Override
	public boolean equals(Object object) {		
		// The argument is cast directly to NotificationItem, and only the message ids are
		// compared.
		return msgId == ((NotificationItem)object).getMsgId();
	}
	
	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of msgId. Equal ids always hash alike, as equals needs, but
		// ids that differ only in the high bits collide.
		return (int)msgId;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getBranch() {
		// The length test is what decides here: an empty branchKor returns branchEng, which may
		// itself be empty, and callers test getBranch().length() for that.
		if (branchKor != "" && branchKor.length() > 0) {
			return branchKor;
		} else {
			return branchEng;
		}
	}
	
	public String getBranchEng() {
		return branchEng;
	}
	
	public String getBranchKor() {
		return branchKor;
	}
	
	public int getBrandId() {
		return brandId;
	}
	
	/** 텍스트 알림 서브 컨텐츠 */
	public String getContent() {
		return content;
	}
	
	public boolean getCouponCanceled() {
		return couponCanceled;
	}
	
	public long getCouponId() {
		return couponId;
	}
	
	public boolean getCouponUsed() {
		return couponUsed;
	}
	
	public String getCustomLabel() {
		return customLabel;
	}
	
	public String getDateString() {		
		StringBuilder builder = new StringBuilder();
		
		DecimalFormat fmModel = new DecimalFormat("#0");
		
		Calendar now = Calendar.getInstance();
		
		// A clone, so stepping back one day leaves now untouched for the today check above it.
		Calendar yesterday = (Calendar) now.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		
		// "오늘" is used only when the year and month match now. "어제" is used when the date is the
		// calendar day before today, even across a month or year boundary.
		if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR) && date.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
			// 같은 연도, 같은 월
			if (date.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
				builder.append("오늘");
			}
		}
		// The empty-builder guard keeps "어제" from being added after "오늘". Comparing DAY_OF_YEAR
		// together with YEAR is what lets the day before the first of January still match.
		if (builder.length() == 0 && date.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
				&& date.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
			builder.append("어제");
		}

		if (builder.length() == 0) {
			// Calendar.MONTH counts from 0, hence the +1. The "#0" pattern adds no padding, so the
			// result reads like "3월 5일".
			builder.append(fmModel.format(date.get(Calendar.MONTH) + 1));
			builder.append("월 ");
			builder.append(fmModel.format(date.get(Calendar.DAY_OF_MONTH)));
			builder.append("일");
		}
		
		// 시간 정보
		if (date.get(Calendar.AM_PM) == Calendar.AM) {
			builder.append(" 오전 ");	
		} else {
			builder.append(" 오후 ");
		}
		
		// 12시를 넘으면 12를 빼준다
		int hour = date.get(Calendar.HOUR_OF_DAY);
		// Hours 13 to 23 become 1 to 11, noon stays 12, and midnight becomes 12.
		if (hour > 12) {
			hour = hour - 12;
		} else if (hour == 0) {
			hour = 12;
		}
		builder.append(hour).append(":");
		
		// 분 정보
		DecimalFormat fmModelMinute = new DecimalFormat("00");
		// "00" pads single-digit minutes, so hour 15 and minute 5 end the text as " 오후 3:05", for
		// example "오늘 오후 3:05".
		builder.append(fmModelMinute.format(date.get(Calendar.MINUTE)));

		return builder.toString();
	}
	
	public long getEventId() {
		return eventId;
	}
	
	public String getExtra() {
		return extra;
	}
	
	/** 텍스트 헤더 색상 반환 */
	public int getHeaderColor() {
		// A fixed opaque color, the same for every item whatever its type.
		return Color.argb(0xff, 0xF0, 0x67, 0x4F);
	}
	
	public int getHeaderEndIndex() {
		return headerEndIndex;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public long getMessageId() {
		return messageId;
	}
	
	public long getMsgId() {
		return msgId;
	}
	
	public String getName() {
		if (nameKor != "" && nameKor.length() > 0) {
			return nameKor;
		} else {
			return nameEng;
		}
	}
	
	public String getNameEng() {
		return nameEng;
	}
	
	public String getNameForGA() {
		return nameForGA;
	}
	
	public String getNameKor() {
		return nameKor;
	}
	
	public int getShopId() {
		return shopId;
	}
	
	/** 메시지 타입을 반환한다. */
	public int getType() {
		return type;
	}
	
	public String getTimeStamp() {
		return timeStamp;
	}
	
	public SpannableString getTitle() {
		return title;
	}
	
	public int getTitleEndIndex() {
		return titleEndIndex;
	}
	
	/**
	 * Null until setWrappedContent is called from outside; nothing in this class fills it.
	 */
	public SpannableString getWrappedContent() {
		return wrappedContent;
	}
	
	public boolean isCouponExpired() {
		return couponExpired;
	}
	
	/** 비트맵이 처리가 완료되면 호출되는 콜백 */
	public void addBitmapComplete() {};

	/** 타입별 텍스트 헤더/서브 컨텐츠 설정 */
	public void setTitleAndContent() {
		// Most types follow one pattern: a label (customLabel, or a default text for that type),
		// then a space and the name, then a space and the branch when one exists. Example: type 5,
		// empty customLabel, name "Cafe", no branch gives title "스탬프 적립 Cafe", headerEndIndex 6
		// and titleEndIndex 11. customLabel must not be null for the types that check its length.
		int tempHeaderEndIndex = 0;
		StringBuilder titleBuilder = new StringBuilder();
		StringBuilder contentBuilder = new StringBuilder();
		// Groups thousands, so 1234 prints as "1,234"; types 5, 9, 21 and 23 append the raw int
		// instead and show "1234".
		DecimalFormat fmModel = new DecimalFormat("#,##0");
		
		switch (getType()) {
		case 19:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("쿠폰 만료");
			}
			
			// Taken before the name is appended, so it measures only the label, whether that came
			// from customLabel or from the default text.
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			// Taken after the optional branch, so it covers the whole title text.
			titleEndIndex = titleBuilder.length();
			
			// StringBuilder writes a null extra as the four letters "null", and this holds for
			// every case that appends getExtra() without checking it.
			contentBuilder.append(getExtra());
			
			break;
		case 21:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("체크인");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			// Types 21 and 23 skip a null or empty extra, so their body then starts directly with
			// the fixed sentence.
			if(getExtra() != null && getExtra().length() > 0) {
				contentBuilder.append(getExtra()).append(" ");
			}
			
			contentBuilder.append("체크인").append(" 하셨습니다.");

			// owned is shown here as the running visit count, with no thousands grouping.
			contentBuilder.append(" (전체 ").append(owned).append("회)");
			
			break;
		case 23:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("체크아웃");
			}
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if(getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			if(getExtra() != null && getExtra().length() > 0) {
				contentBuilder.append(getExtra()).append(" ");
			}
			
			contentBuilder.append("체크아웃").append(" 하셨습니다.");

			contentBuilder.append(" (전체 ").append(owned).append("회)");
			
			break;
		// Types 2, 3 and 4 build no title, so title stays null and headerEndIndex stays 0. Type 3
		// also leaves content empty.
		case 2:
			contentBuilder.append("터치형 카드를 ");
			contentBuilder.append("등록");
			contentBuilder.append("하셨습니다! 이제 모든 가맹점에서 카드를 터칭하시기만 하면 됩니다!");
			contentBuilder.append(getExtra());
			
			break;
		case 3:
			break;
		case 4:
			contentBuilder.append(getName());
			
			if (getBranch().length() > 0) {
				contentBuilder.append(" ").append(getBranch());
			}
			
			contentBuilder.append("에서 멤버십 카드를 ");
			contentBuilder.append("등록");
			contentBuilder.append("하셨습니다! ");
			contentBuilder.append(getExtra());
			
			break;
		case 5:
			if(customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("스탬프 적립");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			// Example: amount 2 and owned 8 give "2개 적립했습니다. (보유 8개)", with extra appended right
			// after the closing parenthesis and no space.
			contentBuilder.append(amount).append("개 적립했습니다. (보유 ").append(owned).append("개)");

			contentBuilder.append(getExtra());
			
			break;
		case 6:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("쿠폰 획득");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			// The extra text is shown inside angle brackets, for example "<Free drink>".
			contentBuilder.append("<").append(getExtra()).append(">");
			
			break;
		case 7:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("쿠폰 사용");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append("<").append(getExtra()).append(">");
			
			break;
		case 41:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("스탬프 소멸");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			// Example: amount 1200 and owned 35 give "1,200개 소멸되었습니다. (보유 35개)" followed by extra.
			contentBuilder.append(fmModel.format(amount)).append("개 소멸되었습니다. ");
			contentBuilder.append("(보유 ").append(fmModel.format(owned)).append("개)");
			
			contentBuilder.append(getExtra());
			
			break;
		case 31:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("앱가입선물");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append("스탬프 선물 ").append(fmModel.format(amount)).append("개가 도착하였습니다.");
			contentBuilder.append(" (보유 ").append(fmModel.format(owned)).append("개)");

			break;
		case 13:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("포인트 적립");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			// Example: amount 1500 and owned 12000 give "1,500P 적립했습니다. (보유 12,000P)" followed by
			// extra.
			String textForPayment = fmModel.format(amount);
			contentBuilder.append(textForPayment).append("P 적립했습니다.");
			contentBuilder.append(" (보유 ").append(fmModel.format(owned)).append("P)");
			contentBuilder.append(getExtra());

			break;
		case 14:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("포인트 사용");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			
			titleBuilder.append(" ").append(getName());
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			// textForPayment was declared in case 13. A switch body shares one scope, so it is
			// visible here, but it has to be assigned again before use because case 13 may not
			// have run.
			textForPayment = fmModel.format(amount);
			contentBuilder.append(textForPayment).append("P 사용했습니다.");
			contentBuilder.append(" (보유 ").append(fmModel.format(owned)).append("P)");
			contentBuilder.append(getExtra());
			
			break;
		case 32:
			if(customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("앱가입선물");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append("포인트 선물 ").append(fmModel.format(amount)).append("P가 도착하였습니다.");
			contentBuilder.append(" (보유 ").append(fmModel.format(owned)).append("P)");

			break;
		case 10:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("새 소식");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append(getExtra());
			
			break;
		case 11:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("답글 등록");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			// Newlines become spaces so the quoted reply stays on one line; extra must not be null
			// here, because replace is called on it.
			contentBuilder.append("\"").append(getExtra().replace("\n", " ")).append("\"");
			
			break;
		case 16:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("고객 댓글 등록");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append("\"").append(getExtra().replace("\n", " ")).append("\"");
			
			break;
		case 52:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("L.POINT 사용취소");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append(getExtra());
			
			break;
		case 51:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("L.POINT 사용");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append(getExtra());
			
			break;
		case 42:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("포인트 소멸");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append(fmModel.format(amount)).append("P 소멸되었습니다. (보유 ").append(fmModel.format(owned)).append("P)");
			contentBuilder.append(getExtra());
			
			break;
		case 27:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("터칭머니 사용취소");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append(getExtra());
			
			break;
		case 26:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("터칭머니 사용");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append(getExtra());
			
			break;
		case 15:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("처리 취소");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			
			titleBuilder.append(" ").append(getName());
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append("직전의 처리를 ");
			contentBuilder.append("취소");
			contentBuilder.append("하였습니다.");
			
			break;
		case 12:
			// The extra prefix picks one of three layouts: coupon gift, message, or plain text.
			// Both prefix branches cut the text at fixed character offsets, so extra must follow
			// the layout those offsets expect.
			if (extra.startsWith("[쿠폰선물]")) {
				// 쿠폰 선물 메시지
				if (customLabel.length() > 0) {
					titleBuilder.append(customLabel);
				} else {
					titleBuilder.append("쿠폰 선물");
				}
				
				tempHeaderEndIndex = titleBuilder.length();
				titleBuilder.append(" ").append(getName());
				
				if (getBranch().length() > 0) {
					titleBuilder.append(" ").append(getBranch());
				}
				
				title = new SpannableString(titleBuilder);
				titleEndIndex = titleBuilder.length();
				
				int valueMsgCouponEndIndex = extra.length();
				
				// 접두어를 떼어낸 본문, "까지"로 끝나면 끝부분은 따로 덧붙인다
				contentBuilder.append(extra.substring(7, extra.endsWith("까지") ? extra.length() - 15 : valueMsgCouponEndIndex));
				
				if (extra.endsWith("까지")) {
					contentBuilder.append(extra.substring(extra.lastIndexOf("까지") - 11));
				}
			} else if (extra.startsWith("[메시지]")) {
				if (customLabel.length() > 0) {
					titleBuilder.append(customLabel);
				} else {
					titleBuilder.append("새 소식");
				}
				
				tempHeaderEndIndex = titleBuilder.length();
				titleBuilder.append(" ").append(getName());
				
				if (getBranch().length() > 0) {
					titleBuilder.append(" ").append(getBranch());
				}
				
				title = new SpannableString(titleBuilder);
				titleEndIndex = titleBuilder.length();
				
				contentBuilder.append("\"");
				int valueMsgCouponEndIndex = extra.length();
				// Skips 6 characters, the 5-character prefix plus one more. With a trailing "더보기)"
				// the quoted body stops at length-9, and the next line appends those last 9
				// characters after the closing quote. Example: length 30 quotes characters 6 to 20
				// and appends 21 to 29. The text must then be at least 15 characters long.
				contentBuilder.append(extra.substring(6, extra.endsWith("더보기)") ? extra.length() - 9 : valueMsgCouponEndIndex));
				contentBuilder.append("\"");
				
				if (extra.endsWith("더보기)")) {
					contentBuilder.append(extra.substring(extra.lastIndexOf("더보기)") - 5));
				}
			} else {
				// Without a custom label this form builds no title at all, so title stays null and
				// headerEndIndex stays 0.
				if (customLabel.length() > 0) {
					titleBuilder.append(customLabel);
					
					tempHeaderEndIndex = titleBuilder.length();
					titleBuilder.append(" ").append(getName());
					
					if(getBranch().length() > 0) {
						titleBuilder.append(" ").append(getBranch());
					}
					
					title = new SpannableString(titleBuilder);
					titleEndIndex = titleBuilder.length();
				}
				
				contentBuilder.append(getExtra());
			}
			
			break;
		case 17:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("새 소식");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append("\"").append(getExtra()).append("\"");
			
			break;
		case 8:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("카드만료알림");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			contentBuilder.append(getExtra());
			
			break;
		case 9:
			if (customLabel.length() > 0) {
				titleBuilder.append(customLabel);
			} else {
				titleBuilder.append("알림");
			}
			
			tempHeaderEndIndex = titleBuilder.length();
			titleBuilder.append(" ").append(getName());
			
			if (getBranch().length() > 0) {
				titleBuilder.append(" ").append(getBranch());
			}
			
			title = new SpannableString(titleBuilder);
			titleEndIndex = titleBuilder.length();
			
			// Here amount is read as the number of days left before the coupon expires.
			contentBuilder.append("쿠폰 유효기간이 ").append(amount).append("일밖에 남지 않았어요! 서두르세요! ");
			contentBuilder.append(getExtra());
			
			break;
		default:
			// Unknown types get no title, and the body is just extra.
			contentBuilder.append(getExtra());
			
			break;
		}
		
		// Written only after the switch, so a type that builds no title resets headerEndIndex to 0
		// instead of keeping a value from an earlier call.
		headerEndIndex = tempHeaderEndIndex;
		content = contentBuilder.toString();
	}
	
	/**
	 * Stores the value given without changing it; getWrappedContent returns it as is.
	 */
	public void setWrappedContent(SpannableString wrappedContent) {
		this.wrappedContent = wrappedContent;
	}
}
