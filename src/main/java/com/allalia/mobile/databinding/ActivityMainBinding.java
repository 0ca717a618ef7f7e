/*
 * Ties the main activity layout to typed fields. Both inflate overloads inflate activity_main and
 * hand the root to bind, which looks up the bottom navigation bar and the fragment container. It
 * either returns a binding with both filled in or throws if one is absent. Callers then reach the
 * views through getRoot and the public final fields, with no further lookups by id.
 */
package com.allalia.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.allalia.mobile.R;

public final class ActivityMainBinding implements ViewBinding {

    private final CoordinatorLayout rootView;
    public final BottomNavigationView bottomNav;
    public final FragmentContainerView fragmentContainer;

    private ActivityMainBinding(
            CoordinatorLayout rootView,
            BottomNavigationView bottomNav,
            FragmentContainerView fragmentContainer) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.fragmentContainer = fragmentContainer;
    }

    @Override
    public CoordinatorLayout getRoot() { return rootView; }

    public static ActivityMainBinding inflate(LayoutInflater i) { return inflate(i, null, false); }

    public static ActivityMainBinding inflate(LayoutInflater i, ViewGroup parent, boolean attach) {
        // Inflating with attach set to false lets parent supply layout params without adding the
        // view; when attach is true the root is added explicitly, so parent must then be non-null.
        View root = i.inflate(R.layout.activity_main, parent, false);
        if (attach) parent.addView(root);
        return bind(root);
    }

    public static ActivityMainBinding bind(View view) {
        // Id of the first required view that is missing, reported in the exception
        int id;
        // Each failed lookup breaks out of this block with id still holding the id that was not
        // found, so only a complete set of views reaches the return.
        missingId: {
            id = R.id.bottomNav;
            BottomNavigationView bottomNav = ViewBindings.findChildViewById(view, id);
            if (bottomNav == null) {
                break missingId;
            }
            id = R.id.fragmentContainer;
            FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(view, id);
            if (fragmentContainer == null) {
                break missingId;
            }
            // The cast assumes the layout root is a CoordinatorLayout; any other root type throws
            // ClassCastException here.
            return new ActivityMainBinding((CoordinatorLayout) view, bottomNav, fragmentContainer);
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
