/*
 * Recomputes the price, amount and tax fields of a bill's entry rows from qty, tax price and tax
 * rate, and sums them into the bill totals.
 */
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class Cal4DynamicObj {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Recalculates each row's price, amount, tax and tax-included amount from its qty, tax price and
     * tax rate (a percentage), and the bill's totals from its rows.
     */
    public static void reCalBill(DynamicObject bill, String entryKey) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            // Worked example: qty 3, taxprice 10 and taxrate 13 give rate 1.13, amountandtax
            // 30.00, amount 26.55, tax 3.45 and price 8.849558. Tax is taken as the difference, so
            // amount plus tax always equals amountandtax.
            BigDecimal rate = BigDecimal.ONE.add(entry.getBigDecimal("taxrate").divide(HUNDRED));
            BigDecimal amountAndTax = entry.getBigDecimal("qty").multiply(entry.getBigDecimal("taxprice"))
                    .setScale(2, RoundingMode.HALF_UP);
            BigDecimal amount = amountAndTax.divide(rate, 2, RoundingMode.HALF_UP);
            entry.set("price", entry.getBigDecimal("taxprice").divide(rate, 6, RoundingMode.HALF_UP));
            entry.set("amountandtax", amountAndTax);
            entry.set("amount", amount);
            entry.set("tax", amountAndTax.subtract(amount));
            totalAmount = totalAmount.add(amount);
            totalTax = totalTax.add(amountAndTax.subtract(amount));
            totalAllAmount = totalAllAmount.add(amountAndTax);
        }
        // Totals add the rounded row values, so they match the rows exactly; an empty entry
        // collection sets all three to zero.
        bill.set("totalamount", totalAmount);
        bill.set("totaltax", totalTax);
        bill.set("totalallamount", totalAllAmount);
    }
}
