/*
 * Data holder with public string fields for a purchase: receipt, order and payment ids, buyer
 * contact and address, price, description, and user credentials.
 */
package com.cyrinix.book.housingapp;

public class SMSPurchaseModel {
    public String Receiptid;
    public String orderid;
    public String paymentid;
    public String name;
    public String mobile;
    public String email;
    public String price;
    public String description;
    public String address;
    public String City;
    public String State;
    public String Zipcode;
    public String usertype;
    public String userid;
    public String password;
    public String senderid;
}
