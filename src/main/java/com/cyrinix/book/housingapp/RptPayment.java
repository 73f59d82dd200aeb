/*
 * Public-field holder for one payment row. Several values are held in two forms, such as
 * paymentmode with pmodeString, and paymentamount with paymentamount_dec, as int and double.
 */
package com.cyrinix.book.housingapp;

public class RptPayment {

    public int paymentid;
    public int userid;
    public String username;
    public String userflat;
    public int paymentmode;
    public String pmodeString;
    public int paymentamount;
    public int outstandingamount;
    public double outstandingamount_dbl;
    public String paidon;
    public String paidonString;
    public String ChequeDate;
    public String ChequeNo;
    public String OnlineRefno;
    public String OnlineRefno2;
    public double paymentamount_dec;
    public String attachment;
    public boolean uInactive;

    public RptPayment()
    {

    }
}
