// Stand-in for the commodity-code content provider both invoice apps ship (authorities
// com.selmebex.providers.spbmcontentprovider and com.miribex.mobileposinvoice.provider.CommodityProvider;
// the apps are not available here): the tax commodity codes (BMXX), the code table's version (SPKBBH)
// and the VAT preferential policies (ZZSYHZC), a small data set in SQLite that each query runs against.
package standin.invoice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CommodityTables extends ContentProvider {
    /** BMXX rows: SPBM, SPMC, PID, HZX (Y: a heading), ZZSSL (VAT rate), ZZSTSGL, SPBMJC. */
    static final String[][] BMXX = {
            {"1000000000000000000", "货物", "", "Y", "", "", "货物"},
            {"1030000000000000000", "食品饮料", "1000000000000000000", "Y", "", "", "食品"},
            {"1030201000000000000", "饮料", "1030000000000000000", "N", "0.13", "", "饮料"},
            {"1030202000000000000", "瓶装饮用水", "1030000000000000000", "N", "0.13", "", "饮用水"},
            {"3000000000000000000", "服务", "", "Y", "", "", "服务"},
            {"3070000000000000000", "生活服务", "3000000000000000000", "Y", "", "", "生活服务"},
            {"3070401000000000000", "餐饮服务", "3070000000000000000", "N", "0.06", "", "餐饮服务"},
            {"3070402000000000000", "住宿服务", "3070000000000000000", "N", "0.06", "", "住宿服务"},
    };
    /** The merchant's default commodity (its business) for lines that name none. */
    static final int DEFAULT = 6;
    static final String VERSION = "33.0";
    static final String[][] ZZSYHZC = {{"免税", "0"}, {"不征税", "0"}, {"简易征收", "0.03"}, {"按5%简易征收", "0.05"}};

    private SQLiteDatabase db;

    /** The row of a commodity code or name that is not a heading; the default commodity otherwise. */
    static String[] commodity(String code, String name) {
        for (String[] row : BMXX) {
            if ("N".equals(row[3]) && (row[0].equals(code) || row[1].equals(name) || row[6].equals(name))) {
                return row;
            }
        }
        return BMXX[DEFAULT];
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE BMXX (SPBM TEXT, SPMC TEXT, PID TEXT, HZX TEXT, ZZSSL TEXT, ZZSTSGL TEXT, SPBMJC TEXT)");
        db.execSQL("CREATE TABLE SPKBBH (BBH TEXT)");
        db.execSQL("CREATE TABLE ZZSYHZC (YHZCMC TEXT, SL TEXT)");
        for (String[] row : BMXX) {
            db.execSQL("INSERT INTO BMXX VALUES (?, ?, ?, ?, ?, ?, ?)", row);
        }
        db.execSQL("INSERT INTO SPKBBH VALUES (?)", new String[]{VERSION});
        for (String[] row : ZZSYHZC) {
            db.execSQL("INSERT INTO ZZSYHZC VALUES (?, ?)", row);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getLastPathSegment();
        if (!"BMXX".equals(table) && !"SPKBBH".equals(table) && !"ZZSYHZC".equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
