/*
 * Immutable description of one shop: names and branches in two languages, counts, text fields,
 * flags and a position. The constructor derives two extra values from its arguments. nameForGA
 * combines the name, the branch and the id. location wraps the given latitude and longitude.
 * Getters only return stored values, and there are no setters.
 */
package app.res;

import android.location.Location;

public class ShopInfo {

	private String nameKor;
	private String nameEng;
	private String branchKor;
	private String branchEng;
	private int id;
	private int bizType;
	private int downcouponCount;
	private int eventCount;
	private String comment;
	private String policy;
	private String imageUrl;
	private int totalUsers;
	private Location location;
	private boolean isNew;
	private boolean alliancePointShop;
	private boolean touchingmoneyShop;
	
	private String nameForGA;

	public ShopInfo(String nameKor, String nameEng, String branchKor, String branchEng,
			int id, int bizType, int downcouponCount, int eventCount,
			String comment, String policy, String imageUrl, int totalUsers, double latitude, double longitude, boolean isNew,
			boolean alliancePointShop, boolean touchingmoneyShop) {
		this.nameKor = nameKor;
		this.nameEng = nameEng;
		this.branchKor = branchKor;
		this.branchEng = branchEng;
		this.id = id;
		this.bizType = bizType;
		this.downcouponCount = downcouponCount;
		this.eventCount = eventCount;
		this.comment = comment;
		this.policy = policy;
		this.imageUrl = imageUrl;
		this.totalUsers = totalUsers;
		this.isNew = isNew;
		this.alliancePointShop = alliancePointShop;
		this.touchingmoneyShop = touchingmoneyShop;
	
		// Picks nameKor, or nameEng when nameKor is empty. It then adds a space and branchKor,
		// else a space and branchEng, else no branch. It ends with the id in parentheses. Example:
		// nameKor "", nameEng "Cafe", branchKor "", branchEng "Main", id 12 gives "Cafe Main(12)".
		StringBuilder nfgsb = new StringBuilder();
		// A null nameKor or branchKor throws NullPointerException here. branchEng is dereferenced
		// only when branchKor is empty.
		if (!nameKor.equals("")) {
			nfgsb.append(nameKor);
		} else {
			nfgsb.append(nameEng);
		}
		if(!branchKor.equals("")){
			nfgsb.append(" ").append(branchKor);
		} else if(!branchEng.equals("")) {
			nfgsb.append(" ").append(branchEng);
		}

		nfgsb.append("(").append(id).append(")");
		
		nameForGA = nfgsb.toString();
		
		// Latitude and longitude are stored only inside this Location. getLocation returns this
		// same mutable object, so a caller changing it moves the shop.
		location = new Location("ShopLocation");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
	}

	public String getNameKor() {
		return nameKor;
	}

	public String getNameEng() {
		return nameEng;
	}
	
	public String getBranchKor() {
		return branchKor;
	}

	public String getBranchEng() {
		return branchEng;
	}
	
	public int getId() {
		return id;
	}

	public int getBizType() {
		return bizType;
	}

	public int getDowncouponCount() {
		return downcouponCount;
	}

	public int getEventCount() {
		return eventCount;
	}

	public String getComment() {
		return comment;
	}

	public String getPolicy() {
		return policy;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	public int getTotalUsers() {
		return totalUsers;
	}

	public Location getLocation() {
		return location;
	}
	
	public String getNameForGA() {
		return nameForGA;
	}
	
	public boolean getIsNew() {
		return isNew;
	}
	
	public boolean isAlliancePointShop() {
		return alliancePointShop;
	}
	
	public boolean isTouchingmoneyShop() {
		return touchingmoneyShop;
	}
}
