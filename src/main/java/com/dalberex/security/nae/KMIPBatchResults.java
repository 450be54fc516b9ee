package com.dalberex.security.nae;

import java.util.LinkedHashMap;

/**
 * The results of a flushed or executed KMIP batch: one KMIPBatchItemResult per batch item, keyed
 * by the item's Unique Batch Item ID as text, in the order the server returned them.
 */
public class KMIPBatchResults extends LinkedHashMap<String, KMIPBatchItemResult> {
}
