/*
 * Shows one image file as a full page and closes the hosting activity on any touch. The view is
 * inflated once in onCreate from the path argument and handed back each time onCreateView runs.
 * The other lifecycle overrides only log.
 */
package com.vivo.demovideo.store.pager;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.util.StoreLogger;

public class ImageFragment extends Fragment {
    private View rootView;

    public static ImageFragment newInstance(String imgPath) {
        ImageFragment fragment = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", imgPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        StoreLogger.logDebug("ImageFragment", "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = "";
        if (this.getArguments() != null) {
            path = this.getArguments().getString("path");
        }

        StoreLogger.logDebug("ImageFragment", this.hashCode() + "");
        StoreLogger.logDebug("ImageFragment", "onCreate");
        // Requires the fragment to be attached to an activity. The activity's pager only supplies
        // layout parameters, since the view is not attached to it.
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        ViewGroup viewGroup = this.getActivity().findViewById(R.id.view_pager);
        this.rootView = inflater.inflate(R.layout.fragment_image, viewGroup, false);
        ImageView imageView = this.rootView.findViewById(R.id.image_demo);
        imageView.setImageURI(Uri.parse("file://" + path));
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, though the activity is already
                // finishing.
                ImageFragment.this.getActivity().finish();
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StoreLogger.logDebug("ImageFragment", "onCreateView");
        // The cached view may still sit in an earlier parent when the view is recreated; only
        // this view is taken out of it.
        ViewGroup parent = (ViewGroup)this.rootView.getParent();
        if (null != parent) {
            parent.removeView(this.rootView);
        }

        return this.rootView;
    }

    @Override
    public void onResume() {
        StoreLogger.logDebug("ImageFragment", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        StoreLogger.logDebug("ImageFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        StoreLogger.logDebug("ImageFragment", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        StoreLogger.logDebug("ImageFragment", "onDestroy");
        super.onDestroy();
    }
}
