package com.zalbemex.models;

/**
 * One recharge or redeem of the transactionList; Gson fills it by field name. status "Completed"
 * means it went through. Every value starts null.
 */
public class TransactionListModel {
	private String transactionId;
	private String mobile;
	private String points;
	private String requestdate;
	private String status;

	public String getTransactionId() {
		return transactionId;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPoints() {
		return points;
	}

	public String getRequestdate() {
		return requestdate;
	}

	public String getStatus() {
		return status;
	}

}
