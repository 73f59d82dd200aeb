/*
 * Plain record of a flat number, user name and paid amount.
 */
package com.cyrinix.book.housingapp;

public class DBPaidUser {
    public String flatno;
    public String username;
    public int paidamt;
}
