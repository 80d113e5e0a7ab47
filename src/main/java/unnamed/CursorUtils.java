/*
 * Looks up _id by name, and getColumnIndexOrThrow throws IllegalArgumentException when the cursor
 * has no such column.
 */
package unnamed;

import android.database.Cursor;
import android.provider.BaseColumns;

public class CursorUtils {
    /** The _id of the cursor's current row, as a string. */
    public static String getIdString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(BaseColumns._ID));
    }
}
