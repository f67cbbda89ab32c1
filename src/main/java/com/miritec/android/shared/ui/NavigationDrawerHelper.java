/*
 * Drives the activity's side drawer and its circle list. resume fills the list from the circle
 * manager and checks the active circle, and a tap switches circles through SideMenuHelper and
 * closes the drawer. Both views must already be in the activity's layout when the helper is built,
 * and the toolbar toggle exists only after attachToolbar.
 */
package com.miritec.android.shared.ui;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circles;

/**
 * The main map's side drawer: it lists the user's circles, the active one checked, and a tap
 * makes that circle the active one. The toolbar's navigation button opens and closes it.
 */
public class NavigationDrawerHelper implements AdapterView.OnItemClickListener {
    private final AppCompatActivity activity;
    private final DrawerLayout drawer;
    private final ListView circleList;
    private ActionBarDrawerToggle toggle;

    public NavigationDrawerHelper(AppCompatActivity activity) {
        this.activity = activity;
        drawer = (DrawerLayout) activity.findViewById(R.id.drawer_nav_root);
        circleList = (ListView) activity.findViewById(R.id.navigation_drawer);
        circleList.setOnItemClickListener(this);
    }

    public void attachToolbar(Toolbar toolbar) {
        toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.circles_preference_item_title, R.string.close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Before attachToolbar there is no toggle, and the item is left for the activity to
        // handle.
        return toggle != null && toggle.onOptionsItemSelected(item);
    }

    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawer() {
        drawer.closeDrawer(GravityCompat.START);
    }

    /** Lists the circles as they are now. */
    public void resume() {
        CircleManager manager = CircleManager.getInstance(activity);
        Circles circles = manager.getCircles();
        String[] names = new String[circles.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = circles.get(i).getName();
        }
        circleList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, names));
        // Checks the row at the manager's index for the active circle; this matches because the
        // names were listed in the manager's own order.
        circleList.setItemChecked(manager.getCircleIndex(manager.getActiveCircleId()), true);
    }

    public void pause() {
        // Closes without animation, so the drawer is already shut when the screen comes back.
        drawer.closeDrawer(GravityCompat.START, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is looked up in the manager's current list, so it names the tapped circle
        // only while that list matches the one shown at the last resume.
        SideMenuHelper.switchCircle(activity, CircleManager.getInstance(activity).getCircles().get(position).getId());
        closeDrawer();
    }
}
