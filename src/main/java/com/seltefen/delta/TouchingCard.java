/*
 * Holds one card's shop names, branch names and touch counts, fixed at construction and read
 * through getters. getUserId instead reads the current user from MyApplication.
 */
package com.seltefen.delta;

public class TouchingCard {
	private String nameKor;
	private String nameEng;
	private String branchKor;
	private String branchEng;
	/**
	 * Number of cards; the two touch counts below are described at their getters.
	 */
	private int totalCards;
	private int totalTouching;
	private int totalTouchingAtShop;

	public TouchingCard(String nameKor, String nameEng, String branchKor, String branchEng, int totalCards, int totalTouching, int totalTouchingAtShop) {
		this.nameKor = nameKor;
		this.nameEng = nameEng;
		this.branchKor = branchKor;
		this.branchEng = branchEng;
		this.totalCards = totalCards;
		this.totalTouching = totalTouching;
		this.totalTouchingAtShop = totalTouchingAtShop;
	}

	public String getTouchingCardBranchEng() {
		return this.branchEng;
	}

	public String getTouchingCardBranchKor() {
		return this.branchKor;
	}

	public String getTouchingCardNameEng() {
		return this.nameEng;
	}

	public String getTouchingCardNameKor() {
		return this.nameKor;
	}

	public int getTouchingCardTotalCards() {
		return this.totalCards;
	}

	//BC단 사용자,전체 유효 참여매장의 총터칭(n회)
	public int getTouchingCardTotalTouching() {
		return this.totalTouching;
	}

	//조회 매장에서 사용자의 p회 방문
	public int getTouchingCardTotalTouchingAtShop() {
		return this.totalTouchingAtShop;
	}

	public String getUserId() {
		// A non-empty Facebook user ID selects the stored name. Otherwise, including when that ID
		// is empty, the login ID is returned.
		if (MyApplication.getFbUserId().length() > 0) { //페이스북 계정이면..
			return MyApplication.getName();
		} else { //터칭계정이면..
			return MyApplication.getLoginId();
		}
	}
}
