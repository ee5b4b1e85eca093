// Stand-in for the IGAW SDK's IgawCommerce (not served): the currency and payment-method constants.
package com.igaworks.commerce;

public class IgawCommerce {
    public enum Currency { KR_KRW }

    public enum IgawPaymentMethod { MobilePayment }
}
