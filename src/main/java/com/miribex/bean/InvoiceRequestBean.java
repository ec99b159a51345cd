/*
 * Builds a nested request for issuing one invoice. The outer object holds a RequestBean, which
 * carries an operation code, the sender identity in UserInfoBean, and the invoice in InvoiceBean
 * with its line items in InvoiceListBean. Every type is a mutable holder with no validation or
 * computation, so totals, line numbers and tax figures must be made consistent by the caller.
 * Fields stay null or 0.0 until their setters run.
 */
package com.miribex.bean;

import java.util.List;

/**
 * The only entry point: a caller fills a RequestBean and passes it to setRequest. getRequest
 * returns null before that happens.
 */
public class InvoiceRequestBean {


    private RequestBean Request;

    public RequestBean getRequest() {
        return Request;
    }

    public void setRequest(RequestBean Request) {
        this.Request = Request;
    }

    /**
     * Groups the three parts of one request. Each part is a separate object that the caller
     * creates and sets; none is created here.
     */
    public static class RequestBean {

        /**
         * Stored as a free string; nothing here limits which codes are accepted.
         */
        private String OperateCode;
        private UserInfoBean UserInfo;
        private InvoiceBean Invoice;

        public String getOperateCode() {
            return OperateCode;
        }

        public void setOperateCode(String OperateCode) {
            this.OperateCode = OperateCode;
        }

        public UserInfoBean getUserInfo() {
            return UserInfo;
        }

        public void setUserInfo(UserInfoBean UserInfo) {
            this.UserInfo = UserInfo;
        }

        public InvoiceBean getInvoice() {
            return Invoice;
        }

        public void setInvoice(InvoiceBean Invoice) {
            this.Invoice = Invoice;
        }

        /**
         * Identifies who sends the request. All three values are plain strings kept exactly as
         * given, including null.
         */
        public static class UserInfoBean {

            private String Channel;
            private String MachineId;
            private String UserId;

            public String getChannel() {
                return Channel;
            }

            public void setChannel(String Channel) {
                this.Channel = Channel;
            }

            public String getMachineId() {
                return MachineId;
            }

            public void setMachineId(String MachineId) {
                this.MachineId = MachineId;
            }

            public String getUserId() {
                return UserId;
            }

            public void setUserId(String UserId) {
                this.UserId = UserId;
            }
        }

        /**
         * Invoice header. DeviceType here is a String, unlike the int deviceType in ConfigBean, so
         * a value taken from there has to be converted before it is set.
         */
        public static class InvoiceBean {

            private String DeviceType;
            private String InvoiceSerialNumber;
            private String PurchaserUnitName;
            private String PurchaserUnitTaxID;
            private String PurchaserUnitAddress;
            private String PurchaserUnitPhone;
            private String PurchaserUnitBankName;
            private String PurchaserUnitBankAccount;
            private String PurchaserUnitTelephone;
            private String PurchaserUnitEmail;
            private String Remark;
            /**
             * The three totals are independent doubles that default to 0.0, and nothing here
             * derives them from InvoiceList. For example, TotalAmount set to 150.0 stays 150.0
             * after a line's Amount changes from 100.0 to 80.0, so any total meant to match the
             * lines must be set again.
             */
            private double TotalAmount;
            private double TotalPriceTax;
            private double TotalTaxAmount;
            /**
             * Null until setInvoiceList runs. The getter returns the same list object, so adding a
             * line to it changes this invoice directly.
             */
            private List<InvoiceListBean> InvoiceList;

            public String getDeviceType() {
                return DeviceType;
            }

            public void setDeviceType(String DeviceType) {
                this.DeviceType = DeviceType;
            }

            public String getInvoiceSerialNumber() {
                return InvoiceSerialNumber;
            }

            public void setInvoiceSerialNumber(String InvoiceSerialNumber) {
                this.InvoiceSerialNumber = InvoiceSerialNumber;
            }

            /**
             * Six purchaser getters, from name through bank account, turn a null field into an
             * empty string, so reading them never yields null. The stored field itself stays null.
             */
            public String getPurchaserUnitName() {
                return null == PurchaserUnitName ? "" : PurchaserUnitName;
            }

            public void setPurchaserUnitName(String PurchaserUnitName) {
                this.PurchaserUnitName = PurchaserUnitName;
            }

            public String getPurchaserUnitTaxID() {
                return null == PurchaserUnitTaxID ? "" : PurchaserUnitTaxID;
            }

            public void setPurchaserUnitTaxID(String PurchaserUnitTaxID) {
                this.PurchaserUnitTaxID = PurchaserUnitTaxID;
            }

            public String getPurchaserUnitAddress() {
                return null == PurchaserUnitAddress ? "" : PurchaserUnitAddress;
            }

            public void setPurchaserUnitAddress(String PurchaserUnitAddress) {
                this.PurchaserUnitAddress = PurchaserUnitAddress;
            }

            public String getPurchaserUnitPhone() {
                return null == PurchaserUnitPhone ? "" : PurchaserUnitPhone;
            }

            public void setPurchaserUnitPhone(String PurchaserUnitPhone) {
                this.PurchaserUnitPhone = PurchaserUnitPhone;
            }

            public String getPurchaserUnitBankName() {
                return null == PurchaserUnitBankName ? "" : PurchaserUnitBankName;
            }

            public void setPurchaserUnitBankName(String PurchaserUnitBankName) {
                this.PurchaserUnitBankName = PurchaserUnitBankName;
            }

            public String getPurchaserUnitBankAccount() {
                return null == PurchaserUnitBankAccount ? "" : PurchaserUnitBankAccount;
            }

            public void setPurchaserUnitBankAccount(String PurchaserUnitBankAccount) {
                this.PurchaserUnitBankAccount = PurchaserUnitBankAccount;
            }

