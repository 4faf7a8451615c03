package com.cylaza.qathomePrinter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/* The preferences screen: the server address and the printer's Bluetooth address */
public class Preferenze extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
