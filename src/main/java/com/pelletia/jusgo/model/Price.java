/*
 * Holds a priced plan of months, amount and discount as integers, plus a comparator that sorts
 * plans by amount from lowest to highest.
 */
package com.pelletia.jusgo.model;

import java.io.Serializable;
import java.util.Comparator;

public class Price implements Serializable {

    int Months;
    int Amount;
    int Discount;

    public int getMonths() {
        return Months;
    }

    public void setMonths(int months) {
        Months = months;
    }

    public int getAmount() {
        return Amount;
    }

    public void setAmount(int amount) {
        Amount = amount;
    }

    public int getDiscount() {
        return Discount;
    }

    public void setDiscount(int discount) {
        Discount = discount;
    }

    public static class ComparatorPrice implements Comparator {
        public int compare(Object o1, Object o2) {
            Price m1 = (Price) o1;
            Price m2 = (Price) o2;
            // Integer.compare avoids the overflow a subtraction of two large amounts could cause;
            // equal amounts return 0, so their order is left to the sort. Non-Price arguments fail
            // the casts above.
            return Integer.compare(m1.getAmount(), m2.getAmount()); //遵循升序规则
        }
    }
}
