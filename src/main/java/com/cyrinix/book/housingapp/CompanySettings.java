/*
 * Plain record of an account's ids, name, bank name and IFSC code.
 */
package com.cyrinix.book.housingapp;

public class CompanySettings {

    public int Id;
    public String AccountId;
    public String AccountName;
    public String BankName;
    public String IFSCCode;

}
