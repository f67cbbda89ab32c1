package com.miritec.android.shared.ui;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;

/**
 * The main map's side drawer: it lists the user's circles, the active one checked, and a tap
 * makes that circle the active one. The toolbar's navigation button opens and closes it.
 */
public class NavigationDrawerHelper implements NavigationView.OnNavigationItemSelectedListener {
    private final AppCompatActivity activity;
    private final DrawerLayout drawer;
    private final NavigationView navigation;
    private ActionBarDrawerToggle toggle;

    public NavigationDrawerHelper(AppCompatActivity activity) {
        this.activity = activity;
        drawer = (DrawerLayout) activity.findViewById(R.id.drawer_nav_root);
        navigation = (NavigationView) activity.findViewById(R.id.navigation_drawer);
        navigation.setNavigationItemSelectedListener(this);
    }

    public void attachToolbar(Toolbar toolbar) {
        toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.circles_preference_item_title, R.string.close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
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
        Menu menu = navigation.getMenu();
        menu.clear();
        CircleManager circles = CircleManager.getInstance(activity);
        String activeId = circles.getActiveCircleId();
        for (int i = 0; i < circles.getCircles().size(); i++) {
            Circle circle = circles.getCircles().get(i);
            menu.add(Menu.NONE, i, i, circle.getName()).setCheckable(true).setChecked(circle.getId().equals(activeId));
        }
    }

    public void pause() {
        drawer.closeDrawer(GravityCompat.START, false);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Circle circle = CircleManager.getInstance(activity).getCircles().get(item.getItemId());
        SideMenuHelper.switchCircle(activity, circle.getId());
        closeDrawer();
        resume();
        return true;
    }
}
