/*
 * Holds one bill or receipt to print, filled from JSON by Gson. It covers header, company,
 * customer, item, tax, payment and footer values. Nearly every value, amounts included, stays a
 * String, so any parsing or number formatting happens wherever these getters are read. Several
 * fields accept more than one JSON key through alternate names, so differently shaped payloads
 * land in the same field. Only items and model have setters. Every other field is read-only once
 * parsed, and a field whose key is absent from the JSON stays null.
 */
package com.aldanor.widererp.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class PrintData {

    /**
     * Replaceable after parsing through setModel; otherwise it holds whatever the JSON sent.
     */
    private String model;
    private String billNo;
    private String dateTime;
    private String cashierName;

    private String billDate;
    private String billTime;
    private String industryType;
    private String tableNo;


    // Company
    private String companyName;
    private String companyLocalName;
    private String companyAddress;
    private String companyLocalAddress;
    private String companyAddressLine1;
    private String companyCity;
    private String companyPincode;
    private String companyGst;

    /**
     * Gson writes this field as companyMob but reads any listed key. If a payload carries several
     * of them, the one appearing last in the JSON wins.
     */
    @SerializedName(value = "companyMob",
            alternate = {"companyPhone", "company_mobile", "company_mob", "companyMobile"})
    private String companyMob;

    /**
     * Read from companyEmail, emailId or company_email; written back out only as companyEmail.
     */
    @SerializedName(value = "companyEmail",
            alternate = {"emailId", "company_email"})
    private String companyEmail;

    private String companyWebsite;

    /**
     * Any of the four spellings fills cinNo; a payload with none leaves it null.
     */
    @SerializedName(value = "cinNo",
            alternate = {"company_cin", "cin_no", "companyCIN"})
    private String cinNo;

    /**
     * Accepts companyLogo, company_logo or plain logo; the content is kept as sent, with no check
     * on its form.
     */
    @SerializedName(value = "companyLogo", alternate = {"company_logo", "logo"})
    private String companyLogo;


    

    // Customer
    private String customerName;
    private String customerLocalName;

    /**
     * Same alternate-key rule as companyMob: phoneNumber, customerMobile and the snake_case forms
     * all fill this one field.
     */
    @SerializedName(value = "customerMob",
            alternate = {"customerMobile", "phoneNumber", "customer_mob", "customer_mobile"})
    private String customerMob;

    private String customerGst;
    private String customerId;
    private String customerFirstName;
    private String customerLastName;
    private String customerEmail;
    private String customerCreditLimit;
    private String customerCreditOutstanding;

    // Items and totals
    private List<PrintItem> items;
    /**
     * Counts and totals stay strings exactly as received; nothing here checks that they parse as
     * numbers or add up to grandTotal.
     */
    private String totalItems;
    private String totalQty;
    private String subTotal;
    private String taxAmount;
    private String grandTotal;
    private String roundOff;

    private String discount;
    private String billDiscount;
    private String orderAmount;

    /**
     * Bill-level tax totals; the per-rate breakdown, including igst and cess, lives in taxSummary.
     */
    private String totalCGST;
    private String totalSGST;

    // Payment
    private String paymentMode;
    private String receivedAmount;
    private String balanceAmount;

    // Footer
    private String footerMessage;
    private String footerLocalMessage;

    private String salesmanName;

    private String taxType;
    private String totalDiscount;

    private String loyaltyPoints;
    private String loyaltyDiscount;

    /**
     * Split payment amounts, one per mode, kept beside the single paymentMode string; nothing here
     * relates them to receivedAmount.
     */
    private String paymentCash;
    private String paymentCard;
    private String paymentUpi;
    private String paymentCredit;
    private String paymentCreditCash;
    private String paymentCreditCard;
    private String paymentCreditUpi;

    private String previousBalance;
    private String customerPaid;
    private String refundAmount;
    private String youSaved;

    private String qrCode;
    private String noReturnPolicy;

    private List<TaxSummaryItem> taxSummary;
    /**
     * Free-form key/value pairs from a JSON object, null when the payload has no extras key.
     */
    private Map<String, String> extras;
    private String posDelType;
    private String waiterName;
    private String hallName;
    private String numberOfChairs;

    // Getters
    public String getModel() { return model; }
    public String getBillNo() { return billNo; }
    public String getDateTime() { return dateTime; }
    public String getCashierName() { return cashierName; }

    public String getBillDate() { return billDate; }
    public String getBillTime() { return billTime; }
    public String getIndustryType() { return industryType; }
    public String getTableNo() { return tableNo; }

    public String getCompanyName() { return companyName; }
    public String getCompanyLocalName() { return companyLocalName; }
    public String getCompanyAddress() { return companyAddress; }
    public String getCompanyLocalAddress() { return companyLocalAddress; }
    public String getCompanyAddressLine1() { return companyAddressLine1; }
    public String getCompanyCity() { return companyCity; }
    public String getCompanyPincode() { return companyPincode; }
    public String getCompanyGst() { return companyGst; }
    public String getCompanyMob() { return companyMob; }
    /**
     * Alias of getCompanyMob: both return the same field whichever JSON key filled it, so a
     * payload with companyPhone "123" makes both return "123".
     */
    public String getCompanyPhone() { return companyMob; }
    public String getCompanyEmail() { return companyEmail; }
    public String getCompanyWebsite() { return companyWebsite; }
    public String getCinNo() { return cinNo; }

    public String getCompanyLogo() { return companyLogo; }

    public String getCustomerName() { return customerName; }
    public String getCustomerLocalName() { return customerLocalName; }
    public String getCustomerMob() { return customerMob; }
    public String getCustomerGst() { return customerGst; }
    public String getCustomerId() { return customerId; }
    public String getCustomerFirstName() { return customerFirstName; }
    public String getCustomerLastName() { return customerLastName; }
    public String getCustomerEmail() { return customerEmail; }
    public String getCustomerCreditLimit() { return customerCreditLimit; }
    public String getCustomerCreditOutstanding() { return customerCreditOutstanding; }

    /**
     * Null when the JSON has no items array; callers must handle that before iterating.
     */
    public List<PrintItem> getItems() { return items; }
    /**
     * Replaces the parsed list outright; the list passed in is stored as the same reference, not
     * copied.
     */
    public void setItems(List<PrintItem> items) { this.items = items; }
    public String getTotalItems() { return totalItems; }
    public String getTotalQty() { return totalQty; }
    public String getSubTotal() { return subTotal; }
    public String getTaxAmount() { return taxAmount; }
    public String getGrandTotal() { return grandTotal; }
    public String getRoundOff() { return roundOff; }
    public String getDiscount() { return discount; }
    public String getBillDiscount() { return billDiscount; }
    public String getOrderAmount() { return orderAmount; }

    public String getTotalCGST() { return totalCGST; }
    public String getTotalSGST() { return totalSGST; }



    public String getPaymentMode() { return paymentMode; }
    public String getReceivedAmount() { return receivedAmount; }
    public String getBalanceAmount() { return balanceAmount; }

    public String getFooterMessage() { return footerMessage; }
    public String getFooterLocalMessage() { return footerLocalMessage; }

    public String getSalesmanName() { return salesmanName; }

    public String getTaxType() { return taxType; }
    public String getTotalDiscount() { return totalDiscount; }

    public String getLoyaltyPoints() { return loyaltyPoints; }
    public String getLoyaltyDiscount() { return loyaltyDiscount; }

    public String getPaymentCash() { return paymentCash; }
    public String getPaymentCard() { return paymentCard; }
    public String getPaymentUpi() { return paymentUpi; }
    public String getPaymentCredit() { return paymentCredit; }
    public String getPaymentCreditCash() { return paymentCreditCash; }
    public String getPaymentCreditCard() { return paymentCreditCard; }
    public String getPaymentCreditUpi() { return paymentCreditUpi; }

    public String getPreviousBalance() { return previousBalance; }
    public String getCustomerPaid() { return customerPaid; }
    public String getRefundAmount() { return refundAmount; }
    public String getYouSaved() { return youSaved; }

    public String getQrCode() { return qrCode; }
    public String getNoReturnPolicy() { return noReturnPolicy; }
    public List<TaxSummaryItem> getTaxSummary() { return taxSummary; }
    public Map<String, String> getExtras() { return extras; }

    /**
     * Lets callers overwrite the model value after deserialization.
     */
    public void setModel(String model) { this.model = model; }

    public String getPosDelType() { return posDelType; }

    public String getWaiterName() { return waiterName; }
    public String getHallName() { return hallName; }
    public String getNumberOfChairs() { return numberOfChairs; }

    /**
     * One element of the taxSummary array, with public fields bound by exact name and no
     * alternates. It is static, so Gson can create it without an enclosing PrintData.
     */
    public static class TaxSummaryItem {
        public String percent;
        public String taxable;
        public String cgst;
        public String sgst;
        public String igst;
        public String cess;
        public String amount;
    }

}
