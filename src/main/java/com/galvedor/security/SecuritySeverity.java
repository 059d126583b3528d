package com.galvedor.security;

/**
 * The severity of a security event, from the lowest to the highest; the order is used to list
 * the events of at least a severity.
 */
public enum SecuritySeverity {
	INFO, WARNING, SEVERE, CRITICAL
}
