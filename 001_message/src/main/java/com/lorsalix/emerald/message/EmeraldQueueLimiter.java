package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

import java.util.Random;
import java.util.Vector;

/**
 * Bounds a shared Vector by discarding entries per policy; a limit of zero or less turns it off.
 */
public class EmeraldQueueLimiter
	extends Logger {

	public static final String version_string = "$Id: EmeraldQueueLimiter.java,v 2.4 2007/02/08 22:10:44 asmith Exp $";
	public static final String LimitPolicyOldest = "DiscardOldest";
	public static final String LimitPolicyNewest = "DiscardNewest";
	public static final String LimitPolicyNoAdd = "NoAdd";
	public static final String LimitPolicyRandom = "DiscardRandom";
	public static final String LimitPolicyDefault = LimitPolicyOldest;

	protected int limit;
	protected long discarded = 0;
	protected String policy;
	protected Random random;

	public EmeraldQueueLimiter(int limitInSize) {
		this(limitInSize, LimitPolicyDefault);
	}

	/**
	 * Policy is compared with equals(); null or an unrecognized string discards the oldest.
	 */
	public EmeraldQueueLimiter(int size, String policyInType) {
		limit = size;
		policy = policyInType;
		random = null;
	}

	public synchronized void setLimit(int sizeIn) {
		limit = sizeIn;
		return;
	}

	public synchronized void setPolicy(String policyInType) {
		policy = policyInType;
		return;
	}

	/**
	 * Locks this limiter, then the queue; code that holds both should take them in this order.
	 * Example: limit 3, size 5, DiscardOldest removes index 0 twice. Returns false only under
	 * NoAdd, which removes nothing.
	 */
	public synchronized boolean checkLimit(Vector queue, EmeraldMessage newMessage) {
		// Do we have a limit?
		if (limit <= 0)
			return true;

		// Lock down queue
		synchronized (queue) {
			// Check queue size
			int num = queue.size();
			if (num <= limit)
				return true;

			// Discard until the queue is within the limit
			while (num > limit) {
				// See what our policy is
				int remove = 0;

				// Counts each removal, and once for a NoAdd refusal.
				discarded++;

				// What is our policy?
				if (LimitPolicyNoAdd.equals(policy)) {
					// Return Failure on Adding new Message
					return false;
				} else if (LimitPolicyNewest.equals(policy)) {
					// Discard the newest entry in the queue
					remove = num - 1;
				} else if (LimitPolicyRandom.equals(policy)) {
					// Discard randomly from the queue
					if (random == null) {
						random = new Random();
					}
					// nextInt(num) yields 0 to num-1, always a valid index.
					remove = random.nextInt(num);
				} else {
					// Default - oldest first and already set to zero
				}

				// Remove the message
				// Oldest first unless policy is otherwise specified, so item 0
				Object message = queue.remove(remove);

				// Report
				logSignificant("Discarding index " + remove + " message: ", message);

				// Reset our queue size count
				num = queue.size();
			}
			// Actually successful
			return true;
		}
	}

	public synchronized String toString() {
		String retVal = this.getClass().getName() + "(";
		if (limit <= 0) {
			retVal += "disabled";
		} else {
			retVal += "limit=" + limit + ",policy=" + policy;
			if (discarded > 0)
				retVal += ",discarded=" + discarded;
		}

		retVal += ")";
		return retVal;
	}
}
