/*
 * Plain record pairing an expense head and a status, each with its id, with a payment amount.
 */
package com.cyrinix.book.housingapp;

public class DBPayment {

    public String exphead;
    public int expheadid;

    public int pmtamount;

    public String expstatus;
    public int expstatusid;
}
