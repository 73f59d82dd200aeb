/*
 * Public-field holder pairing a user and flat with an outstanding amount, held both as an int and
 * as a string.
 */
package com.cyrinix.book.housingapp;

public class RptOustanding {

    public int userid;
    public String username;
    public String userflat;
    public int outstandingamount;
    public String outstandingamountstr;

    public RptOustanding()
    {

    }
}