            /**
             * Unlike the six getters above, the telephone, email and remark getters return the
             * stored value as is, so callers can receive null from them.
             */
            public String getPurchaserUnitTelephone() {
                return PurchaserUnitTelephone;
            }

            public void setPurchaserUnitTelephone(String PurchaserUnitTelephone) {
                this.PurchaserUnitTelephone = PurchaserUnitTelephone;
            }

            public String getPurchaserUnitEmail() {
                return PurchaserUnitEmail;
            }

            public void setPurchaserUnitEmail(String PurchaserUnitEmail) {
                this.PurchaserUnitEmail = PurchaserUnitEmail;
            }

            public String getRemark() {
                return Remark;
            }

            public void setRemark(String Remark) {
                this.Remark = Remark;
            }

            public double getTotalAmount() {
                return TotalAmount;
            }

            public void setTotalAmount(double TotalAmount) {
                this.TotalAmount = TotalAmount;
            }

            public double getTotalPriceTax() {
                return TotalPriceTax;
            }

            public void setTotalPriceTax(double TotalPriceTax) {
                this.TotalPriceTax = TotalPriceTax;
            }

            public double getTotalTaxAmount() {
                return TotalTaxAmount;
            }

            public void setTotalTaxAmount(double TotalTaxAmount) {
                this.TotalTaxAmount = TotalTaxAmount;
            }

            public List<InvoiceListBean> getInvoiceList() {
                return InvoiceList;
            }

            public void setInvoiceList(List<InvoiceListBean> InvoiceList) {
                this.InvoiceList = InvoiceList;
            }

            /**
             * One invoice line. Price, quantity, tax rate, tax and amount are separate doubles,
             * none derived from another, so each must be set explicitly.
             */
            public static class InvoiceListBean {

                private String CommodityName;
                private String CommodityCode;
                /**
                 * Stored as a double, so fractional quantities such as 2.5 are kept as given.
                 */
                private double CommodityQuantity;
                /**
                 * Both this field and LineNumber are strings. Nothing here checks that the
                 * referenced line number exists in the same InvoiceList.
                 */
                private String DiscountLineCorrespondsLineNumber;
                private String InvoiceLineProperties;
                private String LineNumber;
                private String MeasurementUnit;
                private String SpecificationModel;
                /**
                 * PreferentialPolicyID and TaxExemptType are plain strings. This class neither
                 * links them to the PreferentialPolicy type nor checks them.
                 */
                private String PreferentialPolicyID;
                private String TaxExemptType;
                /**
                 * Defaults to 0.0 when never set, which here cannot be told apart from a rate
                 * explicitly set to zero.
                 */
                private double Taxrate;
                private double Tax;
                private double UnitPrice;
                private double Amount;
                private String VATSpecialManagement;

                public String getCommodityName() {
                    return CommodityName;
                }

                public void setCommodityName(String CommodityName) {
                    this.CommodityName = CommodityName;
                }

                public String getCommodityCode() {
                    return CommodityCode;
                }

                public void setCommodityCode(String CommodityCode) {
                    this.CommodityCode = CommodityCode;
                }

                public double getCommodityQuantity() {
                    return CommodityQuantity;
                }

                public void setCommodityQuantity(double CommodityQuantity) {
                    this.CommodityQuantity = CommodityQuantity;
                }

                public String getDiscountLineCorrespondsLineNumber() {
                    return DiscountLineCorrespondsLineNumber;
                }

                public void setDiscountLineCorrespondsLineNumber(String DiscountLineCorrespondsLineNumber) {
                    this.DiscountLineCorrespondsLineNumber = DiscountLineCorrespondsLineNumber;
                }

                public String getInvoiceLineProperties() {
                    return InvoiceLineProperties;
                }

                public void setInvoiceLineProperties(String InvoiceLineProperties) {
                    this.InvoiceLineProperties = InvoiceLineProperties;
                }

                public String getLineNumber() {
                    return LineNumber;
                }

                public void setLineNumber(String LineNumber) {
                    this.LineNumber = LineNumber;
                }

                public String getMeasurementUnit() {
                    return MeasurementUnit;
                }

                public void setMeasurementUnit(String MeasurementUnit) {
                    this.MeasurementUnit = MeasurementUnit;
                }

                public String getSpecificationModel() {
                    return SpecificationModel;
                }

                public void setSpecificationModel(String SpecificationModel) {
                    this.SpecificationModel = SpecificationModel;
                }

                public String getPreferentialPolicyID() {
                    return PreferentialPolicyID;
                }

                public void setPreferentialPolicyID(String PreferentialPolicyID) {
                    this.PreferentialPolicyID = PreferentialPolicyID;
                }

                public String getTaxExemptType() {
                    return TaxExemptType;
                }

                public void setTaxExemptType(String TaxExemptType) {
                    this.TaxExemptType = TaxExemptType;
                }

                public double getTaxrate() {
                    return Taxrate;
                }

                public void setTaxrate(double Taxrate) {
                    this.Taxrate = Taxrate;
                }

                public double getTax() {
                    return Tax;
                }

                public void setTax(double Tax) {
                    this.Tax = Tax;
                }

                public double getUnitPrice() {
                    return UnitPrice;
                }

                public void setUnitPrice(double UnitPrice) {
                    this.UnitPrice = UnitPrice;
                }

                public double getAmount() {
                    return Amount;
                }

                public void setAmount(double Amount) {
                    this.Amount = Amount;
                }

                public String getVATSpecialManagement() {
                    return VATSpecialManagement;
                }

                public void setVATSpecialManagement(String VATSpecialManagement) {
                    this.VATSpecialManagement = VATSpecialManagement;
                }
            }
        }
    }
}
