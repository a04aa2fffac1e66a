/*
 * Immutable record whose fields are all kept as the strings given; HistoryAdapter reads them to
 * build one row.
 */
package global.topup.EazyTop;

// one balance card the user created: for whom, the money, its serial and PIN, when it was made and
// used, and its state (0 unused, 1 used); who created it is not shown
public class BalanceCard {

    /**
     * Status is compared as text: HistoryAdapter treats only "1" as used, so any other value, such
     * as "2", shows as unused with no used date.
     */
    private final String recipientPh, amount, cost, serial, pin, createDate, usedDate, status;

    public BalanceCard(String createBy, String recipientPh, String amount, String cost, String serial, String pin,
                       String createDate, String usedDate, String status) {
        this.recipientPh = recipientPh;
        this.amount = amount;
        this.cost = cost;
        this.serial = serial;
        this.pin = pin;
        this.createDate = createDate;
        this.usedDate = usedDate;
        this.status = status;
    }

    public String getRecipientPh() {
        return recipientPh;
    }

    public String getAmount() {
        return amount;
    }

    public String getCost() {
        return cost;
    }

    public String getSerial() {
        return serial;
    }

    public String getPin() {
        return pin;
    }

    public String getCreateDate() {
        return createDate;
    }

    /**
     * HistoryAdapter prints the used date only when status is "1", so for unused cards this value
     * never reaches the screen.
     */
    public String getUsedDate() {
        return usedDate;
    }

    public String getStatus() {
        return status;
    }
}
