package com.zalbemex.models;

/**
 * One tambola draw of the tambolaTicketList; Gson fills it by field name. points is an integer held
 * as text. isContestStarted is an int flag that starts at 0; the strings start null.
 */
public class LotteryListModel {
	/**
	 * One count shared by every instance, the number of draws the server reported. Gson never
	 * writes it, because it is static.
	 */
	private static int totalLottery = 0;
	private String id;
	private String image;
	private String date;
	private String prize;
	private String prizeCount;
	private String mrp;
	private String points;
	private String type;
	private int isContestStarted;
	private String totalSoldTickets;
	private String contestStartedMessage;
	private String otherPrizes;

	public static int getTotalLottery() {
		return totalLottery;
	}

	public static void setTotalLottery(int totalLottery) {
		LotteryListModel.totalLottery = totalLottery;
	}

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getDate() {
		return date;
	}

	public String getPrize() {
		return prize;
	}

	public String getPrizeCount() {
		return prizeCount;
	}

	public String getMrp() {
		return mrp;
	}

	public String getPoints() {
		return points;
	}

	public String getType() {
		return type;
	}

	public int getIsContestStarted() {
		return isContestStarted;
	}

	public String getTotalSoldTickets() {
		return totalSoldTickets;
	}

	public String getContestStartedMessage() {
		return contestStartedMessage;
	}

	public String getOtherPrizes() {
		return otherPrizes;
	}

}
