/*
 * Turns the class names from getParentClassNamesArray into a list of titles, each looked up as a
 * string named after the simple class name. Titles keep the order of screens, so a tapped row's
 * position indexes straight into screens and onItemClick starts that class.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the screens named in activity_000_classes, each under its
 * <Class>_activity_title, and opens the one chosen. Every screen names it as its parent.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    private String[] screens;

    @Override
    protected void setContentView() {
        screens = getParentClassNamesArray();
        List<String> titles = new ArrayList<>();
        for (String screen : screens) {
            // With no dot, lastIndexOf gives -1 and the whole name stays; a.b.Audio325187 becomes
            // Audio325187, looked up as Audio325187_activity_title.
            String simpleName = screen.substring(screen.lastIndexOf('.') + 1);
            int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string",
                    getPackageName());
            // getIdentifier returns 0 when no such string exists, so the bare simple name is shown
            // instead.
            titles.add(titleId != 0 ? getString(titleId) : simpleName);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
