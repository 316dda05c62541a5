/*
 * Names the four UDM tables and maps each to or from its upper-case string.
 */
package com.elratix.integration.transport;

public enum UdmTablesEnum {
	EXECUTION, ORDER_VERSION, ACCOUNT, PRODUCT;

	/**
	 * Case-insensitive, so "account" gives ACCOUNT; an unknown name gives null, and a null
	 * argument throws NullPointerException.
	 */
	public static UdmTablesEnum getEnumFromString(String tableName) {
		if (tableName.equalsIgnoreCase("ORDER_VERSION")) {
			return ORDER_VERSION;
		} else if (tableName.equalsIgnoreCase("EXECUTION")) {
			return EXECUTION;
		} else if (tableName.equalsIgnoreCase("ACCOUNT")) {
			return ACCOUNT;
		} else if (tableName.equalsIgnoreCase("PRODUCT")) {
			return PRODUCT;
		}
		return null;
	}

	/**
	 * Gives the same text as name(); a null argument throws NullPointerException at the switch.
	 */
	public static String getStringFromEnum(UdmTablesEnum tableEnum) {
		switch (tableEnum) {
			case EXECUTION:
				return "EXECUTION";
			case ORDER_VERSION:
				return "ORDER_VERSION";
			case ACCOUNT:
				return "ACCOUNT";
			case PRODUCT: 
				return "PRODUCT";
			default:
				return "";
		}
	}
}
