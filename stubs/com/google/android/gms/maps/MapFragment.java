// Stand-in for Google Maps' MapFragment: no map is drawn here; its view is a plain coloured area
// reading "Map", and getMapAsync answers later on the main thread with its one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView area = new TextView(inflater.getContext());
        area.setText("Map");
        area.setGravity(Gravity.CENTER);
        area.setBackgroundColor(0xFFB5D3A8);
        return area;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null)
            map = new GoogleMap();
        final GoogleMap theMap = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(theMap));
    }
}
