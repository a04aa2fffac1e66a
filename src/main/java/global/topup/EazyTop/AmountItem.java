/*
 * Immutable pair of display strings; AmountAdapter puts the amount and the description into a grid
 * cell's two text views.
 */
package global.topup.EazyTop;

// a package in the package grid: its amount and what it gives
public class AmountItem {

    private final String amount;
    private final String description;

    public AmountItem(String amount, String description) {
        this.amount = amount;
        this.description = description;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }
}
