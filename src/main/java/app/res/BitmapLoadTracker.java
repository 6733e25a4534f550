/*
 * Counts bitmap loads across all instances with two shared static counters: each constructor call
 * adds one expected load, and each addBitmapComplete call adds one completed load. Nothing in the
 * class resets or decrements either counter. The instance also keeps a name(id) label.
 */
package app.res;

public class BitmapLoadTracker {
	private static int expectedCount;
	private static int completedCount;
	
	private String name;
	private int id;
	private String logoUrl;
	private String nameForGA;
	
	public BitmapLoadTracker(String name, int id, String logoUrl) {
		this.name = name;
		this.id = id;
		this.logoUrl = logoUrl;

		StringBuilder nfgsb = new StringBuilder();
		nfgsb.append(name).append("(").append(id).append(")");
		nameForGA = nfgsb.toString();

		addExpected(1);
	}
	
	private static synchronized void incrementCompleted() {
		completedCount++;
	}
	
	private static synchronized void addExpected(int number) {
		expectedCount += number;
	}
	
	public void addBitmapComplete() {
		incrementCompleted();
	}
	
	/**
	 * For example, two trackers built and one completion gives 2 against 1, so false. With no
	 * trackers at all, both counts are 0, so true. A repeated completion call on one tracker is
	 * counted twice.
	 */
	public static synchronized boolean bitmapLoadingComplete() {
		return completedCount == expectedCount;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public String getLogoUrl() {
		return logoUrl;
	}
	
	public String getNameForGA() {
		return nameForGA;
	}

}
