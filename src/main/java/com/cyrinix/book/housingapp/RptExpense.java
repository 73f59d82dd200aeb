/*
 * Public-field holder for one expense row, keeping the amount both as int ExpAmount and as double
 * ExpAmtDbl.
 */
package com.cyrinix.book.housingapp;

public class RptExpense {

    public int ExpDetailId;
    public int ExpHeadId;
    public String ExpHeader;
    public int ExpAmount;
    public String CreatedOn;
    public String CreatedOnString;
    public String RelatedDoc;
    public String ExpOther;
    public String PaymentMode;
    public double ExpAmtDbl;


    public RptExpense()
    {

    }
}
