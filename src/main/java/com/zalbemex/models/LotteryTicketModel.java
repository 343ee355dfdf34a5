package com.zalbemex.models;

import java.io.Serializable;

/**
 * Serializable. Instance fields, including both arrays, are written; the static totalTickets is
 * not, because Java never serializes static fields.
 */
public class LotteryTicketModel  implements Serializable{
	private String tambolaTicketDate;
	private String prize;
	private String points;
	private String image;
	private String type;
	private String ticketCode[];
	private String winnerStatus[];
	/**
	 * An int rather than a boolean, and 0 until it is set.
	 */
	private int winnerAnnounced;
	/**
	 * One count shared by every instance, held only for the life of the process. Setting it from
	 * one ticket changes it for all.
	 */
	private static int totalTickets = 0;

	public static int getTotalTickets() {
		return totalTickets;
	}

	public static void setTotalTickets(int totalTickets) {
		LotteryTicketModel.totalTickets = totalTickets;
	}

	/**
	 * @return the ticketCode
	 */
	public String[] getTicketCode() {
		// Returns the stored array itself, so writes into it change this model.
		return ticketCode;
	}
	
	public String[] getWinnerStatus(){
		return winnerStatus;
	}

	/**
	 * @param ticketCode
	 *            the ticketCode to set
	 */
	public void setTicketCode(String[] ticketCode) {
		// Keeps the caller's array, not a copy, so later edits by the caller show here.
		this.ticketCode = ticketCode;
	}

	/**
	 * @return the winnerAnnounced
	 */
	public int getWinnerAnnounced() {
		return winnerAnnounced;
	}

	/**
	 * @param winnerAnnounced
	 *            the winnerAnnounced to set
	 */
	public void setWinnerAnnounced(int winnerAnnounced) {
		this.winnerAnnounced = winnerAnnounced;
	}

	/**
	 * @param winnerStatus
	 *            the winnerStatus to set
	 */
	public void setWinnerStatus(String[] winnerStatus) {
		// Stored by reference, like ticketCode.
		this.winnerStatus = winnerStatus;
	}


	/**
	 * @return the image
	 */
	public String getImage() {
		return image;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * @return the points
	 */
	public String getPoints() {
		return points;
	}

	/**
	 * @param points
	 *            the points to set
	 */
	public void setPoints(String points) {
		this.points = points;
	}

	/**
	 * @return the prize
	 */
	public String getPrize() {
		return prize;
	}

	/**
	 * @param prize
	 *            the prize to set
	 */
	public void setPrize(String prize) {
		this.prize = prize;
	}

	/**
	 * @return the tambolaTicketDate
	 */
	public String getTambolaTicketDate() {
		return tambolaTicketDate;
	}

	/**
	 * @param tambolaTicketDate
	 *            the tambolaTicketDate to set
	 */
	public void setTambolaTicketDate(String tambolaTicketDate) {
		this.tambolaTicketDate = tambolaTicketDate;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

}
