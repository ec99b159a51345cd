/*
 * Holds the reply to an invoice request: a ResponseBean with a result code, a message, and an
 * InvoiceDataBean. InvoiceDataBean carries the issued invoice header, with its lines in
 * InvoiceListBean. Every level implements Serializable so the whole tree can go through Java
 * serialization, for example as an Intent extra or in a Bundle. Values are only stored and
 * returned; nothing here checks ResultCode or parses the strings.
 */
package com.miribex.bean;

import java.io.Serializable;
import java.util.List;

public class InvoiceResultBean implements Serializable{


    /**
     * getResponse returns null until setResponse runs. Chained calls such as
     * getResponse().getInvoiceData() then throw NullPointerException.
     */
    private ResponseBean Response;

    public ResponseBean getResponse() {
        return Response;
    }

    public void setResponse(ResponseBean Response) {
        this.Response = Response;
    }

    public static class ResponseBean implements Serializable{

        /**
         * ResultCode and Message are kept as strings exactly as set; no code here tells success
         * from failure.
         */
        private String ResultCode;
        private String Message;
        /**
         * Remains null if never set, and getInvoiceData then returns null.
         */
        private InvoiceDataBean InvoiceData;

        public String getResultCode() {
            return ResultCode;
        }

        public void setResultCode(String ResultCode) {
            this.ResultCode = ResultCode;
        }

        public String getMessage() {
            return Message;
        }

        public void setMessage(String Message) {
            this.Message = Message;
        }

        public InvoiceDataBean getInvoiceData() {
            return InvoiceData;
        }

        public void setInvoiceData(InvoiceDataBean InvoiceData) {
            this.InvoiceData = InvoiceData;
        }

        /**
         * Every header field is a string; InvoiceList is the only field of another type.
         */
        public static class InvoiceDataBean implements Serializable{

            private String InvoiceNumber;
            private String Reason;
            private String Jym;
            private String SalerName;
            private String SalerTaxID;
            /**
             * Unlike the double totals in InvoiceRequestBean, these three totals are strings, so
             * arithmetic on them needs parsing. For example, Double.parseDouble("150.00") gives
             * 150.0, while a null or non-numeric string throws.
             */
            private String TotalAmount;
            private String TotalTaxAmount;
            private String TotalPriceTax;
            /**
             * Kept as a raw string; no date format is parsed or checked here.
             */
            private String InvoceDate;
            private String InvoiceCode;
            private String DownloadLink;
            /**
             * Java serialization needs the stored List object itself to be serializable. A list
             * passed to setInvoiceList must therefore be a serializable implementation such as
             * ArrayList, or writing the object fails with NotSerializableException.
             */
            private List<InvoiceListBean> InvoiceList;

            public String getInvoiceNumber() {
                return InvoiceNumber;
            }

            public void setInvoiceNumber(String InvoiceNumber) {
                this.InvoiceNumber = InvoiceNumber;
            }

            public String getReason() {
                return Reason;
            }

            public void setReason(String Reason) {
                this.Reason = Reason;
            }

            public String getJym() {
                return Jym;
            }

            public void setJym(String Jym) {
                this.Jym = Jym;
            }

            public String getSalerName() {
                return SalerName;
            }

            public void setSalerName(String SalerName) {
                this.SalerName = SalerName;
            }

            public String getSalerTaxID() {
                return SalerTaxID;
            }

            public void setSalerTaxID(String SalerTaxID) {
                this.SalerTaxID = SalerTaxID;
            }

            public String getTotalAmount() {
                return TotalAmount;
            }

            public void setTotalAmount(String TotalAmount) {
                this.TotalAmount = TotalAmount;
            }

            public String getTotalTaxAmount() {
                return TotalTaxAmount;
            }

            public void setTotalTaxAmount(String TotalTaxAmount) {
                this.TotalTaxAmount = TotalTaxAmount;
            }

            public String getTotalPriceTax() {
                return TotalPriceTax;
            }

            public void setTotalPriceTax(String TotalPriceTax) {
                this.TotalPriceTax = TotalPriceTax;
            }

            public String getInvoceDate() {
                return InvoceDate;
            }

            public void setInvoceDate(String InvoceDate) {
                this.InvoceDate = InvoceDate;
            }

            public String getInvoiceCode() {
                return InvoiceCode;
            }

            public void setInvoiceCode(String InvoiceCode) {
                this.InvoiceCode = InvoiceCode;
            }

            public String getDownloadLink() {
                return DownloadLink;
            }

            public void setDownloadLink(String DownloadLink) {
                this.DownloadLink = DownloadLink;
            }

            public List<InvoiceListBean> getInvoiceList() {
                return InvoiceList;
            }

            public void setInvoiceList(List<InvoiceListBean> InvoiceList) {
                this.InvoiceList = InvoiceList;
            }

            /**
             * A narrower line record than the request's InvoiceListBean, with nine fields whose
             * numeric values are doubles defaulting to 0.0. It is a separate type, so request
             * lines cannot be assigned here without copying field by field.
             */
            public static class InvoiceListBean implements Serializable {

                private String CommodityName;
                private String CommodityCode;
                private double CommodityQuantity;
                private String MeasurementUnit;
                private String SpecificationModel;
                private double Taxrate;
                private double Tax;
                private double UnitPrice;
                private double Amount;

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
            }
        }
    }
}
