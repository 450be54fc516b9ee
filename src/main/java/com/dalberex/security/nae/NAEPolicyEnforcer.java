/*
 * Keeps a limit and a use count for each of the three policy types of each key name, and refuses a
 * use once the count reaches the limit. setData must run for a key first. Until it does,
 * initDataFromServer and policyOperation return without doing anything. The outer map is
 * concurrent, while each key's inner map is a plain HashMap guarded by synchronizing on it.
 */
package com.dalberex.security.nae;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Counts the uses of keys that carry usage policies and refuses a use past a policy's limit.
 * One instance is shared by all ciphers and threads. Counts are kept per key name and policy
 * type ("PolicyEncrypt", "PolicyDecrypt", "PolicyExport").
 */
class NAEPolicyEnforcer {

	private static final Logger logger = LogManager.getLogger(NAEPolicyEnforcer.class);

	private static final String[] policyTypes = { "PolicyEncrypt", "PolicyDecrypt", "PolicyExport" };

	/**
	 * Limit and count of one policy type; a limit of -1 means no limit.
	 */
	private static final class Usage {
		int limit = -1;
		int count = 0;
	}

	private final Map<String, Map<String, Usage>> usages = new ConcurrentHashMap<String, Map<String, Usage>>();

	NAEPolicyEnforcer() {
	}

	boolean isPolicyExist(NAEKey key) {
		return key.getPolicies() != null && !key.getPolicies().isEmpty();
	}

	boolean hasInfo(String keyName, String policyType) {
		Map<String, Usage> keyUsages = usages.get(keyName);
		return keyUsages != null && keyUsages.containsKey(policyType);
	}

	/**
	 * Sets the limits of a key from its policies, with all counts at 0.
	 */
	void setData(String keyName, List<NAEExtension> policies) {
		// Every type starts unlimited, so a key with only an encrypt policy never has its decrypts
		// or exports refused.
		Map<String, Usage> keyUsages = new HashMap<String, Usage>();
		for (String type : policyTypes) {
			keyUsages.put(type, new Usage());
		}
		if (policies != null) {
			for (NAEExtension extension : policies) {
				NAEPolicy policy = (NAEPolicy) extension;
				keyUsages.get(policy.getPolicyType()).limit = policy.getLimit();
			}
		}
		// Replacing the whole inner map resets every count of the key to 0.
		usages.put(keyName, keyUsages);
	}

	/**
	 * Starts the counts of a key at the uses the server reported (refreshKeyUsageInfo).
	 */
	void initDataFromServer(NAEKey key) {
		Map<String, Usage> keyUsages = usages.get(key.getName());
		if (keyUsages == null) {
			return;
		}
		synchronized (keyUsages) {
			keyUsages.get("PolicyEncrypt").count = key.getNumEncrypt();
			keyUsages.get("PolicyDecrypt").count = key.getNumDecrypt();
			keyUsages.get("PolicyExport").count = key.getNumExport();
		}
	}

	/**
	 * Counts one use of a key.
	 *
	 * @param reserved always false in this library; not used
	 * @throws NAEException if the use would pass the policy's limit
	 */
	void policyOperation(String keyName, String policyType, boolean reserved) {
		Map<String, Usage> keyUsages = usages.get(keyName);
		if (keyUsages == null) {
			return;
		}
		synchronized (keyUsages) {
			Usage usage = keyUsages.get(policyType);
			// With a limit of 3, a count of 2 becomes 3 and the next use is refused; a limit of 0
			// refuses every use, and -1 never refuses.
			if (usage.limit >= 0 && usage.count >= usage.limit) {
				logger.error("Usage limit {} of {} reached for key {}", usage.limit, policyType, keyName);
				throw new NAEException("Usage limit of " + policyType + " reached for key " + keyName);
			}
			usage.count++;
		}
	}
}
