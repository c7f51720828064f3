package com.talvatra.LibAndroidFragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A plain FragmentActivity holding the fragments a test adds, each in a box of the size it asks for. */
final class FragmentHost {

    private final ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
    private final LinearLayout root = new LinearLayout(controller.get());

    FragmentHost() {
        root.setOrientation(LinearLayout.VERTICAL);
        controller.get().setContentView(root);
    }

    FragmentActivity activity() {
        return controller.get();
    }

    /** Adds the fragment in a width x height (px) box, runs its lifecycle and lays it out. */
    <F extends Fragment> F add(F fragment, int width, int height) {
        FrameLayout box = new FrameLayout(activity());
        box.setId(View.generateViewId());
        root.addView(box, new LinearLayout.LayoutParams(width, height));
        activity().getSupportFragmentManager().beginTransaction().add(box.getId(), fragment).commitNow();
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    void close() {
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The arguments a slide element (or graph) fragment reads its properties from. */
    static Bundle properties(Parcelable props) {
        Bundle args = new Bundle();
        args.putParcelable(Fragment_UI_Element_Ancestor.bundleKey_elementProperties, props);
        return args;
    }
}
