/*
 * Builds the Room database once when the application starts and hands it out through a static
 * getter, which returns null before onCreate has run; queries are allowed on the main thread.
 */
package com.aldanor.widererp;

import android.app.Application;

import androidx.room.Room;

import com.aldanor.widererp.data.AppDatabase;

public class MyApp extends Application {

    private static AppDatabase database;
    @Override
    public void onCreate() {
        super.onCreate();
        database = Room.databaseBuilder(getApplicationContext(),
                        AppDatabase.class, "widererp-db")
                .allowMainThreadQueries()
                .build();
    }
    public static AppDatabase getDatabase() {
        return database;
    }
}
