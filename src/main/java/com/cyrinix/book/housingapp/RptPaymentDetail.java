/*
 * Public-field holder for one payment detail line: ids, user fields, a double PaidAmt and text
 * fields.
 */
package com.cyrinix.book.housingapp;

public class RptPaymentDetail {

    public int UPID;
    public double PaidAmt;
    public int UPDetailID;
    public String UserName;
    public String UserFlat;
    public int UserID;
    public String PmtDesc;
    public String Narration;

    public RptPaymentDetail()
    {

    }
}
