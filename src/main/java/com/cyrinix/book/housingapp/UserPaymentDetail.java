/*
 * Plain holder for one payment's amount, date, description, mode, bank and cheque number, keyed by
 * its three ids.
 */
package com.cyrinix.book.housingapp;

public class UserPaymentDetail {
    public int UPDetailID;
    public int UPID;
    public int UserID;
    public Double PaidAmt;
    public String PaidOn;
    public String PmtDesc;
    public String PaymentMode;
    public String Bank;
    public String ChequeNo;
}
