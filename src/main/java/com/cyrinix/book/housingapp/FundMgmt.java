/*
 * Transfer record that Gson serializes into the jsonstr sent to SaveFundTransfer.
 */
package com.cyrinix.book.housingapp;

public class FundMgmt {
    public int id;
    public String transferType;
    public String narration;
    public Double transferAmount;
    public String attachment;
    public String strDate;
}
