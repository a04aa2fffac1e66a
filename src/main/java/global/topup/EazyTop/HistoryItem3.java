/*
 * Immutable row that HistoryFlexiActivity builds from each entry of the history reply and
 * RechargeHistoryAdapter reads. Constructor arguments follow the reply's key order: id,
 * service_id, service, cat_id, number, amount, cost, bal, type_name, country, country_name,
 * operator, oname, sender, status, trx_id, req_time, update_time, ip, pos_id. A swap between two
 * String parameters would compile without notice.
 */
package global.topup.EazyTop;

// a row of the recharge history
public class HistoryItem3 {

    /**
     * Some names differ from the reply keys: referId holds id, type holds type_name, countryCode
     * holds country, operatorCode holds operator and operatorName holds oname.
     */
    private final String referId, serviceName, categoryId, number, amount, cost, balance, type, countryCode, countryName,
            operatorCode, operatorName, sender, trxId, reqTime, updateTime, ip, posId;
    /**
     * These two are ints because the activity reads them with getInt, which fails the whole row on
     * a non-numeric value.
     */
    private final int serviceId, status;

    public HistoryItem3(String referId, int serviceId, String serviceName, String categoryId, String number, String amount,
                        String cost, String balance, String type, String countryCode, String countryName, String operatorCode,
                        String operatorName, String sender, int status, String trxId, String reqTime, String updateTime,
                        String ip, String posId) {
        this.referId = referId;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.categoryId = categoryId;
        this.number = number;
        this.amount = amount;
        this.cost = cost;
        this.balance = balance;
        this.type = type;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.operatorCode = operatorCode;
        this.operatorName = operatorName;
        this.sender = sender;
        this.status = status;
        this.trxId = trxId;
        this.reqTime = reqTime;
        this.updateTime = updateTime;
        this.ip = ip;
        this.posId = posId;
    }

    public String getReferId() {
        return referId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getNumber() {
        return number;
    }

    public String getAmount() {
        return amount;
    }

    public String getCost() {
        return cost;
    }

    public String getBalance() {
        return balance;
    }

    public String getType() {
        return type;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getSender() {
        return sender;
    }

    public int getStatus() {
        return status;
    }

    public String getTrxId() {
        return trxId;
    }

    public String getReqTime() {
        return reqTime;
    }

    // the time the row shows: when the request was made
    public String getTime() {
        // Returns reqTime, the same as getReqTime, so the row never shows updateTime through this
        // getter.
        return reqTime;
    }

    public String getUpdateTime() {
        // The time of the last change, kept apart from the request time.
        return updateTime;
    }

    public String getIp() {
        return ip;
    }

    public String getPosId() {
        return posId;
    }
}
