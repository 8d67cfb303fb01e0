package com.letang.framework.plugin.cz;

/**
 * Stand-in for the vendor billing SDK. No payment can be made here: every charge and gift ends
 * unpaid. Only a test may mark the next charge as paid, through {@link #payNextForTest()}.
 */
public final class LTCharge {
	private static LTCharge instance;
	private boolean started;
	private boolean running;
	private boolean paid;
	private boolean payNext;
	private int giftAmount;
	private int gifts;

	public static LTCharge getInstance() {
		if (instance == null)
			instance = new LTCharge();
		return instance;
	}

	/** Starts a charge; it ends at once, unpaid unless a test asked otherwise. */
	public void startCharge() {
		started = true;
		running = false;
		paid = payNext;
		payNext = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean chargeSuccess() {
		return paid;
	}

	/** The kind of gift is the vendor's business; only the amount matters here. */
	public void setGift(int kind, int amount) {
		giftAmount = amount;
	}

	/** Asks for the gift set by setGift; nothing is paid, so only the request is counted. */
	public void startGift() {
		if (giftAmount > 0)
			gifts++;
	}

	public int giftRequests() {
		return gifts;
	}

	/** Test hook: the next charge succeeds. */
	public void payNextForTest() {
		payNext = true;
	}
}
