/*
 * Builds the launcher list at startup from the package's declared activities, skipping itself, and
 * keeps their class names in screens at the same positions as the titles shown. A tap starts the
 * activity whose class name sits at the tapped position.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists every audio screen declared in the manifest by its title, and opens the one
 * chosen. The screens name it in R.array.activity_000_classes as the parent they navigate up to.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skipping its own entry keeps the launcher from listing itself.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package must exist, so a NameNotFoundException is treated as an
            // impossible state and crashes the activity.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes screens directly because titles and screens were filled in the same
        // loop and order.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
