/*
 * An immutable holder: the three strings are set once in the constructor, never parsed or checked
 * here, and only handed back by the getters.
 */
package global.topup.EazyTop;

// a package in an amount grid: amount, description and what it costs the user
public class PackageAmountItem {

    private final String amount;
    private final String description;
    private final String cost;

    public PackageAmountItem(String amount, String description, String cost) {
        this.amount = amount;
        this.description = description;
        this.cost = cost;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getCost() {
        return cost;
    }
}
