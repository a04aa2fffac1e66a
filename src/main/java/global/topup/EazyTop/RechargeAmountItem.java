/*
 * Immutable: the amount string is fixed at construction and never parsed here.
 */
package global.topup.EazyTop;

// an amount in an amount grid
public class RechargeAmountItem {

    private final String amount;

    public RechargeAmountItem(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }
}
