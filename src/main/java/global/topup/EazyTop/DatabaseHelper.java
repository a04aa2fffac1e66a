/*
 * Stores in SQLite the services, service modes and rates the login hands over, plus the numbers
 * the user saved. The clear and insert methods refill those tables, and the get methods return raw
 * Cursors for screens to read. Every column except the numbers id is TEXT, so every filter is a
 * string comparison; for example, enable must equal "1" exactly. Cursors come back open, and the
 * caller must close them.
 */
package global.topup.EazyTop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// local copy of what the login hands over (services, service modes, rates) and the saved numbers
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "eazytop.db";
    /**
     * Raising this version makes onUpgrade drop and rebuild every table, saved numbers included.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The services table has no key. Every lookup below uses type as the service id, and
        // nothing stops two rows from sharing one.
        db.execSQL("CREATE TABLE services (title TEXT, type TEXT, enable TEXT, reserved1 TEXT, reserved2 TEXT, require_pin TEXT,"
                + " req_id TEXT, req_idname TEXT, country_id TEXT, cat_id TEXT, a_set TEXT, opt_type TEXT, num_len TEXT)");
        db.execSQL("CREATE TABLE service_modes (mode_id TEXT, mode_name TEXT, srv_id TEXT)");
        db.execSQL("CREATE TABLE rates (service_id TEXT, type TEXT, prefix TEXT, rate TEXT, commision TEXT, charge TEXT, enable TEXT,"
                + " title TEXT, r_cnt TEXT, r_opt TEXT, oname TEXT, type_name TEXT)");
        // Only the numbers table has an autoincrement id; getSavedNumbers orders by it to return
        // numbers in insertion order.
        db.execSQL("CREATE TABLE numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade keeps no data, so the numbers the user saved are lost along with the service
        // tables.
        db.execSQL("DROP TABLE IF EXISTS services");
        db.execSQL("DROP TABLE IF EXISTS service_modes");
        db.execSQL("DROP TABLE IF EXISTS rates");
        db.execSQL("DROP TABLE IF EXISTS numbers");
        onCreate(db);
    }

    public void clearServices() {
        // Deleting with a null where clause removes every row but keeps the table.
        getWritableDatabase().delete("services", null, null);
    }

    public void clearServiceModes() {
        getWritableDatabase().delete("service_modes", null, null);
    }

    public void clearRates() {
        getWritableDatabase().delete("rates", null, null);
    }

    // the saved numbers outlive a login, and no other table is kept
    public void clearOtherData() {
    }

    /**
     * Columns and values pair by index, so both arrays must have the same length and order; a null
     * value is stored as SQL NULL.
     */
    private void insert(String table, String[] columns, String[] values) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        getWritableDatabase().insert(table, null, row);
    }

    public void insertService(String title, String type, String enable, String reserved1, String reserved2, String requirePin,
                              String reqId, String reqIdName, String countryId, String catId, String aSet, String optType, String numLen) {
        // The column array must list the names in the same order as the values array, which
        // follows the parameter order.
        insert("services", new String[]{"title", "type", "enable", "reserved1", "reserved2", "require_pin", "req_id", "req_idname",
                        "country_id", "cat_id", "a_set", "opt_type", "num_len"},
                new String[]{title, type, enable, reserved1, reserved2, requirePin, reqId, reqIdName, countryId, catId, aSet, optType, numLen});
    }

    public void insertServiceMode(String modeId, String modeName, String srvId) {
        insert("service_modes", new String[]{"mode_id", "mode_name", "srv_id"}, new String[]{modeId, modeName, srvId});
    }

    public void insertRate(String serviceId, String type, String prefix, String rate, String commision, String charge, String enable,
                           String title, String rCnt, String rOpt, String oname, String typeName) {
        insert("rates", new String[]{"service_id", "type", "prefix", "rate", "commision", "charge", "enable", "title", "r_cnt", "r_opt",
                        "oname", "type_name"},
                new String[]{serviceId, type, prefix, rate, commision, charge, enable, title, rCnt, rOpt, oname, typeName});
    }

    private Cursor query(String sql, String... args) {
        // args fill the ? placeholders in order and are bound as strings.
        return getReadableDatabase().rawQuery(sql, args);
    }

    // the enabled services for the home screen: title, id, category, operator type, country
    public Cursor getEnabledServices() {
        return query("SELECT title, type, cat_id, opt_type, country_id FROM services WHERE enable=?", "1");
    }

    // the distinct operators that a service has rates for: code, name
    public Cursor getOperators(String serviceId) {
        // DISTINCT collapses rates that share an operator, so each operator appears once even when
        // it has many prefixes.
        return query("SELECT DISTINCT r_opt, oname FROM rates WHERE service_id=?", serviceId);
    }

    // every service: title, id, enable
    public Cursor getServices() {
        return query("SELECT title, type, enable FROM services");
    }

    public Cursor getServiceById(String serviceId) {
        // Finds the row by type, the column used as the service id; an unknown id gives an empty
        // cursor.
        return query("SELECT title FROM services WHERE type=?", serviceId);
    }

    // pin, NID and sender name flags, and the amount limits JSON
    public Cursor getServiceOptions(String serviceId) {
        return query("SELECT require_pin, req_id, req_idname, a_set FROM services WHERE type=?", serviceId);
    }

    public Cursor getServiceSettings(String serviceId) {
        // Same lookup as getServiceOptions, but without the amount limits and with the id and
        // enable flag added.
        return query("SELECT type, enable, require_pin, req_id, req_idname FROM services WHERE type=?", serviceId);
    }

    // number length JSON {"min_len","max_len"}
    public Cursor getNumberRules(String serviceId) {
        return query("SELECT num_len FROM services WHERE type=?", serviceId);
    }

    public Cursor getCountryCodes(String serviceId) {
        return query("SELECT country_id FROM services WHERE type=?", serviceId);
    }

    // the service's types: id, name
    public Cursor getTypes(String serviceId) {
        return query("SELECT mode_id, mode_name FROM service_modes WHERE srv_id=?", serviceId);
    }

    public Cursor getPrefixes(String serviceId, String type) {
        // Lists every prefix a service has rates for under one type; duplicates are not removed.
        return query("SELECT prefix FROM rates WHERE service_id=? AND type=?", serviceId, type);
    }

    // rate, commission, charge, enable; a null prefix finds none, as prefix = NULL would in SQL
    public Cursor getRates(String serviceId, String type, String prefix, String countryId, String operatorCode) {
        if (prefix == null) {
            // WHERE 0 is always false, so the cursor is empty but still has the four columns
            // callers read.
            return query("SELECT rate, commision, charge, enable FROM rates WHERE 0");
        }
        // All five keys must match as text; for example, a prefix stored as "017" does not match
        // "17".
        return query("SELECT rate, commision, charge, enable FROM rates WHERE service_id=? AND type=? AND prefix=? AND r_cnt=? AND r_opt=?",
                serviceId, type, prefix, countryId, operatorCode);
    }

    public Cursor getRateCursor() {
        // MyRate reads 2-9 by position: prefix, rate, commission, charge, status, name, operator, name suffix
        return query("SELECT service_id, type, prefix, rate, commision, charge, enable, title, oname, type_name FROM rates");
    }

    // oldest first
    public Cursor getSavedNumbers() {
        return query("SELECT number FROM numbers ORDER BY id");
    }

    public void saveNumber(String number) {
        // There is no duplicate check, so saving the same number twice stores two rows.
        insert("numbers", new String[]{"number"}, new String[]{number});
    }

    public void deleteNumber(String number) {
        // Deletes every row with exactly that text, so any duplicates saved earlier are removed
        // together.
        getWritableDatabase().delete("numbers", "number=?", new String[]{number});
    }
}
