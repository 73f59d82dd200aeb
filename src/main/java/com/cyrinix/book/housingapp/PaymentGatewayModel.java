/*
 * Public-field record of a housing's payment account: holder, bank and IFSC details, UPI and
 * wallet ids, and flags for which of UPI, wallet and netbanking are active.
 */
package com.cyrinix.book.housingapp;

public class PaymentGatewayModel {
    public int Id;
    public int HousingId;
    public String AccountName;
    public String AccountId;
    public String BankName;
    public String IFSCCode;
    public String UPIAccId;
    public String WalletAccId;
    public boolean UPIActive;
    public boolean WalletActive;
    public boolean NetbankingActive;
}
