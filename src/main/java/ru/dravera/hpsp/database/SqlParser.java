/*
 * Runs a SQL script from the app assets one line at a time, so each statement must fit on one
 * line; blank lines and lines starting with -- are skipped.
 */
package ru.dravera.hpsp.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class SqlParser {
    public static final String TAG = SqlParser.class.getSimpleName();

    public static void executeSqlAsset(Context context, SQLiteDatabase db, String path) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)))) {
            String line;
            int lineNumber = 1;

            // lineNumber counts every line, skipped ones included, so messages point to the real
            // line in the file.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("--")) {
                    Log.v(TAG, String.format("SQL exec [l:%d]: \"%s\"", lineNumber, line));

                    try {
                        // No transaction is opened here, so statements before a failing one stay
                        // applied unless the caller wraps the call in one.
                        db.execSQL(line);
                    } catch (SQLException e) {
                        // The first failing statement stops the script with an unchecked exception
                        // that names its line and text.
                        throw new RuntimeException(String.format(Locale.ENGLISH,
                                "Failed to execute SQL statement [l:%d]: \"%s\"",
                                lineNumber, line), e);
                    }
                }
                ++lineNumber;
            }
            // lineNumber - 1 is the count of lines read, blank and comment lines included.
            Log.v(TAG, String.format(Locale.ENGLISH, "Processed [%d] SQL command lines", lineNumber - 1));

        } catch (IOException e) {
            throw new RuntimeException("Failed to open database asset file [" + path + "]", e);
        }
    }
}
