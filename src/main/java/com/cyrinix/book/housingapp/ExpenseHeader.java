/*
 * Holds an expense head's id and name; toString returns the name.
 */
package com.cyrinix.book.housingapp;

public class ExpenseHeader {

	public int ExpenseHeaderID;

	public String ExpHeader;

	@Override
	public String toString() {
		String name = ExpHeader;

		return name;
	}
}
